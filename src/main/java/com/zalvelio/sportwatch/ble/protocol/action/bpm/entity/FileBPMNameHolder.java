package com.zalvelio.sportwatch.ble.protocol.action.bpm.entity;

import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;

/**
 * Names one heart rate file on the watch. It has the members of FileGpsSummaryHolder; its name
 * code is 5 bytes.
 */
public class FileBPMNameHolder extends FileGpsSummaryHolder {
}
