/*
 * Records where a downloaded source file is stored, when it was downloaded, and for how many days
 * it may be cached.
 */
package com.zalvelio.sportwatch.ble.entity;

import app.logging.StringLog;

/**
 * 下载回来的文件信息
 */
public class AgpsFileInfo {

    public long srcDownloadTime;
    public String srcFilePath; // 下载回来的原始文件
    public int cacheDay = 7;

    public AgpsFileInfo(long srcDownloadTime, String srcFilePath) {
        this.srcDownloadTime = srcDownloadTime;
        this.srcFilePath = srcFilePath;
    }

    /**
     * The two-argument constructor leaves cacheDay at its default of 7, while this one sets it to
     * the given value.
     */
    public AgpsFileInfo(long srcDownloadTime, String srcFilePath, int cacheDay) {
        this.srcDownloadTime = srcDownloadTime;
        this.cacheDay = cacheDay;
        this.srcFilePath = srcFilePath;
    }

    @Override
    public String toString() {
        return StringLog.newLog("AgpsFileInfo{srcDownloadTime=").append(srcDownloadTime) +
                ", srcFilePath='" + srcFilePath + '\'' +
                '}';
    }
}
