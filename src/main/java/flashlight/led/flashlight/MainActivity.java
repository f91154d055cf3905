/*
 * Runs the flashlight's main screen, where a switch turns the torch on and off and a snapping list
 * picks one of 11 modes (SOS and 0–9). Each change starts or stops TorchService and posts a
 * ToggleRequestEvent on the Otto bus, carrying the on flag, the persistence flag and the mode,
 * which is the selected list position % 11. A LinearTimer countdown and an AlarmManager alarm turn
 * the torch off after "off_tout" minutes, unless that value is above 60. Default preferences hold
 * the options, the saved list position and the "last_on" start time, so an unfinished countdown
 * can resume. onCreate reads preferences and builds the timer, onStart may auto-start the service,
 * and onResume attaches the switch listener, the bus and the receivers, which onPause and onStop
 * remove.
 */
package flashlight.led.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;

import flashlight.led.flashlight.base.BaseActivity;
import flashlight.led.flashlight.bus.BusProvider;
import flashlight.led.flashlight.bus.PersistenceChangeEvent;
import flashlight.led.flashlight.bus.ToggleRequestEvent;
import flashlight.led.flashlight.service.TorchService;
import flashlight.led.flashlight.util.PermissionUtils;
import flashlight.led.flashlight.util.PrefsUtil;
import flashlight.led.flashlight.util.ScreenUtils;
import flashlight.led.flashlight.views.SwitchButton;

