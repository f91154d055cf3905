package flashlight.led.flashlight.bus;

/**
 * Bus event requesting a torch on/off state. Only produced can change after construction; the
 * other fields are fixed.
 */
public final class ToggleRequestEvent {

    private final boolean requestedState;
    private final boolean persistence;
    private boolean produced;

    public ToggleRequestEvent(boolean requestedState, boolean persistence) {
        this.requestedState = requestedState;
        this.persistence = persistence;
    }

    public boolean getRequestedState() {
        return requestedState;
    }

    public boolean getPersistence() {
        return persistence;
    }

    public boolean isProduced() {
        return produced;
    }

    public void setProduced(boolean produced) {
        this.produced = produced;
    }
}
