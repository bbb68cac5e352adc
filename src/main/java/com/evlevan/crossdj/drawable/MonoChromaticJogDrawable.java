/*
 * A jog-wheel drawable that draws a rotating wheel with concentric grooves, a dark inner disc with
 * a cursor and, when a cover loads, the cover tinted in the player color. Picasso uses
 * getCoverTransformation to crop, tint and groove the cover, then getCoverTarget to store the
 * result in mRotatingImg or to fall back to generated images. onBoundsChange lays out the arrows,
 * clip circle, gradients and inner path, and onDrawCover uses that layout on each frame, rotated
 * by the last rotateJog angle. mHasArtwork decides whether the cursor is part of mInnerCirclePath
 * or drawn on its own from mCursorRect. The arrows fade through ObjectAnimator, which calls
 * setBendArrowAlpha and setPitchArrowAlpha by property name.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

/**
 * Drawable which has a modern interpretation of a Jog wheel design.
 * This wheel has concentric "grooves" and displays the cover art
 * at the center of the wheel, tinted with the player color.
 */

public final class MonoChromaticJogDrawable extends AbstractJogDrawable {

    /**
     * Whether the bend arrows are currently shown (used to avoid restarting the fade animation).
     */
    private boolean mShowBendArrows = false;
    /**
     * Whether the pitch arrow is currently shown, so that showHidePitchArrow starts a fade only
     * when the state actually flips.
     */
    private boolean mShowPitchArrow = false;

    /**
     * The current rotation of the jog wheel, in degrees.
     */
    private float mDegrees;
    /**
     * The degrees of rotation of the pitch circle drawn;
     */
    private float mPitchRotationDegrees;
    /**
     * Clip path restricting the bend gradients to the jog circle.
     */
    private Path mClipCirclePath = new Path();
    /**
     * The paint used to draw the inner circle, its border, the cursor and the pitch circle.
     */
    private Paint mInnerCirclePaint =  new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The paint used to draw the little circle in the inner circle of the jog.
     */
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Path the jog will use to draw the inner circle
     */
    private Path mInnerCirclePath = new Path();
    /**
     * Cursor rectangle used only when artwork is present; only the artwork branch of
     * computeInnerCirclePath sets it, so it stays an empty rect until then.
     */
    private RectF mCursorRect = new RectF();