import io.github.krtkush.lineartimer.LinearTimer;
import io.github.krtkush.lineartimer.LinearTimerStates;
import io.github.krtkush.lineartimer.LinearTimerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The activity listens for preference changes, camera permission results and LinearTimer
 * callbacks.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        ActivityCompat.OnRequestPermissionsResultCallback, LinearTimer.TimerListener {

    private String TAG = "MAIN_ACTIVITY";
    public SwitchButton switchButton;
    /**
     * Mirrors the switch state. onToggleClicked reads it to decide between the on and off paths,
     * and onStop reads it to decide whether the service may keep running.
     */
    public boolean switchEnabled;
    private boolean autoOn, sound;
    /**
     * onRequestPermissionsResult sets these flags, and processPermissionResults acts on them once
     * and clears them.
     */
    private boolean cameraPermissionDenied, cameraPermissionGranted;
    public boolean vibro;
    public Vibrator vibe;
    private ImageView ledIcon;
    public SnappingRecyclerView mSnappingRecyclerView;
    /**
     * Adapter position of the highlighted mode, or -1 before any is known. onStart loads it from
     * "svd_pos", and every bus event sends it reduced with % 11.
     */
    public int LAST_SELECTED_POS = -1;
    private BroadcastReceiver offFlashAfterTmoutReceiver, batteryLevelReceiver;
    public ImageView batLevelImg;
    public LinearLayout batLevelLay;
    public TextView batLevelTv;
    /**
     * True while the countdown recorded in "last_on" has not run out. onStart then relights the
     * torch, and startOffTimer keeps the original start time instead of writing a new one.
     */
    private boolean OLD_TIMER_NOT_ENDED = false;
    private CustomApplication customApp;
    private LinearTimer mLinearTimer;
    private LinearTimerView linearTimerView;
    private TextView offTimeTv;
    private MediaPlayer mediaPlayer;
    public boolean PERSIST;
    /**
     * Request code that lets onActivityResult tell a return from ScreenActivity apart from other
     * results.
     */
    final int REQ_CODE_SCREEN_BACK = 111;
    public final Bus bus = BusProvider.getBus();
    public SharedPreferences prefs;
    /**
     * Separate "MyPref" file, used only by the app-open counter and the rating dialog.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor; // Editor for Shared preferences
    /**
     * Auto-off interval in minutes. Any value above 60 means no auto-off: the timer text shows an
     * infinity sign, no alarm is set and no timeout receiver is registered.
     */
    private int offIntervalInMinutes = 5;
    private Button screenFlashButton, sttngsButton;
    /**
     * Stays false until the first onResume finishes, so only that resume scrolls the list to the
     * saved position and passes true to showOrNotAds.
     */
    private boolean onCreateSUCCESS = false;
    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Selection saved when a drag starts, so its highlight can be restored if the scroll settles
     * without a new selection.
     */
    int prev_LAST_SELECTED_POS = -2;
    /**
     * Set on a return from settings or from ScreenActivity. onStart consumes it once to skip the
     * automatic turn-on.
     */
    private boolean stopOnStartAutoON = false;


    /**
     * Probes the camera through the legacy Camera API. A RuntimeException from open() counts as
     * "in use". On success the camera is released at once so the torch service can open it later.
     */
    public boolean isCameraInUse() {
        Log.e(TAG, "isCameraInUse()");
        try {
            Camera mCamera = Camera.open();
            if (mCamera != null) mCamera.release();
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart()");

        // Paired with the unregister in onStop, so auto_on and persistence changes are only
        // tracked while the activity is visible.
        prefs.registerOnSharedPreferenceChangeListener(this);


        // Below API 23 a busy camera is taken to belong to another app, unless TorchService
        // reports itself running in the foreground. In that case a non-cancelable dialog closes
        // the activity and no service is started.
        if (android.os.Build.VERSION.SDK_INT < 23 && isCameraInUse() && !TorchService.isServiceRunningInForeground(this, TorchService.class)){

            AlertDialog.Builder abd = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            abd.setTitle(getString(R.string.camera_busy_title));
            abd.setCancelable(false);
            abd.setMessage(getString(R.string.camera_busy_message));
            abd.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            abd.show();

        } else {

            // Restores the saved position so the mode sent to the service matches the list after a
            // restart.
            LAST_SELECTED_POS = getPosFromPrefs();
            if (PermissionUtils.hasCameraPermissions(this)) {

                Intent serviceIntent = new Intent(this, TorchService.class);
                // Priority order: a pending skip flag wins and is cleared, then the auto_on
                // option, then an unfinished countdown. The switch listener is only attached in
                // onResume, so setChecked here does not call onToggleClicked.
                if(stopOnStartAutoON){
                    stopOnStartAutoON = false;
                } else if (autoOn) {
                    // If the auto turn on option is true.
                    serviceIntent.putExtra("auto_on", true);
                    // Mode is the position reduced to the 11 list entries. For example, the stored
                    // position 2821 gives 2821 % 11 = 5.
                    serviceIntent.putExtra("mode", LAST_SELECTED_POS % 11);
                    switchEnabled = true;
                    switchButton.setChecked(true);
                } else if(OLD_TIMER_NOT_ENDED) {
                    serviceIntent.putExtra("auto_on", true);
                    serviceIntent.putExtra("mode", LAST_SELECTED_POS % 11);
                    switchEnabled = true;
                    switchButton.setChecked(true);
                }
                // Persistence is always passed, and the service is started even when no auto_on
                // extra was added.
                serviceIntent.putExtra("persistence", PERSIST);

                // Any IllegalStateException from startService is swallowed by startSafeService.
                startSafeService(serviceIntent);
            }


        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes the timer circle to half the settings button's width, converted to dp. This runs
        // on a focus change because the button has no measured width before layout.
        linearTimerView.setCircleRadiusInDp((int) ScreenUtils.convertPixelsToDp(sttngsButton.getWidth() / 2, this));

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");
        setContentView(R.layout.activity_main);


        // A "sttngs_back" extra means the activity was reopened from settings, so the next onStart
        // must not switch the torch on automatically.
        if(getIntent().getBooleanExtra("sttngs_back", false)) {
            stopOnStartAutoON = true;
        }

        customApp = (CustomApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Records the first launch time only once, while the stored value is still 0.
        if(prefs.getLong("first_start", 0) == 0){
            long currTime = System.currentTimeMillis();
            prefs.edit().putLong("first_start", currTime).apply();
            Log.e(TAG, "first RUN, getPurchasedProducts()");
        }

        // auto_on, persistence and vibration feedback all default to true until the user changes
        // them.
        autoOn = prefs.getBoolean("auto_on", true);
        PERSIST = prefs.getBoolean("persistence", true);
        vibro = prefs.getBoolean("vibro_fback", true);
        sound = PrefsUtil.getSoundOnOffPref(this);
        offIntervalInMinutes = prefs.getInt("off_tout", 5);
        // The tick player is only created when sound is enabled, and onDestroy releases it.
        if(sound) {
            mediaPlayer = MediaPlayer.create(this, R.raw.sound_tick);
        }

        findViewById(R.id.backroundLay).setBackgroundResource(PrefsUtil.getPaletteResource(this));

        // Devices without a flash go straight to ScreenActivity. Returning here skips all view
        // setup; onDestroy still runs and keeps "svd_pos", as nothing is selected.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

            startActivity(new Intent(this, ScreenActivity.class));
            finish();
            return;
        }

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        ledIcon = findViewById(R.id.led_image);
        switchButton = findViewById(R.id.switcher);
        switchButton.setDrawableResIds(R.drawable.my_frame, R.drawable.selector_switch_state, R.drawable.my_mask, R.drawable.selector_switch_slider);

        batLevelLay = findViewById(R.id.bat_lvl_lay);
        batLevelTv = findViewById(R.id.bat_lvl_tv);
        offTimeTv = findViewById(R.id.off_timer_tv);
        batLevelImg = findViewById(R.id.bat_lvl_img);
        // The battery indicator starts hidden. onToggleClicked and the switch touch listener show
        // it only while the torch is on.
        batLevelLay.setVisibility(View.INVISIBLE);
        linearTimerView = findViewById(R.id.linearTimer);

        // Milliseconds since "last_on". When "last_on" is 0, this equals the current epoch time,
        // which exceeds any interval, so no old timer is resumed.
        long millisTimerOn = System.currentTimeMillis() - prefs.getLong("last_on", 0);
        // Full countdown in milliseconds. For example, 5 minutes gives 5 * 60 * 1000 = 300000.
        long allTimeMillis = offIntervalInMinutes * 60 * 1000;
        // Example: "last_on" is 120000 ms ago with a 5-minute interval, so 120000 < 300000 and the
        // old timer is still running.
        OLD_TIMER_NOT_ENDED = millisTimerOn < allTimeMillis;
        // Continuing the example, the resumed timer runs 300000 - 120000 = 180000 ms, and the arc
        // is pre-filled to 360 * 120000 / 300000 = 144 degrees. The 360L literal keeps the product
        // in long arithmetic.
        if (PERSIST && OLD_TIMER_NOT_ENDED) {
            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(allTimeMillis - millisTimerOn)
                    .preFillAngle(360L * millisTimerOn / allTimeMillis)
                    .timerListener(this)
                    .getCountUpdate(3, 1000L)
                    .build();
        } else {
            // With no persistence or an expired countdown, the timer is built for the full
            // interval from an empty arc.
            mLinearTimer = new LinearTimer.Builder()
                    .linearTimerView(linearTimerView)
                    .duration(allTimeMillis)
                    .timerListener(this)
                    .getCountUpdate(3, 1000L)
                    .build();
        }

        // The battery indicator is hidden while the switch is being dragged and shown again on
        // release only if the torch is on. The listener returns false so the switch still handles
        // the touch itself.
        switchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        batLevelLay.setVisibility(switchEnabled ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        batLevelLay.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }

                return false;
            }
        });


        mSnappingRecyclerView = findViewById(android.R.id.list);
        mSnappingRecyclerView.enableViewScaling(false);
        // The adapter gets the 11 labels from getSampleList, which matches the % 11 mode
        // arithmetic used throughout.
        mSnappingRecyclerView.setAdapter(new SampleAdapter(getSampleList()));

        // On snapping to an item, the previous item is dimmed (findViewByPosition returns null
        // when it is off screen, so it is skipped) and the new one is highlighted. onToggleClicked
        // then reapplies the current switch state with the new mode.
        mSnappingRecyclerView.setOnViewSelectedListener(new SnappingRecyclerView.OnViewSelectedListener() {
            @Override
            public void onSelected(View view, int position) {
                if (vibro) vibe.vibrate(25);
                if (LAST_SELECTED_POS != position) {
                    // Only a different position needs un-highlighting. Reselecting the same item
                    // would otherwise dim and then re-highlight the same view.
                    View lastSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (lastSelectedView != null) {
                        ((TextView) lastSelectedView.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));
                        lastSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                    }
                }

                LAST_SELECTED_POS = position;
                ((TextView) view.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
                view.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                // toggle clicked
                onToggleClicked();

            }
        });

        mSnappingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When a drag begins on a position above 0, the current item is dimmed and
                // remembered in prev_LAST_SELECTED_POS.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING && LAST_SELECTED_POS > 0){
                    prev_LAST_SELECTED_POS = LAST_SELECTED_POS;
                    View lastSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);
                    if (lastSelectedView != null) {
                        ((TextView) lastSelectedView.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_lght));
                        lastSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle1);
                    }
                }

                // If scrolling settles and no new item was selected, the remembered item gets its
                // highlight back. A new selection was already highlighted by onSelected.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && prev_LAST_SELECTED_POS == LAST_SELECTED_POS){
                    View currSelectedView = mSnappingRecyclerView.getLayoutManager().findViewByPosition(LAST_SELECTED_POS);

                    if (currSelectedView != null) {
                        ((TextView) currSelectedView.findViewById(R.id.item_tview)).setTextColor(ContextCompat.getColor(MainActivity.this, R.color.green_highlight));
                        currSelectedView.findViewById(R.id.circle_view).setBackgroundResource(R.drawable.rectangle2);
                    }
                }
            }
        });


        // Before the screen light opens, the torch service is stopped and an "off" event is
        // posted. ScreenActivity is started for a result, and (0, 0) disables the transition
        // animation.
        screenFlashButton = findViewById(R.id.bttn_screen);
        screenFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent serviceIntent = new Intent(MainActivity.this, TorchService.class);
                stopSafeService(serviceIntent);
                bus.post(new ToggleRequestEvent(false, PERSIST, LAST_SELECTED_POS % 11));
                startActivityForResult(new Intent(MainActivity.this, ScreenActivity.class), REQ_CODE_SCREEN_BACK);
                overridePendingTransition(0, 0);

            }
        });

        // Leaving for settings turns the torch fully off: service stopped, "off" event posted,
        // countdown reset and alarm cancelled. The activity finishes before SettingsActivity
        // starts, so a new instance is created on return.
        sttngsButton = findViewById(R.id.bttn_sttngs);
        sttngsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent serviceIntent = new Intent(MainActivity.this, TorchService.class);
                stopSafeService(serviceIntent);
                bus.post(new ToggleRequestEvent(false, PERSIST, LAST_SELECTED_POS % 11));

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "bttn_sttngs");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Settings");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                resetOffTimer();
                abortCancelAlarm();
                finish();
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                overridePendingTransition(0, 0);
            }
        });

        // Shared Pref
        pref 	 = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        editor 	 = pref.edit();

        // Counts launches in "MyPref" and may show the rating dialog; it needs pref and editor,
        // which are assigned just above.
        openAppnumberCount();
        // prepare interstitial ads
        initInterstitialAd();

        bannerAdContainer = findViewById(R.id.bannerAdContainer);
        loadFbBannerAdView();

    }

    /**
     * A RESULT_OK return from ScreenActivity suppresses the next automatic turn-on in onStart and
     * marks the intent with "screen_back", which showOrNotAds later clears.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_CODE_SCREEN_BACK){
            if(resultCode == RESULT_OK){
                stopOnStartAutoON = true;
                getIntent().putExtra("screen_back", true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Builds 11 labels: index 0 is "SOS" and indexes 1 to 10 are "0" to "9". A position % 11
     * therefore picks one of these entries.
     */
    private List<String> getSampleList() {
        ArrayList<String> strings = new ArrayList<>();
        strings.add("SOS");
        strings.add("" + 0);
        strings.add("" + 1);
        strings.add("" + 2);
        strings.add("" + 3);
        strings.add("" + 4);
        strings.add("" + 5);
        strings.add("" + 6);
        strings.add("" + 7);
        strings.add("" + 8);
        strings.add("" + 9);
        return strings;
    }


    /**
     * The negative offset places the item's start 100 px before the list's start edge. Nothing
     * happens while the list is null, as on devices without a flash.
     */
    private void scroll2pos(int pos) {

        if (mSnappingRecyclerView != null) {

            mSnappingRecyclerView.getLinearLayoutManager().scrollToPositionWithOffset(pos, -100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume:");

        // Registering the bus makes Otto call produceToggleRequestEvent for subscribers already
        // waiting for a ToggleRequestEvent. onPause unregisters it.
        bus.register(this);

        // Runs on every resume. With both flags false it still calls onToggleClicked, which
        // reapplies the current switch state to the service, timer and bus.
        processPermissionResults();

        // Attached here and detached in onPause, so programmatic setChecked calls made while
        // paused or in onStart do not reach onToggleClicked through this listener.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without camera permission a check only triggers the permission request.
                // processPermissionResults later sets the switch from the result.
                if (PermissionUtils.hasCameraPermissions(MainActivity.this)) {
                    switchEnabled = isChecked;
                    // Turning off sets the "show_ad" extra, which showOrNotAds clears again before
                    // showInterstitial is called.
                    if(!switchEnabled) {
                        //after timer ends or
                        //torch turned off manually;
                        getIntent().putExtra("show_ad", true);
                        showOrNotAds(false);
                        showInterstitial();
                    }
                    onToggleClicked();
                } else if (isChecked) {
                    PermissionUtils.requestCameraPermission(MainActivity.this);
                }
            }
        });
        offIntervalInMinutes = prefs.getInt("off_tout", 5);
        // The timeout receiver exists only when auto-off is active. Its broadcast sets the switch
        // off and applies the off state through onToggleClicked.
        if(offIntervalInMinutes <= 60) {
            offFlashAfterTmoutReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    switchEnabled = false;
                    switchButton.setChecked(switchEnabled);
                    onToggleClicked();
                }
            };
            registerReceiver(offFlashAfterTmoutReceiver, new IntentFilter("flashlight.led.flashlight.updatebroadcast"));
        }

        // Turns the battery broadcast into a percentage and an icon. Example: level 45 of scale
        // 100 gives 45%, which is above 20 but not above 50, so bat50 is shown. Missing extras
        // give -1 / -1 = 1, shown as 100%.
        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float batteryPct = level / (float) scale;
                batteryPct *= 100;
                String text = String.format(Locale.US,"%d", (int) batteryPct) + "%";
                batLevelTv.setText(text);
                if(batteryPct > 85) batLevelImg.setImageResource(R.mipmap.bat100);
                else if(batteryPct > 50) batLevelImg.setImageResource(R.mipmap.bat80);
                else if(batteryPct > 20) batLevelImg.setImageResource(R.mipmap.bat50);
                else batLevelImg.setImageResource(R.mipmap.bat_min);
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered.
        registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Lets another component close this screen. finishAppReceiver shows an optional message
        // first.
        registerReceiver(finishAppReceiver, new IntentFilter("flashlight.led.flashlight.closeapp"));

        // The first resume scrolls to the saved position. The default 2817 gives 2817 % 11 = 1,
        // the "0" entry.
        if(!onCreateSUCCESS)
            ((LinearLayoutManager) mSnappingRecyclerView.getLayoutManager()).scrollToPositionWithOffset(getPosFromPrefs(), -100);
        showOrNotAds(!onCreateSUCCESS);
        onCreateSUCCESS = true;

    }

    /**
     * Schedules the auto-off broadcast to AutoOffAlarmReceiver when the interval is at most 60
     * minutes. The FLAG_NO_CREATE lookup finds an existing PendingIntent with request code 0, so
     * an alarm that is already pending keeps its original time. Example: 5 minutes fires at now +
     * 300000 ms.
     */
    public void setCancelAlarm(){
        if(offIntervalInMinutes <= 60) {
            Intent alarmIntent = new Intent(this, AutoOffAlarmReceiver.class);
            boolean alarmUp = (PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE) != null);

            if (!alarmUp) {
                PendingIntent intent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
                AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Before KitKat set() is used. KitKat up to Lollipop uses setExact, and from
                // Marshmallow setExactAndAllowWhileIdle lets the alarm fire during Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (offIntervalInMinutes * 60 * 1000), intent);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    mAlarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (offIntervalInMinutes * 60 * 1000), intent);
                } else {
                    mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + (offIntervalInMinutes * 60 *1000), intent);
                }
            }


        }
    }

    /**
     * Builds a matching PendingIntent (request code 0, same target), cancels the alarm, then
     * cancels the PendingIntent itself. The next FLAG_NO_CREATE check in setCancelAlarm then finds
     * nothing and can schedule again.
     */
    public void abortCancelAlarm() {
        if(offIntervalInMinutes <= 60) {
            Intent alarmIntent = new Intent(this, AutoOffAlarmReceiver.class);
            PendingIntent intent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mAlarmManager.cancel(intent);
            intent.cancel();

        }
    }

    /**
     * Returns at once when the "noads_prchsd" preference is set. Otherwise it removes the
     * "sttngs_back", "screen_back" and "show_ad" markers together once any of them is present.
     */
    public void showOrNotAds(boolean first){

        boolean noads_prchsd = prefs.getBoolean("noads_prchsd", false);
        if(noads_prchsd) return;

        boolean backFromSettings = getIntent().getBooleanExtra("sttngs_back", false);
        boolean backFromScreen = getIntent().getBooleanExtra("screen_back", false);
        boolean showFacebookAd = getIntent().getBooleanExtra("show_ad", false);

        if(backFromSettings || backFromScreen || showFacebookAd) {

            getIntent().removeExtra("sttngs_back");

            getIntent().removeExtra("screen_back");

            getIntent().removeExtra("show_ad");
        }

    }

    private int getPosFromPrefs(){

        // 2817 is 2816 + 1 and maps to mode 1, the same shift that onDestroy applies when saving.
        return prefs.getInt("svd_pos", 2817);
    }

    private void savePosInPrefs(){
        // Stores the raw position on pause. Nothing is written while the position is -1, so the
        // earlier value survives.
        if (LAST_SELECTED_POS != -1) prefs.edit().putInt("svd_pos", LAST_SELECTED_POS).apply();
    }

    @Override
    public void onDestroy(){
        Log.e(TAG, "onDestroy: ");
        super.onDestroy();
        // The saved position is reduced to a mode and shifted by 2816 (11 × 256), so that
        // reopening lands far from the start of the list on the same mode. Example: position 27 →
        // 27 % 11 = 5 → 2821. Position -1, nothing selected, keeps the stored position.
        if (LAST_SELECTED_POS != -1) prefs.edit().putInt("svd_pos", LAST_SELECTED_POS % 11 + 2816).apply();
        if (mediaPlayer != null) mediaPlayer.release();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        // The listener is detached first, so switch changes while paused cannot toggle the torch.
        switchButton.setOnCheckedChangeListener(null);

        bus.unregister(this);
        savePosInPrefs();
        // Each receiver is registered in every onResume, so this unregister keeps them paired.
        // finishAppReceiver is assigned in its field initializer.
        if(batteryLevelReceiver != null) unregisterReceiver(batteryLevelReceiver);
        if(offFlashAfterTmoutReceiver != null)unregisterReceiver(offFlashAfterTmoutReceiver);
        if(finishAppReceiver != null) unregisterReceiver(finishAppReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop: ");
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The service keeps running after the activity leaves the screen only when the torch is on
        // and persistence is enabled. In every other case it is stopped.
        if (!(switchEnabled && PERSIST)) {
            Intent serviceIntent = new Intent(this, TorchService.class);
            stopSafeService(serviceIntent);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys are tracked. The false defaults only apply if the key was removed,
        // since a change means a value was just written.
        if(key.equals("auto_on")) {
            autoOn = sharedPreferences.getBoolean(key, false);
        } else if(key.equals("persistence")) {
            PERSIST = sharedPreferences.getBoolean(key, false);
            // Subscribers learn about the new persistence setting at once, without waiting for the
            // next toggle.
            bus.post(new PersistenceChangeEvent(PERSIST));

        }

    }

    private void processPermissionResults() {

        // A denial with no rationale to show means the user chose "don't ask again". The dialog
        // offers the app's system settings page and the switch is forced off.
        if (cameraPermissionDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {


            // Display an AlertDialog with a friendly "don't ask again" message
            AlertDialog.Builder abd = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            abd.setTitle(R.string.permissions);
            abd.setMessage(R.string.content_camera_permission_denied);
            abd.setCancelable(false);
            abd.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Take the user to their device settings to enable permissions manually
                    String packageUri = "package:" + getPackageName();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageUri));
                    startActivity(intent);
                }
            });
            abd.show();

            //disable the switch
            switchEnabled = false;
            switchButton.setChecked(switchEnabled);
        } else if (cameraPermissionDenied) {
            // If they've exited the permission flow without granting, don't actually enable the switch.
            switchEnabled = false;
            switchButton.setChecked(switchEnabled);
        } else if (cameraPermissionGranted) {
            switchEnabled = true;
            switchButton.setChecked(switchEnabled);
        }
        // Called in every case, so the service, timer and bus always match switchEnabled after a
        // permission round.
        onToggleClicked();

        // Clear the permission flags, so we don't react to them again.
        cameraPermissionDenied = false;
        cameraPermissionGranted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 0 is handled here. Any other code goes to the superclass.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Since we only ask for one permission at a time, we can assume consistent indexing (request codes)
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPermissionDenied = false;
            cameraPermissionGranted = true;
        } else {
            cameraPermissionDenied = true;
            cameraPermissionGranted = false;
        }
        processPermissionResults();
    }

    // <editor-fold desc="onToggleClicked">

    public void onToggleClicked() {

        // Applies switchEnabled: updates the LED icon, gives vibration and sound feedback, shows
        // the battery indicator, then runs the on or off path.
        ledIcon.setImageResource(switchEnabled ? R.drawable.ic_led_on : R.drawable.ic_led_off);

        if (vibro) vibe.vibrate(25);
        if(sound) {

            try {
                // A player that is still playing is stopped, released and recreated rather than
                // restarted, since a stopped MediaPlayer cannot be started again without preparing
                // it.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(this, R.raw.sound_tick);
                }
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        batLevelLay.setVisibility(switchEnabled ? View.VISIBLE : View.INVISIBLE);

        // The on path needs camera permission. It keeps the screen awake, starts the service,
        // starts the countdown, schedules the alarm and posts an "on" event with the current mode.
        if (switchEnabled && PermissionUtils.hasCameraPermissions(this)) {

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Intent serviceIntent = new Intent(this, TorchService.class);
            startSafeService(serviceIntent);
            //start timer
            startOffTimer();
            setCancelAlarm();
            bus.post(new ToggleRequestEvent(true, PERSIST, LAST_SELECTED_POS % 11));
        } else {
            // The off path resets the countdown, cancels the alarm, lets the screen sleep again
            // and posts an "off" event.
            resetOffTimer();
            abortCancelAlarm();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            bus.post(new ToggleRequestEvent(false, PERSIST, LAST_SELECTED_POS % 11));
        }
    }
    // </editor-fold>


    @Produce
    public ToggleRequestEvent produceToggleRequestEvent() {
        // fall back to position 1 when nothing has been selected yet
        int CURR_MODE = (LAST_SELECTED_POS == -1 ? 1 : LAST_SELECTED_POS) % 11;
        // Otto calls this producer when a subscriber registers, to give it the current state.
        // setProduced(true) marks the event as a state snapshot rather than a user action.
        // Example: position -1 gives mode 1 % 11 = 1.
        ToggleRequestEvent event = new ToggleRequestEvent(switchEnabled, PERSIST, CURR_MODE);
        event.setProduced(true);
        String message = "@Produce \nswitchEnabled = " + switchEnabled +
                "\nPERSIST = " + PERSIST +  "\nLAST_SELECTED_POS = " + LAST_SELECTED_POS +
                "\nCURR_MODE = " + CURR_MODE;
        Log.e(TAG, "produceToggleRequestEvent: " + message);
        return event;
    }

    /**
     * When the countdown finishes, a fresh timer is built and the stored start time is cleared.
     */
    @Override
    public void animationComplete() {
        rebuildTimer();

    }

    @Override
    public void timerTick(long tickUpdateInMillis) {

        Log.i("Time left", String.valueOf(tickUpdateInMillis));

        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis);
        long tempSeconds = TimeUnit.MILLISECONDS.toSeconds(tickUpdateInMillis);
        long seconds = (minutes > 0) ? tempSeconds - (minutes * 60): tempSeconds;
        String offTimerText = String.format(Locale.US, "%02d", TimeUnit.MILLISECONDS.toMinutes(tickUpdateInMillis))
                + ":" + String.format(Locale.US, "%02d", seconds);
        offTimeTv.setText(offTimerText);

    }

    @Override
    public void onTimerReset() {
        // A reset also replaces the timer so the next start runs the full interval.
        rebuildTimer();
    }

    /**
     * startOffTimer only starts a timer in the INITIALIZED state, so a new full-length timer with
     * no pre-fill is built here. "last_on" is set to 0 and OLD_TIMER_NOT_ENDED is cleared, so a
     * restart does not resume it.
     */
    private void rebuildTimer(){
        prefs.edit().putLong("last_on", 0).apply();
        OLD_TIMER_NOT_ENDED = false;
        mLinearTimer = new LinearTimer.Builder()
                .linearTimerView(linearTimerView)
                .duration(offIntervalInMinutes * 60 * 1000)
                .timerListener(this)
                .getCountUpdate(3, 1000L)
                .build();
    }
    /**
     * With an interval above 60 minutes only the infinity sign is shown. Otherwise a timer is
     * started only from INITIALIZED, so repeated toggles while it runs do not restart it.
     */
    private void startOffTimer() {
        if (offIntervalInMinutes > 60){
            offTimeTv.setText("\u221E");
        }  else {
            if (mLinearTimer.getState() == LinearTimerStates.INITIALIZED) {
                try {
                    mLinearTimer.startTimer();
                    // A resumed timer keeps its original "last_on", so the remaining time computed
                    // in onCreate stays correct across restarts.
                    if(!OLD_TIMER_NOT_ENDED) {
                        prefs.edit().putLong("last_on", System.currentTimeMillis()).apply();
                    }
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }


        }
        }
    }

    /**
     * Only a running timer is paused and reset, and "last_on" is cleared so onCreate finds no
     * unfinished countdown. The null check covers calls made before onCreate built the timer.
     */
    public void resetOffTimer() {
        if (offIntervalInMinutes > 60){
            offTimeTv.setText("\u221E");
        }  else {
            if (mLinearTimer != null && mLinearTimer.getState() == LinearTimerStates.ACTIVE) {
                try {
                    mLinearTimer.pauseTimer();
                    mLinearTimer.resetTimer();
                    prefs.edit().putLong("last_on", 0).apply();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        }
    }

    /**
     * Launch counter in "MyPref", starting at 1. Trace: launch one stores 2, launch two stores 3,
     * and launch three shows the rating dialog. Value 10 marks it done and is never rewritten
     * here, because showRating has already stored it.
     */
    private void openAppnumberCount(){

        int appOpenvalue = pref.getInt("appOpenNumber", 1);
        Log.e("==== appOpenNumber :- ", ""+appOpenvalue);

        if(appOpenvalue == 3){
            showRating();
            appOpenvalue = 10;
        } else if (appOpenvalue < 3) {
            ++appOpenvalue;
        }

        if(appOpenvalue != 10){
            editor.putInt("appOpenNumber", appOpenvalue);
            editor.commit();
        }
    }

    /**
     * Stores 10 before showing, so the dialog appears at most once even if it is closed. One to
     * three stars only change the star images. Four or five stars, or the give-stars button, open
     * the store page, and the suggestion button shares a text with the store link.
     */
    private void showRating(){
        editor.putInt("appOpenNumber", 10);
        editor.commit();

        // The dialog is not cancelable, so only its buttons dismiss it.
        final Dialog rateDialog	   = new Dialog(this,R.style.MyAlertDialogTheme);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setCancelable(false);
        rateDialog.setContentView(R.layout.dialog_rating);

        ImageView btnClose		= rateDialog.findViewById(R.id.btnClose);
        ImageView rateOneStar	= rateDialog.findViewById(R.id.rateOneStar);
        ImageView rateTwoStar	= rateDialog.findViewById(R.id.rateTwoStar);
        ImageView rateThreeStar	= rateDialog.findViewById(R.id.rateThreeStar);
        ImageView rateFourStar	= rateDialog.findViewById(R.id.rateFourStar);
        ImageView rateFiveStar	= rateDialog.findViewById(R.id.rateFiveStar);
        TextView btnGiveStars	= rateDialog.findViewById(R.id.btnGiveStars);
        TextView btnSuggestion	= rateDialog.findViewById(R.id.btnSuggestion);

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
            }
        });

        // 1*
        rateOneStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateOneStar.setImageResource(R.drawable.adv_rate_select);
                rateTwoStar.setImageResource(R.drawable.adv_rate);
                rateThreeStar.setImageResource(R.drawable.adv_rate);
            }
        });

        // 2*
        rateTwoStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateOneStar.setImageResource(R.drawable.adv_rate_select);
                rateTwoStar.setImageResource(R.drawable.adv_rate_select);
                rateThreeStar.setImageResource(R.drawable.adv_rate);
            }
        });

        // 3*
        rateThreeStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rateOneStar.setImageResource(R.drawable.adv_rate_select);
                rateTwoStar.setImageResource(R.drawable.adv_rate_select);
                rateThreeStar.setImageResource(R.drawable.adv_rate_select);
            }
        });

        // 4*
        rateFourStar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMarket();
                rateDialog.dismiss();
            }
        });

        rateFiveStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
                rateDialog.dismiss();
            }
        });



        btnGiveStars.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMarket();
                rateDialog.dismiss();
            }
        });

        btnSuggestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String shareBody    = getString(R.string.share_message) + "\nhttp://play.google.com/store/apps/details?id="+getPackageName();
                Intent sharingIntent  = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share)));
                rateDialog.dismiss();
            }
        });

        rateDialog.show();
    }


    /**
     * Tries the store app's market scheme first and falls back to the web store address when no
     * activity handles that scheme.
     */
    private void openMarket(){
        String mLinkMarket	=  "market://details?id=";
        String mLinkGplus	=  "https://play.google.com/store/apps/details?id=";
        String mLinkPackage =  getPackageName();

        try{
            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkMarket+mLinkPackage));
            startActivity(mIntent);
        }catch(ActivityNotFoundException e){
            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkGplus+mLinkPackage));
            startActivity(mIntent);
        }
    }

    /**
     * Shows the "ERRORMSG" extra as a toast when the broadcast carries extras, then always
     * finishes the activity.
     */
    BroadcastReceiver finishAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getExtras() != null){
                String errorMsg = intent.getExtras().getString("ERRORMSG");
                Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
            finish();
        }
    };

    /**
     * startService can throw IllegalStateException, for example when an app in the background
     * starts a service on newer Android versions. It is ignored here, so the torch simply does not
     * start.
     */
    private void startSafeService(Intent serviceIntent){
        try{
            startService(serviceIntent);
        } catch (IllegalStateException ignored){}

    }

    private void stopSafeService(Intent serviceIntent) {
        stopService(serviceIntent);
    }

}
