/*
 * Base drawable for a turntable jog. Its draw paints, in this order, a fixed background bitmap, a
 * bitmap turned by a rotation matrix, a cover drawn by the subclass and, when enabled, plus and
 * minus bend pictograms. Subclasses supply the bitmaps, the cover drawing and the Picasso
 * transformation and target. Both a bounds change and setCoverUri go through
 * generateCoverAsyncRequest, which does nothing until the bounds are non-empty and the subclass
 * allows covers.
 */
package com.evlevan.crossdj.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.evlevan.crossdj.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;

public abstract class AbstractJogDrawable extends Drawable {

	protected Drawable mPlusDrawable;
	protected Drawable mMinusDrawable;

	protected final Context mContext;

	protected Bitmap mBackgroundImg;
	protected Bitmap mRotatingImg;
	/**
	 * The matrix used to rotate the jog.
	 */
	protected Matrix mRotatingMatrix = new Matrix();

	protected String mArtworkUri;
	protected RectF mBounds = new RectF();
	protected int mPlayerIdx;
	protected boolean mTrackIsLoaded = false;
	protected boolean mBendMode = false;
	protected float mBendEffectState = 0;
	protected boolean mIsInPitchMode = false;
	protected boolean mShowBendInfos = false;
	protected float mInnerCircleRadius;
	protected float mJogRadius;

	public AbstractJogDrawable(Context context) {
		mContext = context;
		mPlusDrawable = mContext.getResources().getDrawable(
				R.drawable.picto_bend_plus);
		mMinusDrawable = mContext.getResources().getDrawable(
				R.drawable.picto_bend_minus);

	}

	/*
	 * DRAWING STUFF
	 */

