/*
 * Builds and drives the sampler panel of one deck: a grid of pads each bound to one sample of a
 * named bank, a drop-down bank list, a gain slider and record/edit control buttons. Setup runs as
 * onFinishInflate (find views), then setPlayerIdx (deck colors, labels, mirroring), then
 * initControls followed by loadFirstBank (from onSampleBanksAvailable or modeHasChanged), which
 * picks the deck's saved bank and lets loadBank label the pads and load samples into the engine.
 * Pad touches are routed by the isInRecordMode and isInEditMode flags to recording, corner-zone
 * editing or play/stop. Engine callbacks and samples-manager events then keep the pads of
 * currentBankLoaded in step.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.IMixSampler;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.SampleBankAdapter;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.util.List;

public final class SamplerView extends RelativeLayout implements
		AdapterView.OnItemClickListener, DjMixSamplesManager.SamplesManagerListener, MixSession.ModeListener,
		InAppBillingManager.InAppBillingListener, GridPadLayout.OnPadEventListener {
	/**
	 * Values accepted by managePaneView; ONE_PANE shows the gain slider and DOUBLE_PANE shows the
	 * control button instead.
	 */
	public static final int ONE_PANE = 0;
	public static final int DOUBLE_PANE = 1;

	/**
	 * Mode flags read by onPadTouch on every touch-down; record mode takes priority when both are
	 * set.
	 */
	private boolean isInEditMode = false;
	private boolean isInRecordMode;

	private GridPadLayout mPadLayout = null;
	/**
	 * Name of the bank shown on the pads. Set by loadBank once a sample list is found, and by
	 * onSampleBankRenamed; it is the bank key passed to record, copy, delete and rename calls.
	 */
	private String currentBankLoaded = null;
	/**
	 * False until loadFirstBank has run once. It is kept in the saved instance state, so a
	 * restored view relabels its pads without loading samples into the engine a second time.
	 */
	private boolean bankLoaded = false;
	private ListView mBankList = null;
	private TextView mSamplerComboBox;
	private SampleBankAdapter bankAdapter = null;
	private CrossSlider mVolSamplerSlider = null;

	// All useful buttons
	private TextView mControlBtn;
	private TextView mEditBtn;
	private TextView mRecBtn;
	/**
	 * Deck index: 0 makes the control button REC and picks SAMPLER_GAIN_A; any other value makes
	 * it EDIT and picks gain B. It also suffixes the preference key of the saved bank.
	 */
	private int playerIdx;

	/**
	 * Two copies of the deck color, built in setPlayerIdx; loadBank resets every pad drawable to
	 * these, so setPlayerIdx must run before the first loadBank.
	 */
	private int[] defaultColors;
	private int lastPadTouchedInCover = -1;
	/**
	 * Starts at -1 so that the first managePaneView call with either mode passes the change check.
	 */
	private int mPaneViewMode = -1;

	/**
	 * Tells an OnControlButtonSelectedListener which kind of button was pressed.
	 */
	public static enum Control_Type {
		record, edit
	}

	/**
	 * When one is set, switchEditionMode and switchRecordMode hand the click to it instead of
	 * toggling the mode themselves; it must then call setEditMode or setRecordMode for anything to
	 * change.
	 */
	public interface OnControlButtonSelectedListener {
		public void onControlButtonSelected(SamplerView sampler,
				TextView clickedButton, Control_Type controlType);
	}

	private OnControlButtonSelectedListener mOnControlButtonSelectedListener;

	public void setOnControlButtonListener(
			OnControlButtonSelectedListener onControlButtonListener) {
		this.mOnControlButtonSelectedListener = onControlButtonListener;
	}

	public SamplerView(Context context) {
		this(context, null);
	}

	public SamplerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SamplerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Registers for session mode changes and purchase results while attached; onDetachedFromWindow
	 * undoes both. The billing manager is a static that may be null, hence the check.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		MixSession.registerModeListener(this);

		if (CrossDJApplication.iabManager != null) {
			CrossDJApplication.iabManager.registerInAppBillingListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		MixSession.unRegisterModeListener(this);

		if (CrossDJApplication.iabManager != null) {
			CrossDJApplication.iabManager.unRegisterInAppBillingListener(this);
		}
	}

	/**
	 * Has an effect only on non-tablet layouts outside portrait; there mPaneViewMode is recorded
	 * and one of the slider or the control button is shown. On tablets or in portrait nothing is
	 * recorded, so each call repeats the check and still changes nothing. Needs onFinishInflate to
	 * have found both views.
	 */
	public void managePaneView(int paneViewMode) {
		if (mPaneViewMode != paneViewMode) {
			boolean tablet = getResources().getBoolean(R.bool.isLayoutTablet);
			int screenOrientation = getResources().getConfiguration().orientation;

			if (!tablet && screenOrientation != Configuration.ORIENTATION_PORTRAIT) {
				mPaneViewMode = paneViewMode;
				if (mPaneViewMode == ONE_PANE) {
					mControlBtn.setVisibility(GONE);
					mVolSamplerSlider.setVisibility(VISIBLE);
				} else {
					mControlBtn.setVisibility(VISIBLE);
					mVolSamplerSlider.setVisibility(GONE);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The list reports bank picks through onItemClick; its header row has its own click
		// listener set in initControls.
		mBankList = (ListView) findViewById(R.id.sampleBankList);
		mBankList.setOnItemClickListener(this);
		mSamplerComboBox = (TextView) findViewById(R.id.sampler_combo_box);
		// The combo box's selected state is the open flag of the bank list: selected means the
		// list is shown. loadBank closes the list and clears the flag.
		mSamplerComboBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSelected = v.isSelected();
				mBankList.setVisibility(isSelected ? GONE : VISIBLE);
				v.setSelected(!isSelected);
			}
		});
		mPadLayout = (GridPadLayout) findViewById(R.id.samplerGridPad);
		mVolSamplerSlider = (CrossSlider) findViewById(R.id.samplerVolumeSlider);

		// The separate edit and record buttons are only looked up in portrait; in other
		// orientations they stay null and every later use checks for that.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mEditBtn = (TextView) findViewById(R.id.sampler_edit_btn);
			mRecBtn = (TextView) findViewById(R.id.sampler_rec_btn);
		}

		mControlBtn = (TextView) findViewById(R.id.sampler_control_btn);
		// The control button is REC on deck A and EDIT on deck B (setPlayerIdx); the portrait
		// layout has both buttons.
		mControlBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// playerIdx is read at click time, so the button follows whatever setPlayerIdx set
				// later.
				if (playerIdx == 0)
					switchRecordMode(v);
				else
					switchEditionMode(v);
			}
		});
		if (mEditBtn != null) {
			mEditBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchEditionMode(v);
				}
			});
		}
		if (mRecBtn != null) {
			mRecBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchRecordMode(v);
				}
			});
		}
	}

	@Override
	public void onSampleBanksAvailable() {
		// Requires the view to be hosted by an Activity. initControls must come first because
		// loadFirstBank reads the rows it adds to the list.
		Activity acti = (Activity) getContext();
		acti.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initControls();
				loadFirstBank();
			}
		});
	}

	/**
	 * Fills the bank list from samples manager 0 with a header row for creating a bank, and wires
	 * the pad, slider and purchase handlers. With no banks it does nothing, leaving the list
	 * without an adapter, so loadFirstBank also does nothing.
	 */
	public void initControls() {
		if (mBankList != null) {
			DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
					.samplesManager(0);
			List<Pair<String, Boolean>> banks = samplesManager.getBankList();

			if (banks.size() != 0) {
				bankAdapter = new SampleBankAdapter(getContext());
				bankAdapter.set(banks);

				// header item for adding a new bank
				LayoutInflater layoutInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent; the right icon is INVISIBLE rather than GONE so the
				// row keeps the same layout as bank rows.
				View addNewSet = layoutInflater.inflate(
						R.layout.list_with_two_icons, null);
				((TextView) addNewSet.findViewById(R.id.itemName))
						.setText(R.string.add_new_set);
				((ImageView) addNewSet.findViewById(R.id.leftIcon))
						.setImageResource(R.drawable.picto_new_bank);
				addNewSet.findViewById(R.id.rightIcon).setVisibility(
						View.INVISIBLE);
				addNewSet.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getContext());
						LayoutInflater layoutInflater = (LayoutInflater) getContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						View dialogView = layoutInflater.inflate(
								R.layout.dialog_with_edit_text, null);
						builder.setView(dialogView);
						builder.setTitle(R.string.create_new_bank_set);
						View vPlaylistOk = dialogView
								.findViewById(R.id.buttonOkCreatePlaylist);
						View vPlaylistCancel = dialogView
								.findViewById(R.id.buttonCancelCreatePlaylist);
						final EditText editText = (EditText) dialogView
								.findViewById(R.id.playlistNameField);

						final AlertDialog dialog = builder.create();
						vPlaylistOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// An empty name only closes the dialog; no bank is created.
								if (editText.getText().toString() == null
										|| editText.getText().toString()
												.isEmpty()) {
									dialog.dismiss();
									return;
								}
								DjMixSamplesManager samplesManager = MixSession
										.getDjMixInstance().samplesManager(0);
								// A true return closes the dialog; false keeps it open and shows
								// the already-exists message. This handler does not touch the
								// adapter; entries are added in onSampleBankChanged with action 0.
								if (samplesManager.createBank(editText
										.getText().toString()))
									dialog.dismiss();
								else {
									AlertDialog alertD = new AlertDialog.Builder(
											getContext())
											.setMessage(
													R.string.this_bank_already_exists)
											.setNeutralButton(R.string.ok,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													}).create();
									alertD.show();
								}

							}
						});
						vPlaylistCancel
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}

				});
				// The header takes list position 0, so bank rows start at getHeaderViewsCount();
				// loadFirstBank and onSampleBankChanged read the first bank at that offset. On
				// older platforms headers must be added before setAdapter.
				mBankList.addHeaderView(addNewSet);
				mBankList.setAdapter(bankAdapter);

				mPadLayout.setOnPadEventListener(this);

				// Slider moves go straight to the mixer as the deck's sampler gain, with the
				// slider's progress value passed unchanged.
				mVolSamplerSlider
						.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
							@Override
							public void onSliderProgressWillChange(
									CrossSlider slider, double newProgress) {
								IMixMixer.Parameters param = (playerIdx == 0) ? IMixMixer.Parameters.SAMPLER_GAIN_A
										: IMixMixer.Parameters.SAMPLER_GAIN_B;
								MixSession.getDjMixInstance().mixer()
										.setMixerParameter(param, newProgress);
							}
						});

				// The overlay covers the pads while the "sampler" pack is not purchased;
				// onSuccessTransaction hides it after a purchase.
				View vNotPurchasedLayout = findViewById(R.id.samplerNotPurchasedLayout);
				if (vNotPurchasedLayout != null) {
					boolean isPurchased = InAppBillingManager
							.isPackPurchased("sampler");
					if (isPurchased)
						vNotPurchasedLayout.setVisibility(GONE);
					else
						vNotPurchasedLayout.setVisibility(VISIBLE);

					View vBuyButton = findViewById(R.id.buySamplerInAppBtn);
					// buyInapp needs an Activity, so the button is only wired when the context is
					// one.
					if (vBuyButton != null && getContext() instanceof Activity) {
						vBuyButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								CrossDJApplication.iabManager.buyInapp(
										"sampler",
										(Activity) getContext());
							}
						});
					}
				}

			}
		}
	}

	/**
	 * Used by setPlayerIdx to hide the record buttons of deck 0 on devices without a microphone.
	 */
	protected boolean hasMicrophone() {
		PackageManager pmanager = getContext().getPackageManager();
		return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Picks the bank saved under "samplerBank" plus the deck index, falling back to the first bank
	 * row when nothing is saved or the saved bank no longer exists. Samples are loaded into the
	 * engine only on the first call; later calls, including after a state restore, only relabel
	 * the pads.
	 */
	public void loadFirstBank() {
		if (mBankList != null) {
			if (mBankList.getCount() > 0) {
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(getContext());

				String defaultBank = "";

				// With only the header present, reading past it throws; the exception is swallowed
				// and defaultBank keeps its initial value.
				try {
					defaultBank = (String) mBankList
							.getItemAtPosition(mBankList.getHeaderViewsCount());
				} catch (IndexOutOfBoundsException e) {
				}

				String bankName = sharedPref.getString("samplerBank" + playerIdx,
						defaultBank);

				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);

				if (bankName == null || !samplesManager.doesBankExist(bankName)) {
					bankName = defaultBank;
				}
				loadBank(bankName, bankLoaded ? false : true);
				bankLoaded = true;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position counts the header row and getItemAtPosition accounts for it. A pick from
		// the list always loads the bank's samples.
		loadBank((String) parent.getItemAtPosition(position), true);
	}

	/**
	 * Closes the bank list and shows the name, then walks every pad: pad i takes sample i of the
	 * bank, and pads past the end of the list are cleared. For example, with 16 pads and 10
	 * samples, pads 10 to 15 become empty and, when loadSamples is set, are unloaded from the
	 * engine. If the manager returns no sample list, the pads and currentBankLoaded stay as they
	 * were. Every child of the grid must be a PadButton.
	 */
	protected void loadBank(String bankName, boolean loadSamples) {
		if (mBankList != null) {
			if (bankName == null) {
				return;
			}
			mBankList.setVisibility(GONE);

			if (mSamplerComboBox != null) {
				mSamplerComboBox.setText(bankName);
				mSamplerComboBox.setSelected(false);
			}

			DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
					.samplesManager(0);

			List<DjMixSamplesManager.SampleDesc> list = samplesManager
					.getSampleList(bankName);
			if (list != null && mPadLayout != null) {

				int numBtn = mPadLayout.getChildCount();
				int numBank = list.size();
				String sampleName;

				PadButton btnPressed;
				Drawable padButtonDrawable;
				SamplerPadDrawable colorDrawable;

				for (int i = 0; i < numBtn; i++) {
					btnPressed = (PadButton) mPadLayout.getChildAt(i);
					padButtonDrawable = btnPressed.getBackground();
					if (padButtonDrawable instanceof SamplerPadDrawable) {
						colorDrawable = (SamplerPadDrawable) padButtonDrawable;
						// Colors are reset on all pads, empty or not, before the per-pad state is
						// applied.
						colorDrawable.setColors(defaultColors);
					}
					if (i < numBank && list.get(i) != null
							&& list.get(i).name != null) {
						sampleName = list.get(i).name;
						// The label is the sample name up to its last dot, so "kick.wav" shows as
						// "kick".
						btnPressed.setText(sampleName.substring(0, sampleName
								.lastIndexOf(".")));
						btnPressed.setEmpty(false);

						if (padButtonDrawable instanceof SamplerPadDrawable) {
							colorDrawable = (SamplerPadDrawable) padButtonDrawable;
							colorDrawable.setRecordMode(false);
							colorDrawable.setEditMode(isInEditMode);
						}

						// Samples reach the engine only once the pack is purchased;
						// onSuccessTransaction reloads the bank with loadSamples set for that
						// reason.
						if (InAppBillingManager
								.isPackPurchased("sampler")
								&& loadSamples) {
							samplesManager.loadSample(bankName, sampleName,
									playerIdx, i, list.get(i).looped,
									list.get(i).bpm);
						}
					} else {
						btnPressed.setText("");
						btnPressed.setEmpty(true);
						if (padButtonDrawable instanceof SamplerPadDrawable) {
							colorDrawable = (SamplerPadDrawable) padButtonDrawable;
							colorDrawable.setEditMode(false);
							// Empty pads take the record look when record mode is on, since
							// recording only targets empty pads.
							colorDrawable.setRecordMode(isInRecordMode);
						}
						if (loadSamples) {
							samplesManager.unloadSample(playerIdx, i);
						}
					}
				}

				currentBankLoaded = bankName;
				// Stored per deck so the next loadFirstBank restores this bank.
				saveBank(currentBankLoaded);
			}
		}
	}

	/**
	 * Writes the bank name under the same per-deck key that loadFirstBank reads; commit writes
	 * synchronously.
	 */
	private void saveBank(String bankName) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
		sharedPrefEditor.putString("samplerBank" + playerIdx, bankName);
		sharedPrefEditor.commit();
	}

	public int getPlayerIdx() {
		return playerIdx;
	}

	/**
	 * Must run after onFinishInflate, which finds the combo box. It tints the combo box and its
	 * icons with the deck color, sets the control label, mirrors the layout of non-zero decks and
	 * builds defaultColors.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		mSamplerComboBox.setTextColor(ThemeUtils.getPlayerColor(playerIdx));
		Drawable[] drawables = mSamplerComboBox.getCompoundDrawables();
		int l = drawables.length;
		for (int i = 0; i < l; i++) {
			if (drawables[i] != null) {
				// mutate gives each icon its own state, so the color filter does not spread to
				// other users of the same drawable.
				drawables[i] = drawables[i].mutate();
				drawables[i].setColorFilter(
						ThemeUtils.getPlayerColor(playerIdx),
						PorterDuff.Mode.MULTIPLY);
			}
		}
		mSamplerComboBox.setCompoundDrawables(drawables[0], drawables[1],
				drawables[2], drawables[3]);
		if (playerIdx == 0) {
			if (mControlBtn != null) {
				mControlBtn.setText("REC");

				// Deck 0 records from the microphone, so its record buttons are hidden on devices
				// without one.
				if (!hasMicrophone()) {
					mControlBtn.setVisibility(GONE);
				}
			}

			if (mRecBtn != null) {
				if (!hasMicrophone()) {
					mRecBtn.setVisibility(GONE);
				}
			}
		} else {
			// Decks other than 0 get a left-to-right mirrored layout for the combo box, slider,
			// label, pads and buttons.
			Utils.invertLeftToRightLayout(mSamplerComboBox);
			Utils.invertLeftToRightLayout(mVolSamplerSlider);
			View vLabelSampler = findViewById(R.id.sampler_vol_label);
			if (vLabelSampler != null)
				Utils.invertLeftToRightLayout(vLabelSampler);
			View vPadLayout = findViewById(R.id.samplerGridPad);
			Utils.invertLeftToRightLayout(vPadLayout);
			if (mControlBtn != null) {
				mControlBtn.setText("EDIT");
				Utils.invertLeftToRightLayout(mControlBtn);
			}

			if (mEditBtn != null) {
				Utils.invertLeftToRightLayout(mEditBtn);
			}
			if (mRecBtn != null) {
				Utils.invertLeftToRightLayout(mRecBtn);
			}
		}

		defaultColors = new int[] { ThemeUtils.getPlayerColor(playerIdx),
				ThemeUtils.getPlayerColor(playerIdx) };
	}

	/**
	 * Left empty; pad input is handled in onPadTouch and onPadDragEvent.
	 */
	@Override
	public void onPadClick(View gridPad, int n) {
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only bankLoaded is saved. The bank itself is restored from preferences by loadFirstBank.
		Parcelable parcel = super.onSaveInstanceState();
		SamplerSavedState ss = new SamplerSavedState(parcel);

		ss.savedBankLoaded = bankLoaded;

		return ss;
	}

	/**
	 * Carries the bankLoaded flag across view recreation. writeToParcel and the Parcel constructor
	 * must read and write in the same order: super state first, then the flag as an int.
	 */
	public static class SamplerSavedState extends View.BaseSavedState {

		boolean savedBankLoaded;

		public static final Parcelable.Creator<SamplerSavedState> CREATOR = new Parcelable.Creator<SamplerSavedState>() {
			@Override
			public SamplerSavedState createFromParcel(Parcel in) {
				return new SamplerSavedState(in);
			}

			@Override
			public SamplerSavedState[] newArray(int size) {
				return new SamplerSavedState[size];
			}
		};

		public SamplerSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedBankLoaded ? 1 : 0);
		}

		private SamplerSavedState(Parcel in) {
			super(in);

			savedBankLoaded = in.readInt() != 0;
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States not made by onSaveInstanceState go straight to the superclass.
		if (!(state instanceof SamplerSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SamplerSavedState ss = (SamplerSavedState) state;

		bankLoaded = ss.savedBankLoaded;

		// The superclass must get the inner super state, not the wrapper.
		super.onRestoreInstanceState(ss.getSuperState());
	}

	/**
	 * Updates the selected state of the record buttons; on deck 0 that includes the shared control
	 * button. When the pad grid exists, it starts or releases the manager's record process on
	 * every call, even without a change, and gives only the empty pads the record look. Without
	 * the grid, isInRecordMode is not updated.
	 */
	public void setRecordMode(boolean shouldBeInRecordMode) {
		if (playerIdx == 0 && mControlBtn != null)
			mControlBtn.setSelected(shouldBeInRecordMode);

		if (mRecBtn != null)
			mRecBtn.setSelected(shouldBeInRecordMode);

		if (mPadLayout != null) {
			isInRecordMode = shouldBeInRecordMode;

			DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
					.samplesManager(0);
			if (isInRecordMode) {
				samplesManager.initializeRecordProcess();
			} else {
				samplesManager.releaseRecordProcess();
			}

			int children = mPadLayout.getChildCount();

			for (int i = 0; i < children; i++) {
				PadButton sampleTriggerButton = (PadButton) mPadLayout
						.getChildAt(i);

				if (sampleTriggerButton.getBackground() instanceof SamplerPadDrawable
						&& sampleTriggerButton.isEmpty()) {
					SamplerPadDrawable cd = (SamplerPadDrawable) sampleTriggerButton
							.getBackground();
					cd.setRecordMode(isInRecordMode);
				}

			}
		}
	}

	/**
	 * Unlike record mode, the flag is always stored. Empty pads never show the edit look, since
	 * editing only acts on pads holding a sample.
	 */
	public void setEditMode(boolean shouldbeInEditMode) {
		this.isInEditMode = shouldbeInEditMode;

		if (playerIdx == 1 && mControlBtn != null) {
			mControlBtn.setSelected(isInEditMode);
		}

		if (mEditBtn != null) {
			mEditBtn.setSelected(isInEditMode);
		}

		if (bankAdapter != null) {
			// The bank list also switches to its edit display.
			bankAdapter.setEdited(shouldbeInEditMode);
		}

		if (mPadLayout != null) {

			int children = mPadLayout.getChildCount();
			for (int i = 0; i < children; i++) {
				PadButton sampleTriggerButton = (PadButton) mPadLayout
						.getChildAt(i);

				if (sampleTriggerButton.getBackground() instanceof SamplerPadDrawable) {
					SamplerPadDrawable cd = (SamplerPadDrawable) sampleTriggerButton
							.getBackground();
					cd.setEditMode(sampleTriggerButton.isEmpty() ? false
							: isInEditMode);
				}

			}
		}
	}

	/**
	 * Returns whether the touch was consumed. On touch-down: record mode presses the pad and
	 * starts recording, edit mode hands the touch to managePadEditing without a pressed state, and
	 * otherwise a non-empty pad toggles playback. Up or cancel releases the pad and, in record
	 * mode only, stops the recording and consumes the event; every other action, such as a move,
	 * is left unconsumed.
	 */
	@Override
	public boolean onPadTouch(View view, int padIdx, MotionEvent e) {
		boolean isTaken = true;
		if (view instanceof PadButton) {
			PadButton sampleTriggerButton = (PadButton) view;
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {

				if (isInRecordMode) {
					sampleTriggerButton.setPressed(true);
					managePadRecord(padIdx, sampleTriggerButton, true);
				} else if (isInEditMode) {
					managePadEditing(view, padIdx, e);
				} else {
					sampleTriggerButton.setPressed(true);
					if (!sampleTriggerButton.isEmpty())
						switchSamplePadState(sampleTriggerButton, padIdx);
				}

			} else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				view.setPressed(false);

				if (isInRecordMode) {
					managePadRecord(padIdx, sampleTriggerButton, false);
				} else {
					isTaken = false;
				}
			} else {
				isTaken = false;
			}
		}
		return isTaken;
	}

	/**
	 * Starting and stopping act only on empty pads. If the start fails, a toast is shown and
	 * nothing is recorded. On stop, the manager returns the recorded result; null shows the error
	 * toast, and the other checked outcome asks the user to keep the finger on the pad.
	 */
	private void managePadRecord(int padIdx, PadButton sampleTriggerButton,
			boolean shouldStart) {
		if (shouldStart) {
			if (sampleTriggerButton.isEmpty()) {
				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);
				if (!samplesManager.startRecord(currentBankLoaded, playerIdx,
						padIdx, this.getContext())) {
					Toast.makeText(this.getContext(),
							R.string.error_cannot_start_record,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		} else {
			if (sampleTriggerButton.isEmpty()) {
				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);
				String s = samplesManager.stopRecordAndLoad(this.getContext(),
						currentBankLoaded, padIdx);
				if (s == null) {
					Toast.makeText(this.getContext(),
							R.string.there_was_a_problem_during_record_process,
							Toast.LENGTH_SHORT).show();
				} else if (s == "") {
					Toast.makeText(
							this.getContext(),
							R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Receives drags started from the top-left zone in managePadEditing. Only empty pads highlight
	 * on enter and accept a drop. Returning true for every action, including the start of a drag,
	 * keeps this pad receiving the later drag events.
	 */
	@Override
	public boolean onPadDragEvent(View view, int padIdx, DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DROP:
			PadButton btnPress = null;
			Drawable padBackground = null;
			if (view instanceof PadButton) {
				btnPress = (PadButton) view;
				if (btnPress.isEmpty()) {
					ClipData clipData = event.getClipData();
					// The dropped item carries the Intent built in managePadEditing; bankName and
					// padIdx identify the source pad.
					Intent droppedIntent = clipData.getItemAt(0).getIntent();
					if (droppedIntent != null) {
						String bankName = droppedIntent
								.getStringExtra("bankName");
						int dragPadIdx;
						// A missing padIdx yields Integer.MIN_VALUE, which fails the non-negative
						// test, so drops without that extra are ignored.
						if ((dragPadIdx = droppedIntent.getIntExtra("padIdx",
								Integer.MIN_VALUE)) >= 0
								&& bankName != null) {
							DjMixSamplesManager samplesManager = MixSession
									.getDjMixInstance().samplesManager(0);
							String retBank[] = samplesManager.copySample(
									dragPadIdx, bankName, playerIdx, padIdx,
									currentBankLoaded);
							// If copySample reports a bank other than the current one in its first
							// element, the pads are reloaded from that bank.
							if (retBank != null && retBank.length >= 2
									&& !currentBankLoaded.equals(retBank[0])) {
								loadBank(retBank[0], true);
							}
							if (view instanceof PadButton) {
								padBackground = view.getBackground();
								if (padBackground instanceof SamplerPadDrawable) {
									((SamplerPadDrawable) padBackground)
											.setDragEventMode(false);
								}
							}
						}
					}
				}
			}

			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			btnPress = null;
			padBackground = null;
			if (view instanceof PadButton) {
				btnPress = (PadButton) view;
				if (btnPress.isEmpty()) {
					padBackground = view.getBackground();
					if (padBackground instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) padBackground).setDragEventMode(true);
					}
				}
			}

			break;
		case DragEvent.ACTION_DRAG_EXITED:
			btnPress = null;
			padBackground = null;
			if (view instanceof PadButton) {
				btnPress = (PadButton) view;
				if (btnPress.isEmpty()) {
					padBackground = view.getBackground();
					if (padBackground instanceof SamplerPadDrawable) {
						((SamplerPadDrawable) padBackground).setDragEventMode(false);
					}
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Subscribes this view to the deck's voice count, looping and actual-start values, and the
	 * slider to the deck's sampler gain. The strings are the names of the public callback methods
	 * below (and one on the slider), so they must be kept in step with those methods when
	 * renaming.
	 */
	private void registerNativeListeners() {
		int playerIdTmp = playerIdx;
		MixSession.getDjMixInstance()
				.sampler()
				.registerListener(playerIdTmp,
						IMixSampler.ListenableParam.NUM_PLAYING_VOICES,
						"numVoiceListener", this);
		MixSession.getDjMixInstance()
				.sampler()
				.registerListener(playerIdTmp,
						IMixSampler.ListenableParam.IS_LOOPING, "loopListener",
						this);
		MixSession.getDjMixInstance()
				.sampler()
				.registerListener(playerIdTmp,
						IMixSampler.ListenableParam.ACTUAL_START,
						"playStartedListener", this);
		MixSession.getDjMixInstance()
				.mixer()
				.registerListener(
						playerIdx == 0 ? IMixMixer.ListenableParam.SAMPLER_GAINA
								: IMixMixer.ListenableParam.SAMPLER_GAINB,
						"progressListener", mVolSamplerSlider);

	}

	/**
	 * Undoes registerNativeListeners with one call per registered object.
	 */
	private void unregisterNativeListeners() {
		MixSession.getDjMixInstance().sampler().unRegisterListener(playerIdx,
				this);
		MixSession.getDjMixInstance().mixer()
				.unRegisterListener(mVolSamplerSlider);
	}

	/**
	 * indices[0] is the pad index and indices[1] the number of voices playing; at least two values
	 * are needed. The pad is only updated when its playing state flips: [3, 1] on a stopped pad 3
	 * marks it playing and blinking, [3, 0] stops it and clears the blink, and [3, 2] on a pad
	 * already playing changes nothing.
	 */
	public void numVoiceListener(final float[] indices, int tabLength) {
		if (tabLength >= 2) {
			final int padIndex = (int) indices[0];
			final View btn = mPadLayout.getChildAt(padIndex);
			if (btn != null && btn instanceof PadButton) {
				boolean isPlaying = indices[1] >= 1;
				if (isPlaying != ((PadButton) btn).isPlaying()) {
					final int numVoicesPlaying = (int) indices[1];
					final boolean playing = isPlaying;
					Activity acti = (Activity) getContext();
					acti.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((PadButton) btn).setPlaying(playing);
							if (numVoicesPlaying <= 1 && numVoicesPlaying > 0) {
								((PadButton) btn).setBlink(true);
							} else {
								((PadButton) btn).setBlink(false);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the blink on the reported pad, so a blink set by numVoiceListener lasts until the
	 * engine reports that playback has started.
	 */
	public void playStartedListener(final float[] indices, int tabLength) {
		if (tabLength >= 2) {
			final int padIndex = (int) indices[0];
			final View btn = mPadLayout.getChildAt(padIndex);
			if (btn != null && btn instanceof PadButton) {
				Activity acti = (Activity) getContext();
				acti.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((PadButton) btn).setBlink(false);
					}
				});
			}
		}
	}

	/**
	 * A second value of 1 or more marks the pad looping; that flag decides whether a tap stops or
	 * restarts the pad in switchSamplePadState.
	 */
	public void loopListener(float[] indices, int tabLength) {
		if (tabLength >= 2) {
			int padIndex = (int) indices[0];
			View btn = mPadLayout.getChildAt(padIndex);
			if (btn != null && btn instanceof PadButton) {
				boolean isLooping = indices[1] >= 1;
				((PadButton) btn).setLooping(isLooping);
			}
		}
	}

	private void changeColors(PadButton padButton, int padIdx, int[] colors) {
		Drawable padBackground = padButton.getBackground();
		if (padButton.getBackground() instanceof SamplerPadDrawable) {
			((SamplerPadDrawable) padBackground).setColors(colors);
			DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
					.samplesManager(0);
			String retBank = samplesManager.changePadColors(currentBankLoaded,
					padIdx, colors);
			if (retBank != null && !retBank.equals(currentBankLoaded)) {
				loadBank(retBank, true);
			}
		}
	}

	/**
	 * Splits a non-empty pad into thirds of its width and height and acts on where the touch went
	 * down. For a 90 by 90 pad the limits are 30 and 60: (10, 10) starts a drag, (10, 70) toggles
	 * looping, (70, 10) deletes the sample, and any y between 30 and 60 opens the rename dialog.
	 * Other spots, such as the bottom-right corner or the middle of the top row, do nothing. Only
	 * the hit rect's size is used, and the event coordinates are local to the pad.
	 */
	protected void managePadEditing(View view, final int padIdx,
			MotionEvent event) {
		int downAtPadX = (int) event.getX(), downAtPadY = (int) event.getY();

		PadButton padButton;
		if (view instanceof PadButton && !((PadButton) view).isEmpty()) {

			padButton = (PadButton) view;

			Rect dimensions = new Rect();
			padButton.getHitRect(dimensions);

			// for readability purpose
			int leftNeedBorderMax = (int) ((dimensions.right - dimensions.left) / 3.0f);
			int leftBorderMax = leftNeedBorderMax * 2;
			int topNeedBorderMax = (int) ((dimensions.bottom - dimensions.top) / 3.0f);
			int topBorderMax = topNeedBorderMax * 2;

			// Top left corner, starts dragging the sample to another pad
			if (downAtPadX <= leftNeedBorderMax
					&& downAtPadY <= topNeedBorderMax) {
				// This payload is read back by onPadDragEvent on the target pad; the pad itself is
				// passed as the drag's local state.
				Intent extra = new Intent();
				extra.putExtra("bankName", currentBankLoaded);
				extra.putExtra("padIdx", padIdx);
				ClipData clipData = ClipData.newIntent("", extra);
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						padButton);
				padButton.startDrag(clipData, shadowBuilder, padButton, 0);

			}
			// Bottom left corner, toggles looping of the sample
			else if (downAtPadX <= leftNeedBorderMax
					&& downAtPadY >= topBorderMax) {
				// The new value is the opposite of the pad's current looping flag, written to the
				// bank and to the engine.
				boolean newLooping = !padButton.isLooping();

				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);
				samplesManager.writeAndSetLoop(currentBankLoaded, playerIdx,
						padIdx, newLooping);

			}
			// Top right corner, deletes the sample
			else if (downAtPadX >= leftBorderMax
					&& downAtPadY <= topNeedBorderMax) {
				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);

				// The delete can report a different bank name; as in the other edits, a different
				// name means the pads are reloaded from it.
				String retBank = samplesManager.deleteSampleAndUnload(playerIdx,
						padIdx, currentBankLoaded);
				if (retBank != null && !retBank.equals(currentBankLoaded)) {
					loadBank(retBank, true);
				}
			}
			// Middle band, renames the pad
			else if (downAtPadY > topNeedBorderMax
					&& downAtPadY < topBorderMax) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getContext());
				LayoutInflater layoutInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (layoutInflater != null) {
					View dialogView = layoutInflater.inflate(
							R.layout.dialog_with_edit_text, null);
					builder.setTitle(R.string.rename_pad);
					builder.setView(dialogView);
					View vPlaylistOk = dialogView
							.findViewById(R.id.buttonOkCreatePlaylist);
					View vPlaylistCancel = dialogView
							.findViewById(R.id.buttonCancelCreatePlaylist);

					final EditText editText = (EditText) dialogView
							.findViewById(R.id.playlistNameField);
					// The field starts with the pad's current label.
					editText.setText(padButton.getText());

					final AlertDialog dialog = builder.create();
					vPlaylistOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String newTitleText = editText.getText().toString();
							// An empty name only closes the dialog, leaving the pad unchanged.
							if (newTitleText == null
									|| newTitleText.isEmpty()) {
								dialog.dismiss();
								return;
							}

							DjMixSamplesManager samplesManager = MixSession
									.getDjMixInstance().samplesManager(0);

							Pair<String, Boolean> result = samplesManager
									.renamePad(currentBankLoaded, newTitleText,
											padIdx);

							// The pair holds a bank name and a success flag. On success the dialog
							// closes and, if the bank name differs, the pads reload from it. On
							// failure the dialog stays open and the duplicate-name message is
							// shown.
							if (result.second) {
								dialog.dismiss();
								if (!result.first.equals(currentBankLoaded))
									loadBank(result.first, true);
							}

							else {
								AlertDialog alertD = new AlertDialog.Builder(
										getContext())
										.setMessage(
												R.string.a_pad_has_already_this_name)
										.setNeutralButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).create();
								alertD.show();

							}
						}
					});
					vPlaylistCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	}

	/**
	 * Action 0 adds a bank to the list and action 1 removes it; any other value is ignored. When
	 * the removed bank is the one on the pads, the first remaining bank row after the header is
	 * loaded, or loadBank is called with an empty name if only the header is left.
	 */
	@Override
	public void onSampleBankChanged(String bankName, int action) {
		switch (action) {
		case 0:
			if (bankAdapter != null) {
				bankAdapter.add(new Pair<String, Boolean>(bankName, false));
			}
			break;
		case 1:
			if (bankAdapter != null) {
				bankAdapter.remove(bankName);
			}
			if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
				if (mBankList != null) {
					if (mBankList.getCount() <= mBankList
							.getHeaderViewsCount()) {
						loadBank("", true);
					} else {
						bankName = (String) mBankList
								.getItemAtPosition(mBankList
										.getHeaderViewsCount());
						loadBank(bankName, true);
					}
				}
			}
			break;
		}
	}

	/**
	 * Renames the list entry. If the current bank is renamed, only the label and the saved
	 * preference change; the pads are not reloaded.
	 */
	@Override
	public void onSampleBankRenamed(String oldBankName, String newBankName) {
		if (bankAdapter != null) {
			bankAdapter.renameBank(oldBankName, newBankName);
		}

		if (currentBankLoaded != null
				&& currentBankLoaded.equals(oldBankName)) {
			currentBankLoaded = newBankName;
			mSamplerComboBox.setText(currentBankLoaded);
			saveBank(currentBankLoaded);
		}
	}

	/**
	 * Reacts only to the "sampler" pack. The reload loads the current bank's samples, which
	 * loadBank skipped before the purchase.
	 */
	@Override
	public void onSuccessTransaction(String sku) {
		if ("sampler".equals(sku)) {
			loadBank(currentBankLoaded, true);
			View vNotPurchasedLayout = findViewById(R.id.samplerNotPurchasedLayout);
			if (vNotPurchasedLayout != null)
				vNotPurchasedLayout.setVisibility(GONE);
		}
	}

	/**
	 * Updates a single pad of the current bank and loads its new sample into the engine. The name
	 * must contain a dot after its first character: "snare.wav" shows as "snare", while names like
	 * ".wav" or "snare" are ignored.
	 */
	@Override
	public void onSampleBankPadChanged(String bankName, int padIdx,
			String newPadName, boolean isLooped, double bpm) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
			if (mPadLayout != null) {
				View view = mPadLayout.getChildAt(padIdx);
				if (view != null && view instanceof PadButton) {
					PadButton pb = (PadButton) view;
					int idxPoint;
					String formatedPadName;
					if ((idxPoint = newPadName.lastIndexOf(".")) > 0) {
						formatedPadName = newPadName.substring(0, idxPoint);
						pb.setText(formatedPadName);

						DjMixSamplesManager samplesManager = MixSession
								.getDjMixInstance().samplesManager(0);

						if (samplesManager != null) {
							pb.setEmpty(false);
							samplesManager.loadSample(currentBankLoaded,
									newPadName, playerIdx, padIdx, isLooped,
									bpm);

							Drawable padButtonDrawablemap = pb.getBackground();
							if (padButtonDrawablemap instanceof SamplerPadDrawable) {
								((SamplerPadDrawable) padButtonDrawablemap)
										.setRecordMode(false);
								((SamplerPadDrawable) padButtonDrawablemap)
										.setEditMode(isInEditMode);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unloads the pad from the engine and empties it when the event concerns the current bank; an
	 * empty pad gets the record look if record mode is on.
	 */
	@Override
	public void onSampleBankPadRemoved(String bankName, int padIdx) {
		if (currentBankLoaded != null && currentBankLoaded.equals(bankName)) {
			if (mPadLayout != null) {
				DjMixSamplesManager samplesManager = MixSession
						.getDjMixInstance().samplesManager(0);
				if (samplesManager != null) {
					samplesManager.unloadSample(playerIdx, padIdx);
					View view = mPadLayout.getChildAt(padIdx);
					if (view != null && view instanceof PadButton) {
						PadButton pb = (PadButton) view;
						pb.setText("");
						pb.setEmpty(true);
						Drawable padButtonDrawablemap = pb.getBackground();
						if (padButtonDrawablemap instanceof SamplerPadDrawable) {
							((SamplerPadDrawable) padButtonDrawablemap)
									.setEditMode(false);
							((SamplerPadDrawable) padButtonDrawablemap)
									.setRecordMode(isInRecordMode);
						}
					}
				}
			}
		}
	}

	/**
	 * A pad that is playing and looping is stopped; any other tap sends PLAY, so one-shot samples
	 * restart. The engine slot comes from getSampleIndex with the deck and pad indices.
	 */
	private void switchSamplePadState(PadButton receverButton, int padIdx) {
		if (receverButton.isPlaying() && receverButton.isLooping()) {
			MixSession
					.getDjMixInstance()
					.player()
					.setPlayerState(
							DjMixSamplesManager.getSampleIndex(playerIdx,
									padIdx), IMixPlayer.PlayerState.STOP);
		} else {
			MixSession
					.getDjMixInstance()
					.player()
					.setPlayerState(
							DjMixSamplesManager.getSampleIndex(playerIdx,
									padIdx), IMixPlayer.PlayerState.PLAY);
		}
	}

	/**
	 * The new state is the opposite of the button's selected state, but it is only applied when no
	 * listener is set; a listener gets the button and the edit type and decides itself. The
	 * button's selected state is updated by setEditMode.
	 */
	public void switchEditionMode(View btn) {
		boolean isActivated = btn.isSelected();
		isActivated = !isActivated;

		if (mOnControlButtonSelectedListener != null) {
			mOnControlButtonSelectedListener.onControlButtonSelected(this,
					(TextView) btn, Control_Type.edit);
		} else {
			setEditMode(isActivated);
		}
	}

	/**
	 * Same routing as switchEditionMode, using the record type and setRecordMode.
	 */
	public void switchRecordMode(View btn) {
		boolean isActivated = btn.isSelected();
		isActivated = !isActivated;

		if (mOnControlButtonSelectedListener != null) {
			mOnControlButtonSelectedListener.onControlButtonSelected(this,
					(TextView) btn, Control_Type.record);
		} else {
			setRecordMode(isActivated);
		}
	}

	private void loadPreviousBank() {
		Log.i("cover", "loadPreviousBank");
		if (mBankList != null && bankAdapter != null) {
			if (bankAdapter.getCount() > 0) {
				int pos = bankAdapter.getBankIndex(currentBankLoaded);
				if (pos > 0) {
					pos--;
				} else {
					pos = bankAdapter.getCount() - 1;
				}
				loadBank((String) bankAdapter.getItem(pos), true);
			}
		}
	}

	private void loadNextBank() {
		if (mBankList != null && bankAdapter != null) {
			if (bankAdapter.getCount() > 0) {
				int pos = bankAdapter.getBankIndex(currentBankLoaded);
				if (pos < bankAdapter.getCount() - 1) {
					pos++;
				} else {
					pos = 0;
				}
				loadBank((String) bankAdapter.getItem(pos), true);
			}
		}
	}

	/**
	 * Detaches engine and samples-manager listeners before the session switches modes;
	 * modeHasChanged attaches them again.
	 */
	@Override
	public void modeWillChange() {
		unregisterNativeListeners();
		DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
				.samplesManager(0);
		if (samplesManager != null) {
			samplesManager.unregisterListener(this);
		}
	}

	/**
	 * Re-registers with the new session's samples manager, then rebuilds the controls, subscribes
	 * to engine values, and loads the deck's bank. initControls must precede loadFirstBank, which
	 * reads the rows it adds.
	 */
	@Override
	public void modeHasChanged() {
		DjMixSamplesManager samplesManager = MixSession.getDjMixInstance()
				.samplesManager(0);
		samplesManager.registerListener(this);
		initControls();
		registerNativeListeners();
		loadFirstBank();
	}
}
