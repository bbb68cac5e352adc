package com.evlevan.crossdj;

import android.support.v7.app.ActionBar;

/**
 * What a library screen offers its host: titles, back navigation and the commands of a
 * controller (move the selection, load the selected track in a deck, select).
 */
public interface CrossFragmentInterface {

    void generateTitleAndSubtitle(ActionBar actionBar);

    /**
     * @return true when the fragment handled back itself
     */
    boolean performBackOperation();

    int getFirstVisibleIndex();

    void performNavigation(int value);

    void performLoadInDeck(int value);

    void performSelection(int value);
}