    /**
     * Set by the Picasso target callbacks and read by computeInnerCirclePath and onDrawCover to
     * pick between the built-in cursor and the separate player-colored border and cursor.
     */
    private boolean mHasArtwork = false;
    /**
     * Bend gradients, each covering half the bounds: Plus is opaque white at the right edge,
     * fading to transparent toward the centre, and Minus mirrors it from the left edge; both are
     * tinted with a MULTIPLY color filter.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;

    /**
     * The radius of the little circle drawn in the inner circle of the jog. The radius is relative to
     * the size of the jog.
     */
    private float mlittleCircleRadius;
    /**
     * Stroke width of the player-colored ring drawn around the inner disc when artwork is present,
     * read once in the constructor.
     */
    private float mInnerCircleBorderWidth;
    /**
     * Communication with Picasso
     */
    private Transformation mCoverTransformation = new Transformation() {
        // Picasso caches transformed images by this key, so including the player color keeps a
        // cover tinted for one color from being reused for another.
        @Override
        public String key() {
            return "MonoChromaticCoverTransform" + String.valueOf(ThemeUtils.getPlayerColor(mPlayerIdx));
        }

        @Override
        public Bitmap transform(Bitmap source) {

            // Centre-square crop: a 400x300 source gives size 300, x 50, y 0, and the shader is
            // translated by -50 so the middle 300x300 region lands at the bitmap origin.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The disc is centred and sized from the drawable bounds and mJogRadius, the same
            // geometry the generated groove image uses, not from the cropped bitmap size.
            float x_center = (mBounds.right - mBounds.left) * 0.5f;
            float y_center = (mBounds.bottom - mBounds.top) * 0.5f;

            int brightPlayerColor = ThemeUtils.getBrighterPlayerColor(mPlayerIdx, 0.75f);

            float r = Color.red(brightPlayerColor) / 255f;
            float g = Color.green(brightPlayerColor) / 255f;
            float b = Color.blue(brightPlayerColor) / 255f;

            // Saturation 0 turns the cover grey, then the post-concatenated scale multiplies each
            // channel by the brightened player color and alpha by 0.75; with a color of (255, 128,
            // 0), a grey 128 pixel becomes about (128, 64, 0) at 75% alpha.
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrix cm0 = new ColorMatrix();
            cm0.setScale(r, g, b, 0.75f);
            cm.postConcat(cm0);

            paint.setColorFilter(new ColorMatrixColorFilter(cm));

            //draw the cover
            canvas.drawCircle(x_center, y_center, mJogRadius, paint);
            // The shader is removed so the paint is not reused with the cover image attached.
            paint.setShader(null);

            Paint transparentColor = new Paint();
            // Translucent black stroke for the inner ring and grooves; the same Paint is reused
            // and only its stroke width changes per ring.
            transparentColor.setColor(0x25000000);
            transparentColor.setAntiAlias(true);
            transparentColor.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(x_center, y_center, mInnerCircleRadius, transparentColor);

            int counter = 1;

            float grooveEdge = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float grooveClassic = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float grooveSpace = mContext.getResources().getDimension(R.dimen.space_between_groove);

            // Rings run from the inner radius outward, grooveSpace apart; every fourth ring
            // (counter 4, 8, …) takes the wider big_groove_size, the others the minor size.
            for(float i = mInnerCircleRadius; i < mJogRadius; i += grooveSpace){
                if (counter % 4 == 0)
                    transparentColor.setStrokeWidth(grooveEdge);
                else
                    transparentColor.setStrokeWidth(grooveClassic);

                canvas.drawCircle(x_center, y_center, i, transparentColor);
                counter++;
            }

            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return bitmap;
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap imageLoaded, Picasso.LoadedFrom from) {
            // The tinted cover becomes the rotating image, and the inner path is rebuilt without
            // the cursor, which onDrawCover then draws from mCursorRect.
            mHasArtwork = true;
            mRotatingImg = imageLoaded;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Without a cover, both images are regenerated in their no-artwork form: a
            // player-colored disc behind the wheel and grooves on the rotating layer.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            /* NOP */
        }
    };

    /**
     * White arrows with empty bounds; onBoundsChange positions them and the constructor starts
     * them fully transparent.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), 0xffffffff, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), 0xffffffff, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), 0xffffffff, ArrowDrawable.Orientation.top);

    /**
     * Centre of the pitch circle, set by setPitchPosition and read without a null check whenever
     * mIsInPitchMode is true, so it has to be set before pitch mode is drawn.
     */
    private PointF mPositionPitch;

    /**
     * The radius of the circle displayed when in pitching mode, relative to the size of the jog.
     */
    private float mPitchCircleRadius;

