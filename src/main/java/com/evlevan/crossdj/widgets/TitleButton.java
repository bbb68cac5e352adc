/*
 * A CrossButton that draws an extra title line, centered horizontally, above the button's own
 * text. The constructor reads the title text, size, style, font family and color from the
 * TitleButton attributes. onSizeChanged then sizes the title paint and the inherited text paint
 * from the view height and works out both baselines, which is why computeTextSize is left empty.
 * onDraw puts the title at paddingTitleTop when there is text to display and at
 * paddingTitleTopWithoutText otherwise.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.utils.ThemeUtils;

public class TitleButton extends CrossButton {

    /**
     * Title baseline used when text is shown; set in the constructor and replaced in onSizeChanged
     * when textRatio is not negative.
     */
    float paddingTitleTop;
    /**
     * Title baseline used when no text is shown; set only in onSizeChanged, so it is 0 before the
     * first size change.
     */
    float paddingTitleTopWithoutText;

    TextPaint titlePainter = new TextPaint();
    /**
     * Holds the color returned by ThemeUtils.getPlayerColor; 0 until setPlayerIdx is called.
     */
    int colorIndex;
    String title;


    public TitleButton(Context context) {
        this(context, null);
    }

    public TitleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDrawColoredPlayerBackground = false;

        // Load attributes
        final Resources res = context.getResources();

        float density = res.getDisplayMetrics().density;

        titlePainter.density = density;

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TitleButton, defStyle, 0);

        title = a.getString(R.styleable.TitleButton_titleText);

        // The fallback of 15 is in raw pixels and is not scaled by density.
        float titleSize = a.getDimensionPixelSize(R.styleable.TitleButton_android_textSize, 15);
        int style = a.getInt(R.styleable.TitleButton_android_textStyle, Typeface.NORMAL);
        String familyName = a.getString(R.styleable.TitleButton_android_fontFamily);

        titlePainter.setTextSize(titleSize);
        Typeface font;
        if (familyName != null)
            font = Typeface.create(familyName, style);
        else
            font = Typeface.defaultFromStyle(style);
        titlePainter.setTypeface(font);
        // The title is opaque white unless titleColor is given.
        final int titleColor = a.getColor(R.styleable.TitleButton_titleColor, 0xffffffff);
        titlePainter.setColor(titleColor);
        titlePainter.setTextAlign(Paint.Align.CENTER);
        titlePainter.setAntiAlias(true);

        TextPaint.FontMetricsInt fmi = titlePainter.getFontMetricsInt();
        // Ascent is negative, so the baseline lands one ascent below paddingTop and the tops of
        // the glyphs sit at paddingTop: paddingTop 8 and ascent -14 give a baseline of 22.
        paddingTitleTop = paddingTop - fmi.ascent;

        a.recycle();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Pressed, selected and default states all map to colorIndex, so the text color does not
        // change with state. The list is built only on a size change, so setPlayerIdx must run
        // before layout for its color to reach the text.
        stateTextColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}}
                , new int[]{colorIndex, colorIndex, colorIndex});
        currentTextColor = stateTextColors.getColorForState(getDrawableState(), colorIndex);
        textPainter.setColor(currentTextColor);

        int halfheight = h >> 1;
        // A negative ratio makes the text fill the height left under the title: h 100, title
        // baseline 22, descent 4 and paddingBottom 8 leave 66 px as the text size.
        if (textRatio < 0) {
            TextPaint.FontMetricsInt fmi = titlePainter.getFontMetricsInt();
            float heightAvailable = h - (paddingTitleTop + fmi.descent) - paddingBottom;
            textPainter.setTextSize(heightAvailable);
            TextPaint.FontMetricsInt fmit = textPainter.getFontMetricsInt();
            // The text baseline sits one text ascent below the title baseline, so the text starts
            // where the title's baseline is.
            topTextToDisplay = paddingTitleTop - fmit.ascent;
            // Without text the title is centered vertically: half the height minus half the
            // negative ascent.
            paddingTitleTopWithoutText = halfheight - fmi.ascent / 2;
        } else {
            // Both paints get the same size, for example h 100 and ratio 0.3 give 30 px. The title
            // baseline sits half a marginTextSync above the middle and the text starts half a
            // margin below it.
            float textSize = h * textRatio;
            float marginBetweenTexts = getResources().getDimension(R.dimen.marginTextSync);
            titlePainter.setTextSize(textSize);
            textPainter.setTextSize(textSize);
            TextPaint.FontMetricsInt fmi = titlePainter.getFontMetricsInt();
            TextPaint.FontMetricsInt fmit = textPainter.getFontMetricsInt();
            topTextToDisplay = halfheight - fmit.ascent + marginBetweenTexts / 2;
            paddingTitleTop = halfheight - marginBetweenTexts / 2;
            paddingTitleTopWithoutText = halfheight - fmi.ascent / 2;
        }
    }

    @Override
    protected void computeTextSize(int h) {
        // Text sizes are computed in onSizeChanged
    }

    @Override
    public void setPlayerIdx(int playerIdx) {
        super.setPlayerIdx(playerIdx);
        colorIndex = ThemeUtils.getPlayerColor(playerIdx);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (getTextToDisplay() != null && !getTextToDisplay().isEmpty()) {
            // Center alignment makes the x value the middle of the title; integer division rounds
            // it down.
            c.drawText(title, getWidth() / 2, paddingTitleTop, titlePainter);
        } else {
            c.drawText(title, getWidth() / 2, paddingTitleTopWithoutText, titlePainter);
        }
    }
}
