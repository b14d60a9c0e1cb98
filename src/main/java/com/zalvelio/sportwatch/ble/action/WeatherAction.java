/*
 * Packs a WeatherEntity into a WeatherPushNew message for command id 0x16. The message holds city,
 * air quality, state, altitude, icon and current temperatures, plus one hourly entry per hourly
 * temperature and one daily entry per future maximum temperature. Per-hour pressure and
 * sunrise/sunset are added only when requested. Temperatures travel as single bytes made by
 * BleUtils.int2Byte, and the reply is decoded into a success flag that getResult returns.
 */
package com.zalvelio.sportwatch.ble.action;

import com.zalvelio.protocbuf.entity.DeviceCommon;
import com.zalvelio.protocbuf.entity.Weather;
import com.zalvelio.protocbuf.entity.Weather.SunRise;
import com.zalvelio.protocbuf.entity.Weather.WeatherPushNew;
import com.zalvelio.sportwatch.ble.entity.WeatherEntity;
import com.zalvelio.sportwatch.ble.util.BleUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/**
 * 天气推送
 */
public class WeatherAction extends BaseE2Action {
	private DeviceCommon.CommonBoolPull pull;
	private WeatherEntity weather;
	/**
	 * Both flags default to false; create sets them, and they gate per-hour pressure and the
	 * sunrise block.
	 */
	private boolean includePressure = false, includeSunRise = false;

	public static WeatherAction create(WeatherEntity weather, boolean includePressure, boolean includeSunRise) {
		WeatherAction action = new WeatherAction();
		action.includePressure = includePressure;
		action.includeSunRise = includeSunRise;
		action.weather = weather;
		return action;
	}

	private WeatherAction() {}
	
	/**
	 * Returns 0 for a null list or an index past its end, so a shorter hourly list is padded with
	 * 0; for example, three temperatures and two icons give the third hour icon 0.
	 */
	private int valueAt(List<Integer> list, int index){
		if(list !=null && index < list.size()){
			return list.get(index);
		}
		return 0;
	}

	@Override
	public void parseResult(byte[] result) throws InvalidProtocolBufferException {
		this.pull = DeviceCommon.CommonBoolPull.parseFrom(result);
	}

	@Override
	public byte[] buildPayload() {
		// Three bytes in fixed order: current, minimum and maximum day temperature.
		byte[] tempList = new byte[3];
		tempList[0] = BleUtils.int2Byte(weather.getDayTemp());
		
		tempList[1] = BleUtils.int2Byte(weather.getDayMinTemp());
		tempList[2] = BleUtils.int2Byte(weather.getDayMaxTemp());
		
		WeatherPushNew.Builder builder = Weather.WeatherPushNew.newBuilder()
				.setCity(weather.getCityName())
				.setAqi(weather.getAirQuality())
				.setWeather(weather.getWeatherState())
				.setAltitude(weather.getAltitude())
				.setIcon(weather.getIcon())
				.setTemp(ByteString.copyFrom(tempList));
		
		List<Integer> hoursTemp = weather.getHoursTemp();
		List<String> hoursWeatherState = weather.getHoursWeatherState();
		List<Integer> hoursIcon = weather.getHoursIcon();
		List<Integer> hoursPres = weather.getHoursPres();
		
		// The size of hoursTemp sets the hourly count, and a missing weather state for an hour
		// becomes the empty string.
		for(int i = 0; i < hoursTemp.size(); i++) {
			byte[] hoursTempBytes = new byte[1];
			hoursTempBytes[0] = BleUtils.int2Byte(valueAt(hoursTemp, i));
			Weather.HourlyWeatherNew.Builder hourlyWeatherBuilder = Weather.HourlyWeatherNew.newBuilder()
					.setWeather(hoursWeatherState != null && i < hoursWeatherState.size() ? hoursWeatherState.get(i) :  "")
					.setIcon(valueAt(hoursIcon, i))
					.setTemp(ByteString.copyFrom(hoursTempBytes));
			if(includePressure){
				hourlyWeatherBuilder.setPressure(valueAt(hoursPres, i));
			}
			builder.addHourlyList(hourlyWeatherBuilder);
		}
		
		List<Integer> future5DayMaxTemp = weather.getFuture5DayMaxTemp();
		List<Integer> future5DayMinTemp = weather.getFuture5DayMinTemp();
		List<String> future5DayWeatherState = weather.getFuture5DayWeatherState();
		List<Integer> future5DayWeatherStateIcon = weather.getFuture5DayWeatherStateIcon();
		// The future maximum list sets the daily count, and the same index is read from the
		// minimum temperature, state and icon lists, so those lists need at least as many entries.
		for(int i = 0; i < future5DayMaxTemp.size(); i++) {
			// Two bytes per day, minimum first, then maximum.
			byte[] future5DayTemp = new byte[2];
			future5DayTemp[0] = BleUtils.int2Byte(future5DayMinTemp.get(i));
			future5DayTemp[1] = BleUtils.int2Byte(future5DayMaxTemp.get(i));
			Weather.DailyWeatherNew.Builder dailyWeatherBuilder = Weather.DailyWeatherNew.newBuilder()
					.setWeather(future5DayWeatherState.get(i))
					.setIcon(future5DayWeatherStateIcon.get(i))
					.setTemp(ByteString.copyFrom(future5DayTemp));
			builder.addDailyList(dailyWeatherBuilder);
		}
		// Sunrise and sunset are only added when requested at create.
		if(includeSunRise){
			builder.setSunRise(SunRise.newBuilder().setSunRise(weather.getEzonSunRise()).setSunSet(weather.getEzonSunSet()));
		}
		WeatherPushNew push = builder.build();
		return push.toByteArray();
	}
	
	@Override
	public int getCmdId() {
		return 0x16;
	}

	@Override
	protected Object getResult() {
		if (pull != null) {
			return pull.getIsSuc();
		}
		return false;
	}

}
