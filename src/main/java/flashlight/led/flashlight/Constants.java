package flashlight.led.flashlight;

/**
 * App-wide constants; this holder cannot be instantiated.
 */
public final class Constants {

    private Constants() {
        throw new AssertionError();
    }

    // Notification channel of the torch service's foreground notification
    public static final String CHANNEL_ID = "torch_service";
}
