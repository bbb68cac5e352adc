package com.evlevan.crossdj.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the sampler banks: pairs of bank name and "owned" flag, as DjMixSamplesManager gives
 * them. An item is the bank name. Owned banks are never edited in place (the samples manager edits
 * a copy), so in edit mode they show the copy picto; the user's own banks show the delete picto,
 * which deletes the bank, and a tap on their name renames them. The samples manager tells the
 * sampler views of the change, which update this list.
 */
public class SampleBankAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<Pair<String, Boolean>> mBanks = new ArrayList<>();
    private boolean mEdited = false;

    public SampleBankAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The entries are copied into the adapter's own list, so the caller's list is not kept.
     */
    public void set(List<Pair<String, Boolean>> banks) {
        mBanks.clear();
        mBanks.addAll(banks);
        notifyDataSetChanged();
    }

    /**
     * No duplicate check: a second bank with the same name is added, and getBankIndex then finds
     * only the first.
     */
    public void add(Pair<String, Boolean> bank) {
        mBanks.add(bank);
        notifyDataSetChanged();
    }

    /**
     * An unknown name is ignored.
     */
    public void remove(String bankName) {
        final int index = getBankIndex(bankName);
        if (index >= 0) {
            mBanks.remove(index);
            notifyDataSetChanged();
        }
    }

    public void renameBank(String oldBankName, String newBankName) {
        final int index = getBankIndex(oldBankName);
        if (index >= 0) {
            // Pair is immutable, so a new pair is stored with the old owned flag.
            mBanks.set(index, new Pair<>(newBankName, mBanks.get(index).second));
            notifyDataSetChanged();
        }
    }

    public void setEdited(boolean edited) {
        // Notifies only when the mode actually changes.
        if (mEdited != edited) {
            mEdited = edited;
            notifyDataSetChanged();
        }
    }

    /**
     * @return the position of the bank, or -1 if it is not in the list
     */
    public int getBankIndex(String bankName) {
        for (int i = 0; i < mBanks.size(); i++) {
            if (mBanks.get(i).first.equals(bankName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mBanks.size();
    }

    @Override
    public Object getItem(int position) {
        return mBanks.get(position).first;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when a bank is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Rows are reused, so every icon, listener and clickable state below is set on each bind,
        // including the null or false cases.
        if (v == null) {
            v = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
        }
        final Pair<String, Boolean> bank = mBanks.get(position);
        final TextView itemName = (TextView) v.findViewById(R.id.itemName);
        itemName.setText(bank.first);
        // The left icon is never used in this list.
        v.findViewById(R.id.leftIcon).setVisibility(View.INVISIBLE);
        final ImageView rightIcon = (ImageView) v.findViewById(R.id.rightIcon);
        // Only the user's own banks get actions, and only in edit mode.
        final boolean userBankEdited = mEdited && !bank.second;
        if (mEdited) {
            rightIcon.setImageResource(bank.second ? R.drawable.picto_pad_copy : R.drawable.picto_pad_delete);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.INVISIBLE);
        }
        // Outside edit mode the row's own click (loading the bank) is left to the list.
        rightIcon.setOnClickListener(userBankEdited ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is not removed here. The samples manager tells the sampler views, and
                // they update this list.
                MixSession.getDjMixInstance().samplesManager(0).deleteBank(bank.first, true);
            }
        } : null);
        // Setting a null listener leaves a recycled row clickable, so the flag is reset
        // explicitly.
        rightIcon.setClickable(userBankEdited);
        itemName.setOnClickListener(userBankEdited ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRenameDialog(bank.first);
            }
        } : null);
        itemName.setClickable(userBankEdited);
        return v;
    }

    private void showRenameDialog(final String bankName) {
        // Inflated without a parent because it becomes the dialog's content view.
        final View dialogView = mInflater.inflate(R.layout.dialog_with_edit_text, null);
        // Reuses the playlist name dialog layout and its view ids.
        final EditText editText = (EditText) dialogView.findViewById(R.id.playlistNameField);
        editText.setText(bankName);
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.rename_bank_set)
                .setView(dialogView).create();
        dialogView.findViewById(R.id.buttonOkCreatePlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String newName = editText.getText().toString();
                // An empty or unchanged name closes the dialog; a taken one keeps it open.
                if (newName.isEmpty() || newName.equals(bankName)
                        || MixSession.getDjMixInstance().samplesManager(0).renameBank(bankName, newName)) {
                    dialog.dismiss();
                } else {
                    // Shown above the rename dialog, which stays open for another name.
                    new AlertDialog.Builder(mContext).setMessage(R.string.this_bank_already_exists)
                            .setNeutralButton(R.string.ok, null).show();
                }
            }
        });
        dialogView.findViewById(R.id.buttonCancelCreatePlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
