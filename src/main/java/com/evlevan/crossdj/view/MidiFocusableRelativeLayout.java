/*
 * Wraps a RelativeLayout so that, when it sits directly inside a ContextMenuReyclerView, its
 * touch-mode answer comes from that parent instead of from the view's own attach state.
 */
package com.evlevan.crossdj.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evlevan.common.widgets.ContextMenuReyclerView;

public class MidiFocusableRelativeLayout extends RelativeLayout {
    public MidiFocusableRelativeLayout(Context context) {
        super(context);
    }

    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MidiFocusableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean isInTouchMode() {
        // Only the direct parent is checked. Any other parent, or no parent at all, falls back to
        // the framework value.
        if( getParent() instanceof ContextMenuReyclerView){
            return ((ContextMenuReyclerView) getParent()).isInTouchMode();
        }
        return super.isInTouchMode();
    }
}
