/*
 * Stores two ad-related flags, non-personalized ads and the ad-free purchase, in a private
 * preferences file; PaymentActivity writes the ad-free flag after a confirmed payment.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager
{


    Context _context;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "ad_consent";
    private static final String IS_NonPersonalize = "npa";
    private static final String IS_AdFree = "adf";


    public PrefManager(Context context)
    {
        this._context = context;
        pref = this._context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // A single editor is reused for every write made through this instance.
        editor = pref.edit();
    }


    public void setNonPersonalize(boolean value) {
        editor.putBoolean(IS_NonPersonalize, value);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();

    }

    public boolean isNonPersonalizeAds() {
        // Returns true until a value has been stored.
        return pref.getBoolean(IS_NonPersonalize, true);


    }
    public void setAdFreeVersion(boolean value) {
        editor.putBoolean(IS_AdFree, value);
        editor.commit();

    }




    public boolean isAdFreeVersion() {
        // Returns false until a purchase has been recorded.
        return pref.getBoolean(IS_AdFree, false);


    }



}
