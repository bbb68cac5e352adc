/*
 * Draws one sampler pad as a rounded rectangle: a radial gradient fill, a dark vertical shade
 * while pressed, a coloured border while playing or while a blink is on, and pictograms for the
 * loop, edit, and record modes. onBoundsChange places each pictogram and builds the gradients from
 * the new bounds, so it must run before draw gives a correct picture. draw then reads only the
 * boolean flags and the blink mode, which the setters, onStateChange and the BlinkingCentral
 * callbacks change. Most setters invalidate only when their value actually changes.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdj.R;

public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient{

	/**
	 * Matched against the drawable's state in onStateChange; any state array that contains
	 * state_pressed counts as pressed.
	 */
	private static final int[] pressedStateSet = {android.R.attr.state_pressed};
	
	/**
	 * The shader is rebuilt from the bounds in onBoundsChange and in setColors.
	 */
	private Paint colorBgPainter = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Paint shadowPressedBgPainter = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	private Paint borderBgPainter = new Paint();
	// -1: not blinking, 0: blink off, 1: blink on
	private int mBlinkingMode = -1;
	
	/**
	 * Inset 2dp from every edge and shared by the fill, the pressed shade and the border so that
	 * all three line up.
	 */
	RectF roundedRect = new RectF();
	
	boolean isPressed = false;
	private boolean isInEditMode = false;
	private boolean isDrawingActiveLoop = false;
	private boolean isInRecordMode = false;
	private boolean isInDraggableMode = false;
	private boolean isPlaying = false;
	/**
	 * Pixel gap between the pad's edges and each corner pictogram.
	 */
	private int paddingEditPicto = 0;
	
	
	Drawable loopDrawableOn;
	Drawable loopDrawableOff;
	Drawable copyDrawable;
	Drawable deleteDrawable;
	Drawable realPadBackground;
	Drawable recordModeDrawableOn;
	Drawable recordModeDrawableOff;
	Drawable colourChooserDrawable;
	
	float radiusX;
	float radiusY;
	int startColor;
	int endColor;
	
	private float dp;
	
	public SamplerPadDrawable(final Resources res) {
        loopDrawableOn = res.getDrawable(R.drawable.picto_pad_loop_on);
        loopDrawableOff = res.getDrawable(R.drawable.picto_pad_loop_off);

		copyDrawable = res.getDrawable(R.drawable.picto_pad_copy);
		
		deleteDrawable = res.getDrawable(R.drawable.picto_pad_delete);
		
		realPadBackground = res.getDrawable(R.drawable.btn_sampler_pad);
		
		recordModeDrawableOn = res.getDrawable(R.drawable.picto_pad_micro_off);
		recordModeDrawableOff = res.getDrawable(R.drawable.picto_pad_micro_on);
		
		colourChooserDrawable =res.getDrawable(R.drawable.picto_pad_colour_chooser);
		
		paddingEditPicto = res.getDimensionPixelSize(R.dimen.padding_picto_pad);
		
		dp = res.getDisplayMetrics().density;
		// Corner radius of 6dp; at density 2.0 this is 12px.
		radiusY = radiusX = 6 * dp;
		// The 3dp stroke is centred on the outline of roundedRect, which is inset 2dp, so about
		// 1.5dp of it stays inside the bounds.
		borderBgPainter.setStrokeWidth(3 * dp);
		borderBgPainter.setStyle(Paint.Style.STROKE);
		
		// Default blue gradient, used until setColors replaces it.
		startColor = 0xFF5EDAFE;
		endColor = 0xFF3EAAE0;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        
        // Loop icons sit at the bottom left; with bottom 200, icon height 40 and padding 8 they
        // span y 152 to 192.
        int width = loopDrawableOff.getIntrinsicWidth();
        int height = loopDrawableOff.getIntrinsicHeight();
        loopDrawableOff.setBounds(paddingEditPicto, bounds.bottom-height-paddingEditPicto, paddingEditPicto+width, bounds.bottom-paddingEditPicto);
        loopDrawableOn.setBounds(paddingEditPicto, bounds.bottom-height-paddingEditPicto, paddingEditPicto+width, bounds.bottom-paddingEditPicto);
        
        width = copyDrawable.getIntrinsicWidth();
        height = copyDrawable.getIntrinsicHeight();
        copyDrawable.setBounds(paddingEditPicto, paddingEditPicto, paddingEditPicto+width, paddingEditPicto+height);
        
        // The delete icon goes to the top right and takes its width and height from the copy
        // pictogram.
        width = copyDrawable.getIntrinsicWidth();
        height = copyDrawable.getIntrinsicHeight();
        deleteDrawable.setBounds(bounds.right-width-paddingEditPicto, paddingEditPicto, bounds.right-paddingEditPicto, paddingEditPicto+height);
        
        width = colourChooserDrawable.getIntrinsicWidth();
        height = colourChooserDrawable.getIntrinsicHeight();
        colourChooserDrawable.setBounds(bounds.right-width-paddingEditPicto, bounds.bottom-height-paddingEditPicto, bounds.right-paddingEditPicto, bounds.bottom-paddingEditPicto);
        
        width = recordModeDrawableOn.getIntrinsicWidth();
        height = recordModeDrawableOn.getIntrinsicHeight();
        // The record icons are centred; width/2 is integer division, so a 41px icon gets a 40px
        // span.
        recordModeDrawableOff.setBounds(bounds.centerX()-width/2, bounds.centerY()-height/2, bounds.centerX()+width/2, bounds.centerY()+height/2);
        recordModeDrawableOn.setBounds(bounds.centerX()-width/2, bounds.centerY()-height/2, bounds.centerX()+width/2, bounds.centerY()+height/2);
        
        // The gradient is centred on the pad with radius exactCenterX, which equals half the width
        // when the bounds start at x 0.
        colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
        // Shade runs from alpha 0x55 black at the top to 0x11 at the bottom.
        shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0, bounds.exactCenterX(), bounds.bottom, 0x55000000, 0x11000000, Shader.TileMode.CLAMP));
        roundedRect.set(2*dp, 2*dp, bounds.width()-2*dp, bounds.height()-2*dp);
        borderBgPainter.setColor(startColor);
        // An OVERLAY filter with a fixed grey changes how the start colour looks when the border
        // is drawn.
        borderBgPainter.setColorFilter(new PorterDuffColorFilter(0xFFAAAAAA, PorterDuff.Mode.OVERLAY));
        
    }

	@Override
	public void draw(Canvas canvas) {
		
		// Layer order is fill, then pressed shade, then border, then pictograms on top.
		canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);
		if (isPressed)
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
		
		// && binds tighter than ||, so the border shows when playing and not blinking, or when the
		// blink is on; blink off (0) hides it even while playing.
		if(isPlaying&&mBlinkingMode < 0 || mBlinkingMode > 0) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
		}
		
		// The active loop icon is drawn whether or not edit mode is on; in edit mode the off icon
		// takes its place when no loop is active.
		if (isDrawingActiveLoop) {
			loopDrawableOn.draw(canvas);
		}
		
		if (isInEditMode) {
			if (!isDrawingActiveLoop) {
				loopDrawableOff.draw(canvas);
			}
			copyDrawable.draw(canvas);
			deleteDrawable.draw(canvas);
		}

		if (isInRecordMode) {
			// While recording, the icon follows the pressed state.
			if (isPressed) {
				recordModeDrawableOn.draw(canvas);
			} else {
				recordModeDrawableOff.draw(canvas);
			}
		}
	}

	@Override
    protected boolean onStateChange(int[] state) {
        if (StateSet.stateSetMatches(pressedStateSet, state)) {
            isPressed = true;
        } else {
            isPressed = false;
        }
        final Rect bounds = getBounds();
        // Redraw is requested only after the drawable has been given a size.
        if(!bounds.isEmpty()) {
            invalidateSelf();
        }
        // Always reports a change, so the framework redraws on every state update.
        return true;
    }

    public void setColors(final int[] colors) {
        // Index 0 is the start colour and index 1 the end colour; the method returns early only
        // when there are fewer than two entries and the first value is positive.
        if(colors.length < 2 && colors[0] > 0) {
            return;
        }else {
            startColor = colors[0];
            endColor = colors[1];
        	final Rect bounds = getBounds();

            // Before the first layout only the colours are stored, and onBoundsChange later builds
            // the shader from them.
            if (!bounds.isEmpty()) {
                colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
                borderBgPainter.setColor(startColor);
            }
            invalidateSelf();
        }
    }

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	public void setEditMode(boolean editMode) {
		if (isInEditMode != editMode ) {
			isInEditMode = editMode;
			invalidateSelf();
		}
	}

	public void setRecordMode(boolean recordMode) {
		if (isInRecordMode != recordMode) {
			isInRecordMode = recordMode;
			invalidateSelf();
		}
	}

	/**
	 * No invalidation here; a change in play state shows at the next redraw.
	 */
	public void setPlayingState(boolean play) {
		if(isPlaying != play) {
			isPlaying = play;
		}
	}


	public void setDragEventMode(boolean isDraggable) {
		if(isInDraggableMode != isDraggable) {
            isInDraggableMode = isDraggable;

            if(isDraggable) {
                // While draggable, the fill is combined with the start colour in LIGHTEN mode;
                // leaving that mode removes the filter.
                colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor, PorterDuff.Mode.LIGHTEN));
            }else {
                colorBgPainter.setColorFilter(null);
            }
            invalidateSelf();
		}
	}

	/**
	 * Like setPlayingState, this does not trigger a redraw.
	 */
	public void setShouldDrawActiveLoop(boolean isDrawingloop) {
		if(isDrawingActiveLoop != isDrawingloop) {
			isDrawingActiveLoop = isDrawingloop;
		}
	}
	
	@Override
	public void doBlink(boolean blink) {
			// Blink on (1) forces the border to show and blink off (0) hides it, whatever the play
			// state.
			mBlinkingMode = blink ? 1 : 0;
			invalidateSelf();
	}

	@Override
	public void finishTransition() {
		// -1 hands control of the border back to isPlaying.
		mBlinkingMode = -1;
		invalidateSelf();
	}
}
