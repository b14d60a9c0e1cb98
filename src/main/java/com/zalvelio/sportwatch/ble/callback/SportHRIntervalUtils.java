/*
 * Maps a heart-rate interval index to a fixed text label.
 */
package com.zalvelio.sportwatch.ble.callback;

public class SportHRIntervalUtils {

    private static final String[] descriptions = new String[]{"生活日常", "热身运动", "燃脂运动"
            , " 心肺强化", "肌力强化", "极限运动", "预警提醒", "无效"};

    /**
     * Indexes 0 through 7 return their own label; anything else, such as -1 or 8, returns the last
     * one.
     */
    public static String getSportHRIntervalDescription(int interval){
        if(interval < 0 || interval >= descriptions.length){
            return descriptions[descriptions.length-1];
        }else {
            return descriptions[interval];
        }
    }
}
