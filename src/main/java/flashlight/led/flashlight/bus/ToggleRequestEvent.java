package flashlight.led.flashlight.bus;

/**
 * Bus event requesting a torch on/off state in a mode. Only produced can change after
 * construction; the other fields are fixed. This class gives modeCode no meaning of its own.
 */
public final class ToggleRequestEvent {

    private final boolean requestedState;
    private final boolean persistence;
    private boolean produced;
    private final int modeCode;

    public ToggleRequestEvent(boolean requestedState, boolean persistence, int modeCode) {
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
