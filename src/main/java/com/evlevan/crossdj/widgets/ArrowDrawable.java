/*
 * Draws a filled triangle pointing left, right, up or down inside a rectangle, with an optional
 * stroked border and optional rounded corners. Its settings live in an ArrowConstantState. One
 * constructor builds a new state from its arguments; the other reuses a given state, as
 * newDrawable() does. init() turns the state into paints and a Path. draw() only paints that path,
 * so the path must be built from the constructor bounds or, when those are empty, in
 * onBoundsChange. clearBoundsAndPath() empties both so the next bounds change rebuilds the path.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable{

    /**
     * Names the side the triangle's tip points toward; the base lies along the opposite edge.
     */
    public enum Orientation{
        left,right,top,bottom
    }

    Paint arrowPainter;
    /**
     * Stays null unless the border width is greater than 0, and draw() skips the border in that
     * case.
     */
    Paint arrowBorderPainter;
    private Path arrowPath = new Path();

    /**
     * Copies made through newDrawable() get this same object, so they share one bounds Rect and
     * all settings.
     */
    private ArrowConstantState mArrowState;


    /**
     * Builds the paints from the given state and traces the path from whatever bounds it already
     * holds.
     */
    public ArrowDrawable(ArrowConstantState arrowState){
        arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowState = arrowState;

        init();
    }

    public ArrowDrawable(Rect bounds,
                         int color,
                         Orientation orientation){
        // No border colour, no border width and no corner rounding.
        this(bounds,color,0,orientation,0f);
    }

    public ArrowDrawable(Rect bounds,
                         int color ,
                         int colorBorder,
                         Orientation orientation,
                         float borderWidth){
        this(bounds,color,colorBorder,orientation,borderWidth,0f);
    }

    public ArrowDrawable( Rect bounds,
                          int color ,
                          int colorBorder,
                          Orientation orientation,
                          float borderWidth,
                          float cornerPathEffectSize){
        mArrowState = new ArrowConstantState();
        // The caller's Rect is kept as is, not copied, so the later set() in onBoundsChange writes
        // into that same object.
        mArrowState.mBounds = bounds;
        mArrowState.mColor = color;
        mArrowState.mColorBorder = colorBorder;
        mArrowState.mCurrentOrientation = orientation;
        mArrowState.mBorderWidth = borderWidth;
        mArrowState.mRoundedPath = cornerPathEffectSize;

        arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

        init();
    }

    private void init() {

        arrowPainter.setColor(mArrowState.mColor);
        arrowPainter.setStyle(Paint.Style.FILL);

        // Which path builder runs depends on mIsRounded, which starts false.
        if(mArrowState.mIsRounded)
            constructRoundedPath(mArrowState.mBounds,mArrowState.mCurrentOrientation);
        else
            constructPath(mArrowState.mBounds,mArrowState.mCurrentOrientation);

        if( mArrowState.mRoundedPath>0f){
            // CornerPathEffect rounds the path's corners at draw time with this radius. It is set
            // on both paints so the border follows the rounded fill.
            arrowPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
        }

        if( mArrowState.mBorderWidth>0f){
            arrowBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowBorderPainter.setColor(mArrowState.mColorBorder);
            arrowBorderPainter.setStyle(Paint.Style.STROKE);
            arrowBorderPainter.setStrokeWidth(mArrowState.mBorderWidth);

            if( mArrowState.mRoundedPath>0f){
                arrowBorderPainter.setPathEffect(new CornerPathEffect(mArrowState.mRoundedPath));
            }
        }

    }

    /**
     * Points are appended to arrowPath without a reset, so a second call adds a second triangle
     * unless clearBoundsAndPath() ran first. For example, left with bounds (0,0,20,10) traces
     * (20,0) to (0,5) to (20,10) and closes.
     */
    private void constructPath(Rect bounds, Orientation orientation) {
        switch (orientation){
            case left:{
                arrowPath.moveTo(bounds.right,bounds.top);
                arrowPath.lineTo(bounds.left,bounds.top + ((bounds.bottom - bounds.top)/2));
                arrowPath.lineTo(bounds.right,bounds.bottom);
                arrowPath.close();
            }break;
            case right:{
                arrowPath.moveTo(bounds.left,bounds.top);
                arrowPath.lineTo(bounds.right,bounds.top + ((bounds.bottom - bounds.top)/2));
                arrowPath.lineTo(bounds.left,bounds.bottom);
                arrowPath.close();
            }break;
            case top:{
                arrowPath.moveTo(bounds.left,bounds.bottom);
                arrowPath.lineTo(bounds.left + ((bounds.right - bounds.left)/2),bounds.top);
                arrowPath.lineTo(bounds.right,bounds.bottom);
                arrowPath.close();
            }break;
            case bottom:{
                arrowPath.moveTo(bounds.left,bounds.top);
                arrowPath.lineTo(bounds.left + ((bounds.right - bounds.left)/2),bounds.bottom);
                arrowPath.lineTo(bounds.right,bounds.top);
                arrowPath.close();
            }break;
        }
    }
    private void constructRoundedPath(Rect bounds, Orientation orientation) {
        switch (orientation){
            case left:{
                arrowPath.moveTo(bounds.right,bounds.top);
                arrowPath.lineTo(bounds.left,bounds.top + ((bounds.bottom - bounds.top)/2));
                arrowPath.lineTo(bounds.right,bounds.bottom);
                arrowPath.close();
            }break;
            case right:{
                arrowPath.moveTo(bounds.left,bounds.top);
                arrowPath.lineTo(bounds.right,bounds.top + ((bounds.bottom - bounds.top)/2));
                arrowPath.lineTo(bounds.left,bounds.bottom);
                arrowPath.close();
            }break;
            case top:{
                arrowPath.moveTo(bounds.left,bounds.bottom);
                arrowPath.lineTo(bounds.left + ((bounds.right - bounds.left)/2),bounds.top);
                arrowPath.lineTo(bounds.right,bounds.bottom);
                arrowPath.close();
            }break;
            case bottom:{
                arrowPath.moveTo(bounds.left,bounds.top);
                arrowPath.lineTo(bounds.left + ((bounds.right - bounds.left)/2),bounds.bottom);
                arrowPath.lineTo(bounds.right,bounds.top);
                arrowPath.close();
            }break;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);


        // The path is rebuilt only while the stored bounds are empty. Once they are set, later
        // bounds changes update the Rect but leave the path at its old coordinates.
        if( mArrowState.mBounds.isEmpty() ) {
            if (mArrowState.mIsRounded)
                constructRoundedPath(bounds, mArrowState.mCurrentOrientation);
            else
                constructPath(bounds, mArrowState.mCurrentOrientation);
        }

        mArrowState.mBounds.set(bounds);
    }

    public void clearBoundsAndPath(){
        // Calling this before setBounds() makes the next onBoundsChange trace a fresh path for the
        // new bounds.
        mArrowState.mBounds.setEmpty();
        arrowPath.reset();
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn first so the stroked border lies on top of its edge.
        canvas.drawPath(arrowPath,arrowPainter);
        if( arrowBorderPainter != null ){
            canvas.drawPath(arrowPath,arrowBorderPainter);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha, the colour filter and the shader all change only the fill paint; the border paint
        // keeps its own settings.
        arrowPainter.setAlpha(alpha);
    }

    public void setPaintShader(Shader shaderToApply){
        arrowPainter.setShader(shaderToApply);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        arrowPainter.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return arrowPainter.getAlpha();
    }

    @Override
    public ConstantState getConstantState() {
        return mArrowState;
    }

    final static class ArrowConstantState extends ConstantState {
        Orientation mCurrentOrientation;
        Rect mBounds;
        int mColor;

        int mColorBorder;
        float mBorderWidth;
        float mRoundedPath;

        boolean mIsRounded = false;

        @Override
        public Drawable newDrawable() {
            return new ArrowDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            // Reports 0, so no configuration change is flagged as affecting this state.
            return 0;
        }
    }
}
