/*
 * Turns integers stored at a fixed decimal scale into decimal strings, truncates float text to a
 * given number of decimals, and parses strings into numbers with fallback values instead of
 * exceptions. Most public formatters are thin wrappers that choose the scale (pointPost) and the
 * digits shown (decLength) for formatValue. formatValue builds its text in two static
 * StringBuilders that all callers share, locked on the class. The parsing helpers catch failures,
 * print the stack trace and return a default.
 */
package com.zalvelio.sportwatch.ble.util;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {
    /**
     * The value is scaled to tenths and truncated, not rounded: 3.79f becomes 37 and prints as
     * "3.7".
     */
    public static String formatKeepOneNumber(float value){
        return formatValue((int)(value * 10), 1,1);
    }
    
    /**
     * Keeps only the integer part through formatValue with no decimals, e.g. 3.79f gives "3" and
     * so 3; the fallback goes through getInt, which raises any negative default to 0.
     */
    public static int formatKeepInt(float value){
        return getInt(formatValue((int)(value * 10), 1,0),(int)value);
    }

    public static String formatKeepOneNumber(int valueInt){
        return formatValue(valueInt, 0,1);
    }

    /**
     * The KM variants read the input as thousandths: 1234 gives "1.2", "1" or "1.23".
     */
    public static String formatKMKeepOneNumber(int valueInt){
        return formatValue(valueInt, 3,1);
    }

    public static String formatKMKeepZeroNumber(int valueInt){
        return formatValue(valueInt, 3,0);
    }

    public static String formatKMKeepTwoNumber(int valueInt){
        return formatValue(valueInt, 3,2);
    }

    /**
     * Same scale as formatKMKeepTwoNumber, thousandths, so 5 gives "0.00".
     */
    public static String formatKeepTwoNumber(int valueInt){
        return formatValue(valueInt, 3,2);
    }

    public static String formatKeepThreeNumber(int valueInt){
        return formatValue(valueInt, 3,3);
    }

    public static String keepOneNumber(float value){
        return keepNumber(value,1);
    }

    /**
     * The input is read as tenths: 456 gives "45.6".
     */
    public static String getPercent(int value){
        return formatValue(value, 1,1);
    }

    /**
     * 数字格式转换    插入小数点
     *
     * @param valueInt   放大后的整数值
     * @param pointPost  整数值中位于小数点后面的位数
     * @param decLength  需要保留的小数点后面的位数，小于0时全部保留
     * @return 带小数点的字符串
     */
    private static String formatValue(int valueInt, int pointPost, int decLength){
        // The lock guards intSb and pointAfterSb, which every call reuses; without it concurrent
        // calls would interleave their text.
        synchronized (NumberUtils.class){
            String negativeStr = valueInt >=0 ? "" : "-";
            int positiveVal = Math.abs(valueInt);
            intSb.setLength(0);
            int i=0;

            // 补足前导0，保证小数点前至少有一位
            while (i< pointPost){
                i++;
                if (positiveVal < Math.pow(10,i)){
                    intSb.append("0");
                }
            }
            intSb.append(positiveVal);
            String intPart = intSb.substring(0,intSb.length() - pointPost);

            pointAfterSb.setLength(0);
            pointAfterSb.append(intSb.substring(intSb.length() - pointPost));
            intSb.setLength(0);

            intSb.append(negativeStr);
            intSb.append(intPart);

            int useLength = 0;
            // Digits beyond decLength are cut off, not rounded: 1999 at scale 3 with one decimal
            // gives "1.9". Short fractions are padded with zeros, so scale 0 with one decimal
            // turns 12 into "12.0".
            if (decLength > -1){
                useLength = decLength;
                if (pointAfterSb.length() < decLength){
                    for (int j=pointAfterSb.length(); j< decLength; j++){
                        pointAfterSb.append("0");
                    }
                }
            }else {
                useLength = pointAfterSb.length();
            }

            // With no digits to show, the point is left out and only the integer part is returned.
            if (useLength != 0){
                intSb.append(".");
                intSb.append(pointAfterSb.substring(0, useLength));
            }
            String result = intSb.toString();
            intSb.setLength(0);
            pointAfterSb.setLength(0);
            return result;
        }
    }

    /**
     * Works on the text from String.valueOf, so it truncates rather than rounds: 2.5f with 2
     * decimals is padded to "2.50", and 3.14159f with 0 decimals keeps "3". A negative
     * decimalPoint is treated as 0.
     */
    public static String keepNumber(float value, int decimalPoint){
        String negativeStr = value >=0 ? "" : "-";
        String valueStr = String.valueOf(Math.abs(value));

        int decLength = Math.max(0, decimalPoint);

        if (valueStr.indexOf(".") != -1){
            String needStr;
            if (valueStr.length()-valueStr.indexOf(".")-1 >= decLength){
                int index = valueStr.indexOf(".");
                // For 0 decimals the cut falls on the point itself, so the point is dropped;
                // otherwise the point and decLength digits are kept.
                needStr = valueStr.substring(0, Math.min(valueStr.length(), index+(decLength==0? 0 : decLength+1)));
            }else {
                String needConcat = "";
                for (int i=0; i<decLength-(valueStr.length()-valueStr.indexOf(".")-1); i++){
                    needConcat +=  "0";
                }
                needStr = valueStr + needConcat;
            }

            return negativeStr + needStr;
        }else {
            return negativeStr + valueStr;
        }
    }
    
    /**
     * Scratch buffers used only inside formatValue's synchronized block and emptied before it
     * returns.
     */
    private static StringBuilder intSb = new StringBuilder();
    private static StringBuilder pointAfterSb = new StringBuilder();

    public static int getInt(String s){
        return getInt(s,0);
    }

    public static short getShort(String s){
        return getShort(s,(short)0);
    }

    /**
     * Null or empty text gives the default; unparseable text prints the stack trace and gives the
     * default. A negative default is raised to 0 first.
     */
    public static short getShort(String s, short defaultVal){
        defaultVal = (short) Math.max(0, defaultVal);
        if (TextUtils.isEmpty(s)){
            return defaultVal;
        }

        short result = defaultVal;
        try {
            result = Short.parseShort(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Same rules as getShort: "12" gives 12, and "abc" or null with a default of -1 gives 0.
     */
    public static int getInt(String s, int defaultVal){
        defaultVal = Math.max(0, defaultVal);
        if (TextUtils.isEmpty(s)){
            return defaultVal;
        }

        int result = defaultVal;
        try {
            result = Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Null or unparseable input throws inside the try and yields 0.
     */
    public static float getFloat(String s){
        float result = 0f;
        try {
            result = Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static long getLong(String s){
        long result = 0L;
        try {
            if (TextUtils.isEmpty(s)){
                return result;
            }
            // Only plain runs of ASCII digits are parsed, so "-5" or "+5" return 0. A digit run
            // too large for a long throws inside the try and also returns 0.
            if (s.matches("\\d++")){
                result = Long.parseLong(s);
            }else {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatCm(int cm) {
        return String.format(Locale.US, "%d cm", cm);
    }

    /**
     * An empty list counts as all zero and returns true.
     */
    public static boolean checkListIsAllZero(List<Integer> values) {
        boolean isAllZero = true;
        for (int value : values) {
            if (value != 0) {
                isAllZero = false;
                break;
            }
            isAllZero = true;
        }
        return isAllZero;
    }

    /**
     * Removes every character that is not 0-9, e.g. "a1-2b3" gives "123".
     */
    public static String patternNum(String s) {
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(s);
        return m.replaceAll("").trim();
    }

    public static int checkValue(Integer value) {
        return checkValue(value, 0);
    }

    /**
     * Unboxes a nullable Integer and substitutes defaultValue for null; the one-argument form uses
     * 0.
     */
    public static int checkValue(Integer value, int defaultValue) {
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }
}
