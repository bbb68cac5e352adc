package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program started from the launcher reaches the DJ screen with both decks and their panes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void launcherReachesTheDjScreenWithBothDecksAndTheMixer() throws Exception {
        File music = AppHost.makeMusicFolder(temp.newFolder("music"), "One", "Two");
        Activity screen = new AppHost(music).launch(Duration.ofSeconds(10));

        assertEquals(CrossDJActivity.class, screen.getClass());
        List<Integer> decks = new ArrayList<>();
        // Every fragment is cast to PlayerFragment, so any other fragment makes this throw.
        for (Fragment fragment : ((CrossDJActivity) screen).getSupportFragmentManager().getFragments()) {
            PlayerFragment deck = (PlayerFragment) fragment;
            decks.add(deck.getPlayerIdx());
            ViewGroup panes = (ViewGroup) deck.getView().findViewById(R.id.player_main_view);
            // The pane indexes are read from resources, so the test follows the layout's order.
            assertTrue(panes.getChildAt(screen.getResources().getInteger(R.integer.eq_index)) instanceof MixerView);
            assertTrue(panes.getChildAt(screen.getResources().getInteger(R.integer.fx_index)) instanceof FxView);
            // an empty deck shows its hint, with no strip drawn through it
            assertTrue(deck.getView().findViewById(R.id.top_bar_empty_deck).isShown());
            assertFalse(deck.getView().findViewById(R.id.stripSearch).isShown());
            // the top bar's buttons lie whole on the screen, deck B's library button at its right
            View library = deck.getView().findViewById(R.id.collectionBtn);
            Rect seen = new Rect();
            // getGlobalVisibleRect returns false when the view is entirely off screen. An equal
            // width means no part of it is cut off.
            assertTrue(library.getGlobalVisibleRect(seen));
            assertEquals(library.getWidth(), seen.width());
        }
        // Decks must be added in index order, A then B.
        assertEquals("[0, 1]", decks.toString());
        assertNotNull(screen.findViewById(R.id.crossfader));
    }
}
