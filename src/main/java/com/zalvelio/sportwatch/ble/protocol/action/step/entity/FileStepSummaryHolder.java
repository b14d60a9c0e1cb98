package com.zalvelio.sportwatch.ble.protocol.action.step.entity;

import com.zalvelio.sportwatch.ble.protocol.action.gps.entity.FileGpsSummaryHolder;

/**
 * Names one step file on the watch. It has the members of FileGpsSummaryHolder; its name code is
 * 5 bytes (yy MM dd and a 16-bit time zone).
 */
public class FileStepSummaryHolder extends FileGpsSummaryHolder {
}
