/*
 * Lays out the app's "more" panel of option buttons, which are looked up by id once the XML has
 * been inflated. Most buttons get a size listener that, just before the button resizes, scales its
 * icon to half the height left inside the insets and widens the left padding to hold it. In
 * portrait, onMeasure splits the width into two-thirds and one-third columns for the automix,
 * record, shuffle and my-mixes buttons, using buttons found in onFinishInflate. Whether the store
 * or the tutorial button shows, and where the keylock, settings and monitor views sit, depends on
 * InAppBillingManager.FULL_APP and the orientation. The settings, quantize and keylock buttons
 * feed layout changes to the activity's tutorial view, registered on inflate and attach and
 * removed on detach.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DynamicTutoView;

public final class MoreView extends RelativeLayout{
	private CrossButton mKeylockBtn, mQuantizeBtn, mSettingsBtn;
	/**
	 * Left null when the inflated layout has no recordButton, so onMeasure and onFinishInflate
	 * check it before use.
	 */
	private CrossButton mRecordBtn = null, mAutomixBtn = null;
	private View mMyMixesBtn, mAutomixShuffleBtn;
	/**
	 * Only repositioned in landscape when FULL_APP is false, where it is stacked under the keylock
	 * button.
	 */
	private RelativeLayout monitorLayout = null;
	
	public MoreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MoreView(Context context) {
		this(context, null);
	}

	public MoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	// Scales the button's icon to half of its inset height and pads the label to make room for it
	private void sizeButton(final CrossButton button, int h){
        // Doubled because the inset applies to both top and bottom; e.g. h=100 with a 10px inset
        // leaves a 80px band.
        float inset = getResources().getDimension(R.dimen.btn_more_inset)*2;
        float topBottomBorders = h-inset;
        Drawable d = button.getDrawable();
        // The icon is scaled to half the band: with an 80px band and a 40px-tall icon, scale is
        // 80/2/40 = 1.0.
        float scale  = topBottomBorders/2 / d.getIntrinsicHeight();
        final float density = getResources().getDisplayMetrics().density; // ~1 on mdpi, 1.5 on hdpi...
        // Scaled icon width plus a 10dp gap; a 40px icon at density 1.5 gives 40 + 15 = 55px of
        // left padding.
        int rightSymbolAllow = (int) (d.getIntrinsicWidth()*scale + 10*density);
        button.setPadding(rightSymbolAllow, button.getPaddingTop(), button.getPaddingRight(), button.getPaddingBottom());

        Matrix lMatrix1 = new Matrix();
        lMatrix1.setScale(scale, scale);
        // Shifts the icon left by its scaled width and down a quarter of the band, so a 40px icon
        // in an 80px band has 20px above and below it.
        lMatrix1.postTranslate(-d.getIntrinsicWidth()*scale, topBottomBorders/2 / 2);
        button.setImageMatrix(lMatrix1);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Landscape leaves the XML widths untouched.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division, so a 1000px width gives 666 and 333, which can leave a pixel or
            // two unused.
            int width2 = width * 2 / 3;
            int width3 = width / 3;
            LayoutParams autoMixBtnParams = (LayoutParams) mAutomixBtn.getLayoutParams();
            autoMixBtnParams.width = width2;
            // The record button is optional in the layout, unlike the other three read here.
            if (mRecordBtn != null) {
                LayoutParams recordBtnParams = (LayoutParams) mRecordBtn.getLayoutParams();
                recordBtnParams.width = width2;
            }
            LayoutParams shuffle = (LayoutParams) mAutomixShuffleBtn.getLayoutParams();
            shuffle.width = width3;
            LayoutParams myMixesParams = (LayoutParams) mMyMixesBtn.getLayoutParams();
            myMixesParams.width = width3;
        }
		// The widths above are changed before the superclass measures, so they take effect in this
		// same pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		monitorLayout = (RelativeLayout) findViewById(R.id.monitorCueLayout);
		mSettingsBtn = (CrossButton) findViewById(R.id.settingsButton);
        // The resize is done in the "will change" callback so the padding and matrix are in place
        // before the new size is laid out.
        mSettingsBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(mSettingsBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // The tutorial button is optional; when present it is sized like the others except for
        // where its icon is placed.
        CrossButton tutoButton = (CrossButton) findViewById(R.id.tutoButton);
        if(tutoButton != null){
            final CrossButton finalTutoButton = tutoButton;
            tutoButton.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
                @Override
                public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                    final Resources resources = getResources();
                    final float inset = resources.getDimension(R.dimen.btn_more_inset) * 2; // top and bottom
                    final float topBottomBorders = h - inset;
                    final Drawable drawable = finalTutoButton.getDrawable();
                    final float scale = (topBottomBorders / 2) / drawable.getIntrinsicHeight();
                    final float density = getResources().getDisplayMetrics().density; // ~1 on mdpi, 1.5 on hdpi...
                    float offset = (drawable.getIntrinsicWidth() * scale);
                    int rightSymbolAllow = (int) (offset + 10 * density);
                    finalTutoButton.setPadding(rightSymbolAllow, finalTutoButton.getPaddingTop(), finalTutoButton.getPaddingRight(), finalTutoButton.getPaddingBottom());

                    Matrix lMatrix1 = new Matrix();
                    lMatrix1.setScale(scale, scale);
                    // Unlike sizeButton, the icon is moved right by the full left padding instead
                    // of left by its own width.
                    lMatrix1.postTranslate(rightSymbolAllow, topBottomBorders / 4); // middle of the two row
                    finalTutoButton.setImageMatrix(lMatrix1);
                }

                @Override
                public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

                }
            });
        }

        mQuantizeBtn = (CrossButton) findViewById(R.id.quantizeButton);
        mQuantizeBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(mQuantizeBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });
        final CrossButton storeBtn = (CrossButton) findViewById(R.id.storeButton);
        storeBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
            @Override
            public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
                sizeButton(storeBtn, h);
            }

            @Override
            public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {

            }
        });

        // Skips the remaining lookups and the tutorial registration while shown in a layout editor
        // preview.
        if (!isInEditMode()) {
			final Context context = getContext();
			final Resources res = context.getResources();
			final String appName = res.getString(R.string.app_name);
			
			mRecordBtn = (CrossButton) findViewById(R.id.recordButton);

			mMyMixesBtn = findViewById(R.id.myMixesButton);

			// Only one of the record and my-mixes buttons gets the icon sizing; in the else branch
			// myMixesButton must be a CrossButton or the cast fails.
			if (mRecordBtn != null) {
				mRecordBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
					@Override
					public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
						sizeButton(mRecordBtn, h);
					}
					@Override
					public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
					}
				});
				// The record button's label is forced to white after its size listener is
				// attached.
				mRecordBtn.setTextColor(Color.WHITE);
			} else {
				((CrossButton) mMyMixesBtn).setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
					@Override
					public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
						sizeButton(((CrossButton) mMyMixesBtn), h);
					}
					@Override
					public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
					}
				});
			}
			mAutomixShuffleBtn = findViewById(R.id.autoMixShuffleButton);
			mAutomixBtn = (CrossButton) findViewById(R.id.autoMixButton);
			//Calcul dimension/position scales and positions
			mAutomixBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
				@Override
				public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
					sizeButton(mAutomixBtn, h);
				}
				@Override
				public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
				}
			});
			


			mKeylockBtn = (CrossButton) findViewById(R.id.keylockButton);
			mKeylockBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
				@Override
				public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
					//Calcul dimension/position scales and positions
                    final Resources resources = getResources();
                    // Same padding and scale steps as sizeButton, kept inline because the
                    // translation differs.
                    float inset = resources.getDimension(R.dimen.btn_more_inset)*2;
                    float topBottomBorders = h-inset;
                    Drawable d = mKeylockBtn.getDrawable();
                    float scale  = topBottomBorders/2 / d.getIntrinsicHeight();
                    final float density = getResources().getDisplayMetrics().density; // ~1 on mdpi, 1.5 on hdpi...
                    int rightSymbolAllow = (int) (d.getIntrinsicWidth()*scale + 10*density);
                    mKeylockBtn.setPadding(rightSymbolAllow, mKeylockBtn.getPaddingTop(), mKeylockBtn.getPaddingRight(), mKeylockBtn.getPaddingBottom());

                    Matrix lMatrix1 = new Matrix();
                    lMatrix1.setScale(scale, scale);
                    // As with the tutorial button, the icon is placed after the padding and a
                    // quarter of the band down.
                    lMatrix1.postTranslate(rightSymbolAllow, topBottomBorders / 4);
                    mKeylockBtn.setImageMatrix(lMatrix1);
				}
				@Override
				public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
				}
			});
			final Configuration configuration = getResources().getConfiguration();
			final int orientation = configuration.orientation;
			// In the full app the store button is hidden and the tutorial button takes its place.
			if (InAppBillingManager.FULL_APP){
				storeBtn.setVisibility(View.GONE);
                if(tutoButton != null)
                    tutoButton.setVisibility(View.VISIBLE);
				if(orientation == Configuration.ORIENTATION_LANDSCAPE){
					LayoutParams params = (LayoutParams) mKeylockBtn.getLayoutParams();
					// With the store button gone, the landscape keylock button is pinned to the
					// top of this layout.
					params.addRule(ALIGN_PARENT_TOP);
				}
			}
			else{
				storeBtn.setVisibility(View.VISIBLE);
                if(tutoButton != null)
                    tutoButton.setVisibility(View.GONE);
				// In landscape, the keylock button is moved under the visible store button.
				if(orientation == Configuration.ORIENTATION_LANDSCAPE){
					LayoutParams params = (LayoutParams) mKeylockBtn.getLayoutParams();
					params.addRule(BELOW, R.id.storeButton);
					// Passing 0 as the anchor removes the rule, so the keylock button no longer
					// aligns with the parent top or another view's top and only BELOW applies.
					params.addRule(ALIGN_PARENT_TOP, 0);
					params.topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
					params.addRule(ALIGN_TOP, 0);
					
					// The monitor layout follows the keylock button down and matches its left and
					// right edges.
					RelativeLayout.LayoutParams params_s_monitor = (RelativeLayout.LayoutParams)monitorLayout.getLayoutParams();
					params_s_monitor.addRule(RelativeLayout.BELOW, R.id.keylockButton);
					params_s_monitor.addRule(RelativeLayout.ALIGN_LEFT, R.id.keylockButton);
					params_s_monitor.addRule(RelativeLayout.ALIGN_RIGHT, R.id.keylockButton);
				}
				else{
					// In portrait, only the settings button is pushed under the store button.
					LayoutParams params = (LayoutParams) mSettingsBtn.getLayoutParams();
					params.addRule(BELOW, R.id.storeButton);
				}

			}
			
			// Runs after the buttons are assigned, since the registration skips any that are still
			// null.
			registerViewLayoutForTuto();
		}
	}

	private void registerViewLayoutForTuto(){
		// Requires this view to be hosted in a CrossDJActivity; if its tutoView is null nothing is
		// registered.
		final DynamicTutoView tutoView = ((CrossDJActivity)getContext()).tutoView;
		if(tutoView != null){
            // Only these three buttons report layout changes; the other buttons are never seen by
            // the tutorial view.
            if(mSettingsBtn != null){
                mSettingsBtn.addOnLayoutChangeListener(tutoView);
            }
            if(mQuantizeBtn != null){
                mQuantizeBtn.addOnLayoutChangeListener(tutoView);
			}
            if(mKeylockBtn != null){
				mKeylockBtn.addOnLayoutChangeListener(tutoView);
			}
		}
	}
	/**
	 * Mirrors registerViewLayoutForTuto for the same three buttons and the same tutoView field.
	 */
	private void unRegisterViewLayoutForTuto(){
		final DynamicTutoView tutoView = ((CrossDJActivity)getContext()).tutoView;
		if(tutoView != null){
            if(mSettingsBtn != null){
                mSettingsBtn.removeOnLayoutChangeListener(tutoView);
            }
            if(mQuantizeBtn != null){
                mQuantizeBtn.removeOnLayoutChangeListener(tutoView);
			}
            if(mKeylockBtn != null){
				mKeylockBtn.removeOnLayoutChangeListener(tutoView);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers again on each attach, so a view detached and reattached resumes feeding the
		// tutorial view.
		registerViewLayoutForTuto();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach so the tutorial view stops getting layout callbacks
		// from these buttons.
		unRegisterViewLayoutForTuto();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only delegates; button resizing is driven by each button's own size listener.
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
