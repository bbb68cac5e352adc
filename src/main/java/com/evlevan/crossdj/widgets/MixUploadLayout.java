package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Row of a recorded mix; it knows the file of the mix it shows, which its upload rows refer to.
 */
public class MixUploadLayout extends RelativeLayout {

    /**
     * Null until setFilePath is called.
     */
    private String mFilePath;

    public MixUploadLayout(Context context) {
        this(context, null);
    }

    public MixUploadLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MixUploadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Path of the mix file this row shows.
     */
    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }
}
