/*
 * Shows the app's stored listening sessions, newest first, and lets the user open, create, rename
 * or delete them. Rows come from a CursorLoader on mContentUri, narrowed by mFilterText, and each
 * result goes to one HistoryAdapter that is created on the first load and afterwards only given
 * new cursors. Tapping a row, or choosing Open in its popup menu, builds a HistorySongsFragment
 * for that session's tracks and passes it to mChangeFragmentListener. Create, rename and delete
 * run through dialogs that look names up in the History table, then write through SessionManager
 * or the content resolver.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.SessionManager;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

@SuppressWarnings("ConstantConditions")
public final class HistoryFragment extends AbstractSongsFragment<Cursor> {

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_sessions;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu supplies the new-session item handled in onOptionsItemSelected; it appears only
        // because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.history_action_menu, menu);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder itemViewHolder, int position) {
        super.onPopulatePopupMenu(menuInflater, menu, itemViewHolder, position);
        // Item ids 0, 1 and 2 are the cases matched in onPopupMenuItemSelected, so the two must
        // stay in step.
        menu.add(0, 0, 0, R.string.open_this_session);
        menu.add(0, 1, 0, R.string.rename_this_session);
        menu.add(0, 2, 0, R.string.delete_this_session);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // Only the new-session item is handled; every other id returns false without calling the
        // superclass.
        switch (item.getItemId()) {
            case R.id.history_new_session:
                displayNewSession();
                res = true;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Called when the user selects a contextual menu item.
     *
     * @param itemViewHolder item holder for the selected item
     * @return true to indicate that the menu item selection
     * was handled, or false to indicate that the event
     * should be passed onto the default menu item handler
     */
    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder itemViewHolder, int position) {
        boolean res;
        // Id and name are read before the switch though only rename and delete use them; the
        // column names must match the History table's "_id" and "name".
        Cursor cursor = (((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position));
        long historyId = cursor.getLong(cursor.getColumnIndex("_id"));
        String historyName = cursor.getString(cursor.getColumnIndex("name"));
        switch (item.getItemId()) {
            // The open item opens the session the same way as a normal item click.
            case 0:
                onRecyclerItemClick(itemViewHolder, position, itemViewHolder.itemView);
                res = true;
                break;
            case 1:
                displayRenameSession(historyId, historyName);
                res = true;
                break;
            case 2:
                displayRemoveSession(historyId, historyName);
                res = true;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        // The superclass handles the click first, then the same row is read again from the
        // adapter's cursor.
        super.onRecyclerItemClick(viewHolder, position, v);
        // retrieve the cursor
        final Cursor cursor = (((RecyclerViewCursorAdapter) getRecyclerViewAdapter()).getCursorAtAdapterPosition(position));
        final String historyName = cursor.getString(cursor.getColumnIndex("name"));
        // retrieve the different songs
        final Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(cursor.getLong(cursor.getColumnIndex("_id")));
        // Display the songs
        Bundle argsSongsFrag = new Bundle();
        argsSongsFrag.putString("titleName", historyName);
        argsSongsFrag.putParcelable("content_uri", historyTracksUri);

        // As in the genre list, the child fragment gets this list's content URI, saved state and
        // class name along with the title and tracks URI.
        argsSongsFrag.putParcelable("parent_content_uri", mContentUri);
        argsSongsFrag.putParcelable("parent_saved_state", getFragmentManager().saveFragmentInstanceState(this));
        argsSongsFrag.putString("parent_class_name", getClass().getName());

        HistorySongsFragment songsfragment = new HistorySongsFragment();
        songsfragment.setArguments(argsSongsFrag);
        // With no listener attached the fragment is built but not shown.
        if (mChangeFragmentListener != null) {
            mChangeFragmentListener.onNeedToChangeFragment(this, songsfragment, null);
        }
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all; sorting is off, matching the null
        // sort columns and preference names returned below.
        setHasOptionsMenu(true);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        mTitle = getString(R.string.history);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_previous_sessions_found);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        // If there's a filter
        if (!TextUtils.isEmpty(mFilterText)) {
            // NFD turns "é" into "e" plus a combining accent; matching both it and the raw text
            // lets a name stored in either form be found, and the % on each side makes it a
            // substring match.
            final String currentFilterAccentDecomposed = Normalizer.normalize(mFilterText,
                    Normalizer.Form.NFD);
            // Match both the accent-decomposed and the raw filter text
            selection = "(name LIKE ? OR name LIKE ?)";
            selectionArgs = new String[]{"%" + currentFilterAccentDecomposed + "%", "%" + mFilterText + "%"};
        }

        // A null projection returns every column, which the adapter and popup handlers read by
        // name; the most recent creation_time comes first.
        return new CursorLoader(getActivity(), mContentUri,
                null,
                selection, selectionArgs,
                "creation_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is created from the first cursor only; later loads swap the cursor into it.
        if (mAdapter == null) {
            setRecyclerAdapter(new HistoryAdapter(getActivity(), data));
        } else {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        }

        boolean empty = data == null || data.getCount() <= 0;

        manageEmptyView(empty);

        // An empty result leaves mSubtitle unchanged; otherwise the session count is stored and
        // onActionBarTitleChanged is called.
        if (!empty) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_sessions, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter is given null instead of keeping
        // a reference to it.
        if (mAdapter != null) {
            ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
        }
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    /**
     * Create a dialog to ask user to confirm the removal of the session.
     * It used the following string ressource :
     * <ul>
     * <li>{@link com.evlevan.crossdj.R.string#are_you_sure_you_want_to_delete_this_session}</li>
     * <li>{@link com.evlevan.crossdj.R.string#ok}</li>
     * <li>{@link com.evlevan.crossdj.R.string#cancel}</li>
     * </ul>
     */
    protected void displayRemoveSession(final long historyId, final String historyName) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // One listener serves both buttons: only BUTTON_POSITIVE deletes the session, and any
        // other button just dismisses, leaving the data untouched.
        final DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        internalRemoveSession(historyId);
                        dialog.dismiss();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.ok, onclick);
        builder.setNegativeButton(R.string.cancel, onclick);
        String deleteSessionQuestion = getString(R.string.are_you_sure_you_want_to_delete_this_session, historyName);
        builder.setMessage(deleteSessionQuestion);
        Dialog dialog = builder.create();
        // A tap outside the dialog does not dismiss it, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void displayNewSession() {
        // Custom Dialog with View
        final Dialog createNewSessionDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        createNewSessionDialog.setContentView(R.layout.dialog_with_edit_text);
        createNewSessionDialog.setTitle(R.string.create_new_session);
        final TextView playlistNameField = (TextView) createNewSessionDialog.findViewById(R.id.playlistNameField);
        Button okCreatePlaylist = (Button) createNewSessionDialog.findViewById(R.id.buttonOkCreatePlaylist);
        okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newSessionName = playlistNameField.getText().toString();
                // An empty name does nothing, and the dialog stays open for another try.
                if (newSessionName != null && !newSessionName.isEmpty()) {
                    // Check on potential duplicate
                    ContentResolver currentContentResolver = getActivity().getContentResolver();
                    // The duplicate check is an exact match on name; a null cursor means the check
                    // could not run, so the failure message is shown and the dialog closes.
                    Cursor tempCursor = currentContentResolver.query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, "name = ?", new String[]{newSessionName}, null);
                    if (tempCursor == null) {
                        Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                        createNewSessionDialog.dismiss();
                    } else {
                        // The session is started only when no row already has the name, passing
                        // false as the first argument; a false return shows the same failure
                        // message as a failed lookup.
                        if (tempCursor.getCount() <= 0) {
                            if (!SessionManager.getInstance(getActivity()).startNewSession(false, newSessionName)) {
                                Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.session_already_exist, Toast.LENGTH_SHORT).show();
                        }
                        // The cursor is closed and the dialog dismissed on both the created and
                        // the duplicate path.
                        tempCursor.close();
                        createNewSessionDialog.dismiss();
                    }
                }
            }
        });
        Button cancelNewSession = (Button) createNewSessionDialog.findViewById(R.id.buttonCancelCreatePlaylist);
        cancelNewSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewSessionDialog.dismiss();
            }
        });
        createNewSessionDialog.show();
    }

    /**
     * Create a dialog to ask user for the new name for the specified session
     */
    protected void displayRenameSession(final long historyId, final String historyName) {
        // Custom Dialog with View
        final Dialog renameSession = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        renameSession.setContentView(R.layout.dialog_with_edit_text);
        renameSession.setTitle(R.string.rename_session);
        final TextView playlistNameField = (TextView) renameSession.findViewById(R.id.playlistNameField);
        playlistNameField.setText(historyName);
        Button okCreatePlaylist = (Button) renameSession.findViewById(R.id.buttonOkCreatePlaylist);
        okCreatePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert is prepared up front but shown only when the new name is already
                // taken; its single OK button just closes that alert.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String newName = playlistNameField.getText().toString();
                // An empty name is ignored and the rename dialog stays open.
                if (!TextUtils.isEmpty(newName)) {
                    // The lookup is exact on name, so keeping the current name also finds this
                    // session's own row and is reported as already existing.
                    Cursor cursor = getActivity().getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, "name=?", new String[]{newName}, null);
                    // A null cursor skips the duplicate check, and the rename goes ahead.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // name already used
                            cursor.close();
                            builder.setMessage(R.string.session_already_exist);
                            builder.show();
                            // Returning before dismiss keeps the rename dialog open so another
                            // name can be entered.
                            return;
                        }
                        cursor.close();
                    }

                    internalRenameSession(historyId, newName);

                    // The dialog closes after the update whether or not a row changed.
                    renameSession.dismiss();
                }
            }
        });
        Button cancelRenameSession = (Button) renameSession.findViewById(R.id.buttonCancelCreatePlaylist);
        cancelRenameSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameSession.dismiss();
            }
        });
        renameSession.show();
    }

    /**
     * Actually renames the session
     */
    private boolean internalRenameSession(long historyId, String newName) {
        boolean renamed;
        ContentValues nameValue = new ContentValues();
        nameValue.put("name", newName);
        // The row is matched by _id passed as a string argument; renamed is true when at least one
        // row changed, so an id that no longer exists gives false.
        int numRowsModified = getActivity().getContentResolver().update(CrossMediaStore.History.CONTENT_URI, nameValue, "_id=?", new String[]{String.valueOf(historyId)});
        renamed = numRowsModified > 0;
        return renamed;
    }

    /**
     * Actually removes the session
     */
    private void internalRemoveSession(long historyId) {
        // Deletes the History row with this _id; the count of deleted rows is discarded, so the
        // caller cannot tell whether anything was removed.
        getActivity().getContentResolver().delete(CrossMediaStore.History.CONTENT_URI, "_id=?", new String[]{String.valueOf(historyId)});
    }
}
