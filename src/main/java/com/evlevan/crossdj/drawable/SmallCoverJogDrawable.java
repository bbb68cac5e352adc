/*
 * Renders a small jog wheel for one player deck. The fixed part is a player-coloured disc with a
 * black rim, drawn into a background bitmap. The turning part is either generated groove rings or
 * the track's cover art, which Picasso loads into a centred circle with grooves painted over it.
 * onBoundsChange lays out the arrows, bend gradients, clip circle and inner-circle path from the
 * inherited radii. onDrawCover then paints the rotating cursor, centre dot, pitch marker, arrows
 * and bend tint on each frame. Arrow visibility fades through ObjectAnimator, which reaches the
 * alpha setters by their property names.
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

public final class SmallCoverJogDrawable extends AbstractJogDrawable {

    /**
     * Last angle passed to rotateJog; onDrawCover turns the cursor and centre dot by it around the
     * bounds centre.
     */
    private float mDegrees;
    private float mPitchRotationDegrees;
    private float mlittleCircleRadius;
    private float mPitchCircleRadius;
    /**
     * Marker centre for pitch mode, read without a null check in onDrawCover, so setPitchPosition
     * must run before pitch mode is drawn.
     */
    private PointF mPositionPitch;
    /**
     * Circle of jog radius, rebuilt on each bounds change, that keeps the bend gradients inside
     * the wheel.
     */
    private Path mClipCirclePath = new Path();
    private Paint mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLittleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mInnerCirclePath = new Path();
    /**
     * Cursor bar used only when artwork is present; computeInnerCirclePath fills it and
     * onDrawCover draws it separately so it sits over the cover.
     */
    private RectF mCursorRect = new RectF();
    /**
     * Chooses the drawing branch in onDrawCover: a separate cursor and border over the art, or the
     * filled inner path with the cursor built in.
     */
    private boolean mHasArtwork = false;


    /**
     * Crops the loaded cover to a square as large as the shorter side of the bounds and keeps only
     * a disc of inner-circle radius. It also paints the groove rings onto the result.
     */
    private Transformation mCoverTransformation = new Transformation() {
        @Override
        public String key() {
            return "SmallCoverTransform";
        }

        @Override
        public Bitmap transform(Bitmap source) {

            int size = (int) Math.min(mBounds.width(), mBounds.height());

            // Centre-crop offsets. A 300x300 source with 200x200 bounds gives size 200 and x = y =
            // 50, so the shader is moved by -50,-50. Square images the same size as the bounds
            // need no matrix.
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            //Prepare cover jog bg paint
            Paint coverPaint = new Paint();
            final float centerX = (mBounds.right - mBounds.left) * 0.5f;
            final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            if (x != 0 || y != 0) {
                // Offset the shader so the source is centered
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }

            coverPaint.setShader(shader);
            coverPaint.setAntiAlias(true);
            // Only the inner circle receives the cover pixels; the rest of the ARGB_8888 bitmap
            // stays transparent so the drawable behind shows through.
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, coverPaint);
            coverPaint.setShader(null);
            // bmp is square (same width and height)
            final Paint linePaint = new Paint();
            linePaint.setColor(0x25000000);
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX, centerY, mInnerCircleRadius, linePaint);

            createGrooves(canvas);

            // Picasso requires the source to be recycled when a transformation returns a different
            // bitmap.
            source.recycle();

            return bitmap;
        }
    };
    /**
     * Receives the transformed cover. The bitmap already carries grooves and border, so it
     * replaces the rotating image directly.
     */
    private Target mTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap imageLoaded, Picasso.LoadedFrom loadedFrom) {
            mHasArtwork = true;
            mRotatingImg = imageLoaded;
            // Rebuilds the inner path in artwork mode so the cursor moves into mCursorRect instead
            // of being part of the filled path.
            computeInnerCirclePath(true);
            invalidateSelf();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mHasArtwork = false;
            // On failure both images are rebuilt without a cover, so the wheel still shows grooves
            // or a plain inner circle.
            mRotatingImg = generateRotatingImage(false);
            mBackgroundImg = generateBackgroundImage(false);
            invalidateSelf();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    private float mInnerCircleBorderWidth;
    private Drawable mGradientDrawablePlus;
    private Drawable mGradientDrawableMinus;

    private boolean mShowBendArrows = false;
    private boolean mShowPitchArrow = false;

    /**
     * Arrow rects start empty and receive their real bounds in onBoundsChange.
     */
    private ArrowDrawable mLeftBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.left);
    private ArrowDrawable mRightBendDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.right);
    private ArrowDrawable mTopPitchDrawable = new ArrowDrawable(new Rect(), Color.WHITE, ArrowDrawable.Orientation.top);

    public SmallCoverJogDrawable(Context context) {
        super(context);

        // Arrows start invisible, matching the false show flags, so the first show call fades them
        // from 0 to 255.
        mLeftBendDrawable.setAlpha(0);
        mRightBendDrawable.setAlpha(0);
        mTopPitchDrawable.setAlpha(0);

        // Both gradients run from opaque white at the outer edge to transparent at the centre. The
        // colour filter later tints them, and onBoundsChange gives each one half of the wheel.
        mGradientDrawablePlus = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xFFFFFFFF, 0x0});
        mGradientDrawableMinus = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFFFFF, 0x0});

        mInnerCircleBorderWidth = mContext.getResources().getDimension(R.dimen.jog_inner_border_width);
        mLittleCirclePaint.setStyle(Paint.Style.FILL);
        mLittleCirclePaint.setColor(0xDF808080);
    }

    @Override
    public void rotateJog(final float degrees) {
        super.rotateJog(degrees);
        // Kept locally because onDrawCover applies the rotation itself for the cursor and centre
        // dot.
        mDegrees = degrees;
    }

    @Override
    public void setPitchPosition(PointF position) {
        mPositionPitch = position;
    }

    @Override
    public void onDrawCover(Canvas canvas) {
        // Cursor, border and centre dot are drawn only while a track is loaded; arrows and bend
        // tint are drawn in every case.
        if (mTrackIsLoaded) {
            canvas.save();
            final float centerX = (mBounds.right - mBounds.left) / 2f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2f;
            canvas.rotate(mDegrees, centerX, centerY);

            if (mHasArtwork) {
                // The cursor bar over the art is hidden while pitch mode is on.
                if (!mIsInPitchMode) {
                    mInnerCirclePaint.setColor(0xBF1E1E1E);
                    mInnerCirclePaint.setStyle(Paint.Style.FILL);
                    // 0xBF is 191, so this restates the colour's own alpha. Resetting to 255
                    // afterwards leaves the shared paint opaque for the stroke below.
                    mInnerCirclePaint.setAlpha(191);
                    canvas.drawRect(mCursorRect, mInnerCirclePaint);
                    mInnerCirclePaint.setAlpha(255);
                }

                // Draw border around the inner circle
                mInnerCirclePaint.setStyle(Paint.Style.STROKE);
                mInnerCirclePaint.setStrokeWidth(mInnerCircleBorderWidth * 1.5f);
                mInnerCirclePaint.setColor(ThemeUtils.getBrighterPlayerColor(mPlayerIdx, .4f));
                // Border width is 1.5 times the dimen value, in a colour 40% brighter than the
                // player colour.
                canvas.drawCircle(centerX, centerY, mInnerCircleRadius, mInnerCirclePaint);
            } else {
                mInnerCirclePaint.setStyle(Paint.Style.FILL);
                mInnerCirclePaint.setColor(0xBF1E1E1E);
                canvas.drawPath(mInnerCirclePath, mInnerCirclePaint);
            }
            // Centre dot, 2% of the bounds height in radius and set in onBoundsChange, drawn
            // inside the rotation so it turns with the wheel.
            canvas.drawCircle(centerX, centerY, mlittleCircleRadius, mLittleCirclePaint);
            canvas.restore();
        }


        if (mIsInPitchMode) {
            canvas.save();
            final float centerX = (mBounds.right - mBounds.left) / 2f;
            final float centerY = (mBounds.bottom - mBounds.top) / 2f;
            // Pitch marker is rotated by its own angle, independent of mDegrees.
            canvas.rotate(mPitchRotationDegrees, centerX, centerY);

            mInnerCirclePaint.setStyle(Paint.Style.FILL);
            mInnerCirclePaint.setColor(0xBF1E1E1E);
            mInnerCirclePaint.setAlpha(191);
            canvas.drawCircle(mPositionPitch.x, mPositionPitch.y, mPitchCircleRadius, mInnerCirclePaint);
            mInnerCirclePaint.setAlpha(255);
            canvas.restore();

        }

        // Arrows draw on every frame; their alpha, animated between 0 and 255, controls whether
        // they show.
        if (null != mLeftBendDrawable)
            mLeftBendDrawable.draw(canvas);

        if (null != mRightBendDrawable)
            mRightBendDrawable.draw(canvas);

        if (null != mTopPitchDrawable)
            mTopPitchDrawable.draw(canvas);

        // Draw bend effect
        canvas.save();
        // The sign of the inherited bend state picks the right (positive) or left (negative)
        // half-gradient. At zero nothing is tinted.
        canvas.clipPath(mClipCirclePath);
        if (mBendEffectState > 0) {
            mGradientDrawablePlus.draw(canvas);
        } else if (mBendEffectState < 0) {
            mGradientDrawableMinus.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int centerX = (bounds.right - bounds.left) / 2;
        int centerY = (bounds.bottom - bounds.top) / 2;

        // Arrows sit half an inner radius from the centre. With centreX 100 and an inner radius of
        // 40, the right arrow is at x 120, the left at 80, and the top at centreY - 20. These
        // values are read after super.onBoundsChange, so they use whatever inner radius the base
        // holds at that point.
        final int marginXRight = (int) (centerX + mInnerCircleRadius / 2f);
        final int marginXLeft = (int) (centerX - mInnerCircleRadius / 2f);
        final int marginYTop = (int) (centerY - mInnerCircleRadius / 2f);

        final int bendArrowMinHeight = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_height);
        final int bendArrowMinWidth = mContext.getResources().getDimensionPixelSize(R.dimen.jog_bend_arrow_width);

        final int halfHeight = bendArrowMinHeight >> 1;
        final int halfWidth = bendArrowMinWidth >> 1;

        Rect rightrect = new Rect(marginXRight - halfWidth, centerY - halfHeight, marginXRight + halfWidth, centerY + halfHeight);
        Rect leftrect = new Rect(marginXLeft - halfWidth, centerY - halfHeight, marginXLeft + halfWidth, centerY + halfHeight);
        // The top arrow swaps half-height and half-width, so its rect is the bend-arrow rect stood
        // upright. With width 20 and height 10 it spans 10 px across and 20 px down.
        Rect toprect = new Rect(centerX - halfHeight, marginYTop - halfWidth, centerX + halfHeight, marginYTop + halfWidth);

        mLeftBendDrawable.clearBoundsAndPath();
        mLeftBendDrawable.setBounds(leftrect);
        mRightBendDrawable.clearBoundsAndPath();
        mRightBendDrawable.setBounds(rightrect);
        mTopPitchDrawable.clearBoundsAndPath();
        mTopPitchDrawable.setBounds(toprect);


        mClipCirclePath.reset();
        mClipCirclePath.moveTo(centerX, centerY);
        // Clip circle uses the full jog radius, so the gradients cover the grooves but not the
        // corners of the bounds.
        mClipCirclePath.addCircle(centerX, centerY, mJogRadius, Path.Direction.CW);

        // The positive gradient covers the right half (centreX to 2*centreX) and the negative
        // gradient the left half, both at full height.
        final Rect gradientBoundsPlus = new Rect(centerX, 0, centerX * 2, bounds.height());
        final Rect gradientBoundsMinus = new Rect(0, 0, centerX, bounds.height());

        mGradientDrawablePlus.setBounds(gradientBoundsPlus);
        mGradientDrawableMinus.setBounds(gradientBoundsMinus);

        computeInnerCirclePath(mHasArtwork);
        // For a height of 200 the dot radius is 4.
        mlittleCircleRadius = mBounds.height()*0.02f;

        // The pitch marker is half the inner circle in radius.
        mPitchCircleRadius = mInnerCircleRadius / 2f;
    }

    @Override
    public void setBendArrowAlpha(int alpha) {
        mLeftBendDrawable.setAlpha(alpha);
        mRightBendDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    /**
     * Called by the "pitchArrowAlpha" ObjectAnimator through reflection, so renaming it breaks the
     * fade. setBendArrowAlpha works the same way for "bendArrowAlpha".
     */
    public void setPitchArrowAlpha(int alpha) {
        mTopPitchDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBendEffect(final float bendEffect) {
        super.setBendEffect(bendEffect);
        // Only the gradient matching the sign is re-tinted, with the player colour darkened by
        // half under MULTIPLY. A value of zero re-tints neither.
        if (bendEffect < 0) {
            mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        } else if (bendEffect > 0) {
            mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(mPlayerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        }
        invalidateSelf();
    }

    @Override
    public void showHideBendArrows(final boolean shouldShow) {
        // Repeated calls with the same flag start no animation, and a hide never runs before a
        // show. The fade always spans the full 0 to 255 range.
        if (shouldShow != mShowBendArrows) {
            mShowBendArrows = shouldShow;

            ObjectAnimator arrowBendAnim = ObjectAnimator.ofInt(this, "bendArrowAlpha",
                    shouldShow ? 0 : 255,
                    shouldShow ? 255 : 0);
            arrowBendAnim.start();
        }
    }

    @Override
    public void showHidePitchArrow(final boolean shouldShow) {
        super.showHidePitchArrow(shouldShow);
        if (shouldShow != mShowPitchArrow) {
            mShowPitchArrow = shouldShow;


            ObjectAnimator arrowPitchAnim = ObjectAnimator.ofInt(this, "pitchArrowAlpha",
                    shouldShow ? 0 : 255,
                    shouldShow ? 255 : 0);
            arrowPitchAnim.start();
        }
    }

    @Override
    public void setPitchMode(boolean pitchMode) {
        super.setPitchMode(pitchMode);
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);

        // Changing player re-tints both gradients at once, because only one side is updated per
        // setBendEffect call.
        mGradientDrawableMinus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
        mGradientDrawablePlus.setColorFilter(ThemeUtils.getDarkerPlayerColor(playerIdx, 0.5f), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected Bitmap generateBackgroundImage(boolean withCover) {
        // The previous background is recycled before a new one is allocated at full bounds size.
        if (mBackgroundImg != null) {
            mBackgroundImg.recycle();
            mBackgroundImg = null;
        }

        // Prepare bitmap canvas and colors
        Bitmap bgBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas jogCanvas = new Canvas(bgBmp);
        Paint bgPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        // First draw background color behind the jogs
        bgPainter.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        bgPainter.setStyle(Paint.Style.FILL);
        jogCanvas.drawCircle(centerX, centerY, mJogRadius, bgPainter);

        bgPainter.setColor(Color.BLACK);
        bgPainter.setStyle(Paint.Style.STROKE);
        final float jogBorderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        bgPainter.setStrokeWidth(jogBorderWidth);
        // The stroke is centred on its path, so adding half the width puts its inner edge exactly
        // on the jog radius. A width of 8 draws at R+4 and covers R to R+8.
        jogCanvas.drawCircle(centerX, centerY, mJogRadius + jogBorderWidth * 0.5f, bgPainter);

        return bgBmp;
    }

    @Override
    protected Bitmap generateRotatingImage(boolean withCover) {
        Bitmap rotatingBmp = Bitmap.createBitmap((int) mBounds.width(), (int) mBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas rotatingCanvas = new Canvas(rotatingBmp);

        // With a track, grooves are drawn and the inner path is refreshed. Without one, only the
        // plain inner disc is drawn.
        if (mTrackIsLoaded) {
            createGrooves(rotatingCanvas);
            computeInnerCirclePath(withCover);
        } else {
            // No track loaded: draw only the plain inner circle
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
        return true;
    }

    private void createGrooves(Canvas canvas) {
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0x251E1E1E);
        linePaint.setStyle(Paint.Style.STROKE);

        int radiusType = 1;

        float bigGrooveSize = mContext.getResources().getDimension(R.dimen.big_groove_size);
        float minorGrooveSize = mContext.getResources().getDimension(R.dimen.minor_groove_size);
        float spaceBetweenGrooves = mContext.getResources().getDimension(R.dimen.space_between_groove);
        float firstGrooveSize = mContext.getResources().getDimension(R.dimen.first_groove_size);
        // Grooves start outside the cover border ring and stop before the jog radius.
        float pointToBegin = mInnerCircleRadius + firstGrooveSize;

        //Draw first groove with cover circle (for the cover border)
        linePaint.setStrokeWidth(firstGrooveSize);
        canvas.drawCircle(centerX, centerY, mInnerCircleRadius + firstGrooveSize / 2f, linePaint);

        //Draw all other grooves, every fourth one bigger
        for (float i = pointToBegin; i < mJogRadius; i += spaceBetweenGrooves) {
            if (radiusType % 4 == 0) {
                linePaint.setStrokeWidth(bigGrooveSize);
            } else {
                linePaint.setStrokeWidth(minorGrooveSize);
            }

            canvas.drawCircle(centerX, centerY, i, linePaint);

            radiusType++;
        }
    }


    private void createInnerCircleWithoutCursor(Canvas rotatingCanvas) {
        Path circlePath = new Path();
        Paint innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setStyle(Paint.Style.FILL);
        innerCirclePaint.setColor(0xBF1E1E1E);

        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        circlePath.moveTo(centerX, centerY);
        circlePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        circlePath.close();
        rotatingCanvas.drawPath(circlePath, innerCirclePaint);
        if (TextUtils.isEmpty(mArtworkUri)) {
            innerCirclePaint.setColor(0xBF1E1E1E);
        } else {
            innerCirclePaint.setColor(ThemeUtils.getPlayerColor(mPlayerIdx));
        }
    }

    private void computeInnerCirclePath(boolean hasArtwork) {
        final float centerX = (mBounds.right - mBounds.left) * 0.5f;
        final float centerY = (mBounds.bottom - mBounds.top) * 0.5f;

        mInnerCirclePath.reset();
        mInnerCirclePath.moveTo(centerX, centerY);
        mInnerCirclePath.addCircle(centerX, centerY, mInnerCircleRadius, Path.Direction.CW);
        // Half-thickness of the cursor bar is 3% of the height, so a height of 200 gives a bar 12
        // px tall.
        float jogLineRadius = mBounds.height()*0.03f;
        final float borderWidth = mContext.getResources().getDimension(R.dimen.jog_border_width);
        // Without artwork the bar runs from the centre to the right edge less half the border and
        // is merged into the filled path. With artwork it starts at the edge of the inner circle
        // and stops a full border width from the right.
        if (!hasArtwork) {
            final RectF lineRect = new RectF(centerX, centerY - jogLineRadius,
                    mBounds.width() - borderWidth * 0.5f, (centerY + jogLineRadius));
            mInnerCirclePath.addRect(lineRect, Path.Direction.CW);
        } else {
            mCursorRect.set(mInnerCircleRadius + centerX, (centerY - jogLineRadius), mBounds.width() - borderWidth, (centerY + jogLineRadius));
        }

        mInnerCirclePath.close();

    }

    @Override
    protected int getCoverRequestedSize() {
        // Asks Picasso for the inner-circle diameter, 80 px for a radius of 40.
        return (int) (mInnerCircleRadius * 2);
    }
}
