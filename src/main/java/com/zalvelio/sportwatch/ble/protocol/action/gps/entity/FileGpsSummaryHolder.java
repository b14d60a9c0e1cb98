/*
 * Identifies one recorded file by the raw bytes of its name, a package count, a date held both as
 * a Date and as a formatted string, and a time zone. setDate sets the Date and its string form
 * together. equals compares only the string and the time zone, so two holders with different name
 * bytes or package counts still match. copy duplicates the array and the Date, so the copy shares
 * no mutable state with the original.
 */
package com.zalvelio.sportwatch.ble.protocol.action.gps.entity;

import app.logging.StringLog;

import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.zalvelio.sportwatch.ble.util.InnerLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileGpsSummaryHolder {

    private int filePackageIndex;//拆包总个数
    private byte[] fileNameCode;//文件名的二进制
    private String fileDate;
    private Date date;
    private int timezone;

    private void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }


    public String diyplay() {
        // Logs the fields, with the name bytes shown as a hex string, and returns the same text.
        String str = StringLog.newLog("fileIndex :").append(filePackageIndex).append(",fileDate :")
                .append(fileDate).append(",timezone :").append(timezone).append(",fileNameCode:")
                .append(BleUtils.byteArrayToHexString(fileNameCode)).toString();
        InnerLog.i(str);
        return str;
    }

    public int getFilePackageIndex() {
        return filePackageIndex;
    }

    public void setFilePackageIndex(int filePackageIndex) {
        this.filePackageIndex = filePackageIndex;
    }

    public byte[] getFileNameCode() {
        return fileNameCode;
    }

    public void setFileNameCode(byte[] fileNameCode) {
        this.fileNameCode = fileNameCode;
    }

    public String getFileDate() {
        return fileDate;
    }

    /**
     * Formats date with the formatter the caller passes in, so fileDate and equals depend on that
     * pattern; holders for the same instant formatted with different patterns are not equal.
     */
    public void setDate(SimpleDateFormat formatter, Date date) {
        this.date = date;
        fileDate = formatter.format(date);
    }

    public Date getDate() {
        return date;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof FileGpsSummaryHolder)) {
            return false;
        } else {
            FileGpsSummaryHolder obj = (FileGpsSummaryHolder) o;
            // Calls equals on obj.fileDate, so fileDate has to be set through setDate before
            // holders are compared.
            if (obj.fileDate.equals(fileDate) && obj.timezone == timezone) {
                return true;
            } else {
                return false;
            }
        }
    }

    public FileGpsSummaryHolder copy() {
        FileGpsSummaryHolder f = new FileGpsSummaryHolder();
        f.filePackageIndex = filePackageIndex;
        // fileNameCode must be non-null here, because its length is read before the copy.
        f.fileNameCode = new byte[fileNameCode.length];
        System.arraycopy(fileNameCode, 0, f.fileNameCode, 0, fileNameCode.length);
        f.fileDate = fileDate;
        if (date != null) {
            f.date = new Date(date.getTime());
        }
        f.timezone = timezone;
        return f;
    }

    @Override
    public String toString() {
        return StringLog.newLog("FileGpsSummaryHolder{" +
                "filePackageIndex=").append(filePackageIndex).append(", fileDate='").append(fileDate).append('\'').append(", date=").append(date).append(", timezone=").append(timezone).append('}').toString();
    }
}
