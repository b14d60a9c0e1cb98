/*
 * Holds two int values, agpsTime and agpsCalTime, as a plain mutable bean with no range checks on
 * either.
 */
package com.zalvelio.sportwatch.ble.entity;

public class AgpsTimestampEntity {
    private int agpsTime;

    private int agpsCalTime;

    public int getAgpsTime() {
        return agpsTime;
    }

    public void setAgpsTime(int agpsTime) {
        this.agpsTime = agpsTime;
    }

    public int getAgpsCalTime() {
        return agpsCalTime;
    }

    public void setAgpsCalTime(int agpsCalTime) {
        this.agpsCalTime = agpsCalTime;
    }

    @Override
    public String toString() {
        // Builds a one-line debug form such as AGPSTimestampEntity{agpsTime=5, agpsCalTime=7},
        // with the prefix spelled in capitals.
        final StringBuilder log = new StringBuilder("AGPSTimestampEntity{agpsTime=");
        log.append(agpsTime);
        log.append(", agpsCalTime=").append(agpsCalTime);
        log.append('}');
        return log.toString();
    }
}
