package com.evlevan.crossdj;

import com.evlevan.common.djmix.MixSession;

/**
 * The screens' handle on the automix deck: the deck a track is loaded on by hand becomes the
 * current deck of the session's automix engine (MixAutoEngine.setCurrentDeck).
 */
public class AutomixController {

    private static final AutomixController sInstance = new AutomixController();

    public static AutomixController getInstance() {
        return sInstance;
    }

    public void updatePlayerIndex(int playerIdx) {
        MixSession.getInstance().autoMixEngine().setCurrentDeck(playerIdx);
    }
}
