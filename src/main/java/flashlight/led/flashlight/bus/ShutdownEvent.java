/*
 * Immutable bus event carrying an error string, set once at construction.
 */
package flashlight.led.flashlight.bus;

public final class ShutdownEvent {

    private final String error;

    public ShutdownEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
