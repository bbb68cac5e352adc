package com.evlevan.crossdj;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.evlevan.crossdj.utils.ThemeUtils;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.PlayerPaneButton;
import com.evlevan.crossdj.widgets.SamplerView;
import com.evlevan.crossdj.utils.CrossUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for manipulating player's underview
 * It is used to handle Equalizers Locator and effects
 */

public class SimpleSlidingOverlay {

    /**
     * Context used to read the layout flag and the child indexes of the underview from resources.
     */
    protected Context mContext;

    /**
     * Child indexes inside each CrossAnimator, read from integer resources in init(). mPlayerIndex
     * is the resting child: "closed" means this one is displayed.
     */
    protected int mPlayerIndex;
    protected int mEqIndex;
    protected int mLocatorLoopIndex;
    protected int mFxIndex;
    protected int mSamplerIndex;

    /**
     * Child currently displayed for player 0 (left) and for any other player (right). Both start
     * at mPlayerIndex.
     */
    protected int mCurrentIndexLeft;
    protected int mCurrentIndexRight;

    protected boolean mIsTabletLayout;

    protected CrossAnimator mContainerViewLeft;
    protected CrossAnimator mContainerViewRight;

    /**
     * Switch buttons of every pane that has been attached. Each button carries its view index and,
     * optionally, the player it belongs to.
     */
    protected List<PlayerPaneButton> mAdditionalViewsButtons = new ArrayList<>();


    public SimpleSlidingOverlay(Context context) {
        init(context);
    }

    /**
     * Attached switch buttons for footer, like locator/loop etc
     * It is used to handle all automatic visibility of locator/loop etc when we click a switch button
     * @param switchPaneLayout = view where all footer switch buttons are
     * @param layoutChangeListener = optional listener, associated to layout changes if needed
     * @param optionalPlayerIdx = if we need to handle a given switch button, used to detect player it belongs
     */
    public void findSwitchButtons(Context context, View switchPaneLayout, View.OnLayoutChangeListener layoutChangeListener,
                                  int optionalPlayerIdx) {

        // With a player index, only that player's buttons are dropped, so buttons already
        // registered for the other player survive a re-attach. Without one, the whole list is
        // rebuilt.
        if (optionalPlayerIdx >= 0) {

            int viewButtonSize = mAdditionalViewsButtons.size();
            List<PlayerPaneButton> tempList = new ArrayList<>();

            for (int i = 0; i < viewButtonSize; i++) {
                PlayerPaneButton btn = mAdditionalViewsButtons.get(i);
                int belongToPlayerIdx = mAdditionalViewsButtons.get(i).getPlayerBelonging();
                if (belongToPlayerIdx != optionalPlayerIdx) {
                    tempList.add(btn);
                }
            }

            // A new list replaces the old one instead of being edited in place. The loop above
            // reads the old list by index while filtering it.
            mAdditionalViewsButtons = tempList;

        } else {
            mAdditionalViewsButtons.clear();
        }


        // Any of these ids may be missing from a given footer layout. computeAdditionnalSwitchBtn
        // ignores null buttons.
        PlayerPaneButton mixBtn = (PlayerPaneButton) switchPaneLayout.findViewById(R.id.switch_eq_btn);

        PlayerPaneButton locBtn = (PlayerPaneButton) switchPaneLayout.findViewById(R.id.switch_loc_loop_btn);

        PlayerPaneButton fxBtn = (PlayerPaneButton) switchPaneLayout.findViewById(R.id.switch_fx_btn);

        PlayerPaneButton samplerBtn = (PlayerPaneButton) switchPaneLayout.findViewById(R.id.switch_sampler_btn);

        // Binds each button to the child index it opens, so clicks and setActiveEffectOnPane can
        // match buttons by view index.
        computeAdditionnalSwitchBtn(mixBtn, mEqIndex, layoutChangeListener, optionalPlayerIdx);
        computeAdditionnalSwitchBtn(locBtn, mLocatorLoopIndex, layoutChangeListener, optionalPlayerIdx);
        computeAdditionnalSwitchBtn(fxBtn, mFxIndex, layoutChangeListener, optionalPlayerIdx);
        computeAdditionnalSwitchBtn(samplerBtn, mSamplerIndex, layoutChangeListener, optionalPlayerIdx);

        if (fxBtn != null && ThemeUtils.sRobotoBoldItalicTf != null) {
            fxBtn.setTypeface(ThemeUtils.sRobotoBoldItalicTf);
        }
    }

