/*
 * Hosts the settings fragment as the whole content of the screen. Back presses and the action
 * bar's home button go to the fragment, and the activity finishes directly only when there is no
 * fragment. Activity results go first to the app's in-app billing manager. On LG devices running
 * Jelly Bean or earlier, the hardware menu key is intercepted and the options menu is opened by
 * hand.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MenuItem;

public class SettingsActivity extends Activity {


    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created before the transaction so it is available to the back, home and
        // theme handlers.
        mSettingsFragment = new SettingsFragment();
new FireBaseAdclass().DistributAds(SettingsActivity.this);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, mSettingsFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionSelected;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is handled exactly like a back press.
                if (mSettingsFragment != null) {
                    mSettingsFragment.onBackPressed();
                } else {
                    finish();
                }
                optionSelected = true;
                break;
            default:
                optionSelected = super.onOptionsItemSelected(item);
                break;
        }

        return optionSelected;

    }

    /**
     * This uses the fragment created in onCreate, so it must not be called before onCreate.
     */
    public void putThemeChangeIfNeeded(Intent data) {
        mSettingsFragment.putThemeChange(data);
    }

    @Override
    public void onBackPressed() {
        if (mSettingsFragment != null) {
            mSettingsFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager returns true when it consumed the result; only otherwise is the
        // default handling used.
        if(!CrossDJApplication.iabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key-down event is consumed on matching devices so that only the key-up opens the
        // menu.
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean result;

        if (mightCrash(keyCode)) {
            openOptionsMenu();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    /**
     * All three must hold: the menu key, the brand "LGE" in any letter case, and SDK level 16 or
     * lower.
     */
    private boolean mightCrash(int keyCode) {
        return (keyCode == KeyEvent.KEYCODE_MENU
                && "LGE".equalsIgnoreCase(Build.BRAND)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN);
    }
}
