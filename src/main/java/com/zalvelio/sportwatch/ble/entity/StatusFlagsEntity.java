/*
 * Pairs a fixed code and label with four public boolean flags that start false and can be changed
 * freely.
 */
package com.zalvelio.sportwatch.ble.entity;

public class StatusFlagsEntity {
    public final int code;
    public final String label;

    public boolean selected;
    public boolean visible;
    public boolean enabled;
    public boolean pending;

    public StatusFlagsEntity(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
