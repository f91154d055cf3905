/*
 * Gives every caller the same single Otto event bus, created once when the class loads.
 */
package flashlight.led.flashlight.bus;

import com.squareup.otto.Bus;

public final class BusProvider {

    private BusProvider() {
        throw new AssertionError();
    }

    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
