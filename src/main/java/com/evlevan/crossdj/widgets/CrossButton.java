/*
 * An ImageButton that draws its own label and, unless a background is supplied, its own rounded or
 * pad-style background whose selected and pressed look uses per-player gradient colours. The
 * constructor reads styled attributes: corner radii, insets, text style, size binding and an
 * optional preference key. onMeasure applies the size binding. onSizeChanged sizes the text and
 * builds the default background, and onDraw paints the text at the baseline that computeTextSize
 * stored. With a preference key, clicks toggle and persist the selected state. Blinking callbacks
 * set the selected state on the UI thread of the hosting Activity.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class CrossButton extends ImageButton implements BlinkingCentral.BlinkingClient {

	/**
	 * Called from onSizeChanged on either side of the text-size computation, so the second
	 * callback can read the new text size from getTextPainter().
	 */
	public interface OnButtonSizeChangedListener {
		public void onButtonSizeWillChange(int w, int h, int oldw, int oldh);

		public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Fills one path, then strokes a second one, skipping either part whose paint or path is null.
	 * The paints belong to the button, so setColorFilter here changes the button's own paints too.
	 */
	public class DefaultButtonDrawable extends Drawable {

		private boolean mMutated;
		Path mPath;
		Path mBorderPath;

		Paint mFillPaint;
		Paint mBorderPaint;

		public DefaultButtonDrawable(Path path, Path borderPath, Paint fillPaint, Paint borderPaint) {
			mPath = path;
			mBorderPath = borderPath;
			mFillPaint = fillPaint;
			mBorderPaint = borderPaint;
		}

		public void draw(Canvas canvas) {
			if (mFillPaint != null && mPath != null) {
				canvas.drawPath(mPath, mFillPaint);
			}

			if (mBorderPaint != null && mBorderPath != null) {
				canvas.drawPath(mBorderPath, mBorderPaint);
			}

		}

		public int getOpacity() {
			return 0;
		}

		public void setAlpha(int alpha) {

		}

		public void setColorFilter(ColorFilter cf) {
			if (mFillPaint != null) {
				mFillPaint.setColorFilter(cf);
			}

			if (mBorderPaint != null) {
				mBorderPaint.setColorFilter(cf);
			}
		}

	}

	OnButtonSizeChangedListener buttonSizeListener;
	Paint borderPaint = new Paint();

	Paint backgroundOffPainter = new Paint();
	Paint backgroundOnPainter = new Paint();
	TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * When false, every gradient and stroke colour lookup uses index 10 instead of playerIdx.
	 */
	protected boolean mDrawColoredPlayerBackground = true;

	Handler guiHandler = new Handler();

	/**
	 * Eight values, an x/y radius pair for each corner in the order top-left, top-right,
	 * bottom-right, bottom-left, as both Path.addRoundRect and GradientDrawable.setCornerRadii
	 * expect.
	 */
	float[] roundedCorner;
	protected Path mPath = new Path();
	boolean makeDefaultButton = true;
	private boolean mWithShadow = true;
	float mRadiusTopLeft;
	float mRadiusTopRight;
	float mRadiusBottomLeft;
	float mRadiusBottomRight;
	float mInsetTop;
	float mInsetBottom;
	float mInsetLeft;
	float mInsetRight;
	/**
	 * Defaults to 10, the same index used when player colouring is switched off.
	 */
	int playerIdx = 10;
	protected boolean isPad = false;
	int currentTextColor;
	/**
	 * Preference key for the selected state; while it is null, nothing is loaded or saved and no
	 * toggling click listener is installed.
	 */
	private String keySetting = null;
	private SharedPreferences sharedPrefs = null;
	protected String textToDisplay;
	/**
	 * Text baseline y, recomputed by computeTextSize and read by onDraw.
	 */
	protected float topTextToDisplay;
	ColorStateList stateTextColors;
	/**
	 * Negative means no ratio was given, so computeTextSize falls back to a quarter or half of the
	 * height.
	 */
	protected float textRatio;

	public CrossButton(Context context) {
		this(context, null);
	}

	public CrossButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CrossButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrossButton, defStyle, 0);


		keySetting = a.getString(R.styleable.CrossButton_key_setting);
		// Restores the stored state before the click toggle is installed; a later
		// setOnClickListener call replaces this listener and ends persistence.
		if (keySetting != null) {
			boolean defautState = a.getBoolean(R.styleable.CrossButton_default_state, false);
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			loadState(defautState);
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSelected(!isSelected());
					saveState();
				}
			});
		}
		setClickable(true);
		backgroundOnPainter.setStyle(Paint.Style.FILL);

		textPainter.density = context.getResources().getDisplayMetrics().density;
		textToDisplay = a.getString(R.styleable.CrossButton_text_display);

		Typeface tf;
		int styleTf = a.getInt(R.styleable.CrossButton_button_typeface_style, Typeface.NORMAL);

		String typeface = a.getString(R.styleable.CrossButton_button_typeface_name);
		if (typeface != null) {
			tf = Typeface.create(typeface, styleTf);
		} else {
			tf = Typeface.defaultFromStyle(styleTf);
		}
		textPainter.setTypeface(tf);

		mRadiusTopLeft = a.getDimension(R.styleable.CrossButton_radiusTopLeftCorner, 0);
		mRadiusTopRight = a.getDimension(R.styleable.CrossButton_radiusTopRightCorner, 0);
		mRadiusBottomLeft = a.getDimension(R.styleable.CrossButton_radiusBottomLeftCorner, 0);
		mRadiusBottomRight = a.getDimension(R.styleable.CrossButton_radiusBottomRightCorner, 0);
		// A positive android:radius overrides all four per-corner radii; the -1 default keeps
		// them.
		float radiusTemp = a.getDimension(R.styleable.CrossButton_android_radius, -1);

		if (radiusTemp > 0) {
			mRadiusTopLeft = radiusTemp;
			mRadiusTopRight = radiusTemp;
			mRadiusBottomLeft = radiusTemp;
			mRadiusBottomRight = radiusTemp;
		}

		mInsetLeft = a.getDimension(R.styleable.CrossButton_insetLeft, 0);
		mInsetRight = a.getDimension(R.styleable.CrossButton_insetRight, 0);
		mInsetTop = a.getDimension(R.styleable.CrossButton_insetTop, 0);
		mInsetBottom = a.getDimension(R.styleable.CrossButton_insetBottom, 0);
		mWithShadow = a.getBoolean(R.styleable.CrossButton_withShadow, true);

		// 0 is left, 1 (the default) is centre and 2 is right; any other value leaves the paint's
		// current alignment.
		int align = a.getInt(R.styleable.CrossButton_textAlign, 1);
		switch (align) {
			case 0:
				textPainter.setTextAlign(Paint.Align.LEFT);
				break;
			case 1:
				textPainter.setTextAlign(Paint.Align.CENTER);
				break;
			case 2:
				textPainter.setTextAlign(Paint.Align.RIGHT);
				break;
			default:
		}

		textRatio = a.getFloat(R.styleable.CrossButton_textSizeRatio, -1f);

		stateTextColors = a.getColorStateList(R.styleable.CrossButton_android_textColor);
		// Applies the colour for the drawable state the view has at construction time.
		updateTextColors();

        isPad = a.getBoolean(R.styleable.CrossButton_isPad, false);

		// Constrains how the button size is bound when measured
		sizeBound = a.getInt(R.styleable.CrossButton_boundSize, SIZE_BIND_NONE);
		a.recycle();

		roundedCorner = new float[]{
				mRadiusTopLeft,
				mRadiusTopLeft,
				mRadiusTopRight,
				mRadiusTopRight,
				mRadiusBottomRight,
				mRadiusBottomRight,
				mRadiusBottomLeft,
				mRadiusBottomLeft};

		// Cached once here; computeTextSize uses these for the height budget but reads live
		// padding for the width.
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();


		// A background given in XML turns off the generated default background.
		if (getBackground() != null) {
			makeDefaultButton = false;
		}
	}

	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		if (background != null) {
			makeDefaultButton = false;
		}
	}

	/**
	 * commit() writes synchronously, so the value is stored before the click handler returns.
	 */
	private void saveState() {
		if (!isInEditMode() && keySetting != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putBoolean(keySetting, isSelected());
			edit.commit();
		}
	}

	private void loadState(boolean defaultState) {
		if (!isInEditMode() && keySetting != null) {
			setSelected(sharedPrefs.getBoolean(keySetting, defaultState));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
	}

	public void setOnButtonSizeChangedListener(OnButtonSizeChangedListener onButtonSizeChangedListener) {
		buttonSizeListener = onButtonSizeChangedListener;
	}

	public void setIsPad(boolean isPad) {
		this.isPad = isPad;
	}

	private int sizeBound;
	private static final int SIZE_BIND_NONE = 0;
	private static final int SIZE_BIND_WIDTH = 1;
	private static final int SIZE_BIND_HEIGHT = 2;
	private static final int SIZE_BIND_MINSIZE = 3;

	int paddingTop;
	int paddingBottom;
	int paddingLeft;
	int paddingRight;

	/**
	 * Example for SIZE_BIND_MINSIZE: specs of 300 wide and 200 high both become EXACTLY 200,
	 * giving a 200x200 square. SIZE_BIND_WIDTH reuses the width spec for the height, and
	 * SIZE_BIND_HEIGHT makes the width exactly the height spec's size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight, measuredWidth;

		switch (sizeBound) {

			case SIZE_BIND_NONE:
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				break;
			case SIZE_BIND_WIDTH:
				super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				break;
			case SIZE_BIND_HEIGHT:
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
				super.onMeasure(MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY), heightMeasureSpec);
				break;
			case SIZE_BIND_MINSIZE:
				measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
				measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				int minSize = measuredHeight > measuredWidth ? measuredWidth : measuredHeight;
				int spec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
				super.onMeasure(spec, spec);
				break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero-sized passes return before super, the listener and the background, so nothing is
		// built for a hidden or collapsed view.
		if (w <= 0 || h <= 0) {
			return;
		}
		super.onSizeChanged(w, h, oldw, oldh);

		if (buttonSizeListener != null) {
			buttonSizeListener.onButtonSizeWillChange(w, h, oldw, oldh);
		}

		computeTextSize(h);

		//Doing some stuff there for subtype that need the text size to be init
		if (buttonSizeListener != null) {
			buttonSizeListener.onButtonSizeHasChanged(w, h, oldw, oldh);
		}


		// setBackground clears makeDefaultButton, so the default background is built on the first
		// non-empty size change only, unless setIsDefaultButton(true) is called again.
		if (makeDefaultButton) {
			if (isPad) {
				constructDefaultPad(w, h);
			} else {
				constructDefaultButton(w, h);
			}

			//Setting the text colors for the button states
			stateTextColors = new ColorStateList(
					new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
					new int[]{Color.BLACK, Color.BLACK, Color.WHITE});
			// These hard-coded colours (black when pressed or selected, otherwise white) replace
			// any android:textColor list read in the constructor.
			currentTextColor = stateTextColors.getColorForState(getDrawableState(), Color.WHITE);
			textPainter.setColor(currentTextColor);
		}


	}

	private void constructDefaultButton(int w, int h) {
		mPath.reset();
		// w >> 1 halves the width, so the off gradient runs vertically down the centre line.
		backgroundOffPainter.setShader(new LinearGradient(w >> 1, 0, w >> 1, h, 0xFF595F69, 0xFF4C5159, Shader.TileMode.CLAMP));

		backgroundOnPainter.setShader(new RadialGradient(w >> 1, h >> 1, h, ThemeUtils.getPadBrightGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10), ThemeUtils.getPadDarkGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10), Shader.TileMode.CLAMP));

		float offsetBorder = getResources().getDimension(R.dimen.buttonBorder);
		float halfBorder = (offsetBorder / 2);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(offsetBorder);

		Paint borderPaintOn = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaintOn.setStyle(Paint.Style.STROKE);
		borderPaintOn.setStrokeWidth(offsetBorder);

		// The rectangle is shrunk by half the stroke width so a border stroke stays inside the
		// view. For example, a 2px border with w = 100 and no insets gives x from 1 to 99.
		mPath.addRoundRect(new RectF(mInsetLeft + halfBorder, mInsetTop + halfBorder, w - halfBorder - mInsetRight, h - halfBorder - mInsetBottom), roundedCorner, Path.Direction.CCW);
		mPath.close();

		Path pathBorder = new Path();
		pathBorder.addRoundRect(new RectF(mInsetLeft + halfBorder, mInsetTop + halfBorder, w - halfBorder - mInsetRight, h - halfBorder - mInsetBottom), roundedCorner, Path.Direction.CCW);
		pathBorder.close();

		// Entries match in order, so the empty state set must stay last. It matches every state
		// and would hide the selected and pressed entries.
		StateListDrawable states = new StateListDrawable();
		// Both drawables share mPath, which is reset on every rebuild, so an earlier background's
		// drawables also draw the new shape.
		Drawable onDrawable = new DefaultButtonDrawable(mPath, pathBorder, backgroundOnPainter, null);
		Drawable offDrawable = new DefaultButtonDrawable(mPath, pathBorder, backgroundOffPainter, null);

		states.addState(new int[]{android.R.attr.state_selected}, onDrawable);
		states.addState(new int[]{android.R.attr.state_pressed}, onDrawable);
		states.addState(new int[]{}, offDrawable);

		setBackground(states);
	}

	private void constructDefaultPad(int w, int h) {
		mPath.reset();
		GradientDrawable offDrawable = new GradientDrawable();
		offDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		// The radial gradient is centred with a radius of half the width, so it reaches the left
		// and right edges.
		offDrawable.setGradientRadius(w * 0.5f);
		offDrawable.setDither(true);
		offDrawable.setCornerRadii(roundedCorner);
		offDrawable.setGradientCenter(0.5f, 0.5f);
		offDrawable.setColors(new int[]{0xFF595F69, 0xFF4C5159});

		GradientDrawable onDrawable = new GradientDrawable();
		onDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		onDrawable.setGradientRadius(w * 0.5f);
		onDrawable.setDither(true);
		onDrawable.setCornerRadii(roundedCorner);
		onDrawable.setGradientCenter(0.5f, 0.5f);

		onDrawable.setColors(new int[]{ThemeUtils.getPadBrightGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10), ThemeUtils.getPadDarkGradientColor(mDrawColoredPlayerBackground ? playerIdx : 10)});


		StateListDrawable states = new StateListDrawable();

		if (mWithShadow) {
			// The same shadow drawable instance sits under both the off and on layers.
			Drawable shadowDrawable = getResources().getDrawable(R.drawable.bg_shadow_btns);
			LayerDrawable layer1 = new LayerDrawable(new Drawable[]{shadowDrawable, offDrawable});
			LayerDrawable layer2 = new LayerDrawable(new Drawable[]{shadowDrawable, onDrawable});
			states.addState(new int[]{android.R.attr.state_selected}, layer2);
			states.addState(new int[]{android.R.attr.state_pressed}, layer2);
			states.addState(new int[]{}, layer1);
		} else {
			int strokeWidth = getResources().getDimensionPixelSize(R.dimen.buttonBorder);
			borderPaint.setColor(0xFF6A6D73);
			borderPaint.setStrokeWidth(strokeWidth);
			borderPaint.setStyle(Paint.Style.STROKE);
			offDrawable.setStroke(strokeWidth, 0xFF6A6D73);
			// The on border is a darker variant of the player colour (factor 0.4), while the off
			// border uses the same fixed grey set on borderPaint.
			onDrawable.setStroke(strokeWidth, ThemeUtils.getDarkerPlayerColor(mDrawColoredPlayerBackground ? playerIdx : 10, 0.4f));
			// Insets are truncated to whole pixels, and they apply only in this branch.
			InsetDrawable inset2 = new InsetDrawable(onDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);
			InsetDrawable inset1 = new InsetDrawable(offDrawable, (int) mInsetLeft, (int) mInsetTop, (int) mInsetRight, (int) mInsetBottom);

			states.addState(new int[]{android.R.attr.state_selected}, inset2);
			states.addState(new int[]{android.R.attr.state_pressed}, inset2);
			states.addState(new int[]{}, inset1);
		}
		setBackground(states);
	}

	/**
	 * Sets the text size from the height, shrinks it to fit the content width, and stores the
	 * baseline in topTextToDisplay.
	 */
	protected void computeTextSize(int sizeH) {
		float maxTextSize;
		int drawSrcAdd = 0;
		// With an image shown under a non-MATRIX scale type, the text takes a quarter of the
		// height by default. drawSrcAdd then moves the baseline down, roughly midway between the
		// image bottom and the view bottom.
		if (getDrawable() != null && getScaleType() != ScaleType.MATRIX) {
			if (textRatio < 0) {
				maxTextSize = sizeH >> 2;

			} else {
				maxTextSize = sizeH * textRatio;
			}
			drawSrcAdd = (getDrawable().getBounds().bottom + sizeH) / 2;
		} else {
			if (textRatio < 0) {
				// Example without an image: h = 100 with 10px top and bottom padding gives (80) >>
				// 1 = 40.
				maxTextSize = (sizeH - paddingTop - paddingBottom) >> 1;
			} else {
				maxTextSize = (sizeH - paddingTop - paddingBottom) * textRatio;
			}
		}


		textPainter.setTextSize(maxTextSize);

		if (textToDisplay != null) {
			float textSize = textPainter.measureText(textToDisplay);
			float maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			// Scales the size down in proportion. For example, text measuring 120 in a 90 wide
			// area takes 40 * 0.75 = 30. A negative width, from padding larger than the view,
			// skips the shrink.
			if (textSize > maxWidth && maxWidth >= 0) {
				maxTextSize = textPainter.getTextSize() * (maxWidth / textSize);
			}
			textPainter.setTextSize(maxTextSize);
		}

		Paint.FontMetricsInt fm = textPainter.getFontMetricsInt();
		// Example: h = 100, size 30, no image and descent 7 gives a baseline of (100 + 30 + 0 - 7)
		// / 2 = 61.5.
		topTextToDisplay = (sizeH + maxTextSize + drawSrcAdd - fm.descent) / 2;
	}

	public float getInsetTop() {
		return mInsetTop;
	}

	public float getInsetBottom() {
		return mInsetBottom;
	}

	public float getInsetLeft() {
		return mInsetLeft;
	}

	public float getInsetRight() {
		return mInsetRight;
	}

	public void setIsDefaultButton(boolean isDefaultButton) {
		this.makeDefaultButton = isDefaultButton;
	}

	public void setTextToDisplay(String textToDisplay) {
		this.textToDisplay = textToDisplay;
		// Uses the current height; before layout that is 0, and onSizeChanged recomputes the size
		// later.
		computeTextSize(getHeight());
		postInvalidate();
	}

	public String getTextToDisplay() {
		return textToDisplay;
	}

	/**
	 * Sets the paint directly; the next drawable-state change with a stateful colour list
	 * overwrites it.
	 */
	public void setTextColor(int textColor) {
		this.textPainter.setColor(textColor);
	}

	public int getPlayerIdx() {
		return playerIdx;
	}

	public void setTextColors(ColorStateList colors) {
		stateTextColors = colors;
		updateTextColors();
	}

	private void updateTextColors() {
		if (stateTextColors != null) {

			// Falls back to 0, fully transparent, when no state in the list matches; the view
			// redraws only when the colour actually changes.
			final int color = stateTextColors.getColorForState(getDrawableState(), 0);
			if (color != currentTextColor) {
				currentTextColor = color;
				textPainter.setColor(currentTextColor);
				invalidate();
			}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Non-stateful lists give one colour only, already applied, so they are skipped.
		if (stateTextColors != null && stateTextColors.isStateful()) {
			updateTextColors();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (textToDisplay != null) {
			// x is the horizontal centre of the content area, which centres the text under the
			// default CENTER alignment.
			canvas.drawText(textToDisplay, getPaddingLeft() + ((getWidth() - getPaddingLeft() - getPaddingRight()) >> 1), topTextToDisplay, textPainter);
		}
	}

	public TextPaint getTextPainter() {
		return textPainter;
	}

	@Override
	public void doBlink(boolean action) {
		postSelected(action);
	}

	@Override
	public void finishTransition() {
		// Ends a blink sequence with the button unselected.
		postSelected(false);
	}

	/**
	 * The context must be an Activity, or the cast throws. runOnUiThread runs the change at once
	 * when already on the UI thread and posts it otherwise.
	 */
	public void postSelected(final boolean action) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setSelected(action);
			}
		});
	}

	/**
	 * Does not recompute the size, so width fitting keeps using the old typeface's metrics until
	 * computeTextSize runs again.
	 */
	public void setTypeface(Typeface tf) {
		textPainter.setTypeface(tf);
	}
}
