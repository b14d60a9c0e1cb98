/*
 * One-method callback that reports whether a time sync succeeded.
 */
package com.zalvelio.sportwatch.ble.callback;

/**
 * description:同步时间回调接口
 */
public interface OnSyncTimeListener {
    void onSyncTime(boolean success);
}
