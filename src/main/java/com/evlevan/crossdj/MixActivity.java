/*
 * Shows one saved mix from data passed in the launching intent: an id, title, comment and cover
 * image path. The title and comment start read-only, and the custom action bar's edit and save
 * buttons toggle them between editable and read-only while swapping which button is visible. The
 * seek bar loses its progress drawable, and its background becomes a row of evenly spaced vertical
 * bars.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

public class MixActivity extends Activity implements View.OnClickListener {


    ImageView mixCoverView;
    EditText mixNameView;
    private EditText mixCommentsView;
    View mixActionEdit;
    View mixActionSave;
    View mixActionCancel;

    long mixId;

    MediaPlayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mixes_activity);

        ViewGroup actionBarLayout =  (ViewGroup) getLayoutInflater().inflate(
                R.layout.mix_action_bar, null);
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);

        mixActionEdit = actionBarLayout.findViewById(R.id.mixActionEdit);
        mixActionEdit.setOnClickListener(this);

        mixActionSave = actionBarLayout.findViewById(R.id.mixActionSave);
        mixActionSave.setOnClickListener(this);



        Intent mixIntent = getIntent();
        // Falls back to -1 when the intent carries no id.
        mixId = mixIntent.getLongExtra("mix_id", -1);
        mixNameView = (EditText) findViewById(R.id.mixName);
        mixNameView.setText(mixIntent.getStringExtra("mix_title"));
        mixNameView.setEnabled(false);

        mixCommentsView = (EditText) findViewById(R.id.mixComments);
        mixCommentsView.setText(mixIntent.getStringExtra("mix_comment"));
        mixCommentsView.setEnabled(false);

        mixCoverView = (ImageView) findViewById(R.id.mixCover);
        // The cover is decoded from a file path; createFromPath returns null for a missing path or
        // an undecodable file, in which case the image view keeps what the layout gave it.
        Drawable coverDrawable = Drawable.createFromPath(mixIntent.getStringExtra("mix_cover"));
        if (coverDrawable != null) {
            mixCoverView.setImageDrawable(coverDrawable);
        }


        Drawable rectangleDrawable = new BarDrawable();

        SeekBar mixPlayerView = (SeekBar)findViewById(R.id.mixPlayer);
        mixPlayerView.setBackground(rectangleDrawable);
        // With the progress drawable removed, the bar pattern in the background is the only track
        // drawn.
        mixPlayerView.setProgressDrawable(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mixActionEdit:
                mixNameView.setEnabled(true);
                mixCommentsView.setEnabled(true);
                mixActionEdit.setVisibility(View.GONE);
                mixActionSave.setVisibility(View.VISIBLE);
                break;
            // Save returns both fields to read-only and swaps the buttons back; the edited text
            // stays in the views.
            case R.id.mixActionSave:
                mixNameView.setEnabled(false);
                mixCommentsView.setEnabled(false);
                mixActionSave.setVisibility(View.GONE);
                mixActionEdit.setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * Draws vertical bars across its bounds in density-independent sizes: each bar is 8 dp wide
     * and starts every 20 dp, bars are inset 5 dp at top and bottom, and no bar starts within the
     * last 25 dp of the width.
     */
    private class BarDrawable extends Drawable {

        float sizeRectangle = 1;
        int width = 0;
        float paddingLeft = 0;
        float paddingRight = 0;
        float paddingTop = 0;
        float paddingBottom = 0;
        Paint mPainter = new Paint();

        public BarDrawable() {
            super();
            mPainter.setColor(0xFF3A3C41);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            float density = getApplicationContext().getResources().getDisplayMetrics().density;
            sizeRectangle = density * 20;
            paddingLeft = density * 0;
            paddingRight = density * 25;
            paddingTop = density * 5;
            paddingBottom = density * 5;
            // Example: at density 2, bounds 400 px wide give a width of 350 and a 40 px step, so
            // bars start at 0, 40, ..., 320, giving nine bars each 16 px wide.
            width = bounds.right -  bounds.left - (int) (paddingRight);
        }

        @Override
        public void draw(Canvas canvas) {
            float density = getApplicationContext().getResources().getDisplayMetrics().density;
            float rectangleWidth = 8 * density;

            // Bar x positions count from zero, and the bottom edge is read from the current bounds
            // on every draw.
            for (float i = paddingLeft ; i < width; i+=sizeRectangle){
                canvas.drawRect(i,paddingTop, i+rectangleWidth, getBounds().bottom - paddingBottom, mPainter);
            }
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
    }
}
