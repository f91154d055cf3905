package flashlight.led.flashlight.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * App and device descriptions for the feedback e-mail's subject.
 */
public final class AppID {

    private AppID() {
        throw new AssertionError();
    }

    /**
     * @return the installed version name, or an empty string if the package is not found
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
