/*
 * Renders one deck's scrolling waveform with beat grid, loop overlay, locator flags, cue marker
 * and a fixed cursor in the middle of the view, at 5 ms of track per pixel. Player callbacks drive
 * it. Peak arrays become scaled point arrays. Each position update decides which time window each
 * of four ring slots should show, and tasks on one serial executor paint those windows into
 * bitmaps. The slots, point arrays and maxFactor are shared under imageLock by the player thread,
 * the UI thread and the builders. setPlayerIdx must run before a mode change, because native
 * listeners are only registered then, and only for a non-negative index.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BeatmatcherView extends View implements MixMediaLoader.Listener, MixSession.ModeListener {

    /**
     * The ring of image slots has 1 << NUM_POW_IMAGES entries. The index arithmetic masks with
     * NUM_IMAGES - 1, so it only wraps correctly while NUM_IMAGES stays a power of two equal to
     * that shift; the beat masks use NUM_POW_IMAGES * NUM_POW_IMAGES - 1, which is 3 for four
     * beats per bar.
     */
    private static final int NUM_POW_IMAGES = 2;
    private static final int NUM_IMAGES = 4;
    /**
     * Returned when no slot covers a time, which makes the position update rebuild from slot 0.
     */
    private static final int NO_IMAGE = -1;
    float maxDisplayableDuration;
    /**
     * Set to the view width, so each built image is one screen wide, with each pixel column
     * covering 5 ms.
     */
    int numPoints;
    /**
     * One sample per 5 ms of track, stored as the raw byte value times the view height. Drawing
     * multiplies by maxFactor, so the loudest sample of both arrays reaches full height.
     */
    float[] enveloppePoints = null;
    float[] peakPoints = null;
    private Paint enveloppePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint peakPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint beatgridPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
    int currentImage = 0;
    float[] vertices = null;
    boolean isInverted = false;
    boolean isLoopActive = false;
    /**
     * Horizontal scale applied around the cursor in onDraw; it is the inverse of the player's
     * pitch.
     */
    private float pitchFactor = 1;
    private double masterBeatOffsetMs = 0.;
    /**
     * A nonzero default keeps the beat divisions finite before any BPM is received.
     */
    private double beatLengthMs = 1.f;
    private ArrayList<LocatorDrawable> locatorDrawables = new ArrayList<>(8);
    /**
     * Maps locator number to position in ms. It is a concurrent map because player callbacks write
     * it while onDraw iterates it.
     */
    private Map<Integer, Float> locatorPositions = new ConcurrentHashMap<>();
    private int mHeight = 0;
    private int mWidth = 0;
    private int mPlayerIdx = -1;
    private float sizeCueFlag;

    /**
     * Holds 1 / largest sample value. It is only lowered during generation and is reset to 1 when
     * new peak data arrives.
     */
    float maxFactor = 1.f;
    float startLoopPositionMs = 0.f;
    float endLoopPositionMs = 0.f;
    /**
     * Last position passed to updateWaveformPosition; onDraw and finishing builders measure every
     * pixel offset from it.
     */
    double currentPositionMs = 0;
    /**
     * Negative until a cue arrives.
     */
    float cuePositionMs = -1.f;

    /**
     * Parallel slots: index i holds a finished bitmap, a pending builder, or neither. A builder
     * stores its result into the same index and clears its own entry.
     */
    WaveFormDrawable[] waveformImages = new WaveFormDrawable[NUM_IMAGES];
    AsyncImageBuilder[] asyncImagesBuilder = new AsyncImageBuilder[NUM_IMAGES];
    private float totalSongDurationMs = 0;
    /**
     * Guards the point arrays, maxFactor and slot updates; builders hold it for their whole
     * drawing pass.
     */
    final Object imageLock = new Object();
    /**
     * A single thread, so builds run one at a time in submission order.
     */
    ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    public BeatmatcherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float densityPixel = context.getResources().getDisplayMetrics().density;

        cursorPainter.setColor(Color.WHITE);
        cursorPainter.setStrokeWidth(2 * densityPixel);
        sizeCueFlag = 5 * densityPixel;


        // The list index must match the locator number sent by the player, because locatorListener
        // looks drawables up by that number; only numbers 0 to 7 have a drawable.
        for (int i = 0; i < 8; i++) {
            locatorDrawables.add(new LocatorDrawable(densityPixel, i + 1));
        }

        beatgridPainter.setColor(Color.WHITE);
        beatgridPainter.setStyle(Paint.Style.STROKE);
        beatgridPainter.setStrokeWidth(2 * densityPixel);

        enveloppePainter.setStyle(Paint.Style.FILL_AND_STROKE);
        peakPainter.setStyle(Paint.Style.FILL);


    }

    public BeatmatcherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatmatcherView(Context context) {
        this(context, null);
    }

    public void setPeakColor(int newColor) {
        synchronized (imageLock) {
            enveloppePainter.setColor(newColor);
            peakPainter.setColor(newColor);
            // Alpha is set after setColor because setColor replaces the alpha with the colour's
            // own. The translucent envelope then sits behind the opaque peak fill.
            enveloppePainter.setAlpha(100);
        }
    }

    /**
     * Inverse le rendu
     * Si true, part du haut vers le milieu
     * Si false, part du bas vers le milieu
     */
    public void setInversion(boolean newInversion) {
        // Only images built afterwards use the new orientation; locator sizes pick it up on the
        // next size change.
        isInverted = newInversion;
    }

    /**
     * Builders are cancelled before the arrays are dropped. With no points, onDraw draws only the
     * cursor.
     */
    public void resetPeak() {
        clearWaveformImagesAndAsyncTasks();
        synchronized (imageLock) {
            enveloppePoints = null;
            peakPoints = null;
        }
        sendInvalidateOnUIThread();
    }

    private void clearWaveformImagesAndAsyncTasks() {
        synchronized (imageLock) {
            for (int i = 0; i < NUM_IMAGES; ++i) {
                waveformImages[i] = null;
                if (asyncImagesBuilder[i] != null) {
                    // cancel(false) does not interrupt a running build. The builder polls
                    // isCancelled between columns and returns null, and AsyncTask skips
                    // onPostExecute for cancelled tasks, so a cancelled build cannot refill the
                    // slot.
                    asyncImagesBuilder[i].cancel(false);
                    asyncImagesBuilder[i] = null;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void generateEnveloppePoints(byte[] enveloppeData) {
        // Before the first layout the height is taken as 256, matching the 256 that onSizeChanged
        // divides by when rescaling from an old height of 0.
        int height = mHeight;
        if (height == 0)
            height = 256;
        synchronized (imageLock) {
            try {
                enveloppePoints = new float[enveloppeData.length];
                // Starting at 1 keeps 1 / max finite when the data is empty or all zero.
                int max = 1;
                for (int i = 0; i < enveloppeData.length; ++i) {
                    int val = enveloppeData[i] & 0xff;
                    max = Math.max(val, max);
                    // For example, byte 0x80 with height 100 stores 12800. If the largest sample
                    // is 255, maxFactor is 1/255 and the column is drawn about 50 px tall.
                    enveloppePoints[i] = val * height;
                }
                // maxFactor only ever shrinks while one data set is generated, so it reflects the
                // largest value across both the envelope and the peak arrays; it is reset before
                // new peak data is generated.
                maxFactor = Math.min(maxFactor, (float) (1. / max));

                // New peak data puts the view back at track start until the next position update
                // arrives.
                currentPositionMs = 0;
            } catch (Throwable t) {
                enveloppePoints = null;
            }
        }
    }

    /**
     * Uses the same scaling as the envelope. peakChangedListener resets maxFactor before calling
     * this, so the factor reflects the new data only.
     */
    public void generatePeakPoints(byte[] peakData) {
        int height = mHeight;
        if (height == 0)
            height = 256;
        synchronized (imageLock) {
            try {
                peakPoints = new float[peakData.length];
                int max = 1;
                for (int i = 0; i < peakData.length; ++i) {
                    int val = peakData[i] & 0xff;
                    max = Math.max(val, max);
                    peakPoints[i] = (val) * height;
                }
                maxFactor = Math.min(maxFactor, (float) (1. / max));
            } catch (Throwable t) {
                peakPoints = null;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw , oldh);
        int titleBarSize = getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);
        // Any height above twice the top bar is ignored entirely, which leaves numPoints, the
        // sizes and the stored scaling as they were.
        if (h > titleBarSize * 2)
            return;

        // One point per pixel column, so an image covers width × 5 ms.
        numPoints = w;
        mHeight = h;
        mWidth = w;
        for (int i = 0; i < locatorDrawables.size(); ++i) {
            locatorDrawables.get(i).computeSize(h, isInverted);
        }

        if (peakPoints == null || enveloppePoints == null)
            return;

        // Stored samples include the height, so they are rescaled by the height ratio. For
        // example, data generated before layout with the 256 fallback is halved for a new height
        // of 128.
        float factorNeededToRedraw = (float) h / (oldh == 0 ? 256 : oldh);
        synchronized (imageLock) {
            for (int i = 0; i < peakPoints.length && i < enveloppePoints.length; ++i) {
                peakPoints[i] *= factorNeededToRedraw;
                enveloppePoints[i] *= factorNeededToRedraw;
            }
            // Existing bitmaps carry the old height, so every slot is dropped and rebuilt around
            // the current position.
            clearWaveformImagesAndAsyncTasks();
            if (h > 0 && w > 0)
                updateWaveformPosition(currentPositionMs);
        }
    }

    /**
     * listener called when the pitch has changed
     *
     * @param pitchParam the streamed value of pitch
     */
    public void pitchListener(double pitchParam) {
        // A pitch of 0 maps to factor 1 instead of a division by zero. Otherwise, pitch 1.25 gives
        // 0.8, which squeezes the waveform towards the cursor.
        if (pitchParam == 0) {
            pitchFactor = 1;
        } else {
            pitchFactor = 1.f / (float) pitchParam;
        }
        sendInvalidateOnUIThread();
    }

    /**
     * Update the waveform current position
     *
     * @param ms the current position to which we want to move
     */
    public void updateWaves(double ms) {
        // Taking imageLock here makes position updates wait for a builder that is mid-drawing,
        // since builders hold the same lock.
        synchronized (imageLock) {
            updateWaveformPosition(ms);
        }
    }

    /**
     * Must run under imageLock. Finds the slot covering ms, then ensures the next slot holds the
     * window starting at that slot's end and the previous slot holds the window ending at its
     * start. The remaining slot is dropped.
     */
    private void updateWaveformPosition(double ms) {
        if (peakPoints == null || enveloppePoints == null)
            return;

        if (ms < 0) {
            ms = 0;
        }
        currentPositionMs = ms;

        int currentImage = getCurrentImageIndexForCurrentTime(ms);
        boolean shouldForce = false;
        double startTimeMs = 0;
        double endTimeMs = numPoints * 5;
        // No slot covers ms, as after a seek or the first load. Slot 0 is rebuilt to start exactly
        // at ms, and both neighbours are forced to rebuild because they belonged to the old chain
        // of windows.
        if (currentImage == NO_IMAGE) {
            int beatToTrigger = extractBeatIndexForTime(ms);
            waveformImages[0] = null;
            if (asyncImagesBuilder[0] != null) {
                asyncImagesBuilder[0].cancel(false);
                asyncImagesBuilder[0] = null;
            }
            asyncImagesBuilder[0] = new AsyncImageBuilder(0, false, beatToTrigger, beatLengthMs, ms, numPoints, mHeight, isInverted);
            asyncImagesBuilder[0].executeOnExecutor(mSingleThreadExecutor);
            currentImage = 0;
            startTimeMs = asyncImagesBuilder[0].getStartTime();
            endTimeMs = asyncImagesBuilder[0].getEndTime();
            shouldForce = true;
        } else {
            WaveFormDrawable wfd = waveformImages[currentImage];
            if (wfd != null) {
                // Playhead offset into this bitmap in pixels; for example, ms 1500 in an image
                // starting at 1000 gives 100.
                int currentPosition = (int) Math.floor((ms - wfd.getStartTime()) * .2d);
                wfd.setCurrentPosition(currentPosition);
                startTimeMs = wfd.getStartTime();
                endTimeMs = wfd.getEndTime();
            } else {
                AsyncImageBuilder aib = asyncImagesBuilder[currentImage];
                if (aib != null) {
                    startTimeMs = aib.getStartTime();
                    endTimeMs = aib.getEndTime();
                } else {
                    int beatToTrigger = extractBeatIndexForTime(ms);
                    asyncImagesBuilder[currentImage] = new AsyncImageBuilder(currentImage, false, beatToTrigger, beatLengthMs, ms, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[currentImage].executeOnExecutor(mSingleThreadExecutor);
                }
            }
        }
        // Next slot in the ring; for example, current 3 wraps to 0.
        int indexNextImage = (currentImage + 1) & ((1 << NUM_POW_IMAGES) - 1);
        if (shouldForce) {
            waveformImages[indexNextImage] = null;
        }
        // The next window starts at the current window's end. It is only built when neither a
        // bitmap nor a pending build exists, or when forced.
        if (waveformImages[indexNextImage] == null) {
            if (asyncImagesBuilder[indexNextImage] != null && shouldForce) {
                asyncImagesBuilder[indexNextImage].cancel(false);
                asyncImagesBuilder[indexNextImage] = null;
            }
            if (asyncImagesBuilder[indexNextImage] == null) {
                int beatToTrigger = extractBeatIndexForTime(endTimeMs);
                asyncImagesBuilder[indexNextImage] = new AsyncImageBuilder(indexNextImage, false, beatToTrigger, beatLengthMs, endTimeMs, numPoints, mHeight, isInverted);
                asyncImagesBuilder[indexNextImage].executeOnExecutor(mSingleThreadExecutor);
            }
        } else {
            // A negative offset places the next image right of the cursor. For example, ms 1000
            // and end 2000 give -200, so its left edge is drawn 200 px right of the centre.
            int currentPosition = (int) Math.floor((ms - endTimeMs) * .2d);
            waveformImages[indexNextImage].setCurrentPosition(currentPosition);
        }

        // Previous slot, (current + 3) mod 4; for example, current 0 gives 3.
        int indexPreviousSong = ((currentImage + NUM_IMAGES) - 1) & (NUM_IMAGES - 1);
        // A previous window is only kept when at least one 5 ms pixel lies before the current
        // window; otherwise the slot is cleared.
        if (startTimeMs >= 5) {
            if (shouldForce) {
                waveformImages[indexPreviousSong] = null;
            }

            if (waveformImages[indexPreviousSong] == null) {
                if (asyncImagesBuilder[indexPreviousSong] != null && shouldForce) {
                    asyncImagesBuilder[indexPreviousSong].cancel(false);
                    asyncImagesBuilder[indexPreviousSong] = null;
                }
                if (asyncImagesBuilder[indexPreviousSong] == null) {
                    int beatToTrigger = extractBeatIndexForTime(startTimeMs);
                    // Adding 3 modulo 4 steps the beat index back by one, because the backward
                    // pass meets the beat preceding startTimeMs first.
                    beatToTrigger = (beatToTrigger + 3) & (NUM_IMAGES - 1);
                    asyncImagesBuilder[indexPreviousSong] = new AsyncImageBuilder(indexPreviousSong, true, beatToTrigger, beatLengthMs, startTimeMs, numPoints, mHeight, isInverted);
                    asyncImagesBuilder[indexPreviousSong].executeOnExecutor(mSingleThreadExecutor);
                }
            } else {
                int currentPosition = (int) Math.floor((ms - waveformImages[indexPreviousSong].getStartTime()) * .2d);
                if (currentPosition > 0)
                    waveformImages[indexPreviousSong].setCurrentPosition(currentPosition);
            }
        } else {
            waveformImages[indexPreviousSong] = null;
            if (asyncImagesBuilder[indexPreviousSong] != null) {
                asyncImagesBuilder[indexPreviousSong].cancel(false);
                asyncImagesBuilder[indexPreviousSong] = null;
            }
        }

        //Update les images entre l'image rajoute et l'image qui n'est pas prev proprement
        int indexImageToRemove = (indexNextImage + 1) & ((1 << NUM_POW_IMAGES) - 1);
        // With four slots this clears exactly one. For example, with current 1, next 2 and
        // previous 0, slot 3 is dropped and its build cancelled.
        while (indexImageToRemove != indexPreviousSong) {
            waveformImages[indexImageToRemove] = null;
            if (asyncImagesBuilder[indexImageToRemove] != null) {
                asyncImagesBuilder[indexImageToRemove].cancel(false);
                asyncImagesBuilder[indexImageToRemove] = null;
            }
            indexImageToRemove = (indexImageToRemove + 1) & ((1 << NUM_POW_IMAGES) - 1);
        }
        // Callers on the main thread invalidate directly; the player thread posts the request
        // instead.
        if (Looper.getMainLooper() == Looper.myLooper())
            invalidate();
        else
            sendInvalidateOnUIThread();
    }

    /**
     * Calcul de l'index du beat (0, 1, 2, 3) dans la mesure,
     * relativement au master beat.
     * Un pixel est egal a 5 ms.
     */
    protected int extractBeatIndexForTime(double ms) {
        // Takes the fraction of the bar since the master downbeat, modulo one bar, so times before
        // the offset also land in 0..1; ceil picks the beat at or after ms. For example, with 500
        // ms beats, offset 0 and ms 1200: 0.6 of a bar, times 4 is 2.4, ceil gives 3. A fraction
        // above 0.75 ceils to 4, which the mask wraps to 0.
        double barProgression = (ms - masterBeatOffsetMs) / (beatLengthMs * 4);
        int beatIndex = (int) Math.ceil((barProgression - Math.floor(barProgression)) * 4);
        return beatIndex & (NUM_IMAGES - 1);
    }

    public BitmapDrawable drawLoopForTime(float endTimeInMs) {
        // Width follows 5 ms per pixel, so 2000 ms gives 400 px. The fill is the same translucent
        // white as the loop overlay in onDraw.
        int imageWidth = (int) Math.floor(endTimeInMs * .2d);
        Bitmap loopToBeDrawn = Bitmap.createBitmap(imageWidth, mHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(loopToBeDrawn);
        canvas.drawARGB(150, 255, 255, 255);
        return new BitmapDrawable(getResources(), loopToBeDrawn);
    }

    /**
     * Each slot's finished bitmap is checked before its pending builder. Ranges are half open, so
     * a time on a boundary belongs to the later window.
     */
    private int getCurrentImageIndexForCurrentTime(double ms) {
        for (int i = 0; i < waveformImages.length; ++i) {
            WaveFormDrawable wfd = waveformImages[i];
            if (wfd != null && wfd.hasTime(ms))
                return i;
            AsyncImageBuilder aib = asyncImagesBuilder[i];
            if (aib != null && aib.hasTime(ms))
                return i;
        }
        return NO_IMAGE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cursor sits at half the width, and all images and markers are positioned relative to
        // it.
        int halfpoints = numPoints >> 1;
        if (enveloppePoints == null || peakPoints == null) {
            canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);
            return;
        }

        canvas.save();
        // Scaling x around the cursor stretches or shrinks distances from the playhead by
        // pitchFactor while the playhead itself stays fixed.
        canvas.scale(pitchFactor, 1, halfpoints, 0);

        for (int i = 0; i < waveformImages.length; i++) {
            if (waveformImages[i] != null) {
                waveformImages[i].draw(canvas, halfpoints);
            }
        }

        //draw loop
        if (isLoopActive) {
            canvas.save();
            //apply opaque filter only on loop section
            int loopStartX = (int) ((startLoopPositionMs - currentPositionMs) * .2);
            int loopEndX = (int) ((endLoopPositionMs - currentPositionMs) * .2);
            canvas.clipRect(halfpoints + loopStartX, 0, halfpoints + loopEndX, mHeight);
            canvas.drawARGB(150, 255, 255, 255);
            canvas.restore();
        }

        canvas.restore();

        // Locators and the cue are drawn outside the scaled canvas. Their offsets therefore apply
        // pitchFactor by hand, and their shapes keep their width.
        for (Map.Entry<Integer, Float> posEntry : locatorPositions.entrySet()) {
            float drawPos = (float) ((posEntry.getValue() - currentPositionMs) * .2 * pitchFactor);
            drawPos += halfpoints;

            LocatorDrawable ld = locatorDrawables.get(posEntry.getKey());
            ld.drawAt(canvas, drawPos);
        }

        // draw cursor
        canvas.drawLine(halfpoints, mHeight, halfpoints, 0, cursorPainter);

        // cue point
        if (cuePositionMs > 0) {
            // Only a positive cue is drawn, so the initial -1, a cue at exactly 0 and negative
            // positions stay hidden.
            float cueDrawPos = (float) ((cuePositionMs - currentPositionMs) * .2 * pitchFactor);
            cueDrawPos += halfpoints;
            canvas.drawLine(cueDrawPos, 0, cueDrawPos, getBottom(), cursorPainter);
            // The flag goes at the bottom for an inverted deck and at the top otherwise.
            if (isInverted) {
                canvas.drawRect(cueDrawPos, getHeight() - sizeCueFlag, cueDrawPos + sizeCueFlag, getHeight(), cursorPainter);
            } else {
                canvas.drawRect(cueDrawPos, 0, cueDrawPos + sizeCueFlag, sizeCueFlag, cursorPainter);
            }
        }
    }

    public void setBpmAndDownBeat(double bpm, double offset) {
        if (bpm <= 0)
            return;
        // For example, 128 BPM gives 468.75 ms per beat. All images are rebuilt because the grid
        // is painted into the bitmaps.
        beatLengthMs = 60000d / bpm;

        internalSetDownBeat(offset);
        internalRefreshWaveformImages();
    }

    public void setMasterBeat(double offset) {
        internalSetDownBeat((float) offset);
        // Moving the downbeat shifts every grid line, so all images are rebuilt.
        internalRefreshWaveformImages();
    }

    public void setBpm(double bpm) {
        if (bpm <= 0)
            return;
        beatLengthMs = 60000d / bpm;
        internalRefreshWaveformImages();
    }

    private void internalRefreshWaveformImages() {
        synchronized (imageLock) {
            // Skipped until the view has a size. The next position update then finds no slot and
            // builds from scratch.
            clearWaveformImagesAndAsyncTasks();
            if (mWidth > 0 && mHeight > 0)
                updateWaveformPosition(currentPositionMs);
        }
    }

    private void internalSetDownBeat(double downbeatMs) {
        masterBeatOffsetMs = downbeatMs;
    }

    // params : <start-msec, length-msec, ..., active>
    public void loopListener(float[] loopparams, int tabsize) {

        // Fewer than five values are ignored. Index 3 is the active flag, and the end is start
        // plus length, so 4000 and 2000 give 4000 to 6000 ms. When inactive, the old bounds stay
        // but onDraw skips the overlay.
        if (tabsize >= 5) {
            isLoopActive = loopparams[3] > 0;

            if (isLoopActive) {
                startLoopPositionMs = loopparams[0];
                endLoopPositionMs = loopparams[0] + loopparams[1];
            }
            sendInvalidateOnUIThread();
        }

    }

    private void sendInvalidateOnUIThread() {
        // Both paths work from any thread: an Activity context runs invalidate on its UI thread,
        // and otherwise postInvalidate queues it.
        if (getContext() instanceof Activity)
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        else
            postInvalidate();
    }

    public void locatorListener(float[] loc, int tabLength) {
        // Needs a known song duration and at least three values. loc[1] is a fraction of the song,
        // so 0.25 of 200000 ms puts the locator at 50000 ms; a negative fraction removes it.
        if (totalSongDurationMs <= 0 || tabLength < 3)
            return;
        int locatorNum = (int) loc[0];
        float newPosition = loc[1] * totalSongDurationMs;
        if (newPosition >= 0)
            locatorPositions.put(locatorNum, newPosition);
        else
            locatorPositions.remove(locatorNum);

        sendInvalidateOnUIThread();
    }

    public void cuePosListener(float[] cuepos, int tabLength) {
        if (totalSongDurationMs <= 0)
            return;
        // The cue arrives as a fraction of the song; a negative value yields a negative position,
        // which onDraw hides.
        cuePositionMs = cuepos[0] * totalSongDurationMs;
        sendInvalidateOnUIThread();
    }

    public void setSongDuration(float duration) {
        // Locator and cue callbacks are ignored while this is zero or less.
        totalSongDurationMs = duration;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending builds are cancelled and slots dropped when the view leaves the window. Only the
        // mode listener is unregistered here.
        clearWaveformImagesAndAsyncTasks();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Native player listeners are registered only on mode changes, not on attach.
        MixSession.registerModeListener(this);
    }

    private void registerNativeListeners() {
        MixSession.getInstance().mediaLoader().registerListener(this);
        // Callbacks are named by string, so these names must keep matching the public listener
        // methods of this class.
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.CUEPOS, "cuePosListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PITCH, "pitchListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOCATORSTATE, "locatorListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.PEAK_HAS_CHANGED, "peakChangedListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.POSITION, "positionListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.LOOPINFO, "loopListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.MASTERDOWNBEAT, "masterBeatListener", this);
        MixSession.getDjMixInstance().player().registerListener(mPlayerIdx, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", this);
    }

    private void unregisterNativeListeners() {
        MixSession.getInstance().mediaLoader().unRegisterListener(this);
        MixSession.getDjMixInstance().player().unRegisterListener(mPlayerIdx, this);
    }

    public void setPlayerIdx(int playerIdx) {
        mPlayerIdx = playerIdx;
        // Colour and orientation both come from the deck index: deck 1 draws from the top towards
        // the middle, and every other deck draws from the bottom.
        setPeakColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        setInversion(mPlayerIdx == 1);
    }

    @Override
    public void modeWillChange() {
        // A negative index means no deck has been assigned, so no listeners were registered.
        if (mPlayerIdx >= 0)
            unregisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        if (mPlayerIdx >= 0)
            registerNativeListeners();
    }

    public void positionListener(double positionInMs) {
        // Updates before layout are dropped, because numPoints and the height would still be zero.
        if (getWidth() <= 0 || getHeight() <= 0)
            return;
        updateWaves(positionInMs);
    }

    public void masterBeatListener(double masterPos) {
        setMasterBeat(masterPos);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void peakChangedListener(int deck) {
        // Array 0 is the envelope and array 1 the peak. maxFactor is reset first, so the two
        // generations below lower it to 1 over the largest sample of either array. An empty
        // envelope leaves the current points untouched.
        byte[] enveloppe = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 0);
        byte[] peak = MixSession.getDjMixInstance().player().getPlayerPeakArray(mPlayerIdx, 1);
        if (enveloppe.length > 0) {
            synchronized (imageLock) {
                maxFactor = 1.f;
            }
            generatePeakPoints(peak);
            generateEnveloppePoints(enveloppe);
        }
    }

    public void bpmListener(double bpm) {
        setBpm(bpm);
    }

    @Override
    public void onMediaLoading(int deck, MediaInfo mediaInfo) {
    }

    @Override
    public void onAnalysisFinished(int i) {

    }

    @Override
    public void onMediaLoaded(int deck, MediaInfo mediaInfo, boolean isLoaded) {
        // Only this deck's events are handled. A successful load stores the duration used to scale
        // locators and cue; any other outcome clears the waveform.
        if (deck == mPlayerIdx) {

            if (mediaInfo != null && isLoaded) {
                setSongDuration((float) mediaInfo.durationMs);
            } else
                resetPeak();
        }
    }

    /**
     * Finished bitmap for one time window. It records which ms range it covers and the playhead's
     * pixel offset into it.
     */
    private class WaveFormDrawable extends BitmapDrawable {

        double startTime = 0;
        double endTime = 0;
        int currentPosition = -1;

        public WaveFormDrawable(Resources resources, Bitmap bm) {
            super(resources, bm);
        }

        public void setCurrentPosition(int pos) {
            this.currentPosition = pos;
        }

        public double getStartTime() {
            return startTime;
        }

        public void setStartTime(double startTime) {
            this.startTime = startTime;
        }

        public double getEndTime() {
            return endTime;
        }

        public void setEndTime(double endTime) {
            this.endTime = endTime;
        }

        public boolean hasTime(double ms) {
            return ms >= startTime && ms < endTime;
        }

        /**
         * The bitmap is placed so that column currentPosition lands on the cursor. For example,
         * offset 150 with centre 360 puts the left edge at 210, and a negative offset puts the
         * whole image right of the cursor.
         */
        public void draw(Canvas canvas, int ptsCenter) {

            canvas.drawBitmap(getBitmap(), ptsCenter - currentPosition, 0, getPaint());
        }
    }

    /**
     * Paints one time window on the executor thread. Timing, size and orientation inputs are
     * copied at construction, so later changes only affect new builders; the point arrays and
     * maxFactor are read live under imageLock.
     */
    private class AsyncImageBuilder extends AsyncTask<Void, Void, WaveFormDrawable> {

        int imageIndex;
        int beatIndex;
        boolean isPreviousImage;
        double asyncImage_beatLengthMs;
        double timeInMs;
        double msInBeat;
        int height;
        boolean isInverted;
        int positionOffset;
        int pointsToDraw;
        double startTimeMs;
        double endTimeMs;

        public AsyncImageBuilder(int imageIndex, boolean isPreviousImage, int beatToTrigger,
                                 double asyncImage_beatLengthMs, double timeInMs, int numPoints, int height, boolean isInverted) {
            this.imageIndex = imageIndex;
            this.isPreviousImage = isPreviousImage;
            this.beatIndex = beatToTrigger;
            this.asyncImage_beatLengthMs = asyncImage_beatLengthMs;
            this.timeInMs = timeInMs;
            // Time since the master downbeat; before drawing it is reduced to the position within
            // the current beat.
            this.msInBeat = timeInMs - masterBeatOffsetMs;
            this.height = height;
            this.isInverted = isInverted;

            // First sample index of the window, at one sample per 5 ms; for example, 1200 ms gives
            // 240.
            positionOffset = (int) Math.floor(timeInMs * .2d);
            pointsToDraw = numPoints;
            // A previous window stops at track start. At 600 ms (offset 120) with 360 columns,
            // only 120 are drawn, covering 0 to 600 ms.
            if (isPreviousImage) {
                if (positionOffset < numPoints)
                    pointsToDraw = positionOffset;
            }
            // Forward windows start at timeInMs, and previous ones end there.
            if (isPreviousImage) {
                startTimeMs = timeInMs - pointsToDraw * 5;
                endTimeMs = timeInMs;
            } else {
                startTimeMs = timeInMs;
                endTimeMs = timeInMs + pointsToDraw * 5;
            }
        }

        public double getStartTime() {
            return startTimeMs;
        }

        public double getEndTime() {
            return endTimeMs;
        }

        public boolean hasTime(double ms) {
            return ms >= startTimeMs && ms < endTimeMs;
        }

        @Override
        protected WaveFormDrawable doInBackground(Void... voids) {
            synchronized (imageLock) {
                return drawPathForTime();
            }
        }

        private WaveFormDrawable drawPathForTime() {
            // Reduces to the position inside the current beat, in [0, beat length). With 500 ms
            // beats, 1200 becomes 200 and -100 becomes 400.
            msInBeat -= Math.floor(msInBeat / beatLengthMs) * beatLengthMs;
            if (isCancelled())
                return null;

            // Zero height or width yields no image, since createBitmap rejects non-positive sizes.
            if (height <= 0 || pointsToDraw <= 0)
                return null;
            Bitmap imageToBeDrawn = Bitmap.createBitmap(pointsToDraw, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imageToBeDrawn);
            Path enveloppePath = new Path();
            Path peakPath = new Path();

            // Both paths start on the baseline, which is the top edge for an inverted deck and the
            // bottom otherwise, so the filled shape closes against it.
            if (isInverted) {
                enveloppePath.moveTo(0, 0);
                peakPath.moveTo(0, 0);
            } else {
                enveloppePath.moveTo(0, height);
                peakPath.moveTo(0, height);
            }
            // resetPeak may have cleared the points before this build acquired the lock.
            if (enveloppePoints == null || peakPoints == null)
                return null;
            int enveloppeLength = enveloppePoints.length;
            int peakPointsLength = peakPoints.length;
            // Backward pass: column pointsToDraw - i shows sample positionOffset - i, moving right
            // to left from the window's end.
            if (isPreviousImage) {
                if (isInverted) {
                    enveloppePath.moveTo(pointsToDraw, 0);
                    peakPath.moveTo(pointsToDraw, 0);
                } else {
                    enveloppePath.moveTo(pointsToDraw, height);
                    peakPath.moveTo(pointsToDraw, height);
                }
                // Skips columns whose sample index would lie past the end of either array. For
                // example, offset 1000 with 900 samples starts at i = 101, which reads sample 899.
                int minPeakPoints = Math.max(0, positionOffset - enveloppeLength);
                minPeakPoints = Math.max(minPeakPoints, positionOffset - peakPointsLength);
                for (int i = minPeakPoints + 1; i <= pointsToDraw && i <= positionOffset; ++i) {
                    if (isCancelled())
                        return null;
                    int sizeLine = height;
                    if (isInverted) {
                        enveloppePath.lineTo(pointsToDraw - i, enveloppePoints[positionOffset - i] * maxFactor);
                        peakPath.lineTo(pointsToDraw - i, peakPoints[positionOffset - i] * maxFactor);
                    } else {
                        enveloppePath.lineTo(pointsToDraw - i, height - enveloppePoints[positionOffset - i] * maxFactor);
                        peakPath.lineTo(pointsToDraw - i, height - peakPoints[positionOffset - i] * maxFactor);
                    }
                    // Walking backward, msInBeat drops 5 per column; going below zero means a beat
                    // boundary lies at this column.
                    if (msInBeat < 0) {
                        msInBeat += asyncImage_beatLengthMs;
                        beatIndex = (beatIndex & (NUM_POW_IMAGES * NUM_POW_IMAGES - 1));
                        switch (beatIndex) {
                            case 1:
                            case 3:
                                // The downbeat (index 0) gets a full-height line, beat 2 half
                                // height, and beats 1 and 3 a quarter.
                                sizeLine *= .25;
                                break;
                            case 2:
                                sizeLine *= .5;
                                break;
                            default:
                                break;
                        }
                        // Steps to the previous beat. Adding 4 keeps the value non-negative, and
                        // the mask at the next crossing wraps it into 0..3.
                        beatIndex = ((beatIndex - 1 + (NUM_POW_IMAGES * NUM_POW_IMAGES)));
                        if (isInverted) {
                            canvas.drawLine(pointsToDraw - i, height, pointsToDraw - i, height - sizeLine, beatgridPainter);
                        } else {
                            canvas.drawLine(pointsToDraw - i, 0, pointsToDraw - i, sizeLine, beatgridPainter);
                        }
                    }
                    if (isCancelled())
                        return null;
                    msInBeat -= 5;
                }
                // Returns the outline to the baseline at x = 0, so the fill covers only the area
                // between the curve and the baseline.
                if (isInverted) {
                    enveloppePath.lineTo(0, 0);
                    peakPath.lineTo(0, 0);
                } else {
                    enveloppePath.lineTo(0, height);
                    peakPath.lineTo(0, height);
                }

                canvas.drawPath(enveloppePath, enveloppePainter);
                canvas.drawPath(peakPath, peakPainter);
                if (isCancelled())
                    return null;
                WaveFormDrawable waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
                waveFormImage.setStartTime(timeInMs - pointsToDraw * 5);
                waveFormImage.setEndTime(timeInMs);
                return waveFormImage;
            } else {

                // Forward pass: column i shows sample positionOffset + i, stopping at the window
                // width or at the end of either array.
                for (int i = 0; i < pointsToDraw && (positionOffset + i) < enveloppeLength && (positionOffset + i) < peakPointsLength; ++i) {
                    if (isCancelled())
                        return null;
                    int sizeLine = height;
                    if (isInverted) {
                        enveloppePath.lineTo(i, enveloppePoints[positionOffset + i] * maxFactor);
                        peakPath.lineTo(i, peakPoints[positionOffset + i] * maxFactor);
                    } else {
                        enveloppePath.lineTo(i, height - enveloppePoints[positionOffset + i] * maxFactor);
                        peakPath.lineTo(i, height - peakPoints[positionOffset + i] * maxFactor);
                    }
                    // Reaching a full beat length marks a boundary here; beatIndex then advances
                    // modulo 4 for the next line.
                    if (msInBeat >= asyncImage_beatLengthMs) {
                        msInBeat -= asyncImage_beatLengthMs;
                        beatIndex = (beatIndex & (NUM_POW_IMAGES * NUM_POW_IMAGES - 1));
                        switch (beatIndex) {
                            case 1:
                            case 3:
                                sizeLine *= .25;
                                break;
                            case 2:
                                sizeLine *= .5;
                                break;
                            default:
                                break;
                        }
                        beatIndex = ((beatIndex + 1) & (NUM_POW_IMAGES * NUM_POW_IMAGES - 1));
                        if (isInverted) {
                            canvas.drawLine(i, height, i, height - sizeLine, beatgridPainter);
                        } else {
                            canvas.drawLine(i, 0, i, sizeLine, beatgridPainter);
                        }
                    }
                    if (isCancelled())
                        return null;
                    msInBeat += 5;
                }
                // The closing edge sits at the full window width even when the samples ran out
                // earlier.
                if (isInverted) {
                    enveloppePath.lineTo(pointsToDraw, 0);
                    peakPath.lineTo(pointsToDraw, 0);
                } else {
                    enveloppePath.lineTo(pointsToDraw, height);
                    peakPath.lineTo(pointsToDraw, height);
                }

                canvas.drawPath(enveloppePath, enveloppePainter);
                canvas.drawPath(peakPath, peakPainter);
            }
            // A build cancelled during drawing returns null, so no stale bitmap is delivered.
            if (isCancelled())
                return null;
            // Forward windows cover timeInMs to timeInMs + width × 5 ms.
            WaveFormDrawable waveFormImage = new WaveFormDrawable(getResources(), imageToBeDrawn);
            waveFormImage.setStartTime(timeInMs);
            waveFormImage.setEndTime(timeInMs + pointsToDraw * 5);
            return waveFormImage;
        }

        @Override
        protected void onPostExecute(WaveFormDrawable waveFormDrawable) {
            super.onPostExecute(waveFormDrawable);

            // Runs on the main thread. The result takes over its slot and is positioned against
            // the latest playhead, which may have moved during the build; a null result changes
            // nothing.
            if (waveFormDrawable != null) {
                waveformImages[imageIndex] = waveFormDrawable;
                asyncImagesBuilder[imageIndex] = null;
                int currentPosition = (int) Math.floor((currentPositionMs - waveFormDrawable.getStartTime()) * .2d);
                waveFormDrawable.setCurrentPosition(currentPosition);
                invalidate(); //Direct invalidate
            }
        }
    }
}