    public MonoChromaticJogDrawable(Context context) {
        super(context);
        // Arrows start invisible; they appear only through the fade animations in
        // showHideBendArrows and showHidePitchArrow.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);

        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]
                {0xffffffff, 0x00000000});

        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]
                {0xffffffff, 0x00000000});
        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xbf808080);
    }

    @Override
    public void rotateJog(float degrees){
        super.rotateJog(degrees);
        // Kept so onDrawCover can rotate the inner disc, cursor and little circle to the current
        // wheel angle.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF pointF) {
        mPositionPitch = pointF;
    }

    /**
     * Draws in this order: the rotated inner disc with its cursor and little circle, then the
     * pitch circle, then the unrotated arrows, and last the bend gradient clipped to the jog
     * circle.
     */
    @Override
    public void onDrawCover(Canvas canvas) {

        if (mTrackIsLoaded) {
            canvas.save();
            float x_center = (mBounds.right - mBounds.left) / 2f;
            float y_center = (mBounds.bottom - mBounds.top) / 2f;
            // One rotation about the centre applies to the path, border, cursor and little circle,
            // so they turn together with the wheel.
            canvas.rotate(mDegrees, x_center, y_center);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);

            // With artwork the cursor is not in the path; it is drawn in the player color at 0xbf
            // alpha and hidden in pitch mode, and the alpha is reset to 0xff because the paint is
            // shared.
            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));

                canvas.drawCircle(x_center, y_center, mInnerCircleRadius, mInnerCirclePaint);

                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(0xbf);

                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(0xff);
                }
            }

            canvas.drawCircle(x_center, y_center, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }

        if (mIsInPitchMode) {
            canvas.save();
            float x_center = (mBounds.right - mBounds.left) / 2f;
            float y_center = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mPitchRotationDegrees, x_center, y_center);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            // 191 equals 0xbf, the same alpha already in the color, reset to 255 after drawing for
            // the shared paint.
            mInnerCirclePaint.setAlpha(191);

            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius , mInnerCirclePaint);

            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        if (mLeftBendDrawable != null)
            mLeftBendDrawable.draw(canvas);

        if (mRightBendDrawable != null)
            mRightBendDrawable.draw(canvas);

        if (mTopPitchDrawable != null)
            mTopPitchDrawable.draw(canvas);

        canvas.save();
        // The gradient rectangles cover half the bounds each, so the clip shows them only inside
        // the jog circle; the sign of mBendEffectState picks the side, and zero draws neither.
        canvas.clipPath(mClipCirclePath);
        if(mBendEffectState > 0)
            mGradientDrawablePlus.draw(canvas);
        else if(mBendEffectState < 0)
            mGradientDrawableMinus.draw(canvas);

        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Integer centre; for 300x300 bounds and an inner radius of 100, the right arrow is
        // centred at x 200, the left at x 100, and the top at y 100 with width and height swapped
        // for its vertical orientation.
        int x_center = (bounds.right - bounds.left) / 2;
        int y_center = (bounds.bottom - bounds.top) / 2;

        // mInnerCircleRadius is read only after super.onBoundsChange has run.
        int widthFix = (int) (x_center + (mInnerCircleRadius / 2f));
        int widthFixLeft = (int) (x_center - (mInnerCircleRadius / 2f));
        int heightFix = (int) (y_center - (mInnerCircleRadius / 2f));

        int arrowHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int arrowWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        int halfHeight = arrowHeight >> 1;
        int halfWidth = arrowWidth >> 1;

        Rect arrowBoundsRight = new Rect(widthFix - halfWidth, y_center - halfHeight, widthFix + halfWidth,
                y_center + halfHeight);

        Rect arrowBoundsLeft = new Rect(widthFixLeft - halfWidth, y_center - halfHeight, widthFixLeft + halfWidth,
                y_center + halfHeight);

        Rect arrowBoundsTop = new Rect(x_center - halfHeight, heightFix - halfWidth, x_center + halfHeight,
                heightFix + halfWidth);

        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(arrowBoundsLeft);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(arrowBoundsRight);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(arrowBoundsTop);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(x_center, y_center);
        mClipCirclePath.addCircle(x_center, y_center, mJogRadius, Path.Direction.CW);

        // The Plus gradient fills the right half and the Minus gradient the left half, matching
        // the sides they fade from.
        Rect gradBounds = new Rect(x_center, 0, x_center * 2, bounds.height());
        Rect gradMinusBounds = new Rect(0, 0, x_center, bounds.height());
        mGradientDrawablePlus.setBounds(gradBounds);
        mGradientDrawableMinus.setBounds(gradMinusBounds);
        computeInnerCirclePath(mHasArtwork);
        // The little circle is 2% of the height (6 px for 300 px) and the pitch circle is half the
        // inner radius.
        mlittleCircleRadius = mBounds.height() * 0.02f;
        mPitchCircleRadius = mInnerCircleRadius / 2;
    }

    /**
     * Named to match the "bendArrowAlpha" property animated in showHideBendArrows; ObjectAnimator
     * finds it by reflection, so renaming it breaks the fade. Both bend arrows share one alpha.
     */
    @Override
    public void setBendArrowAlpha(int alphaState) {
        mLeftBendDrawable.setAlpha(alphaState);
        mRightBendDrawable.setAlpha(alphaState);
        invalidateSelf();
    }

    /**
     * Target of the "pitchArrowAlpha" animation in showHidePitchArrow, found by reflection like
     * setBendArrowAlpha.
     */
    public void setPitchArrowAlpha(int alphaState) {
        mTopPitchDrawable.setAlpha(alphaState);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float bendEffectState) {
        super.setBendEffect(bendEffectState);
        // Only the gradient for the active side is re-tinted with the player color at 0.5
        // darkness; a zero state leaves both filters as they are.
        if (bendEffectState < 0)
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        else if (bendEffectState > 0)
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);

        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean showArrow) {
        // The guard keeps repeated calls with the same state from restarting the fade; showing
        // animates alpha 0→255, hiding 255→0, with the animator's default duration.
        if (showArrow != mShowBendArrows) {
            mShowBendArrows = showArrow;
            ObjectAnimator arrowBendAnim = ObjectAnimator.ofInt(this, "bendArrowAlpha", showArrow ? 0 : 255, showArrow ? 255 : 0);
            arrowBendAnim.start();
        }
    }

    @Override
    public void showHidePitchArrow(boolean showArrow) {
        super.showHidePitchArrow(showArrow);
        if (showArrow != mShowPitchArrow) {
            mShowPitchArrow = showArrow;

            ObjectAnimator arrowPitchAnim = ObjectAnimator.ofInt(this, "pitchArrowAlpha", showArrow ? 0 : 255, showArrow ? 255 : 0);
            arrowPitchAnim.start();
        }
    }

    @Override
    public void setPitchMode(boolean inPitchMode) {
        super.setPitchMode(inPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both gradients are re-tinted whenever the player changes, so the bend colors follow the
        // new player.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean hasArtwork) {
        // The previous background bitmap is recycled before a new one is made for the current
        // bounds.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        Bitmap bgBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas jogCanvas = new Canvas(bgBmp);

        Paint bgPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        float x_center = (mBounds.right - mBounds.left) * 0.5f;
        float y_center = (mBounds.bottom - mBounds.top) * 0.5f;

        // The player-colored filled disc appears only without artwork, where nothing else covers
        // the wheel.
        if (!hasArtwork) {
            bgPainter.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
            bgPainter.setStyle(Paint.Style.FILL);
            jogCanvas.drawCircle(x_center, y_center, mJogRadius, bgPainter);
        }

        bgPainter.setColor(Color.BLACK);

        bgPainter.setStyle(Paint.Style.STROKE);

        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);

        bgPainter.setStrokeWidth(borderWidth);
        // Stroking at mJogRadius plus half the border width puts the ring's inner edge on the jog
        // edge; for a 4 px border the circle has radius R+2 and the stroke spans R to R+4.
        jogCanvas.drawCircle(x_center, y_center, mJogRadius + borderWidth * 0.5f, bgPainter);

        return bgBmp;
    }


    @Override
    protected Bitmap generateRotatingImage(boolean hasArtwork) {
        Bitmap rotatingBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);

        Canvas rotatingCanvas = new Canvas(rotatingBmp);

        // Grooves appear only once a track is loaded, and the inner path is rebuilt as a side
        // effect; otherwise the layer holds only the inner disc with no cursor.
        if (mTrackIsLoaded) {
            createGrooves(rotatingCanvas);
            computeInnerCirclePath(hasArtwork);
        } else {
            createInnerCircleWithoutCursor(rotatingCanvas);
        }
        return rotatingBmp;
    }

    //MARK: Getters
    @Override
    public Transformation getCoverTransformation() {
        return mCoverTransformation;
    }

    @Override
    public Target getCoverTarget() {
        return mTarget;
    }

    @Override
    public boolean shouldLoadCovers() {
        // Covers are always requested, so the Picasso target and transformation above are always
        // used.
        return true;
    }

    //MARK: private methods
    private void createGrooves(Canvas canvas){
        // The first ring sits on the inner radius with first_groove_size width; the following
        // rings go outward in the same four-beat pattern as the cover transformation.
        float x_center = (mBounds.right - mBounds.left)*0.5f;
        float y_center = (mBounds.bottom - mBounds.top)*0.5f;

        Paint grooveLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        grooveLine.setColor(0x251e1e1e);
        grooveLine.setStyle(Paint.Style.STROKE);

        int counter = 1;
        float grooveEdge = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float grooveClassic = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float grooveSpace = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float grooveFirst = mContext.getResources().getDimension(R.dimen.first_groove_size);

        // For an inner radius of 100, a first groove of 4 and spacing of 10, rings fall at 104,
        // 114, 124 and 134, and the fourth of these takes the big groove width.
        float i = mInnerCircleRadius + grooveFirst;

        grooveLine.setStrokeWidth(grooveFirst);
        canvas.drawCircle(x_center, y_center, mInnerCircleRadius, grooveLine);

        for(; i < mJogRadius; i += grooveSpace){
            if (counter % 4 == 0)
                grooveLine.setStrokeWidth(grooveEdge);
            else
                grooveLine.setStrokeWidth(grooveClassic);

            canvas.drawCircle(x_center, y_center, i, grooveLine);
            counter++;
        }
    }

    private void createInnerCircleWithoutCursor(Canvas rotatingCanvas) {
        // Only the dark inner disc is drawn onto the rotating canvas, with no cursor and no
        // grooves.
        Path circlePath = new Path();

        Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(0xbf1e1e1e);

        float x_center = (mBounds.right - mBounds.left)*0.5f;
        float y_center = (mBounds.bottom - mBounds.top)*0.5f;

        circlePath.moveTo(x_center, y_center);
        circlePath.addCircle(x_center, y_center, mInnerCircleRadius, Path.Direction.CW);
        circlePath.close();

        rotatingCanvas.drawPath(circlePath, innerCirclePaint);

        if (TextUtils.isEmpty(mArtworkUri))
            innerCirclePaint.setColor(0xbf1e1e1e);
        else
            innerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
    }

    private void computeInnerCirclePath(boolean hasArtwork) {
        // Rebuilds the inner disc path from the current bounds; the cursor half-height is 3% of
        // the bounds height, so a 300 px jog gets a cursor 18 px tall.
        float x_center = (mBounds.right - mBounds.left)*0.5f;
        float y_center = (mBounds.bottom - mBounds.top)*0.5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(x_center, y_center);
        mInnerCirclePath.addCircle(x_center, y_center, mInnerCircleRadius, Path.Direction.CW);

        float radius = mBounds.height() * 0.03f;
        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);

        // Without artwork, the cursor runs from the centre to the right edge minus half the border
        // and becomes part of the filled path. With artwork, mCursorRect starts at the inner
        // circle's edge and stops a full border width short of the right edge.
        if (!hasArtwork) {
            //draw the little cursor
            RectF cursorRect = new RectF(x_center, y_center - radius, mBounds.width() - (borderWidth * 0.5f),
                    y_center + radius);

            mInnerCirclePath.addRect(cursorRect, Path.Direction.CW);
        } else {
            mCursorRect.set(x_center + mInnerCircleRadius, y_center - radius, mBounds.width() - borderWidth,
                    y_center + radius);
        }

        mInnerCirclePath.close();
    }
}
