/*
 * Stores two raw ints and derives a small scaled score from one of them.
 */
package com.zalvelio.sportwatch.ble.protocol.action.entity;

public class PPMData {
    private int ppmValue;
    private int msdValue;

    public int getPpmValue() {
        return ppmValue;
    }

    public void setPpmValue(int ppmValue) {
        this.ppmValue = ppmValue;
    }

    public int getMsdValue() {
        return msdValue;
    }

    public void setMsdValue(int msdValue) {
        this.msdValue = msdValue;
    }

    // scales msdValue (full scale 32768) to the range 0..30
    public int calSmValue() {
        // For example, msdValue 16384 gives round(30 * 0.5) = 15; nothing clamps the input, so
        // 65536 gives 60.
        return Math.round(30 * (((float) msdValue) / 32768));
    }
}
