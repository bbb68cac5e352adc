/*
 * A button that draws its drawable icon followed by its text on one horizontally centred row,
 * shrinking both together when they would not fit the width. adjustLoopPicto works out the icon
 * scale, the total row width and the text baseline from the inherited text fields and paint;
 * onDraw only reads these results. It runs on size changes, and on text changes once the view has
 * a size.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;

public class TimeLoopButton extends CrossButton{

	private int mPaddingPicto = 0;
	private float mScaleFactor;
	private int mTotalInfoSpace;
	private int mPictoWidth;
	private int mPictoHeight;
	
    public TimeLoopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
	public TimeLoopButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public TimeLoopButton(Context context) {
		super(context);
		init(context);
	}
    
    private void init(Context context){
    	mPaddingPicto = context.getResources().getDimensionPixelSize(R.dimen.default_inset);
    	// Reads the icon's intrinsic size once, so a drawable must already be set when
    	// constructed.
    	mPictoWidth = getDrawable().getIntrinsicWidth();
    	mPictoHeight =  getDrawable().getIntrinsicHeight();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	if(w > 0 && h > 0){
    		adjustLoopPicto(w, h);
    	}
    }
    
    @Override
    public void setTextToDisplay(String textToDisplay) {
    	super.setTextToDisplay(textToDisplay);
    	final int w = getWidth();
    	final int h = getHeight();
    	if(w > 0 && h > 0){
    		adjustLoopPicto(w, h);
    	}
    }
    
	/**
	 * Sizes the text from the height, then scales the icon to the text height. Example: h 100 and
	 * text ratio 0.4 give text 40; a 60x50 icon scales by 0.8 to 48 wide; with padding 8 and text
	 * width 120 the row is 176. If the available width is 144, both are scaled by 144/176 and the
	 * text is measured again.
	 */
	private void adjustLoopPicto(int w, int h){

    	// Empty text leaves the previous values in place; mScaleFactor starts at 0, so the icon
    	// draws at zero size until text is set.
    	if(!TextUtils.isEmpty(textToDisplay)){
    		float textSize = textRatio * h;
    		textPainter.setTextSize(textSize);
    		final float measuredTextWidth = textPainter.measureText(textToDisplay);
    		final int availableWidth = w - (mPaddingPicto*2) - getPaddingLeft() - getPaddingRight();
    		mScaleFactor = (textSize / mPictoHeight);
    		mTotalInfoSpace = (int) (mPaddingPicto + (mPictoWidth * mScaleFactor) + measuredTextWidth);
    		if(mTotalInfoSpace > availableWidth){
    			// we have to scale the picto and the text
    			final float newScaleFactor = availableWidth / (float)mTotalInfoSpace;
    			mScaleFactor *= newScaleFactor;
    			textSize *= newScaleFactor;
    			textPainter.setTextSize(textSize);
    			final float newWidthForText = textPainter.measureText(textToDisplay);
    			mTotalInfoSpace = (int) (mPaddingPicto + (mPictoWidth * mScaleFactor) + newWidthForText);	
    		}
    		final Paint.FontMetricsInt fontMetricsInt = textPainter.getFontMetricsInt();
    		// Baseline that vertically centres the text, using the text size and the font's
    		// descent.
    		topTextToDisplay = (h + textSize - fontMetricsInt.descent) / 2.0f;
    		textPainter.setTextAlign(Paint.Align.LEFT);
    	}
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
    	canvas.save();
    	// Centres the scaled icon vertically and starts the row so the whole info width is centred
    	// horizontally.
    	final int yPos = (getHeight() >> 1) - (int)(mPictoHeight * mScaleFactor / 2);
    	final int xPos = mPaddingPicto + ((getWidth() - mTotalInfoSpace) / 2);
    	canvas.translate(xPos, yPos);
		canvas.scale(mScaleFactor, mScaleFactor);
		getDrawable().draw(canvas);
		canvas.restore();
    	// Text starts after the scaled icon width plus the padding, at the baseline computed in
    	// adjustLoopPicto.
    	canvas.drawText(textToDisplay, xPos + (mPictoWidth * mScaleFactor) + mPaddingPicto, topTextToDisplay, textPainter);
		
	}

}
