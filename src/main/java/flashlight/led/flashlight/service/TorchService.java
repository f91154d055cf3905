package flashlight.led.flashlight.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import flashlight.led.flashlight.AutoOffAlarmReceiver;
import flashlight.led.flashlight.Constants;
import flashlight.led.flashlight.MainActivity;
import flashlight.led.flashlight.R;
import flashlight.led.flashlight.bus.BusProvider;
import flashlight.led.flashlight.bus.PersistenceChangeEvent;
import flashlight.led.flashlight.bus.ToggleRequestEvent;
import flashlight.led.flashlight.core.CameraMTorch;
import flashlight.led.flashlight.core.CameraTorch;
import flashlight.led.flashlight.core.Torch;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Camera torch service. State is changed from start intents, from bus events and from Timer
 * threads (strobe and SOS), all working on the same torch and isFlashON fields.
 */
public final class TorchService extends Service {

    private String TAG = this.getClass().getSimpleName();
    // Notification ID to identify the notification
    private static final int ONGOING_NOTIFICATION_ID = 10001;
    // SharedPreferences object
    private SharedPreferences prefs;
    // Torch object to handle camera
    private Torch torch;
    // Strobo interval in ms and its bounds
    int CUR_INTERVAL;
    /**
     * Strobe period bounds in ms. Mode 9 gives exactly MIN_INTERVAL in the formula in toggleTorch.
     */
    int MAX_INTERVAL = 2000;
    int MIN_INTERVAL = 300;
    // whether the service is in foreground or not
    private boolean foreground;
    /**
     * Counts the toggles within one SOS letter. Six toggles make three flashes and leave isFlashON
     * where it started.
     */
    private int SOS_COUNTER = 0;
    private Timer stroboTimer;
    private final Bus bus = BusProvider.getBus();
    private boolean isFlashON = false;
    private boolean persist = false;
    private int flashMode;
    private boolean isSwitched = false;

    /**
     * Service built-in method. Called when the Service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate: ");

        // Get SharedPreferences object
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // init camera
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            torch = new CameraMTorch(this);
        else
            torch = new CameraTorch();
        try {
            torch.init();
        } catch (IllegalStateException e) {
            die(getString(R.string.error_camera_unavailable));
        }

        bus.register(this);


        // On Android O and later the notification is posted at creation, before any torch request.
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(ONGOING_NOTIFICATION_ID, getServiceNotification(persist, isSwitched));
        }
    }

    /**
     * Service built-in method. Called when the Service is started.
     * Launch toggleTorch
     *
     * @param intent  Intent containing the command, may be null
     * @param flags   int flags
     * @param startId int startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: ");
        // A null intent needs no action, and the service must not be recreated.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // check the intent to determine whether we need to go ON or OFF
        if (intent.getBooleanExtra("off", false)) {
            // if received correct OFF intent, turn off flashlight

            // reset the stored switch-on time
            prefs.edit().putLong("last_on", 0).apply();

            // cancel the pending auto off alarm, if a finite timeout is set
            if (prefs.getInt("off_tout", 5) <= 60) {
                // Cancelling only works if this PendingIntent matches the one used to schedule the
                // alarm: same request code 0 and same receiver component.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this, 0, new Intent(this, AutoOffAlarmReceiver.class), 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
                pendingIntent.cancel();

            }
            // turn off the flashlight
            toggleTorch(false, persist, prefs.getInt("svd_pos", 2817) % 11);
            sendBroadcast(new Intent("flashlight.led.flashlight.updatebroadcast"));
        }
        // Checked after the "off" branch, so an intent carrying both extras switches off first and
        // then back on.
        if (intent.hasExtra("auto_on")) {
            persist = intent.getBooleanExtra("persistence", false);
            flashMode = intent.getIntExtra("mode", 1);
            toggleTorch(true, persist, flashMode);

        }

        // Don't restart the service if it was killed by system
        return START_NOT_STICKY;
    }

    /**
     * Service built-in method. Called when the Service is stopped.
     * Turn off the flashlight and release the service
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: start");

        // Stop strobo timer if it's running
        stopStroboTimer();

        // Stop the service from foreground status
        if (foreground) {
            exitForeground();
        }

        // The torch can be null here if onCreate failed.
        if (torch != null && torch.isOn()) {
            try {
                torch.toggle(false); // Turn off the torch if it's still on
            } catch (IllegalStateException e) {
                // ignored, the service is being destroyed anyway
            }
        }
        if (torch != null) {
            torch.tearDown(); // Release the torch if it still exists
            torch = null; // Clear reference
        }
        bus.unregister(this);

        super.onDestroy();
        Log.e(TAG, "onDestroy: end");
    }

    /**
     * Start the service into foreground
     */

