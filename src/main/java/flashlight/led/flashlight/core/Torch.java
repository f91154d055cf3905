package flashlight.led.flashlight.core;

/**
 * Interface describing a flashlight component
 * <pre>
 * - toggle(boolean)
 * - isOn()
 * - init()
 * - tearDown()
 * </pre>
 *
 */
public interface Torch {
    /**
     * Toggles the torch state.
     *
     * @param requestedState {@code true} to move into ON
     */
    void toggle(boolean requestedState);

    /**
     * @return {@code true} if the torch is ON
     */
    boolean isOn();

    /**
     * The interface itself imposes no calling order on init, toggle and tearDown.
     */
    void init();

    void tearDown();
}
