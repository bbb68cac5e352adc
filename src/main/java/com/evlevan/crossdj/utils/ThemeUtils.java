/*
 * Holds process-wide colour state for two players, A (index 0) and B (index 1), in static fields.
 * initPlayerThemes must run first. It reads each player's theme index from default shared
 * preferences and maps it through sColorThemes to a style. It then caches that style's main and
 * pad gradient colours, stores the indices back, and loads a bold-italic typeface. The getters
 * serve the cached values by player index, with fixed fallbacks for other indices. Before
 * initialization the cached colours are 0 and the typeface is null.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.evlevan.crossdj.R;

public final class ThemeUtils {

    public static Typeface sRobotoBoldItalicTf;

    /**
     * Style ids used until initPlayerThemes replaces them with the ones chosen in preferences.
     */
    public static int sPlayerAThemeStyle = R.style.CrossDJTheme_Orange;
    public static int sPlayerBThemeStyle = R.style.CrossDJTheme_Red;


    public static final String PLAYER_A_STYLE_KEY = "player_a_color";
    public static final String PLAYER_B_STYLE_KEY = "player_b_color";

    private static int sPlayerAColor, sPlayerBColor;
    private static int sPlayerABrightGradient, sPlayerADarkGradient;
    private static int sPlayerBBrightGradient, sPlayerBDarkGradient;

    public static void initPlayerThemes(Context context) {
// read the preferences to select theme for players
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Indices are stored as strings; a non-numeric stored value throws NumberFormatException.
        int playerATheme = Integer.parseInt(sharedPrefs.getString(PLAYER_A_STYLE_KEY, "0"));
        int playerBTheme = Integer.parseInt(sharedPrefs.getString(PLAYER_B_STYLE_KEY, "1"));

        // SparseArray.get returns null for a missing key, so an index outside 0 to 6 fails here
        // with a NullPointerException.
        sPlayerAThemeStyle = ThemeUtils.sColorThemes.get(playerATheme).themeStyleId;
        sPlayerBThemeStyle = ThemeUtils.sColorThemes.get(playerBTheme).themeStyleId;

        // init attrs to get player theme
// get attrs for each theme
        TypedArray ta = context.obtainStyledAttributes(ThemeUtils.sColorThemes.get(playerATheme).themeStyleId,
                R.styleable.PlayerTheme);
        // Attributes the style does not define fall back to white.
        sPlayerAColor = ta.getColor(R.styleable.PlayerTheme_mainColor, Color.WHITE);
        sPlayerABrightGradient = ta.getColor(R.styleable.PlayerTheme_brightGradient, Color.WHITE);
        sPlayerADarkGradient = ta.getColor(R.styleable.PlayerTheme_darkGradient, Color.WHITE);
        // The TypedArray is recycled before ta is reused for player B.
        ta.recycle();

        ta = context.obtainStyledAttributes(ThemeUtils.sColorThemes.get(playerBTheme).themeStyleId,
                R.styleable.PlayerTheme);
        sPlayerBColor = ta.getColor(R.styleable.PlayerTheme_mainColor, Color.WHITE);
        sPlayerBBrightGradient = ta.getColor(R.styleable.PlayerTheme_brightGradient, Color.WHITE);
        sPlayerBDarkGradient = ta.getColor(R.styleable.PlayerTheme_darkGradient, Color.WHITE);
        ta.recycle();

        // Writing the indices back stores the defaults on first launch, so later preference reads
        // see explicit values.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PLAYER_A_STYLE_KEY, String.valueOf(playerATheme));
        editor.putString(PLAYER_B_STYLE_KEY, String.valueOf(playerBTheme));
        editor.commit();

        sRobotoBoldItalicTf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
    }

    public static int getPlayerColor(int playerIdx) {
        switch (playerIdx) {
            case 0:
                return sPlayerAColor;
            case 1:
                return sPlayerBColor;
            default:
                return Color.WHITE;
        }
    }

    public static int getDarkerPlayerColor(int playerIdx, float percent) {
        // Each RGB channel is divided by 1 + percent. With percent 0.5, a red channel of 240
        // becomes 160. Alpha is kept, percent 0 returns the colour unchanged, and other indices
        // darken white.
        float coef = 1f / (1f + percent);
        int sampleColor = Color.WHITE;
        switch (playerIdx) {
            case 0:
                sampleColor = sPlayerAColor;
                break;
            case 1:
                sampleColor = sPlayerBColor;
                break;
            default:
                break;
        }

        return Color.argb(Color.alpha(sampleColor),
                (int) (Color.red(sampleColor) * coef),
                (int) (Color.green(sampleColor) * coef),
                (int) (Color.blue(sampleColor) * coef));
    }

    public static int getBrighterPlayerColor(int playerIdx, float percent) {
        // Shrinks each channel's distance from 255. With percent 1 the coefficient is 0.5, so a
        // channel of 100 becomes 255 - (int)(155 * 0.5) = 178.
        float coef = 1f / (1f + percent);
        int sampleColor = Color.WHITE;
        switch (playerIdx) {
            case 0:
                sampleColor = sPlayerAColor;
                break;
            case 1:
                sampleColor = sPlayerBColor;
                break;
            default:
                break;
        }

        return Color.argb(Color.alpha(sampleColor),
                0xFF - (int) ((0xFF - Color.red(sampleColor)) * coef),
                0xFF - (int) ((0xFF - Color.green(sampleColor)) * coef),
                0xFF - (int) ((0xFF - Color.blue(sampleColor)) * coef));
    }


    public static int getPadBrightGradientColor(int playerIdx) {
        switch (playerIdx) {
            case 0:
                return sPlayerABrightGradient;
            case 1:
                return sPlayerBBrightGradient;
            // Index 10 gets one fixed opaque grey for both gradient ends; any other index yields
            // 0, which is fully transparent.
            case 10:
                return 0xff6a6d73;
            default:
                return 0x0;
        }
    }

    public static int getPadDarkGradientColor(int playerIdx) {
        switch (playerIdx) {
            case 0:
                return sPlayerADarkGradient;
            case 1:
                return sPlayerBDarkGradient;
            case 10:
                return 0xff6a6d73;
            default:
                return 0x0;
        }
    }

    /**
     * Maps a stored preference index to a theme style and the string resource naming it; the
     * static block fills indices 0 to 6.
     */
    public static final SparseArray<ThemeDesc> sColorThemes;

    static {
        sColorThemes = new SparseArray<ThemeDesc>();
        sColorThemes.append(0, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Orange, R.string.orange));
        sColorThemes.append(1, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Blue, R.string.blue));
        sColorThemes.append(2, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Yellow, R.string.yellow));
        sColorThemes.append(3, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Red, R.string.red));
        sColorThemes.append(4, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Purple, R.string.purple));
        sColorThemes.append(5, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Green, R.string.green));
        sColorThemes.append(6, new ThemeUtils.ThemeDesc(R.style.CrossDJTheme_Pink, R.string.pink));
    }

    /**
     * Immutable pair of a theme style resource id and its display-name string resource id.
     */
    public static final class ThemeDesc {
        public final int themeStyleId;
        public final int themeDescId;

        public ThemeDesc(int themeStyleId, int themeDescId) {
            this.themeStyleId = themeStyleId;
            this.themeDescId = themeDescId;
        }
    }
}