    /**
     * Handle active effect if there are
     * @param playerIdx = player concerned by this pane
     * @param eventTypeIndex = type of pane event to specify which specific button to handle
     * @param isActive = to deactivate or activate button effect graphically
     */
    public void setActiveEffectOnPane(int playerIdx, int eventTypeIndex, boolean isActive) {

        // Every registered button with this view index is updated, whichever pane it sits in. The
        // player index is passed on to the button.
        int additionalbtnsSize = mAdditionalViewsButtons.size();

        for (int i = 0; i < additionalbtnsSize; i++) {
            PlayerPaneButton playerPaneButton = mAdditionalViewsButtons.get(i);
            if (playerPaneButton.getViewIndex() == eventTypeIndex) {
                playerPaneButton.setPartActive(playerIdx, isActive);
            }
        }
    }

    /**
     * Add/handle some value if needed for switch button: listener, view index, player belonging index
     * @param switchBtn = specific button to handle
     * @param viewIndex = id of child to display when pressing the switch button
     * @param layoutChangeListener = change listener when layout change if needed
     * @param optionalPlayerIdx = used to link a player to its specific button
     */
    protected void computeAdditionnalSwitchBtn(PlayerPaneButton switchBtn, int viewIndex,
                                               View.OnLayoutChangeListener layoutChangeListener, int optionalPlayerIdx) {
        // A missing button is skipped, so callers can pass the result of findViewById directly.
        if (switchBtn != null) {
            if (layoutChangeListener != null) {
                switchBtn.addOnLayoutChangeListener(layoutChangeListener);
            }
            // The button is registered before its view index is set. Callers must keep the list
            // filtered first (see findSwitchButtons), or the same button is added twice.
            mAdditionalViewsButtons.add(switchBtn);
            switchBtn.setViewIndex(viewIndex);
            // A negative index leaves the button's previous player belonging unchanged.
            if (optionalPlayerIdx >= 0) {
                switchBtn.setPlayerBelonging(optionalPlayerIdx);
            }

            // Subclasses that return a touch listener take over switching completely, and no click
            // listener is installed. The default click handling only applies when this returns
            // null.
            View.OnTouchListener switchTouchListener = getSwitchTouchListener();
            if (switchTouchListener == null) {
                switchBtn.setOnClickListener(mSimpleOnSwitchClickListener);
            }
            else {
                switchBtn.setOnTouchListener(switchTouchListener);
            }
        }
    }

    /**
     * Returns the proper listener for handling the switch button when going from a specific view to another:
     * locator view to fx view etc
     * @return View.OnTouchListener
     */
    protected View.OnTouchListener getSwitchTouchListener(){
        // Null selects the plain click behaviour of mSimpleOnSwitchClickListener.
        return null;
    }

