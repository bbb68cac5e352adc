/*
 * Song row that places seven child views by hand. The artwork and a menu button sit at the two
 * ends, vertically centred. Title over artist-and-album text, followed by the duration, come after
 * the artwork, and BPM over key sits just left of the menu. Measuring works inward: the key/BPM
 * column, menu and artwork take their sizes first, and the title and artist text share the width
 * left between them. Layout positions every child from those measured sizes and the
 * MarginLayoutParams that generateLayoutParams gives each inflated child.
 */
package com.evlevan.crossdj.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.R;

public final class RowSongLayout extends ViewGroup {


    /**
     * All seven views are looked up in onFinishInflate and used without null checks, so the
     * inflated row must contain every id.
     */
    private View mSongArtworkView;
    private View mSongTitleView;
    private View mSongArtistAlbumView;
    private View mSongDurationView;
    private View mSongBpmView;
    private View mSongKeyView;
    private View mItemMenuView;

    public RowSongLayout(Context context) {
        super(context);
    }

    public RowSongLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RowSongLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSongArtworkView = findViewById(R.id.song_artwork_image_view);
        mSongTitleView = findViewById(R.id.song_title_text_view);
        mSongArtistAlbumView = findViewById(R.id.song_artist_and_album_text_view);
        mSongDurationView = findViewById(R.id.song_duration_text_view);
        mSongBpmView = findViewById(R.id.song_bpm_text_view);
        mSongKeyView = findViewById(R.id.song_key_text_view);
        mItemMenuView = findViewById(R.id.item_menu_image_button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This default result is overwritten by setMeasuredDimension at the end, which takes the
        // incoming width and height sizes whatever the spec mode.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        //Here, we'll do our custom measure for the row song view
        //Get the max width out of BPM and Key text
        MarginLayoutParams mlp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        // Width is left unspecified so the text keeps its natural width; heights come straight
        // from the layout params and are used as exact pixel sizes.
        mSongBpmView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));
        final int bpmSpace = mSongBpmView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));
        final int keySpace = mSongKeyView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        // BPM and key share one column, so the wider of the two reserves the space for both.
        final int maxKeyBpmWidth = Math.max(bpmSpace, keySpace);

        //Then measure item menu and song artwork view with their exact layout sizes
        mlp = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        mItemMenuView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));
        final int itemMenuSpace = mItemMenuView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        mSongArtworkView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));
        final int songArtworkItemSpace = mSongArtworkView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        //Then measure title and artist and album name
        //Title is measured with width given by remaining space : Total width - BPM or Key width text - Item menu width - artwork width
        final int totalWidthAvailable = totalWidth - itemMenuSpace - songArtworkItemSpace - maxKeyBpmWidth;
        mlp = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        mSongTitleView.measure(MeasureSpec.makeMeasureSpec(totalWidthAvailable - mlp.leftMargin - mlp.rightMargin, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        //For artist, we first measure it unconstrained to see its width
        //Then, depending on the duration width, we shrink the artist if necessary
        mlp = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        mSongDurationView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));
        final int songDurationSpace = mSongDurationView.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(mlp.width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        final int possibleWidth = mSongArtistAlbumView.getMeasuredWidth();
        //Total width - artwork - item menu - key/bpm - duration - margin
        final int availableWidth = totalWidthAvailable - mlp.leftMargin - mlp.rightMargin - songDurationSpace;
        // Continuing the example: artist margins of 20 in total and a duration of 80 leave 530, so
        // a 700px artist string is cut to 530 while a 300px one keeps 300.
        final int neededWith = Math.min(possibleWidth, availableWidth);
        // Remeasured at the chosen width so the duration, placed after this view in onLayout,
        // starts where the artist text actually ends.
        mSongArtistAlbumView.measure(MeasureSpec.makeMeasureSpec(neededWith, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mlp.height, MeasureSpec.EXACTLY));

        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Layout order is artwork, title, artist and album name, duration, item menu, bpm, key
        MarginLayoutParams mlp = (MarginLayoutParams) mSongArtworkView.getLayoutParams();
        // Uses the height relative to this view, since child coordinates are local; in a 100px
        // row, a 60px artwork runs from 20 to 80.
        int centerHeight = (b - t) / 2;
        mSongArtworkView.layout(mlp.leftMargin,
                centerHeight - (mSongArtworkView.getMeasuredHeight() / 2),
                mlp.leftMargin + mSongArtworkView.getMeasuredWidth(),
                (mSongArtworkView.getMeasuredHeight() / 2) + centerHeight);

        // Left edge of the text block, made of the artwork width plus both its margins, and shared
        // by the title and artist lines.
        int xOffset = mlp.leftMargin + mSongArtworkView.getMeasuredWidth() + mlp.rightMargin;
        mlp = (MarginLayoutParams) mSongTitleView.getLayoutParams();
        mSongTitleView.layout(mlp.leftMargin + xOffset,
                mlp.topMargin,
                mSongTitleView.getMeasuredWidth() + xOffset + mlp.leftMargin,
                mlp.topMargin + mSongTitleView.getMeasuredHeight());


        mlp = (MarginLayoutParams) mSongArtistAlbumView.getLayoutParams();
        // Artist text is bottom-aligned, with its bottom edge one bottomMargin above the row's
        // bottom.
        mSongArtistAlbumView.layout(mlp.leftMargin + xOffset,
                b - t - mSongArtistAlbumView.getMeasuredHeight() - mlp.bottomMargin,
                mSongArtistAlbumView.getMeasuredWidth() + xOffset + mlp.leftMargin,
                b - t - mlp.bottomMargin);

        // Moves xOffset past the artist view and both its margins, so the duration follows
        // whatever width was chosen in onMeasure.
        xOffset = mSongArtistAlbumView.getMeasuredWidth() + xOffset + mlp.rightMargin + mlp.leftMargin;

        mlp = (MarginLayoutParams) mSongDurationView.getLayoutParams();
        mSongDurationView.layout(mlp.leftMargin + xOffset,
                b - t - mSongDurationView.getMeasuredHeight() - mlp.bottomMargin,
                mlp.leftMargin + xOffset + mSongDurationView.getMeasuredWidth(),
                b - t - mlp.bottomMargin);

        mlp = (MarginLayoutParams) mItemMenuView.getLayoutParams();
        // Aligned to the right edge (r - l) less the menu's right margin, and vertically centred
        // like the artwork.
        mItemMenuView.layout(r - l - mItemMenuView.getMeasuredWidth() - mlp.rightMargin,
                centerHeight - (mItemMenuView.getMeasuredHeight() / 2),
                r - l - mlp.rightMargin,
                (mItemMenuView.getMeasuredHeight() / 2) + centerHeight);

        // Equals the menu's left edge; BPM (top) and key (bottom) each end their own right margin
        // before this point.
        xOffset = (r - l - mItemMenuView.getMeasuredWidth()) - mlp.rightMargin;

        mlp = (MarginLayoutParams) mSongBpmView.getLayoutParams();
        mSongBpmView.layout(xOffset - mSongBpmView.getMeasuredWidth() - mlp.rightMargin,
                mlp.topMargin,
                xOffset - mlp.rightMargin,
                mlp.topMargin + mSongBpmView.getMeasuredHeight()
        );

        mlp = (MarginLayoutParams) mSongKeyView.getLayoutParams();
        mSongKeyView.layout(xOffset - mSongKeyView.getMeasuredWidth() - mlp.rightMargin,
                b - t - mSongKeyView.getMeasuredHeight() - mlp.bottomMargin,
                xOffset - mlp.rightMargin,
                b - t - mlp.bottomMargin);
    }

    @Override
    public boolean isInTouchMode() {
        //Inside a context menu recycler view, follow the touch mode of the recycler view
        if (getParent() instanceof ContextMenuReyclerView) {
            return ((ContextMenuReyclerView) getParent()).isInTouchMode();
        } else {
            return super.isInTouchMode();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Produces MarginLayoutParams for inflated children so every cast in onMeasure and
        // onLayout holds.
        return new MarginLayoutParams(getContext(), attrs);
    }
}
