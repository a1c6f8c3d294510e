package buba.electric.mobileelectrician.calculator;

import java.io.Serializable;

/**
 * Holds one stored result. Both it and its Snapshot are Serializable.
 */
class Memory implements Serializable {
    /**
     * This is null until setValue or restore is called.
     */
    private String value;
    Memory(){
        super();
    }
    /**
     * Utility's snapshot method used to copy the object itself.
     *
     * @return Snapshot object to store
     */
    Snapshot snapshot() {
        return new Snapshot(value);
    }

    /**
     * Retrieves snapshot of the caller calculator.
     *
     * @param snapshot Copied object to retrieve values from.
     */
    String restore(Snapshot snapshot) {
        value = snapshot.getValue();
        return value;
    }

    /**
     * Sets value to store.
     *
     * @param value String containing the result of arithmetic op
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The copy is immutable, so later setValue calls leave it unchanged.
     */
    static class Snapshot implements Serializable {
        private final String value;

        Snapshot(String value) {
            this.value = value;
        }

        /**
         * Gets snapshot's value.
         *
         * @return Saved value from calculator
         */
        String getValue() {
            return value;
        }
    }
}
