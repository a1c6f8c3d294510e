/*
 * Holds two static flags that start false; only enabled can be read, through isEnabled.
 */
package buba.electric.mobileelectrician;

public class SharedFlags {
    private static boolean enabled = false;
    private static boolean pending = false;

    public static boolean isEnabled() {
        return enabled;
    }

    static void setCallback(Callback callback) { }

    public static void reset() { }
}
