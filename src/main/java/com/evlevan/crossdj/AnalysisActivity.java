/*
 * Loads the track ids, file paths and titles of the list once in onCreate, then on the analysis
 * action walks through them in order. analyseTrack starts the engine on one track, and the
 * analyser's END callback, analysisDone, stores and shows the result before starting the next
 * track. mCurrentIndex is the shared position between these steps and also the running flag, so a
 * second tap during a run is ignored. The listener is registered only for the length of a run and
 * is removed at the end of the run or in onDestroy.
 */
package com.evlevan.crossdj;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evlevan.common.djmix.IMixAnalyser;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.utils.KeyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Analyses the tracks of a library list ("analysis_info_key": the list's query, with the columns
 * track_id, _data, title, duration) one after the other with the engine's analyser, lists what it
 * reports for each (BPM, key) and stores it in the collection.
 */
public class AnalysisActivity extends AppCompatActivity {

    /**
     * Three parallel lists filled together from the same cursor row, so index i names the same
     * track in each.
     */
    private final List<String> mTrackIds = new ArrayList<>();
    private final List<String> mPaths = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /** Index of the track being analysed, -1 when none. */
    private int mCurrentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.analyse_tracks);
        LocalQueryMediaInfo query = getIntent().getParcelableExtra("analysis_info_key");
        if (query != null) {
            // The query's own columns are used as given, so they must include the three read
            // below, or getColumnIndexOrThrow throws.
            Cursor cursor = getContentResolver().query(query.contentMediaUri, query.columnNames,
                    query.selectionAndFilterStr, query.selectionAndFilterArgs, query.sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mTrackIds.add(cursor.getString(cursor.getColumnIndexOrThrow("track_id")));
                    mPaths.add(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
                    mTitles.add(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                }
                cursor.close();
            }
        }
        // The adapter gets its own copy of the titles because its rows are later replaced with
        // result text, while mTitles keeps the bare titles for building that text.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(mTitles));
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        setContentView(listView);
        // The subtitle shows the track count until a run starts, and the run's progress after
        // that.
        getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.number_of_tracks, mTitles.size(), mTitles.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analysis_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_analysis) {
            // Starts only when no run is going and there is at least one track.
            if (mCurrentIndex < 0 && !mTrackIds.isEmpty()) {
                IMixAnalyser analyser = MixSession.getDjMixInstance().analyser();
                // The callback is named by the method name analysisDone on this activity.
                analyser.registerListener(IMixAnalyser.ListenableParam.END, "analysisDone", this);
                analyseTrack(0);
            }
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void analyseTrack(int index) {
        mCurrentIndex = index;
        // Progress is one-based: index 2 of ten tracks shows "3 / 10".
        getSupportActionBar().setSubtitle((index + 1) + " / " + mTrackIds.size());
        MixSession.getDjMixInstance().analyser().analyseTrack(mPaths.get(index), mTrackIds.get(index));
    }

    /**
     * Analyser "end" callback (1 when the track was analysed), possibly off the UI thread.
     */
    public void analysisDone(final int ok) {
        final IMixAnalyser analyser = MixSession.getDjMixInstance().analyser();
        // Any outcome other than 1 gives 0 BPM and a null key, which saveResult then leaves
        // unstored.
        final float bpm = ok == 1 ? analyser.getAnalysedBpm() : 0f;
        final String key = ok == 1 ? analyser.getAnalysedKey() : null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignores a callback that arrives after the run was reset or while the screen is
                // closing.
                if (mCurrentIndex < 0 || isFinishing())
                    return;
                saveResult(mTrackIds.get(mCurrentIndex), bpm, key);
                // The row at the current index is swapped for the title plus the results; a failed
                // track shows BPM 0.0 and key "-".
                mAdapter.remove(mAdapter.getItem(mCurrentIndex));
                mAdapter.insert(mTitles.get(mCurrentIndex) + "\n" + getString(R.string.bpm) + " " + bpm
                        + "   " + getString(R.string.key) + " " + (TextUtils.isEmpty(key) ? "-" : key), mCurrentIndex);
                // Chains to the next track; after the last one the index returns to -1, the
                // listener is dropped and the subtitle shows the count again.
                if (mCurrentIndex + 1 < mTrackIds.size()) {
                    analyseTrack(mCurrentIndex + 1);
                } else {
                    mCurrentIndex = -1;
                    analyser.unRegisterListener(AnalysisActivity.this);
                    getSupportActionBar().setSubtitle(getResources().getQuantityString(R.plurals.number_of_tracks, mTitles.size(), mTitles.size()));
                }
            }
        });
    }

    /**
     * As the deck does on its own analysis: a BPM of 0 or a key outside the Camelot list is not
     * stored.
     */
    private void saveResult(String trackId, float bpm, String key) {
        ContentValues values = new ContentValues();
        if (bpm != 0f)
            values.put("bpm", bpm);
        // A key not in the Camelot list gives a negative index and is skipped; otherwise the
        // stored value is the key's position in that list.
        int keyCode = KeyUtils.CamelotKeys.indexOf(key);
        if (keyCode >= 0)
            values.put("harmonic_key", keyCode);
        // No update is issued when neither value qualifies; otherwise only the row with this
        // track_id changes.
        if (values.size() > 0)
            getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", new String[]{trackId});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a run still in progress has the listener registered.
        if (mCurrentIndex >= 0)
            MixSession.getDjMixInstance().analyser().unRegisterListener(this);
    }
}
