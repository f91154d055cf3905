package flashlight.led.flashlight.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import flashlight.led.flashlight.R;

public class PrefsUtil {

    /**
     * Parallel to getPaletteNamesArray: index i in both arrays describes the same palette.
     */
    public static int[] getPaletteResArray() {

        return new int[]{
                R.drawable.main_gradient,
                R.drawable.woodland,
                R.drawable.carbone,
        };
    }

    public static String[] getPaletteNamesArray() {
        return new String[]{"Default", "Woodland", "Carbon"};
    }

    /**
     * Get current state of sound part of app from preference
     *
     * @param context Context
     * @return boolean true when the tick sound is on
     */
    public static boolean getSoundOnOffPref(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("sound_pref", false);
    }

    /**
     * Set new state of sound part of app in the preference
     *
     * @param isSoundOn boolean desired state of sound part of app
     * @param context     Context
     */
    public static void setSoundOnOffPref(Context context, boolean isSoundOn) {
        // Writes the same key the getter reads. The getter returns false when the key was never
        // set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sound_pref", isSoundOn).apply();
    }

    public static int getPaletteResource(Context context) {
        int[] palettes = getPaletteResArray();
        int paletteIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("palette", 0);
        // The stored "palette" index must be 0..2, or this throws ArrayIndexOutOfBoundsException.
        return palettes[paletteIndex];
    }

}
