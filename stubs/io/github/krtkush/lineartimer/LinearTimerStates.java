// Replacement for the LinearTimer library (io.github.krtkush.lineartimer, not served here),
// written from this app's calls: the states of a LinearTimer.
package io.github.krtkush.lineartimer;

public enum LinearTimerStates {
    INITIALIZED, ACTIVE, PAUSED, FINISHED
}
