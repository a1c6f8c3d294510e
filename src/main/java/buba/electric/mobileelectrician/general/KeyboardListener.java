/*
 * Receives a true or false each time the soft keyboard appears or disappears.
 */
package buba.electric.mobileelectrician.general;

interface KeyboardListener {
    void onKeyboardVisibilityChanged(boolean visible);
}