    private void goForeground(boolean switchOn) {
        foreground = true;
        startForeground(ONGOING_NOTIFICATION_ID, getServiceNotification(persist, switchOn));
    }

    /**
     * Stop the service from foreground
     */
    private void exitForeground() {
        foreground = false;
        stopForeground(true);
    }


    /**
     * Turn foreground ON or OFF
     */
    private void updateNotification(boolean persist, boolean switchOn) {

        Log.e(TAG, "updateNotification: persist=" + persist + ", switchOn=" + switchOn);
        this.persist = persist;
        // Before Android O the service stays in foreground only when persistence is on. From O
        // onward it always stays there, so the notification survives an OFF request.
        if (persist || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            goForeground(switchOn);
        } else {
            exitForeground();
        }
    }

    /**
     * Turn the flashlight ON or OFF using the Torch object
     *
     * @param isPersistence boolean
     * @param reqState      boolean turn torch ON or OFF?
     */

    private void toggleTorch(boolean reqState, boolean isPersistence, int reqMode) {
        Log.e(TAG, "toggleTorch: reqState=" + reqState + ", isPersistence=" + isPersistence + ", reqMode=" + reqMode);
        // Set before the toggle so that a failure below can clear it. It drives the notification's
        // chronometer and the OFF action.
        isSwitched = reqState;
        // Any running strobe or SOS timer is cancelled first, so that two timers never drive the
        // torch at once.
        stopStroboTimer();

        if (reqState) { // new state - ON
            if (reqMode == 0) { //  SOS mode
                startSOS();
            } else if (reqMode == 1) {
                // just turn Flashlight ON
                try {
                    torch.toggle(true);
                } catch (IllegalStateException e) {
                    isSwitched = false;
                    die(getString(R.string.error_flash_unavailable));
                }
            } else {
                // Strobo mode
                // interval shrinks from MAX_INTERVAL towards MIN_INTERVAL as the mode grows

                CUR_INTERVAL = (MIN_INTERVAL - MAX_INTERVAL) * reqMode
                        / 9 + MAX_INTERVAL;

                // Create timer to flash torchService instance on and off with needed interval
                final Timer timer = stroboTimer = new Timer();
                stroboTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (TorchService.this) {
                            // A run that waited while stopStroboTimer cancelled its timer ends here.
                            if (timer != stroboTimer) return;
                            try {
                                // Runs on the Timer thread. The first tick, at delay 0, applies the
                                // current isFlashON and then flips it.
                                torch.toggle(isFlashON);
                            } catch (IllegalStateException e) {
                                isSwitched = false;
                                die(getString(R.string.error_flash_unavailable));
                            }
                            isFlashON = !isFlashON; // Toggle flashlight ON state
                        }
                    }
                }, 0, CUR_INTERVAL);
            }
        } else { // new state - OFF
            // turn flashlight off
            try {
                torch.toggle(false);
            } catch (IllegalStateException e) {
                isSwitched = false;
                die(getString(R.string.error_flash_unavailable));
            }

            // The foreground status is dropped here, but updateNotification below may restore it
            // on Android O and later.
            if (foreground) {
                exitForeground();
            }
        }
        updateNotification(isPersistence, isSwitched);
    }

    /**
     * Create and schedule timer to flash on and off with needed intervals according
     * to SOS morse code: 3 shorts - 3 longs, repeated
     */
    public void startSOS() {
        // create another timer to flash on and off torchService with
        // intervals to create S.O.S.
        SOS_COUNTER = 0;
        // The pattern starts dark, so the first toggle lights the torch. A strobe may have left
        // isFlashON true.
        isFlashON = false;

        final Timer timer = stroboTimer = new Timer();
        stroboTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (TorchService.this) {
                    // A run that waited while stopStroboTimer cancelled its timer ends here.
                    if (timer != stroboTimer) return;
                    // At 400 ms per toggle, six toggles produce the three short flashes.
                    SOS_COUNTER++;
                    if (SOS_COUNTER <= 6) {
                        isFlashON = !isFlashON;

                        try {
                            torch.toggle(isFlashON);
                        } catch (IllegalStateException e) {
                            die(getString(R.string.error_flash_unavailable));
                        }
                    } else {
                        // Cancelled from inside its own task: the current run completes, and the new
                        // timer is stored in stroboTimer so that stopStroboTimer still reaches it.
                        stopStroboTimer();
                        SOS_COUNTER = 0;
                        // creating one more timer with larger interval
                        final Timer longTimer = stroboTimer = new Timer();
                        stroboTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                synchronized (TorchService.this) {
                                    if (longTimer != stroboTimer) return;
                                    SOS_COUNTER++;
                                    // At 1000 ms per toggle, six toggles produce the three long flashes.
                                    if (SOS_COUNTER <= 6) {
                                        isFlashON = !isFlashON;
                                        try {
                                            torch.toggle(isFlashON);
                                        } catch (IllegalStateException e) {
                                            die(getString(R.string.error_flash_unavailable));
                                        }
                                    } else {
                                        stopStroboTimer();
                                        // Restarting resets SOS_COUNTER and schedules a fresh short-flash
                                        // timer, so the pattern repeats until stopStroboTimer is called.
                                        startSOS();// And so - starts forever
                                    }
                                }
                            }
                        }, 0, 1000);//Timer for three 'long' flashes to create O of SOS
                    }
                }
            }
        }, 0, 400);// Timer for three 'short' flashes to create S of SOS
    }


    /**
     * Stops the timer if it's running
     */


    public synchronized void stopStroboTimer() {
        if (stroboTimer != null) {
            stroboTimer.cancel();
            stroboTimer = null;
        }
    }

    /**
     * Asks the UI to close with the message, then stops the service. It can be called from Timer
     * threads as well as the main thread.
     */
    public void die(@NonNull String errMsg) {
        Log.e(TAG, "die: errMsg=" + errMsg);
        Intent broadcastIntent = new Intent("flashlight.led.flashlight.closeapp");
        broadcastIntent.putExtra("ERRORMSG", errMsg);
        sendBroadcast(broadcastIntent);

        stopSelf();
    }

    @Subscribe
    public void onPersistenceChangeEvent(PersistenceChangeEvent event) {
        // Only the notification changes, and the current switch state is kept.
        updateNotification(event.getState(), isSwitched);
    }

    @Subscribe
    public void onToggleRequestEvent(ToggleRequestEvent event) {
        toggleTorch(event.getRequestedState(), event.getPersistence(), event.getModeCode());
    }


    /**
     * Checks whether the passed service class is currently running as a foreground service.
     *
     * @param c {@code class} to check.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> c) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns false when no running entry matches the class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (c.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Service built-in method. Returns null because binding is not supported.
     *
     * @param intent Intent
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns notification to run the service in foreground.
     *
     * @return Notification
     */
    private Notification getServiceNotification(boolean persistence, boolean switchOn) {
        // prepare the content
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        int timeOutDuration = prefs.getInt("off_tout", 5);
        String autoOffStr;
        // The value 61 stands for no auto-off, shown with the infinity sign. Smaller values are
        // minutes.
        if (timeOutDuration != 61) {
            autoOffStr = " " + timeOutDuration + " " + getString(R.string.minutes);

        } else {
            autoOffStr = " \u221E " +getString(R.string.minutes);

        }

        Intent offIntent = new Intent(this, TorchService.class);
        offIntent.putExtra("off", true);

        PendingIntent offPendingIntent = PendingIntent.getService(this, 0, offIntent, 0);

        String autoOffDesc = getString(R.string.auto_off_dscrptn) + autoOffStr;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Constants.CHANNEL_ID)

                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(this, R.color.teal))
                .setContentTitle(persistence ? getString(R.string.auto_foreground_title) : getString(R.string.auto_foreground_title2))
                .setContentText(autoOffDesc).setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setUsesChronometer(true)
                .setWhen(prefs.getLong("last_on", 0))
                .addAction(R.drawable.ic_action_android, getString(R.string.notification_text),
                        pendingIntent)
                .setContentIntent(pendingIntent);

        // Every branch sets the same "last_on" time. Only the running chronometer depends on the
        // switch state.
        if (switchOn) {
            builder.setUsesChronometer(true);
            builder.setWhen(prefs.getLong("last_on", 0));
        } else {
            builder.setUsesChronometer(false);
            builder.setWhen(prefs.getLong("last_on", 0));
        }

        // The OFF action sends the "off" extra back to this service. It is offered only while the
        // torch is on and "noads_prchsd" is set.
        if (switchOn && (prefs.getBoolean("noads_prchsd", false))) {
            builder.addAction(R.drawable.ic_action_android, "OFF", offPendingIntent);
        }

        Notification notification = builder.build();



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is created or updated on each call before the notification is returned.
            // This ensures it exists before startForeground posts it.
            NotificationChannel mChannel = new NotificationChannel(Constants.CHANNEL_ID, getString(R.string.app_name), importance);

            // A null sound keeps every notification update silent.
            mChannel.setSound(null, null);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }


        // all done, prepared notification to return
        return notification;
    }
}
