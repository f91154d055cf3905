package flashlight.led.flashlight;

import android.app.Application;

/**
 * The application class named in the manifest. MainActivity keeps a reference to it.
 */
public class CustomApplication extends Application {
}