    /**
     * Listener to handle switch button for all default views
     */
    protected View.OnClickListener mSimpleOnSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the listener is only installed on PlayerPaneButton views, as done in
            // computeAdditionnalSwitchBtn.
            PlayerPaneButton playerPaneBtn = (PlayerPaneButton) v;
            int playerIdx = playerPaneBtn.getPlayerBelonging();
            // Buttons with no player belonging (negative) do nothing on click.
            if (playerIdx >= 0) {
                int numChildren = mAdditionalViewsButtons.size();
                for (int i = 0; i < numChildren; i++) {
                    PlayerPaneButton playerBtn = mAdditionalViewsButtons.get(i);
                    // All of this player's buttons are first drawn as closed. Only the newly
                    // opened one is then marked open, so at most one appears open per player.
                    if (playerBtn.getPlayerBelonging() == playerIdx) {
                        playerBtn.setPartOpened(CrossUtils.BOTH, false);
                    }
                }
                int currentIndex = playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight;
                // Clicking the button of the pane already shown closes it by going back to the
                // resting child, and the button stays drawn as closed.
                if (playerPaneBtn.getViewIndex() != currentIndex) {
                    toggleExclusiveView(playerPaneBtn.getViewIndex(), playerIdx);
                    playerPaneBtn.setPartOpened(CrossUtils.BOTH, true);
                } else {
                    SimpleSlidingOverlay.this.toggleExclusiveView(mPlayerIndex, playerIdx);
                }

            }
        }
    };

    /**
     * Attach containers of the underview to the proper listener to handle it: eq, fx, locator/loops, sampler
     * @param playerIdx = player to attach
     * @param container = specific view to handle as a listener
     * @param inflater = layout inflater useful to specifically inflate layout into view
     */
    public void setSlidingContainer(int playerIdx, CrossAnimator container, LayoutInflater inflater) {

        // Player 0 is the left container and any other index is the right one, matching
        // mCurrentIndexLeft and mCurrentIndexRight.
        if (playerIdx == 0) {
            mContainerViewLeft = container;
        } else {
            mContainerViewRight = container;
        }
        container.setPlayerIdx(playerIdx);
        // The container is flagged uninitialized while children are added and flagged initialized
        // again only after all four views are in place.
        container.setIsInitialized(false);
        container.setVinylViewIndex(mPlayerIndex);

        LocatorLoopView locatorLoopView = (LocatorLoopView) inflater.inflate(R.layout.locator_loop_view, container, false);
        locatorLoopView.setPlayerIdx(playerIdx);
        // Children are inserted at their resource indexes, so the insertion order matters. Each
        // addView index must not exceed the current child count when it is called. Example:
        // indexes locator 1, eq 2, fx 3, sampler 4 after an existing child 0 work in this order.
        container.addView(locatorLoopView, mLocatorLoopIndex);

        int mixer_view_id = R.layout.mixer_view;


        MixerView mixerView = (MixerView) inflater.inflate(mixer_view_id, container, false);
        mixerView.setPlayerIdx(playerIdx);
        container.addView(mixerView, mEqIndex);

        // The sampler view is inflated here but added last, after the fx view, so that
        // mSamplerIndex is valid at insertion time.
        SamplerView samplerView = (SamplerView) inflater.inflate(R.layout.sampler_view, container, false);
        samplerView.setPlayerIdx(playerIdx);

        FxView fxView = (FxView) inflater.inflate(R.layout.fx_view, container, false);
        fxView.setPlayerIdx(playerIdx);
        container.addView(fxView, mFxIndex);

        container.addView(samplerView, mSamplerIndex);

        container.setIsInitialized(true);
        // Starts on the resting child without animation, consistent with mCurrentIndex* being
        // reset to mPlayerIndex in init().
        container.setDisplayedChildWithoutAnimation(mPlayerIndex);
    }

    protected void init(Context context) {
        mContext = context;
        // Check if the inflated layout is the tablet layout

        mIsTabletLayout = mContext.getResources().getBoolean(R.bool.isLayoutTablet);

        // These indexes must match the order the children end up in within setSlidingContainer,
        // since getMixer and toggling rely on them.
        mPlayerIndex = mContext.getResources().getInteger(R.integer.player_index);
        mEqIndex = mContext.getResources().getInteger(R.integer.eq_index);
        mFxIndex = mContext.getResources().getInteger(R.integer.fx_index);
        mLocatorLoopIndex = mContext.getResources().getInteger(R.integer.locator_loop_index);
        mSamplerIndex = mContext.getResources().getInteger(R.integer.sampler_index);

        mCurrentIndexLeft = mPlayerIndex;
        mCurrentIndexRight = mPlayerIndex;
    }

    /**
     * From a specific view and player, set the proper underview, based on its given index
     * @param index = child index of the underview to display, or to close if already displayed
     * @param playerIdx = player whose underview is toggled
     * @return true if the index was valid and the view toggled, else false
     */
    public boolean toggleExclusiveView(int index, int playerIdx) {

        boolean toggled = false;
        if (playerIdx == 0) {
            if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
                return toggled;
            }

            if (mCurrentIndexLeft == index) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = index;
            }
            mContainerViewLeft.setDisplayedChild(mCurrentIndexLeft);
        } else {
            if (index < 0 || index >= mContainerViewRight.getChildCount()) {
                return toggled;
            }

            if (mCurrentIndexRight == index) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = index;
            }
            mContainerViewRight.setDisplayedChild(mCurrentIndexRight);
        }
        return true;
    }


    /**
     * Same toggle as toggleExclusiveView but without animation. Player index 10 applies it to both
     * containers, 0 to left, 1 to right. Any other value changes nothing and still returns true.
     */
    public boolean toggleExclusiveViewWithNoAnimation(int index, int playerIdx) {
        boolean toggled = true;


        if (playerIdx == 0 || playerIdx == CrossUtils.BOTH) {
            if (index < 0 || index >= mContainerViewLeft.getChildCount()) {
                return false;
            }

            if (mCurrentIndexLeft == index) {
                mCurrentIndexLeft = mPlayerIndex;
            } else {
                mCurrentIndexLeft = index;
            }
            mContainerViewLeft.setDisplayedChildWithoutAnimation(mCurrentIndexLeft);
        }
        if (playerIdx == 1 || playerIdx == CrossUtils.BOTH) {
            // With index 10, the left side may already have been toggled when the right side's
            // range check fails and false is returned.
            if (index < 0 || index >= mContainerViewRight.getChildCount()) {
                return false;
            }

            if (mCurrentIndexRight == index) {
                mCurrentIndexRight = mPlayerIndex;
            } else {
                mCurrentIndexRight = index;
            }
            mContainerViewRight.setDisplayedChildWithoutAnimation(mCurrentIndexRight);
        }

        return toggled;
    }

    /**
     * Check if the pane related to this player has to be closed
     * @param playerIdx = player to close overview
     * @return true if there was actually a pane to close, or false of not closable
     */
    public boolean closePaneIfNeeded(int playerIdx) {
        boolean closed = false;
        // Any player index other than 0 reads the right-hand state.
        int currentIndex = playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight;
        if (currentIndex != mPlayerIndex) {
            int numChildren = mAdditionalViewsButtons.size();
            for (int i = 0; i < numChildren; i++) {
                PlayerPaneButton playerBtn = mAdditionalViewsButtons.get(i);
                if (playerBtn.getPlayerBelonging() == playerIdx) {
                    // Passes the same value 10 that the click listener uses when drawing buttons
                    // closed.
                    playerBtn.setPartOpened(CrossUtils.BOTH, false);
                }
            }
            // Passing mPlayerIndex while another child is shown switches back to the resting
            // child.
            toggleExclusiveView(mPlayerIndex, playerIdx);
            closed = true;
        }
        return closed;
    }

    /**
     * Get mixer related to its child index, using parent container and no other check
     * @param playerIdx = player to get the pane view
     * @return MixerView: can be null if there is no such mixer, else it returns the mixer
     */
    public MixerView getMixer(int playerIdx) {
        CrossAnimator containerView = playerIdx == 0 ? mContainerViewLeft : mContainerViewRight;
        // Returns null before setSlidingContainer has been called for that side. The cast assumes
        // the mixer was inserted at mEqIndex.
        return containerView ==null ? null : (MixerView) containerView.getChildAt(mEqIndex);
    }

    /**
     * Call specific view by setting proper pressing states and opening view
     * @param viewIndex = id of the clicked button/view, we want to display
     * @param playerIdx = player for this pane handler
     */
    public void callSpecificViewWithNoAnimation(int viewIndex, int playerIdx) {
        // Every registered button is updated for the given player, so exactly the buttons with
        // this view index show as opened.
        for (PlayerPaneButton btn : mAdditionalViewsButtons) {
            if (btn.getViewIndex() == viewIndex) {
                btn.setPartOpened(playerIdx, true);
            } else {
                btn.setPartOpened(playerIdx, false);
            }
        }

        // Toggling an already displayed view would close it. The check keeps a request for the
        // current view from hiding it.
        if (CrossUtils.BOTH == playerIdx) {
            if (!hasAllCurrentView(viewIndex, 0)) {
                toggleExclusiveViewWithNoAnimation(viewIndex, 0);
            }
            if (!hasAllCurrentView(viewIndex, 1)) {
                toggleExclusiveViewWithNoAnimation(viewIndex, 1);
            }
        } else if (!hasAllCurrentView(viewIndex, playerIdx)) {
            toggleExclusiveViewWithNoAnimation(viewIndex, playerIdx);
        }
        //else it means the view was already opened so we keep displaying it
    }

    /**
     * Useful for checking equality of view, opened for both players or for a single player
     * @param viewIndex = index of view we are checking
     * @param playerIdx = player we want to check its view equality with viewIndex
     * @return true if all same view, or false if different
     */
    public boolean hasAllCurrentView(int viewIndex, int playerIdx) {
        boolean all = true;

        // For 10 (both players), true only if both sides already show viewIndex. Example: left 2,
        // right 0, viewIndex 2 gives false.
        if (CrossUtils.BOTH == playerIdx) {
            if (viewIndex != mCurrentIndexLeft || viewIndex != mCurrentIndexRight) {
                all = false;
            }
        } else if (viewIndex != (playerIdx == 0 ? mCurrentIndexLeft : mCurrentIndexRight)) {
            all = false;
        }
        return all;
    }
}
