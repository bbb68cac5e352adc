/*
 * Preference row that shows its integer choices as a row of CrossButton widgets and saves the
 * tapped value as an int. The constructor reads the entry labels and a separate integer array from
 * XML. onSetInitialValue loads the stored or default value. onBindView keeps the bound view and
 * calls bindButtons, which setEnabled calls again once a view exists. Each button is looked up by
 * tag before it is created, so binding again does not add duplicates. The keys fb_like,
 * midi_control and audio_mix_mode replace or gate the choices with action buttons.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SettingsActivity;

public class ChoiceBarPreference extends Preference {

    /**
     * Labels and values are parallel arrays: the label at index i belongs to the value at index i.
     * The constructor enforces that both have the same length.
     */
    private final CharSequence[] displayableChoices;
    private final int[] choiceValues;
    /**
     * The selected value. It can be set while the super constructor runs (through
     * onGetDefaultValue), then by onSetInitialValue, and afterwards by taps.
     */
    private int currentValue;
    private LinearLayout choicePreferenceLayout;
    /**
     * Stays null until the first onBindView, so setEnabled only rebuilds buttons once a view
     * exists.
     */
    private View mView = null;


    public ChoiceBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ChoiceBarPreference, defStyle, 0);
        displayableChoices = a.getTextArray(R.styleable.ChoiceBarPreference_android_entries);
        // -1 means the entryValues attribute is missing. The values must be an integer array
        // resource, because they are read with getIntArray.
        int valueRessourceId = a.getResourceId(R.styleable.ChoiceBarPreference_android_entryValues, -1);
        if (valueRessourceId == -1) {
            throw new IllegalArgumentException("You forget to specify integer values to your entries !");
        }
        choiceValues = context.getResources().getIntArray(valueRessourceId);

        if (displayableChoices.length != choiceValues.length) {
            throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");
        }

        a.recycle();

        // MIN_VALUE is the fallback onGetDefaultValue stores when the default attribute cannot be
        // read as an integer. In that case the first entry's value becomes the default.
        if (currentValue == Integer.MIN_VALUE) {
            // defaultValue should be not specified, choose the first as default !
            currentValue = choiceValues[0];
            setDefaultValue(currentValue);
        }

    }

    public ChoiceBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    public ChoiceBarPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // getPersistedInt falls back to currentValue when nothing is stored. For example, with no
        // stored value and currentValue 2, the result stays 2.
        currentValue = restorePersistedValue ? getPersistedInt(currentValue) : (Integer)defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // Runs during the super constructor, before this class's own constructor body, which is
        // why the constructor can check the result afterwards.
        currentValue = a.getInteger(index, Integer.MIN_VALUE);

        return currentValue;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        //This is the first opportunity to get the view
        //so initialize the stuff
        mView = view;

        bindButtons();
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    private void bindButtons() {

        choicePreferenceLayout = (LinearLayout) mView.findViewById(R.id.choiceWidgetLayout);

        float density = getContext().getResources().getDisplayMetrics().density;
        // Buttons are 75 by 30 density-independent pixels. At density 2.0 that gives 150 by 60
        // pixels.
        int h = (int) (30 * density);
        int w = (int) (75 * density);

        LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(w, h);
        choiceParams.gravity = Gravity.CENTER_VERTICAL;

        // For these two keys the row shows a single action button instead of the choice buttons.
        if (getKey().equals("fb_like")) {
            if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") == null) {
                // Opens a fixed web page in whatever app handles ACTION_VIEW.
                CrossButton fbLikeButton = new CrossButton(getContext(), null, R.style.preferenceButton);
                fbLikeButton.setPlayerIdx(10);
                fbLikeButton.setTag("FBLikeBtn");
                fbLikeButton.setTextToDisplay("Like");
                choicePreferenceLayout.addView(fbLikeButton, choiceParams);
                fbLikeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
                    }
                });
            }
        } else if (getKey().equals("midi_control")) {
            if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") == null) {
                CrossButton midiControllerButton = new CrossButton(getContext(), null, R.style.preferenceButton);
                midiControllerButton.setPlayerIdx(10);
                midiControllerButton.setTag("MidiCtrlBtn");
                midiControllerButton.setTextToDisplay("Connect");
                choicePreferenceLayout.addView(midiControllerButton, choiceParams);
                midiControllerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(getContext() instanceof Activity) {

                            // Sends the connect request back to the activity that opened settings,
                            // then closes settings. This only runs when the context is an
                            // Activity.
                            final Intent resultIntent = new Intent();
                            resultIntent.putExtra("connectToMidiController", true);
                            ((SettingsActivity)getContext()).putThemeChangeIfNeeded(resultIntent);
                            ((Activity)getContext()).setResult(Activity.RESULT_OK, resultIntent);
                            ((Activity)getContext()).finish();
                        }
                    }
                });
            }
        } else {
            if (getKey().equals("audio_mix_mode")) {

                // While the pack is not purchased, the row shows only a buy button and a purchase
                // summary. The return skips the choice buttons entirely.
                if (!InAppBillingManager.isPackPurchased("advanced_audio")) {
                    if (choicePreferenceLayout.findViewWithTag("AudioInApp") == null) {
                        CrossButton inAppBuyButton = new CrossButton(getContext(), null, R.style.preferenceButton);
                        inAppBuyButton.setBackgroundResource(R.drawable.btn_android_green);
                        inAppBuyButton.setTag("AudioInApp");
                        inAppBuyButton.setTextToDisplay(getContext().getString(R.string.buy_in_app));
                        choicePreferenceLayout.addView(inAppBuyButton, choiceParams);
                        inAppBuyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Buying is attempted only when the billing manager exists and the
                                // context is an Activity. Otherwise the tap does nothing.
                                if (CrossDJApplication.iabManager != null) {
                                    if (getContext() instanceof Activity) {
                                        CrossDJApplication.iabManager.buyInapp("advanced_audio", (Activity) getContext());
                                    }
                                }
                            }
                        });
                    }
                    setSummary(R.string.advanced_audio_in_app_summary);
                    return;
                }

                // A disabled row gets a force button instead of the choices. Tapping it removes
                // itself and re-enables the row; setEnabled then calls bindButtons again, which
                // adds the choices.
                if (!isEnabled()) {
                    if (choicePreferenceLayout.findViewWithTag(R.string.force) == null) {
                        CrossButton forceEnableButton = new CrossButton(getContext(), null, R.style.preferenceButton);
                        forceEnableButton.setPlayerIdx(10);
                        forceEnableButton.setTag(R.string.force);
                        forceEnableButton.setTextToDisplay(getContext().getString(R.string.force));
                        choicePreferenceLayout.addView(forceEnableButton, choiceParams);
                        forceEnableButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                choicePreferenceLayout.removeView(v);
                                if (!isEnabled()) {
                                    setEnabled(true);
                                }
                            }
                        });
                    }
                    return;
                }
                // This requires at least two entries. The new label only reaches a button created
                // after this line, because existing buttons are reused by tag and not relabelled.
                displayableChoices[1] = AudioDeviceManager.currentChannelsNum >= 4 ? "Dual" : "Split";
            }

            for (int i = 0; i < displayableChoices.length; i++) {

                final int option = choiceValues[i];

                // Each choice button is tagged with its integer value, so a second bind skips
                // values that already have a button.
                if(choicePreferenceLayout.findViewWithTag(option) == null) {

                    CrossButton choiceButton = new CrossButton(getContext(), null, R.style.preferenceButton);
                    choiceButton.setPlayerIdx(10);
                    choiceButton.setTextToDisplay(displayableChoices[i].toString());
                    choiceButton.setTag(option);
                    choicePreferenceLayout.addView(choiceButton, choiceParams);
                    choiceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag holds the value. Tapping the already selected value does
                            // nothing and does not call the change listener. For example, with
                            // values {0,1,2}, current value 0 and a tap on 2: if the listener
                            // accepts, 2 is stored and the button for 2 becomes the only selected
                            // child.
                            int possibleValue = (Integer) v.getTag();
                            boolean valueHasChanged = (possibleValue != currentValue);
                            if (valueHasChanged && callChangeListener(v.getTag())) {
                                currentValue = possibleValue;
                                persistInt(currentValue);
                                for (int j = 0; j < choicePreferenceLayout.getChildCount(); j++) {
                                    choicePreferenceLayout.getChildAt(j).setSelected(false);
                                }
                                v.setSelected(true);
                            }
                        }
                    });

                    // The initial highlight comes from currentValue, so onSetInitialValue must
                    // have run before the first bind.
                    if (option == currentValue) {
                        choiceButton.setSelected(true);
                    }
                }
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View root = super.onCreateView(parent);

        int orientation = getContext().getResources().getConfiguration().orientation;

        // The root is cast to LinearLayout. In portrait the title and the choice row are stacked
        // vertically.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            LinearLayout layout = (LinearLayout) root;
            layout.setOrientation(LinearLayout.VERTICAL);
        }

        return root;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Rebinding lets the gated audio_mix_mode row switch between its force button and its
        // choices.
        if (mView != null) {
            bindButtons();
        }
    }
}
