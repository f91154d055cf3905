/*
 * Immutable bus event carrying one boolean state, fixed at construction.
 */
package flashlight.led.flashlight.bus;

public final class PersistenceChangeEvent {

    private final boolean state;

    public PersistenceChangeEvent(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
