package flashlight.led.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import flashlight.led.flashlight.service.TorchService;

/**
 * Receives the auto-off alarm that MainActivity sets for "off_tout" minutes and asks TorchService
 * to turn the torch off. The service then cancels the alarm and tells the main screen.
 */
public class AutoOffAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent offIntent = new Intent(context, TorchService.class);
        offIntent.putExtra("off", true);
        // The app may be in the background here. From Android O the service goes into the
        // foreground in its onCreate, as a foreground service start requires.
        ContextCompat.startForegroundService(context, offIntent);
    }
}
