/*
 * Saves per-track edits (BPM, harmonic key, main cue, loop and locators) to the local or cloud
 * collection provider, picked from the current MediaInfo's sourceType. Writes are
 * AsyncQueryHandler updates; when an update for a remote track (sourceType above 1) changes no
 * row, the completion callback inserts the same values into the cloud table instead. Cue data sits
 * in one cue_loops column as "Name:value" entries joined by "/" and cached in mCueLoops.
 * setCurrentMediaInfo clears that cache; the next save then queries it asynchronously and applies
 * its edit on completion, while loadCueLoopsToDjMixEngine reads it synchronously and pushes the
 * values to the mix engine.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.KeyUtils;

public final class CrossCollectionController extends MvCollectionController {

    /**
     * Runs provider updates, inserts and cue queries off the caller's thread and routes their
     * completions to the callbacks built in the constructor.
     */
    private final AsyncQueryHandler mDatabaseAsyncWorker;
    /**
     * Cue entries for the current media, indexed by idCues ordinal; null means they have not been
     * read since the media was set.
     */
    private String[] mCueLoops;


    /** Used to construct a new collection controller */
    public static class CrossCollectionControllerFactory implements MvCollectionControllerFactory {
        @Override
        public MvCollectionController create(int playerIdx, ContentResolver cr) {
            return new CrossCollectionController(playerIdx, cr);
        }
    }


    /**
     * Cookie for an update, keeping the media and the values so a remote update that changed
     * nothing can be redone as an insert.
     */
    private static final class UpdateDatabaseContainer {
        public MediaInfo mediaInfo;
        public ContentValues values;
    }

    /**
     * Cookie for an asynchronous cue query: currentOperation names the edit to apply once the
     * entries are parsed, and only that edit's fields are read.
     */
    private static final class CueLoopContainer {
        public float mainCuePos;
        public int autoLoopId;
        public float autoLoopValue;
        public static final int LOCATOR_OPERATION = 0;
        public static final int LOOP_OPERATION = 1;
        public static final int MAIN_CUE_OPERATION = 3;
        public static final int LOAD_CUE_TO_ENGINE_OPERATION = 4;
        public int currentOperation = -1;

        public int locatorId;
        public float locatorValue;
    }


    /**
     * Tokens that tell the AsyncQueryHandler callbacks which request finished.
     */
    private static final int UPDATE_DATABASE = 0;
    private static final int INSERT_REMOTE_TRACK = 1;
    private static final int RETRIEVE_CUE_LOOPS = 2;

    /**
     * Used when the column is empty or no row is found: eleven entries, each -1, in the order
     * MainCue, MainLoopId, MainLoopStart, then Locator1 to Locator8.
     */
    private static final String DEFAULT_CUELOOP_STR = "MainCue:-1" +
            "/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";

    protected CrossCollectionController(int playerIdx, ContentResolver cr) {
        super(playerIdx, cr);
        mDatabaseAsyncWorker = new AsyncQueryHandler(cr) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                switch (token) {

                    case UPDATE_DATABASE: {
                        UpdateDatabaseContainer container = ((UpdateDatabaseContainer) cookie);
                        // were we able to save to the local database ? (result > 0)
                        if (result <= 0) {
                            // Only remote tracks may lack a row; for sourceType 0 or 1 a zero
                            // result is ignored.
                            if (container.mediaInfo.sourceType > 1) {
                                // this is a remote track, doesn't exist in the database, add it
                                ContentValues values = container.values; // changes we initially wanted to apply
                                // The insert reuses the values plus track_code_id, the column
                                // retrieveSelectionStr matches remote tracks on, so later updates
                                // find the new row.
                                values.put("track_code_id",String.valueOf(container.mediaInfo.mvUniqueId) );
                                mDatabaseAsyncWorker.startInsert(INSERT_REMOTE_TRACK, null, CrossMediaStore.CollectionCloud.CONTENT_URI, values);
                            }
                        }
                        break;
                    }
                }

            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                switch (token) {
                    case RETRIEVE_CUE_LOOPS: {
                        String currentCueLoopsArrayStr = null;
                        // A null cursor or an empty result leaves the string null, which
                        // computeCueLoopStringToArray replaces with the defaults.
                        if(cursor != null){
                            if(cursor.moveToFirst()){
                                currentCueLoopsArrayStr = cursor.getString(0);
                            }
                            cursor.close();
                        }
                        computeCueLoopStringToArray(currentCueLoopsArrayStr);
                        final CueLoopContainer container = (CueLoopContainer) cookie;
                        // The cache was filled just above, so the Internal save methods can index
                        // mCueLoops; the asynchronous path is only started with a non-null
                        // container.
                        switch (container.currentOperation){
                            case CueLoopContainer.LOAD_CUE_TO_ENGINE_OPERATION:{
                                loadCueLoopsToDjMixEngineInternal();
                                break;
                            }
                            case CueLoopContainer.LOOP_OPERATION:{
                                saveLoopInternal(container.autoLoopId, container.autoLoopValue);
                                break;
                            }
                            case CueLoopContainer.LOCATOR_OPERATION:{
                                saveLocatorsInternal(container.locatorId, container.locatorValue);
                                break;
                            }
                            case CueLoopContainer.MAIN_CUE_OPERATION:{
                                saveMainCueInternal(container.mainCuePos);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void saveBpm(float bpmValue) {
        MediaInfo mediaInfo = getCurrentMediaInfo();
        // Skipped with no current media, since addChangeToDatabase needs its sourceType and id.
        if (mediaInfo != null) {
            ContentValues values = new ContentValues();
            values.put("bpm", bpmValue);
            addChangeToDatabase(values);
        }
    }

    /**
     * A stored string with fewer entries than idCues constants is padded with "LabelN:-1" entries
     * numbered from its current length: with 11 stored entries and, say, 13 constants,
     * "/Label11:-1/Label12:-1" is appended before splitting again. More entries than constants
     * throws UnsupportedOperationException.
     */
    private void computeCueLoopStringToArray(String currentCueLoopsArrayStr) {
        if (TextUtils.isEmpty(currentCueLoopsArrayStr)){
            currentCueLoopsArrayStr = DEFAULT_CUELOOP_STR;
        }
        mCueLoops = currentCueLoopsArrayStr.split("/");
        if(mCueLoops.length != idCues.values().length){
            if(mCueLoops.length >= idCues.values().length){
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            }else{
                for(int indexCue = mCueLoops.length ; indexCue < idCues.values().length ; indexCue++){
                    currentCueLoopsArrayStr+="/Label" + indexCue + ":-1";
                }
                mCueLoops = currentCueLoopsArrayStr.split("/");
            }
        }
    }

    /**
     * Reads cue_loops for the current media's row. The asynchronous branch hands the container to
     * onQueryComplete, which parses and then applies the pending edit; the synchronous branch
     * queries on the calling thread and only parses. With no current media the defaults are parsed
     * and nothing is queried.
     */
    private void retrieveCueLoopsInternal(CueLoopContainer cueLoopContainer, boolean async){
        MediaInfo mediaInfo = getCurrentMediaInfo();
        if(mediaInfo!=null){
            if(async){
                mDatabaseAsyncWorker.startQuery(RETRIEVE_CUE_LOOPS, cueLoopContainer, getUriFromSourceType(mediaInfo.sourceType), new String[]{"cue_loops"}, retrieveSelectionStr(), new String[]{String.valueOf(mediaInfo.mvUniqueId)}, null);

            }else{
                Cursor cursor = mContentResolver.query(getUriFromSourceType(mediaInfo.sourceType), new String[]{"cue_loops"}, retrieveSelectionStr(), new String[]{String.valueOf(mediaInfo.mvUniqueId)},null);

                String currentCueLoopsArrayStr = null;
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        currentCueLoopsArrayStr = cursor.getString(0);
                    }
                    cursor.close();
                }
                computeCueLoopStringToArray(currentCueLoopsArrayStr);
            }
        }else{
            computeCueLoopStringToArray(null);
        }
    }

    @Override
    public void saveLoop(int loopId, float loopDuration) {

        // After a media change the edit travels in a container and is applied only when the query
        // completes; until then mCueLoops stays null, so each further save starts its own query.
        if(mCueLoops == null){
            CueLoopContainer container = new CueLoopContainer();
            container.autoLoopId = loopId;
            container.autoLoopValue = loopDuration;
            container.currentOperation = CueLoopContainer.LOOP_OPERATION;

            retrieveCueLoopsInternal(container, true);
        }else{
            saveLoopInternal(loopId, loopDuration);
        }
    }

    @Override
    public void saveLocators(int locatorId, float locatorPosition) {
        if(mCueLoops == null){
            CueLoopContainer container = new CueLoopContainer();
            container.locatorId = locatorId;
            container.locatorValue = locatorPosition;
            container.currentOperation = CueLoopContainer.LOCATOR_OPERATION;

            retrieveCueLoopsInternal(container, true);
        }else{
            saveLocatorsInternal(locatorId,locatorPosition);
        }
    }


    @Override
    public synchronized void setCurrentMediaInfo(MediaInfo mediaInfo) {
        super.setCurrentMediaInfo(mediaInfo);
        // Drops the previous track's entries so the next save or load reads those of the new
        // media.
        mCueLoops = null;
    }

    @Override
    public void saveMainCue(float mainCuePos) {
        if(mCueLoops == null){
            CueLoopContainer container = new CueLoopContainer();
            container.mainCuePos = mainCuePos;
            container.currentOperation = CueLoopContainer.MAIN_CUE_OPERATION;
            retrieveCueLoopsInternal(container, true);
        }else{
            saveMainCueInternal(mainCuePos);
        }
    }

    private void saveLocatorsInternal(int locatorId, float locatorPosition) {
        // locatorId is an idCues ordinal used directly as the array index, and the label number is
        // derived from it: Locator1's ordinal plus 2 writes "Locator3:" followed by the position.
        mCueLoops[locatorId] = "Locator"+((locatorId - idCues.Locator1.ordinal())+1)+":" + locatorPosition;
        saveCueLoopsInternal();
    }

    private void saveLoopInternal(int loopId, float loopDuration) {
        // Both loop entries are rewritten together; the start entry receives the value passed as
        // loopDuration.
        mCueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + loopId;
        mCueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + loopDuration;
        saveCueLoopsInternal();
    }

    private void saveMainCueInternal(double mainCuePos) {
        mCueLoops[idCues.MainCue.ordinal()] = "MainCue:" + mainCuePos;
        saveCueLoopsInternal();
    }

    private void saveCueLoopsInternal() {
        MediaInfo mediaInfo = getCurrentMediaInfo();
        if (mediaInfo != null){
            // Rejoins every entry with "/" in index order, the format computeCueLoopStringToArray
            // splits, and writes the whole string as one cue_loops update; with no current media
            // nothing is written.
            StringBuilder cueLoopBuilder = new StringBuilder(mCueLoops[0]);
            for (int i = 1; i < mCueLoops.length; i++) {
                cueLoopBuilder.append("/").append(mCueLoops[i]);
            }
            String cueLoopStr = cueLoopBuilder.toString();

            ContentValues values = new ContentValues();
            values.put("cue_loops", cueLoopStr);
            addChangeToDatabase(values);
        }
    }

    @Override
    public void loadCueLoopsToDjMixEngine() {
        // Reads synchronously, unlike the save methods, because the engine call below needs
        // mCueLoops filled.
        if(mCueLoops == null){
            retrieveCueLoopsInternal(null, false);
        }
        loadCueLoopsToDjMixEngineInternal();
    }

    @Override
    public boolean wantTransitionAreas() {
        return false;
    }

    @Override
    public void saveTransitionAreas(double[] transitionAreas) {
        //no op in Cross app
    }

    @Override
    protected boolean shouldRegisterToNativeEvents() {
        return true;
    }

    private void loadCueLoopsToDjMixEngineInternal() {
        // Each value is the text after ":" and must parse as a double, as the -1 defaults do.
        // Slots 0, 1 and 2 take main cue, loop id and loop start, locators go at their idCues
        // ordinals, and any other slot, such as a padded Label entry, stays 0.0.
        double[]dbParams = new double[idCues.values().length];
        String[] mainCue = mCueLoops[idCues.MainCue.ordinal()].split(":");
        dbParams[0] = Double.parseDouble(mainCue[1]);
        String[] mainLoopStart = new String[]{
                mCueLoops[idCues.MainLoopId.ordinal()].split(":")[1],
                mCueLoops[idCues.MainLoopStart.ordinal()].split(":")[1]};
        dbParams[1] = Double.parseDouble(mainLoopStart[0]);
        dbParams[2] = Double.parseDouble(mainLoopStart[1]);
        String[] locators = new String[mCueLoops.length];
        for(int i = 0; i<mCueLoops.length; i++){
            String[] mCueLoop = mCueLoops[i].split(":");
            locators[i] = mCueLoop[1];
        }
        for (int i = idCues.Locator1.ordinal(); i <= idCues.Locator8.ordinal(); i++) {
            String position = locators[i];
            dbParams[i] = Double.parseDouble(position);
        }
        MixSession.getDjMixInstance().player().setDbParams(mPlayerIdx, dbParams);
    }


    protected String retrieveSelectionStr() {
        MediaInfo mediaInfo = getCurrentMediaInfo();

        String selection;
        // is this a remote or local media ?
        if (mediaInfo.sourceType > 1) {
            selection = "track_code_id = ?";
        } else {
            selection = "track_id = ?";
        }
        return selection;
    }

    private void addChangeToDatabase(ContentValues values) {
        // get the current selection string, WHERE xxx = ?, which will match the media
        String currentSelectionStr = retrieveSelectionStr();

        final MediaInfo mediaInfo = getCurrentMediaInfo();
        UpdateDatabaseContainer container = new UpdateDatabaseContainer();
        container.mediaInfo = mediaInfo;
        container.values = values;

        // update the values on the current media now
        mDatabaseAsyncWorker.startUpdate(UPDATE_DATABASE, container, getUriFromSourceType(mediaInfo.sourceType), values, currentSelectionStr, new String[]{
                mediaInfo.mvUniqueId
        });


    }

    /**
     * Source types 0 and 1 use the local collection, 2 and 3 the cloud collection, and any other
     * value throws IllegalArgumentException.
     */
    private Uri getUriFromSourceType(int sourceType) {
        final Uri uri;
        switch (sourceType) {
            case 0:
            case 1:
                uri = CrossMediaStore.Collection.CONTENT_URI;
                break;
            case 2:
            case 3:
                uri = CrossMediaStore.CollectionCloud.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return uri;
    }

    /**
     * Source type 1 has no key column, so saveKey writes nothing for such media.
     */
    private String getKeyColumnFromSourceType(int sourceType) {
        final String columnName;
        switch (sourceType) {
            case 0:
                columnName = "harmonic_key";
                break;
            case 1:
                columnName = null;
                break;
            case 2:
            case 3:
                columnName = "key";
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return columnName;
    }

    @Override
    public void saveKey(String currentHarmonicKey) {
        MediaInfo mediaInfo = getCurrentMediaInfo();
        if (mediaInfo!=null){
            ContentValues values = new ContentValues();
            int currentKeyCode;
            // The stored value is the key's position in KeyUtils.CamelotKeys, not its name; an
            // unknown name gives -1 and is skipped below.
            currentKeyCode = KeyUtils.CamelotKeys.indexOf(currentHarmonicKey);
            String columnName = getKeyColumnFromSourceType(mediaInfo.sourceType);
            if ( !TextUtils.isEmpty(columnName) && currentKeyCode >= 0) {
                values.put(columnName, currentKeyCode);
                addChangeToDatabase(values);
            }
        }
    }

}
