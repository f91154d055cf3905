/*
 * Checks and requests the camera runtime permission for an activity. The two request methods ask
 * directly with request code 0, whose result reaches the activity's permission callback, and
 * differ only after an earlier denial: one shows a dialog whose OK button then asks, the other
 * only shows a toast.
 */
package flashlight.led.flashlight.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import flashlight.led.flashlight.R;

/**
 * The Activity permission methods called below exist only from API 23.
 */
@TargetApi(23)
public final class PermissionUtils {

    private PermissionUtils() {
        // Throwing also stops construction through reflection, since the class holds only static
        // helpers.
        throw new AssertionError();
    }

    // Camera
    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

    public static boolean hasCameraPermissions(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(@NonNull final Activity activity) {
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.permissions);
            // Not cancelable, so dismissing the dialog always goes through OK and issues the
            // request.
            builder.setCancelable(false);
            builder.setMessage(R.string.permission_rationale_camera);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.requestPermissions(PERMISSION_CAMERA, 0);
                }
            });
            builder.show();
        } else {
            activity.requestPermissions(PERMISSION_CAMERA, 0);
        }
    }

    public static void requestCameraPermissions(@NonNull final Activity activity) {
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // This branch only explains; no permission request is made here.
            Toast.makeText(activity, R.string.permission_rationale_camera, Toast.LENGTH_LONG).show();
        } else {
            activity.requestPermissions(PERMISSION_CAMERA, 0);
        }
    }

}
