/*
 * Declares one no-argument method, onDone, for implementers to receive a notification.
 */
package buba.electric.mobileelectrician;

public interface Callback {
    void onDone();
}
