package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the sampler banks: pairs of bank name and "owned" flag, as DjMixSamplesManager gives
 * them. An item is the bank name. Owned banks are never edited in place (the samples manager edits
 * a copy), so in edit mode they show the copy picto.
 */
public class SampleBankAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<Pair<String, Boolean>> mBanks = new ArrayList<>();
    private boolean mEdited = false;

    public SampleBankAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void set(List<Pair<String, Boolean>> banks) {
        mBanks.clear();
        mBanks.addAll(banks);
        notifyDataSetChanged();
    }

    public void add(Pair<String, Boolean> bank) {
        mBanks.add(bank);
        notifyDataSetChanged();
    }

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
            mBanks.set(index, new Pair<>(newBankName, mBanks.get(index).second));
            notifyDataSetChanged();
        }
    }

    public void setEdited(boolean edited) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.list_with_two_icons, parent, false);
        }
        final Pair<String, Boolean> bank = mBanks.get(position);
        ((TextView) v.findViewById(R.id.itemName)).setText(bank.first);
        v.findViewById(R.id.leftIcon).setVisibility(View.INVISIBLE);
        final ImageView rightIcon = (ImageView) v.findViewById(R.id.rightIcon);
        if (mEdited && bank.second) {
            rightIcon.setImageResource(R.drawable.picto_pad_copy);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.INVISIBLE);
        }
        return v;
    }
}
