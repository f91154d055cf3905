package flashlight.led.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void launchShowsTheMainViews() {
        phone = new Phone(true);
        MainActivity activity = phone.launch(MainActivity.class).get();
        for (int id : new int[]{R.id.led_image, R.id.switcher, R.id.bat_lvl_lay, R.id.off_timer_tv,
                R.id.linearTimer, android.R.id.list, R.id.bttn_screen, R.id.bttn_sttngs, R.id.bannerAdContainer}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(phone.torchOn());
    }

    @Test
    public void withoutFlashTheScreenLightOpens() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
