/*
 * Fakes a phone for the tests on top of Robolectric's shadows. The constructor sets up the flash
 * feature, the camera permission and, if asked, camera "0", which torchOn() and intervals() then
 * read. launch() sets up an activity and calls runServices(), which turns the start and stop
 * requests Robolectric has recorded into ServiceController calls. The services map, the activities
 * list and startId persist across launches until close() tears the activities and services down.
 * close() clears only the services, so the same Phone can launch again afterwards.
 */
package flashlight.led.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flashlight.led.flashlight.service.TorchService;

/**
 * Plays the parts of the phone that Robolectric only records: a back camera with a flash, the
 * camera permission, and the services that the app starts and stops. close() ends what is still
 * running, so that nothing stays on the app-wide bus.
 */
final class Phone {

    static final String CAMERA_ID = "0";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the component class name of the start intent. An entry is removed when its stop is
     * handled or when close() runs.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Never cleared, so close() checks isDestroyed() to skip controllers it closed on an earlier
     * call.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Increases with each startCommand across the Phone's life, so the first start gets id 1.
     */
    private int startId;

    /** Flash feature and camera permission, with or without a back camera that has a flash. */
    Phone(boolean withCamera) {
        // Set even when withCamera is false, so the app sees a flash feature but finds no camera
        // to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        if (withCamera) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(app.getSystemService(CameraManager.class)).addCamera(CAMERA_ID, characteristics);
        }
    }

    boolean torchOn() {
        try {
            // Any NullPointerException from the shadow's lookup is read as the torch being off.
            return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode(CAMERA_ID);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /** Milliseconds between the torch's changes over the given real time. */
    List<Long> intervals(long millis) throws InterruptedException {
        List<Long> intervals = new ArrayList<>();
        // last stays -1 until the first change, which only records its time; with changes at 100,
        // 212 and 324 ms the result is [112, 112].
        long start = Instant.now().toEpochMilli(), last = -1;
        boolean state = torchOn();
        // Polls about every 2 ms of wall-clock time, so each interval is accurate only to a few
        // milliseconds.
        for (long now = start; now - start < millis; now = Instant.now().toEpochMilli()) {
            if (torchOn() != state) {
                state = !state;
                if (last >= 0) intervals.add(now - last);
                last = now;
            }
            Thread.sleep(2);
        }
        return intervals;
    }

    /** No store app: only a browser opens web pages, and starting what nothing handles throws. */
    void withoutStoreApp() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With this on, starting an activity that nothing resolves throws, as on a device, so a
        // market: link fails and only https links open.
        shadowOf(app).checkActivities(true);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() runs the activity through create, start and resume. runServices() then runs any
        // service those callbacks asked for.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        runServices();
        return controller;
    }

    <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(app, activityClass));
    }

    /** Stops the services the app asked to stop, then creates and starts those it asked to start. */
    void runServices() {
        Intent intent;
        // All recorded stops are drained before any start, whatever order the app made them in.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            // A stop for a service this Phone never started is ignored.
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            if (controller == null) {
                // Builds a TorchService for any component name. torchService() looks it up under
                // TorchService's own class name.
                controller = Robolectric.buildService(TorchService.class, intent).create();
                services.put(name, controller);
            } else {
                // A service that is already running gets the new intent and another
                // onStartCommand, but not a second onCreate.
                controller.withIntent(intent);
            }
            controller.startCommand(0, ++startId);
        }
    }

    TorchService torchService() {
        ServiceController<?> controller = services.get(TorchService.class.getName());
        // Null if TorchService was never started or has been stopped.
        return controller == null ? null : (TorchService) controller.get();
    }

    void close() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) controller.close();
        }
        // Handles the stop and start requests made while the activities were closing, before the
        // remaining services are destroyed.
        runServices();
        for (ServiceController<?> controller : services.values()) controller.destroy();
        services.clear();
    }
}
