package flashlight.led.flashlight.bus;

/**
 * ToggleRequestEvent with an extra modeCode. Only produced is mutable; this class gives modeCode
 * no meaning of its own.
 */
public final class ToggleRequestEvent2 {
    private final boolean requestedState;
    private final boolean persistence;
    private boolean produced;
    private final int modeCode;

    public ToggleRequestEvent2(boolean requestedState, boolean persistence, int modeCode) {
        this.requestedState = requestedState;
        this.persistence = persistence;
        this.modeCode = modeCode;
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

    public int getModeCode() {
        return modeCode;
    }
}
