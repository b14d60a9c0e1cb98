/*
 * Holds one weather snapshot: current conditions for a city, 24 hourly series, five-day forecast
 * lists, and extra values such as altitude, pressure and sunrise and sunset strings. Setters store
 * exactly what they are given, and lists are kept by reference, so callers decide their content
 * and length. valid() is the single check, reporting whether the required fields are filled and
 * each series has its expected length. It is Serializable, so an instance can be written with Java
 * serialization.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class WeatherEntity implements Serializable {

    /**
     * 海拔高度
     */
    private int altitude;
    /**
     * pm2.5
     */
    private Integer pm25;
    /**
     * Boxed so that null can mean unset; valid() does not check it, nor pm25 or altitude.
     */
    private Integer condId;
    /**
     * 城市名称  中文
     */
    private String cityName;
    /**
     * 城市名称   英文
     */
    private String cityNameEn;
    /**
     * 天气状态
     */
    private String weatherState;
    /**
     * 空气质量
     */
    private String airQuality;
    /**
     * 白天最高温度
     */
    private Integer dayMaxTemp;
    /**
     * 白天最低温度
     */
    private Integer dayMinTemp;
    /**
     * 白天当前温度
     */
    private Integer dayTemp;
    /**
     * 24小时内每小时的当时天气状态
     */
    private List<String> hoursWeatherState;
    /**
     * 24小时内每小時温度
     */
    private List<Integer> hoursTemp;
    /**
     * 24小时内每小時天气状态  对应的图标列表
     */
    private List<Integer> hoursIcon;
    /**
     * 未来5天天气图标列表
     */
    private List<Integer> future5DayWeatherStateIcon;
    /**
     * 未来5天天气状态
     */
    private List<String> future5DayWeatherState;
    /**
     * 未来5天最高温度
     */
    private List<Integer> future5DayMaxTemp;
    /**
     * 未来5天最低温度
     */
    private List<Integer> future5DayMinTemp;

    /**
     * 天气图标
     */
    private int icon;

    /**
     * 气压
     */
    private List<Integer> hoursPres;

    /**
     * Plain strings with no format enforced here; valid() checks neither the sunrise nor the
     * sunset value.
     */
    private String ezonSunRise;
    private String ezonSunSet;

    /**
     * altitude is a primitive int, so an unset value reads as 0, not null.
     */
    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public Integer getPm25() {
        return pm25;
    }

    public void setPm25(Integer pm25) {
        this.pm25 = pm25;
    }

    public Integer getCondId() {
        return condId;
    }

    public void setCondId(Integer condId) {
        this.condId = condId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public void setCityNameEn(String cityNameEn) {
        this.cityNameEn = cityNameEn;
    }

    public String getWeatherState() {
        return weatherState;
    }

    public void setWeatherState(String weatherState) {
        this.weatherState = weatherState;
    }

    public String getAirQuality() {
        return airQuality;
    }

    public void setAirQuality(String airQuality) {
        this.airQuality = airQuality;
    }

    public Integer getDayMaxTemp() {
        return dayMaxTemp;
    }

    public void setDayMaxTemp(Integer dayMaxTemp) {
        this.dayMaxTemp = dayMaxTemp;
    }

    public Integer getDayMinTemp() {
        return dayMinTemp;
    }

    public void setDayMinTemp(Integer dayMinTemp) {
        this.dayMinTemp = dayMinTemp;
    }

    public Integer getDayTemp() {
        return dayTemp;
    }

    public void setDayTemp(Integer dayTemp) {
        this.dayTemp = dayTemp;
    }

    public List<String> getHoursWeatherState() {
        return hoursWeatherState;
    }

    /**
     * The list is kept by reference, so later changes made by the caller show up here and can
     * change the result of valid().
     */
    public void setHoursWeatherState(List<String> hoursWeatherState) {
        this.hoursWeatherState = hoursWeatherState;
    }

    public List<Integer> getHoursTemp() {
        return hoursTemp;
    }

    public void setHoursTemp(List<Integer> hoursTemp) {
        this.hoursTemp = hoursTemp;
    }

    public List<Integer> getHoursIcon() {
        return hoursIcon;
    }

    public void setHoursIcon(List<Integer> hoursIcon) {
        this.hoursIcon = hoursIcon;
    }

    public List<String> getFuture5DayWeatherState() {
        return future5DayWeatherState;
    }

    public void setFuture5DayWeatherState(List<String> future5DayWeatherState) {
        this.future5DayWeatherState = future5DayWeatherState;
    }

    public List<Integer> getFuture5DayWeatherStateIcon() {
        return future5DayWeatherStateIcon;
    }

    public void setFuture5DayWeatherStateIcon(List<Integer> future5DayWeatherStateIcon) {
        this.future5DayWeatherStateIcon = future5DayWeatherStateIcon;
    }

    public List<Integer> getFuture5DayMaxTemp() {
        return future5DayMaxTemp;
    }

    public void setFuture5DayMaxTemp(List<Integer> future5DayMaxTemp) {
        this.future5DayMaxTemp = future5DayMaxTemp;
    }

    public List<Integer> getFuture5DayMinTemp() {
        return future5DayMinTemp;
    }

    public void setFuture5DayMinTemp(List<Integer> future5DayMinTemp) {
        this.future5DayMinTemp = future5DayMinTemp;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public List<Integer> getHoursPres() {
        return hoursPres;
    }

    public void setHoursPres(List<Integer> hoursPres) {
        this.hoursPres = hoursPres;
    }

    public String getEzonSunRise() {
        return ezonSunRise;
    }

    public void setEzonSunRise(String ezonSunRise) {
        this.ezonSunRise = ezonSunRise;
    }

    public String getEzonSunSet() {
        return ezonSunSet;
    }

    public void setEzonSunSet(String ezonSunSet) {
        this.ezonSunSet = ezonSunSet;
    }

    /**
     * 检查是否有完整的 24 小时与未来 5 天数据
     * @return
     */
    public boolean valid() {
        // TextUtils.isEmpty treats both null and the zero-length string as missing, so each of the
        // three strings needs at least one character; whitespace-only text still passes.
        if(TextUtils.isEmpty(cityName)) {
            return false;
        }

        if(TextUtils.isEmpty(weatherState)) {
            return false;
        }

        if(TextUtils.isEmpty(airQuality)) {
            return false;
        }

        // The boxed temperatures only need to be non-null; any value, including zero or below
        // zero, passes.
        if(dayMaxTemp == null) {
            return false;
        }

        if(dayMinTemp == null) {
            return false;
        }

        if(dayTemp == null) {
            return false;
        }

        // icon is a primitive int that starts at 0, so 0 counts as unset and fails the check.
        if(icon == 0x0) {
            return false;
        }

        // Each hourly list must hold exactly 24 entries, so 23 or 25 both fail; the entries
        // themselves, nulls included, are not inspected.
        if(hoursWeatherState == null || hoursWeatherState.size() != 24) {
            return false;
        }

        if(hoursTemp == null || hoursTemp.size() != 24) {
            return false;
        }

        if(hoursIcon == null || hoursIcon.size() != 24) {
            return false;
        }

        // Each forecast list must hold exactly 5 entries; for example, four days of data returns
        // false even when everything else is filled.
        if(future5DayWeatherState == null || future5DayWeatherState.size() != 5) {
            return false;
        }

        if(future5DayWeatherStateIcon == null || future5DayWeatherStateIcon.size() != 5) {
            return false;
        }

        if(future5DayMaxTemp == null || future5DayMaxTemp.size() != 5) {
            return false;
        }

        if(future5DayMinTemp == null || future5DayMinTemp.size() != 5) {
            return false;
        }

        // pm25, condId, cityNameEn, altitude, hoursPres and the sunrise and sunset strings are not
        // required, so an entity can be valid with them unset.
        return true;
    }
}
