/*
 * Draws a jog wheel whose whole face can show album artwork. Picasso loads the cover through the
 * transformation below, which crops it to a centred square and paints it as a grooved disc; the
 * target callback then installs it as the rotating image, or on failure rebuilds plain
 * player-coloured images. onBoundsChange lays out the arrow drawables, gradient halves, clip
 * circle and inner-circle path. onDrawCover then paints the rotated inner circle and cursor, the
 * pitch circle, the arrows and the bend gradient clipped to the jog disc. Arrow fades run through
 * ObjectAnimator on the bendArrowAlpha and pitchArrowAlpha setters, so those setter names must not
 * change.
 */
package com.evlevan.crossdj.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.ArrowDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public final class FullCoverJogDrawable extends AbstractJogDrawable {

    /**
     * Last angle given to rotateJog; onDrawCover rotates the inner-circle overlay by it around the
     * centre so the overlay turns with the jog.
     */
    private float mDegrees;
    private float mPitchRotationDegrees;
    private float mInnerCircleBorderWidth;

    /**
     * Set only by setPitchPosition and read by onDrawCover in pitch mode, so it must be set before
     * a pitch-mode draw or that draw dereferences null.
     */
    private PointF mPositionPitch;


    /**
     * Current requested visibility of each arrow group; comparing against it keeps repeated show
     * or hide calls from restarting the fade animations.
     */
    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;


    /**
     * Tinted with the player colour by multiply; the plus gradient covers the right half and is
     * white at the right edge, the minus gradient covers the left half and is white at the left
     * edge.
     */
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;
    /**
     * Circle of the jog radius, rebuilt in onBoundsChange; the bend gradients are clipped to it so
     * they only tint the disc.
     */
    private Path mClipCirclePath = new Path();

    private float mPitchCircleRadius;
    private float mlittleCircleRadius;
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Inner disc, plus the cursor bar when there is no artwork; rebuilt by computeInnerCirclePath.
     */
    private Path mInnerCirclePath = new Path();
    /**
     * Cursor bar used only with artwork, drawn on its own in the player colour outside pitch mode.
     */
    private RectF mCursorRect = new RectF();
    /**
     * Set by the Picasso target callbacks; decides whether the cursor is merged into
     * mInnerCirclePath or drawn as mCursorRect with a coloured border ring.
     */
    private boolean mHasArtwork = false;

    private ArrowDrawable mLeftBendDrawable;
    private ArrowDrawable mRightBendDrawable;
    private ArrowDrawable mTopPitchDrawable;

    /**
     * Crops the loaded cover to a centred square by translating the shader, paints it as a disc of
     * mJogRadius around the bounds centre, then strokes groove rings over it. Example: a 400x300
     * source gives size 300 and x = 50, y = 0, so the shader shifts left by 50 and the middle 300
     * columns fill the bitmap.
     */
    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint coverPaint = new Paint();
            BitmapShader shader;
            shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // A square source needs no offset, so the matrix is skipped.
            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            coverPaint.setShader(shader);
            coverPaint.setAntiAlias(true);

            float centerX = (mBounds.right - mBounds.left) * 0.5f;
            float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
            canvas.drawCircle(centerX, centerY, mJogRadius, coverPaint);
            coverPaint.setShader(null);

            Paint linePaint = new Paint();
            linePaint.setColor(0x25000000);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);

            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, linePaint);

            // Counts rings from 1, so every fourth ring (4, 8, 12...) gets the big groove width
            // and the rest get the minor width; with spacing s the ring at inner radius + 3s is
            // the first big one.
            int radiusType = 1;
            float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
            float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
            float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);
            for (float i = mInnerCircleRadius; i < mJogRadius; i += spaceBetweenGrooves) {
                if (radiusType % 4 == 0) {
                    linePaint.setStrokeWidth(bigGrooveSize);
                } else {
                    linePaint.setStrokeWidth(minorGrooveSize);
                }
                canvas.drawCircle(centerX, centerY, i, linePaint);
                radiusType++;
            }
            // Picasso expects the source to be recycled when a new bitmap is returned.
            source.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key; it is constant, so it does not vary with
            // this drawable's size or radii.
            return "FullCoverTransform";
        }
    };

    private Target mTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Without a cover, both images are regenerated with the plain player-coloured fill.
            mHasArtwork = false;
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onBitmapLoaded(Bitmap imageLoaded, Picasso.LoadedFrom loadedFrom) {
            mHasArtwork = true;
            // The transformed cover is used directly as the rotating image, and the inner path is
            // rebuilt in artwork mode so the cursor becomes the separate mCursorRect.
            mRotatingImg = imageLoaded;
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    public FullCoverJogDrawable(Context context) {
        super(context);
        // Arrows start fully transparent with empty bounds; onBoundsChange places them and the
        // fade animators reveal them.
        mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
        mRightBendDrawable.setAlpha(0);

        mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);
        mTopPitchDrawable.setAlpha(0);


        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{Color.WHITE, Color.TRANSPARENT});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{Color.WHITE, Color.TRANSPARENT});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);

        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        // Grey at alpha 0xbf (191 of 255) for the centre dot.
        mLittleCirclePaint.setColor(0xbf808080);
    }

    @Override
    public void rotateJog(float degrees) {
        super.rotateJog(degrees);
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF point) {
        mPositionPitch = point;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // The rotating overlay is drawn only once a track is loaded.
        if (mTrackIsLoaded) {
            canvas.save();
            float centerX = (mBounds.right - mBounds.left)/2.f;
            float centerY = (mBounds.bottom - mBounds.top)/2.f;
            canvas.rotate(mDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            // Dark translucent inner disc; without artwork this path also carries the cursor bar.
            canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);

            if (mHasArtwork) {
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth);
                mInnerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
                // Outside pitch mode the artwork cursor bar is drawn at the same translucency as
                // the disc, and alpha is set back to 255 for the next draws.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }
            }
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);


            canvas.restore();
        }

        // In pitch mode a translucent circle of half the inner radius marks mPositionPitch.
        if (mIsInPitchMode) {
            canvas.save();
            float centerX = (mBounds.right - mBounds.left)/2.f;
            float centerY = (mBounds.bottom - mBounds.top)/2.f;
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);
            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xbf1e1e1e);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();
        }

        // Arrows are drawn unrotated; at alpha 0 they are invisible but still drawn.
        if (mLeftBendDrawable != null)
            mLeftBendDrawable.draw(canvas);

        if (mRightBendDrawable != null)
            mRightBendDrawable.draw(canvas);

        if (mTopPitchDrawable != null)
            mTopPitchDrawable.draw(canvas);

        // The sign of mBendEffectState picks which half-gradient tints the disc; at exactly zero
        // neither is drawn.
        canvas.save();
        canvas.clipPath(mClipCirclePath);
        if (mBendEffectState > 0.0f) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0.0f) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Half the width and height serve as the centre for all layout below.
        int centerX = (bounds.right - bounds.left) / 2;
        int centerY = (bounds.bottom - bounds.top) / 2;

        // Arrows sit halfway between the centre and the inner circle edge. Example: centre 200 and
        // inner radius 80 put the left arrow at x = 160, the right at 240 and the top at y =
        // centre − 40.
        int marginXRight = (int) (centerX + mInnerCircleRadius / 2f);
        int marginXLeft = (int) (centerX - mInnerCircleRadius / 2f);
        int marginYTop = (int) (centerY - mInnerCircleRadius / 2f);
        int arrowBase = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        int arrowSummit = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);
        // Half sizes by shift; horizontal arrows span the arrow width along x and the height along
        // y, while the top arrow swaps the two.
        int centerBase = arrowBase >> 1;
        int centerSummit = arrowSummit >> 1;
        Rect arrowRight = new Rect(marginXRight - centerSummit, centerY - centerBase, marginXRight + centerSummit, centerY + centerBase);
        Rect arrowLeft = new Rect(marginXLeft - centerSummit, centerY - centerBase, marginXLeft + centerSummit, centerY + centerBase);
        Rect arrowTop = new Rect(centerX - centerBase, marginYTop - centerSummit, centerX + centerBase, marginYTop + centerSummit);
        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(arrowLeft);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(arrowRight);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(arrowTop);

        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

        // Plus gradient fills the right half, minus the left half, both at full height.
        Rect gradientBoundsPlus = new Rect(centerX, 0, centerX * 2, bounds.height());
        Rect gradientBoundsMinus = new Rect(0, 0, centerX, bounds.height());

        mGradientDrawablePlus.setBounds(gradientBoundsPlus);
        mGradientDrawableMinus.setBounds(gradientBoundsMinus);

        // Rebuilds the inner path for the new size while keeping the current artwork state.
        computeInnerCirclePath(mHasArtwork);

        // Example: a height of 400 gives a centre dot of radius 8.
        mlittleCircleRadius = mBounds.height() * 0.02f;
        mPitchCircleRadius = mInnerCircleRadius / 2;
    }

    @Override
    public void setBendArrowAlpha(int arrowAlpha) {
        // Called by the "bendArrowAlpha" ObjectAnimator through its setter name, once per
        // animation frame.
        mLeftBendDrawable.setAlpha(arrowAlpha);
        mRightBendDrawable.setAlpha(arrowAlpha);
        invalidateSelf();
    }

    @SuppressWarnings("unused")
    public void setPitchArrowAlpha(int arrowAlpha) {
        mTopPitchDrawable.setAlpha(arrowAlpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(float bendState) {
        super.setBendEffect(bendState);
        // Only the gradient for the active direction is retinted; zero leaves both as they are.
        if (bendState < 0.0f) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendState > 0.0f) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(boolean show) {
        if (show != mShowBendArrows) {
            mShowBendArrows = show;

            // Fades from 0 to 255 when showing and from 255 to 0 when hiding, with the animator's
            // default duration.
            int initial = show ? 0 : 255;
            int end = show ? 255 : 0;

            ObjectAnimator arrowBendAnim = ObjectAnimator.ofInt(FullCoverJogDrawable.this, "bendArrowAlpha", initial, end);
            arrowBendAnim.start();
        }
    }

    @Override
    public void showHidePitchArrow(boolean show) {
        super.showHidePitchArrow(show);
        if (show != mShowPitchArrow) {
            mShowPitchArrow = show;
            int initial = show ? 0 : 255;
            int end = show ? 255 : 0;

            ObjectAnimator arrowPitchAnim = ObjectAnimator.ofInt(FullCoverJogDrawable.this, "pitchArrowAlpha", initial, end);
            arrowPitchAnim.start();
        }
    }

    @Override
    public void setPitchMode(boolean isInPitchMode) {
        super.setPitchMode(isInPitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        // Both halves are tinted whenever the player changes so the colour is right before any
        // bend happens.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean hasArtwork) {
        // The previous background is recycled first, so no caller may keep using the old bitmap.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }
        Bitmap bgBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas jogCanvas = new Canvas(bgBmp);
        Paint bgPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        // The disc is filled only without artwork; with artwork the rotating cover image shows
        // through.
        if (!hasArtwork) {
            bgPainter.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
            bgPainter.setStyle(Paint.Style.FILL);
            jogCanvas.drawCircle(centerX, centerY, mJogRadius, bgPainter);
        }

        bgPainter.setColor(Color.BLACK);
        bgPainter.setStyle(Paint.Style.STROKE);
        float jogBorderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        bgPainter.setStrokeWidth(jogBorderWidth);
        // A stroke is centred on its path, so adding half the width keeps the border just outside
        // the disc. Example: width 4 gives radius r + 2, so the stroke spans r to r + 4.
        jogCanvas.drawCircle(centerX, centerY, mJogRadius + jogBorderWidth * 0.5f, bgPainter);

        return bgBmp;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean hasArtwork) {
        // Full-bounds bitmap: grooves when a track is loaded, otherwise just the dark inner disc.
        Bitmap rotatingBmp = Bitmap.createBitmap((int) (mBounds.width()), (int) (mBounds.height()), Bitmap.Config.ARGB_8888);
        Canvas rotatingCanvas = new Canvas(rotatingBmp);

        if (mTrackIsLoaded) {
            createGrooves(rotatingCanvas);
            // Also refreshes mInnerCirclePath as a side effect, so onDrawCover matches the new
            // image.
            computeInnerCirclePath(hasArtwork);
        } else {
            createInnerCircleWithoutCursor(rotatingCanvas);
        }

        return rotatingBmp;
    }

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
        // This style always asks for covers to be loaded.
        return true;
    }

    private void createGrooves(Canvas canvas) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        Paint mGroovePainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGroovePainter.setColor(0x251e1e1e);
        mGroovePainter.setStyle(Paint.Style.STROKE);

        int radiusType = 1;
        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);
        // The inner circle is outlined at the first groove width, and the regular rings start one
        // first-groove width beyond it.
        float pointToBegin = mInnerCircleRadius + firstGrooveSize;

        mGroovePainter.setStrokeWidth(firstGrooveSize);

        canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mGroovePainter);
        for (float i = pointToBegin; i < mJogRadius; i += spaceBetweenGrooves) {
            if (radiusType % 4 == 0) {
                mGroovePainter.setStrokeWidth(bigGrooveSize);
            } else {
                mGroovePainter.setStrokeWidth(minorGrooveSize);
            }
            canvas.drawCircle(centerX, centerY, i, mGroovePainter);
            radiusType++;
        }
    }

    /**
     * Draws the dark translucent inner disc for the state with no track loaded.
     */
    private void createInnerCircleWithoutCursor(Canvas rotatingCanvas) {
        Path circlePath = new Path();
        Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(0xbf1e1e1e);
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        circlePath.moveTo(centerX, centerY);
        circlePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        circlePath.close();
        rotatingCanvas.drawPath(circlePath, innerCirclePaint);
        if (TextUtils.isEmpty(mArtworkUri)) {
            innerCirclePaint.setColor(0xbf1e1e1e);
        } else {
            innerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    private void computeInnerCirclePath(boolean hasArtwork) {
        float centerX = (mBounds.right - mBounds.left) * 0.5f;
        float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);

        // Half the cursor thickness is 3% of the height. Example: a height of 400 gives 12, so the
        // bar runs from centerY − 12 to centerY + 12.
        float jogLineRadius = mBounds.height() * 0.03f;
        float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        // Without artwork the bar runs from the centre to the right edge minus half the border and
        // joins the inner path. With artwork it starts at the inner circle edge so the coloured
        // ring stays uncovered, and it ends a full border width before the right edge.
        if (!hasArtwork) {
            RectF lineRect = new RectF(centerX, centerY - jogLineRadius, mBounds.width() - borderWidth * 0.5f, centerY + jogLineRadius);
            mInnerCirclePath.addRect(lineRect, Path.Direction.CW);
        } else {
            mCursorRect.set(mInnerCircleRadius + centerX, centerY - jogLineRadius, mBounds.width() - borderWidth, centerY + jogLineRadius);
        }
        mInnerCirclePath.close();
    }
}