	@Override
	public void draw(Canvas canvas) {
		// Layers are painted back to front, so later ones overlay the background; either bitmap
		// may be null when the subclass generates none.
		if (mBackgroundImg != null) {
			canvas.drawBitmap(mBackgroundImg, 0, 0, null);
		}

		if (mRotatingImg != null) {

			// The bitmap is drawn at the origin and then turned about the drawable's centre by the
			// matrix that rotateJog sets.
			canvas.drawBitmap(mRotatingImg, mRotatingMatrix, null);
		}
		onDrawCover(canvas);

		if (mShowBendInfos) {
			mMinusDrawable.draw(canvas);
			mPlusDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// nothing to do?
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// nothing to do?
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	/*
	 * CALLER STUFF
	 */

	public void setPlayerIdx(int playerIdx) {
		this.mPlayerIdx = playerIdx;
	};

	@Override
	protected void onBoundsChange(Rect bounds) {
		int SIZE_MAX = mContext.getResources().getDisplayMetrics().heightPixels;
		int SIZE_WHIDTH = mContext.getResources().getDisplayMetrics().widthPixels;

		// Security so that drawable is never more then the window size
		if (bounds.width() > SIZE_WHIDTH || bounds.height() > SIZE_MAX) {
			// Bounds wider or taller than the display are ignored, so the stored bounds, radii,
			// pictogram positions and cover keep their previous values.
			return;
		}

		super.onBoundsChange(bounds);
		mBounds.set(bounds);
		computeRadius();

		// Realocation des fleches de bend
		int sizeInfosBend = (int) (mBounds.width() / 8);
		int sizeMarginSides = mContext.getResources().getDimensionPixelSize(
				R.dimen.inset_small);
		int mCenterY = (bounds.bottom - bounds.top) / 2;
		// Each pictogram is a square one eighth of the width, centred vertically and inset by the
		// small margin. For 800x800 bounds and a 16 px margin, plus spans x 684 to 784 and y 350
		// to 450, and minus spans x 16 to 116.
		mPlusDrawable
				.setBounds(
						bounds.width() - sizeMarginSides - sizeInfosBend,
						mCenterY - sizeInfosBend / 2,
						bounds.width() - sizeMarginSides,
						sizeInfosBend / 2 + mCenterY);

		mMinusDrawable
				.setBounds(
						sizeMarginSides,
						mCenterY - sizeInfosBend / 2,
						sizeMarginSides + sizeInfosBend,
						sizeInfosBend / 2 + mCenterY);
		// Runs after mBounds is set, since the request skips empty bounds and takes the cover size
		// from the width.
		generateCoverAsyncRequest();
	}


	public void showHideBendInfos(boolean showBendInfos) {
		this.mShowBendInfos = showBendInfos;
		invalidateSelf();
	}

	public void showHideBendArrows(boolean showBendArrows) {
	}

	public void showHidePitchArrow(boolean showPitchArrow) {
	}

	public void setPitchMode(boolean isInPitchMode) {
		this.mIsInPitchMode = isInPitchMode;
		invalidateSelf();
	}

	protected void computeRadius() {
		float mBorderWidth = mContext.getResources().getDimension(
				R.dimen.jog_border_width);
		// For a 400 px wide drawable and a 10 px border, the jog radius is 190 and the inner
		// circle radius is 68.4.
		mJogRadius = (mBounds.right - mBounds.left) * 0.5f - mBorderWidth;
		mInnerCircleRadius = 0.36f * mJogRadius;
		invalidateSelf();
	}

	public void setBendArrowAlpha(int mBendArrowAlpha) {

	}

	public void setBendEffect(float state) {
		mBendEffectState = state;
	}

	// PITCH Jog THINGS
	public void rotateJog(float angle) {
		// The pivot is measured from the drawable's origin, as the bitmaps are drawn. No redraw is
		// requested here, so the new angle shows on the next draw.
		float centerX = (mBounds.right - mBounds.left) * 0.5f;
		float centerY = (mBounds.bottom - mBounds.top) * 0.5f;
		mRotatingMatrix.setRotate(angle, centerX, centerY);
	}

	public void setPitchPosition(PointF pitchPosition) {
	}

	// COVER STUFF

	public void setCoverUri(String uri) {
		// Any call, even with a null or empty uri, marks a track as loaded; such a uri then falls
		// back to both images generated without a cover.
		mTrackIsLoaded = true;
		mArtworkUri = uri;

		generateCoverAsyncRequest();

		invalidateSelf();

	}

	protected void generateCoverAsyncRequest() {
		if (shouldLoadCovers() && !mBounds.isEmpty()) {
			if (TextUtils.isEmpty(mArtworkUri)) {
				mBackgroundImg = generateBackgroundImage(false);
				mRotatingImg = generateRotatingImage(false);
			} else if (URLUtil.isContentUrl(mArtworkUri) || URLUtil.isNetworkUrl(mArtworkUri)) {
				// The with-cover background is set at once, while the artwork arrives later
				// through the subclass target, cropped to a square of the drawable width and
				// transformed by the subclass.
				mBackgroundImg = generateBackgroundImage(true);
				Picasso.with(mContext)
						.load(mArtworkUri)
						.centerCrop()
						.resize(getCoverRequestedSize(), getCoverRequestedSize())
						.transform(getCoverTransformation())
						.into(getCoverTarget());
			} else {
				// Neither content nor network URL: treat it as a local file path
				mBackgroundImg = generateBackgroundImage(true);
				Picasso.with(mContext)
						.load(new File(mArtworkUri))
						.centerCrop()
						.resize(getCoverRequestedSize(), getCoverRequestedSize())
						.transform(getCoverTransformation())
						.into(getCoverTarget());
			}
		}
	}

	protected int getCoverRequestedSize() {
		return (int) mBounds.width();
	}

	public abstract boolean shouldLoadCovers();

	/**
	 * Generate the background image.
	 * <br/>may return <b>null</b>.
	 *
	 * @return a Bitmap
	 */
	protected abstract Bitmap generateBackgroundImage(boolean haveCover);

	/**
	 * Generate the rotating image.
	 * <br/>may return <b>null</b>.
	 *
	 * @return a Bitmap
	 */
	protected abstract Bitmap generateRotatingImage(boolean haveCover);

	public abstract void onDrawCover(Canvas canvas);

	public abstract Transformation getCoverTransformation();

	public abstract Target getCoverTarget();
}
