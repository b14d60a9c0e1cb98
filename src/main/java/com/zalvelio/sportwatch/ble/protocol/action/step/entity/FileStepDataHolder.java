/*
 * Adds to the inherited package map a link to the step file the packages came from; the link is
 * null until set.
 */
package com.zalvelio.sportwatch.ble.protocol.action.step.entity;

import com.zalvelio.sportwatch.ble.protocol.action.bpm.entity.FileBPMDataHolder;

/**
 * Collects received packages of one step file, keyed by package number, with the same package
 * map as FileBPMDataHolder, plus the file it belongs to.
 */
public class FileStepDataHolder extends FileBPMDataHolder {

    /**
     * Set separately from the packages, and nothing here ties the two together.
     */
    private FileStepSummaryHolder fileStepSummaryHolder;

    public FileStepSummaryHolder getFileStepSummaryHolder() {
        return fileStepSummaryHolder;
    }

    public void setFileStepSummaryHolder(FileStepSummaryHolder fileStepSummaryHolder) {
        this.fileStepSummaryHolder = fileStepSummaryHolder;
    }
}
