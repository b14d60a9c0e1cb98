/*
 * Classifies watch models by type strings, using tables that the static block fills once at class
 * load. Those tables are a step-counter list, an alias map, a code-to-type map, a
 * type-to-StatusFlagsEntity map and a list of generic advertised names. The flag lookups read
 * entries from the type map: enabled answers the heart-rate check, visible marks the newer
 * protocol, and code 1 marks the G-series check. Checks based on the device name use the text
 * before the first "_" as the type. The is9xx checks compare getType() against fixed strings,
 * ignoring case.
 */
package com.zalvelio.sportwatch.ble.util;

import android.text.TextUtils;

import com.zalvelio.protocbuf.entity.DeviceInfo;
import com.zalvelio.sportwatch.ble.callback.BluetoothDeviceSearchResult;
import com.zalvelio.sportwatch.ble.entity.StatusFlagsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 只有手表相关特别判断就放这里
 */
public class EzonWatchUtils {

	/**
	 * Display aliases: getWatchAlias replaces these keys and returns any other type unchanged.
	 */
	private static Map<String,String> nameHolder = new HashMap<String,String>();
	/**
	 * Types counted as step counters, matched exactly and case-sensitively.
	 */
	private static List<String> steperList = new ArrayList<String>();
	/**
	 * Per-type flags. The keys form the set of types recognised from a name prefix, and the
	 * enabled, visible and code fields drive the heart-rate, new-protocol and G-series checks.
	 */
	private static Map<String, StatusFlagsEntity> deviceStructMap = new HashMap<String, StatusFlagsEntity>();
	/**
	 * Maps a code string to a short model type; it is read by getType and by the E2 branch of
	 * getNewProtocolType.
	 */
	private static Map<String, String> typeMap = new HashMap<String, String>();
	/**
	 * Advertised names that are accepted as recognised devices on an exact match, even though they
	 * have no "_" suffix.
	 */
	private static List<String> ezonUnNameDeviceList = new ArrayList<String>();

	static{
		steperList.add("F1");
		steperList.add("F2");
		steperList.add("F3");
		steperList.add("S1");
		steperList.add("S2");
		steperList.add("S3");
		steperList.add("S5");
		steperList.add("S6");

		nameHolder.put("E1HR", "E1-hr");
		nameHolder.put("E1H", "E1-hr");
		nameHolder.put("E1I", "E1-hr");

		nameHolder.put("F1", "S1");

		typeMap.put("EZON0006", "S1");
		typeMap.put("EZON0001", "S2");
		typeMap.put("EZON0002", "S3");
		typeMap.put("EZON0008", "S5");
		typeMap.put("EZON0009", "S6");
		typeMap.put("EZON0010", "C1");
		typeMap.put("EZON0011", "C1B");
		typeMap.put("EZON0012", "C1C");
		typeMap.put("EZON0201", "G1");
		typeMap.put("EZON0200", "G2");
		typeMap.put("EZON0202", "G3");
		typeMap.put("EZON0208", "G4");
		typeMap.put("EZON0203", "E1");
		typeMap.put("EZON0205", "E1S");
		typeMap.put("EZON0206", "E2");
		typeMap.put("EZON0207", "E1H");
		typeMap.put("EZON0300", "E1P");
		typeMap.put("EZON0301", "E1I");
		typeMap.put("EZON0306", "R3");
		typeMap.put("EZON0208", "G4");
		typeMap.put("EZON0209", "925");
		typeMap.put("EZON0303", "957");

		// Entries built with code 1 pass isGSerise even for labels that do not start with G, such
		// as E1 or 957, while sSeriseDevice entries get code 0.
		StatusFlagsEntity GF1 = new StatusFlagsEntity(1, "G1");
		deviceStructMap.put(GF1.label,GF1);

		StatusFlagsEntity GF2 = new StatusFlagsEntity(1, "G2");
		deviceStructMap.put(GF2.label,GF2);


		StatusFlagsEntity GF3 = new StatusFlagsEntity(1, "G3");
		GF3.enabled = true;
		deviceStructMap.put(GF3.label,GF3);


		StatusFlagsEntity GF4 = new StatusFlagsEntity(1, "G4");
		GF4.enabled = true;
		deviceStructMap.put(GF4.label,GF4);

		StatusFlagsEntity E1 = new StatusFlagsEntity(1, "E1");
		E1.enabled = true;
		deviceStructMap.put(E1.label,E1);

		StatusFlagsEntity E1S = new StatusFlagsEntity(1, "E1S");
		E1S.enabled = true;
		deviceStructMap.put(E1S.label,E1S);

		StatusFlagsEntity E1P = new StatusFlagsEntity(1, "E1P");
		E1P.enabled = true;
		E1P.selected = true;

		deviceStructMap.put(E1P.label,E1P);
		StatusFlagsEntity E1H = new StatusFlagsEntity(1, "E1H");
		E1H.enabled = true;
		E1H.selected = true;

		deviceStructMap.put(E1H.label,E1H);


		StatusFlagsEntity E1HR = new StatusFlagsEntity(1, "E1HR");
		E1HR.enabled = true;
		E1HR.selected = true;

		deviceStructMap.put(E1HR.label,E1HR);

		// C020 sets visible, so isNewDeviceProtocol is true for it, just as it is for the
		// newProtocolDevice entries.
		StatusFlagsEntity C020 =new StatusFlagsEntity(1, "C020");
		C020.enabled = true;
		C020.selected = true;
		C020.visible = true;

		deviceStructMap.put(C020.label,C020);

		StatusFlagsEntity E1I = new StatusFlagsEntity(1, "E1I");
		E1I.enabled = true;
		E1I.selected = true;

		deviceStructMap.put(E1I.label,E1I);
		
		//929B
		StatusFlagsEntity T929B= new StatusFlagsEntity(1, "929B");
		T929B.enabled = true;
		T929B.selected = true;
		
		deviceStructMap.put(T929B.label,T929B);

		StatusFlagsEntity R3 = new StatusFlagsEntity(1, "R3");
		R3.enabled = true;
		R3.selected = true;

		deviceStructMap.put(R3.label,R3);

		//957
		StatusFlagsEntity T957 =new StatusFlagsEntity(1, "957");
		T957.enabled = true;
		T957.selected = true;

		deviceStructMap.put(T957.label,T957);

		// newProtocolDevice sets all four flags and code 1, so these types count as heart-rate
		// capable, new-protocol and G-series at once.
		StatusFlagsEntity E2 = newProtocolDevice("E2");
		deviceStructMap.put(E2.label,E2);

		StatusFlagsEntity R6 = newProtocolDevice("R6");
		deviceStructMap.put(R6.label,R6);

		StatusFlagsEntity T935 = newProtocolDevice("935");
		deviceStructMap.put(T935.label,T935);

		StatusFlagsEntity T958 = newProtocolDevice("958");
		deviceStructMap.put(T958.label,T958);

		StatusFlagsEntity T958H = newProtocolDevice("958H");
		deviceStructMap.put(T958H.label,T958H);

		StatusFlagsEntity T968H = newProtocolDevice("968H");
		deviceStructMap.put(T968H.label,T968H);

		//931
		StatusFlagsEntity T931 = newProtocolDevice("931");
		deviceStructMap.put(T931.label,T931);

		// sSeriseDevice sets code 0 and no flags itself, so these types fail isGSerise. S5, S6, C1
		// and C1B then switch enabled on explicitly.
		StatusFlagsEntity F1 = sSeriseDevice("F1");
		deviceStructMap.put(F1.label,F1);

		StatusFlagsEntity S1 = sSeriseDevice("S1");
		StatusFlagsEntity S2 = sSeriseDevice("S2");
		StatusFlagsEntity S3 = sSeriseDevice("S3");

		deviceStructMap.put(S1.label,S1);
		deviceStructMap.put(S2.label,S2);
		deviceStructMap.put(S3.label,S3);

		StatusFlagsEntity S5 = sSeriseDevice("S5");
		S5.enabled = true;
		S5.selected = true;
		deviceStructMap.put(S5.label,S5);

		StatusFlagsEntity S6 = sSeriseDevice("S6");
		S6.enabled = true;
		S6.selected = true;
		S6.pending = true;
		deviceStructMap.put(S6.label,S6);

		StatusFlagsEntity C1 = sSeriseDevice("C1");
		C1.enabled = true;
		C1.selected = true;
		C1.pending = true;
		deviceStructMap.put(C1.label,C1);

		StatusFlagsEntity C1B = sSeriseDevice("C1B");
		C1B.enabled = true;
		C1B.selected = true;
		C1B.pending = true;
		deviceStructMap.put(C1B.label,C1B);


		ezonUnNameDeviceList.add("EZON SPORT");
		ezonUnNameDeviceList.add("EZONSPORT");
		ezonUnNameDeviceList.add("CQE_BLEM04");

	}

	/**
	 * Builds a code-1 entry with enabled, selected, visible and pending all set to true.
	 */
	public static StatusFlagsEntity newProtocolDevice(String type) {
		StatusFlagsEntity device = new StatusFlagsEntity(1, type);
		device.enabled = true;
		device.selected = true;
		device.visible = true;
		device.pending = true;
		return device;
	}

	/**
	 * Builds a code-0 entry and leaves its flags as the constructor sets them.
	 */
	public static StatusFlagsEntity sSeriseDevice(String type) {
		return new StatusFlagsEntity(0, type);
	}


	/**
	 * Returns null for unknown codes; for example, "EZON0206" gives "E2".
	 */
	public static String getType(String typeString){
		return typeMap.get(typeString);
	}

	public static boolean isEzonWatch(String typeString){
		// The exact match on generic names comes first because those names have no "_". Otherwise
		// the text before the first "_" must be a deviceStructMap key: "G3_1234" becomes "G3" and
		// gives true, while a bare "G3" gives false.
		if(ezonUnNameDeviceList.contains(typeString)){
			return true;
		}

		if(!typeString.contains("_")){
			return false;
		}

		typeString = typeString.split("_")[0];
		return deviceStructMap.keySet().contains(typeString);
	}

	public static boolean isEzonUnNameDevice(String type) {
		return ezonUnNameDeviceList.contains(type);
	}

	/**
	 * True only when the type has an entry whose enabled flag is set; unknown types give false.
	 */
	protected static boolean isHavaBPM(String type){
		if(deviceStructMap.get(type)!=null){
			return deviceStructMap.get(type).enabled;
		}
		return false;
	}

	/**
	 * 得到结构表
	 */
	public static StatusFlagsEntity getDeviceStruct(String type){
		return deviceStructMap.get(type);
	}

	/**
	 * Code 1 marks a type as G-series; unknown types give false.
	 */
	public static boolean isGSerise(String type){
		if(deviceStructMap.get(type)!=null){
			return deviceStructMap.get(type).code==1;
		}
		return false;
	}

	/**
	 * Looks up by getRealType(), not by the name prefix that haveHeartRate uses.
	 */
	public static StatusFlagsEntity getDeviceStruct(BluetoothDeviceSearchResult device){
		return getDeviceStruct(device.getRealType());
	}

	public static boolean haveHeartRate(BluetoothDeviceSearchResult device) {
		// A null device or an empty name gives false. For example, the name "E1H_ABC" is checked
		// as type "E1H".
		if(device==null||TextUtils.isEmpty(device.getName())){
			return false;
		}
		String type = device.getName().split("_")[0];
		return isHavaBPM(type);
	}

	/**
	 * For example, "E1I" maps to "E1-hr", while "G3" is returned as "G3".
	 */
	public static String getWatchAlias(String type) {
		if(nameHolder.containsKey(type)) {
			return nameHolder.get(type);
		}
		return type;
	}

	/**
	 * This is a prefix test, so "E1HR" also passes.
	 */
	public static boolean isE1H(String type) {
		return type.startsWith("E1H");
	}
	
	public static boolean isE1I(String type) {
		return type.startsWith("E1I");
	}

	public static boolean isNewDeviceProtocol(BluetoothDeviceSearchResult device) {
		if(device==null||TextUtils.isEmpty(device.getName())){
			return false;
		}
		String type = device.getName().split("_")[0];
		return isNewDeviceProtocol(type);
	}

	/**
	 * The named enum cases return fixed type strings, with E2 taken from the typeMap entry for
	 * "EZON0206". Every other DT value returns the caller's type unchanged.
	 */
	public static String getNewProtocolType(DeviceInfo.DT deviceType, String type) {
		switch (deviceType) {
			case E2:
				return typeMap.get("EZON0206");
			case T958:
				return "958";
			case T958H:
				return "958H";
			case T968H:
				return "968H";
			case R6:
				return "R6";
			default:
				return type;
		}
	}

	/**
	 * 新的协议的ez手表类型
	 */
	public static boolean isNewDeviceProtocol(String type) {
		// The visible flag marks a type as using the newer protocol, and only C020 and the
		// newProtocolDevice entries set it.
		if (TextUtils.isEmpty(type)) {
			return false;
		}
		if (deviceStructMap.get(type) != null) {
			return deviceStructMap.get(type).visible;
		}
		return false;
	}

	/**
	 * Uses the name prefix before "_" and an exact, case-sensitive match against steperList.
	 */
	public static boolean isStepter(BluetoothDeviceSearchResult device){
		if(device==null||TextUtils.isEmpty(device.getName())){
			return false;
		}
		String type = device.getName().split("_")[0];
		return steperList.contains(type);

	}

	protected static boolean isSteper(String type){
		return steperList.contains(type);
	}

	public static boolean isS6(String type) {
		return  "S6".equals(type);
	}

	/**
	 * Decides from getType(), not from the advertised name.
	 */
	public static boolean supportOldGpsSportType(BluetoothDeviceSearchResult device) {
		return is957(device) || is929(device);
	}

	public static boolean is957(BluetoothDeviceSearchResult device){
		return device != null && is957(device.getType());
	}

	public static boolean is957(String type){
		return !TextUtils.isEmpty(type) && "957".equalsIgnoreCase(type);
	}

	public static boolean is929(BluetoothDeviceSearchResult device) {
		return device != null && is929(device.getType());
	}

	/**
	 * Besides "929", "R3" and "T1" also count here, compared ignoring case.
	 */
	public static boolean is929(String type) {
		return !TextUtils.isEmpty(type) &&
				( "929".equalsIgnoreCase(type) || "R3".equalsIgnoreCase(type) || "T1".equalsIgnoreCase(type));
	}

	/**
	 * Because && binds tighter than ||, a 929C device also yields true through the is929C check.
	 */
	public static boolean is929B(BluetoothDeviceSearchResult device) {
		return device != null && is929B(device.getType()) || is929C(device);
	}
	public static boolean is929B(String type) {
		return !TextUtils.isEmpty(type) && "929B".equalsIgnoreCase(type) || is929C(type);
	}

	public static boolean is929C(BluetoothDeviceSearchResult device) {
		return device != null && is929C(device.getType());
	}

	public static boolean is929C(String type) {
		return !TextUtils.isEmpty(type) && "929C".equalsIgnoreCase(type);
	}

	/**
	 * A fixed list of types compared ignoring case; null or empty gives false.
	 */
	public static boolean isOldPhoneTips(String type) {
		if (!TextUtils.isEmpty(type)) {
			return type.equalsIgnoreCase("S6")
					|| type.equalsIgnoreCase("E1I")
					|| type.equalsIgnoreCase("E1")
					|| type.equalsIgnoreCase("E1S")
					|| type.equalsIgnoreCase("G1")
					|| type.equalsIgnoreCase("G3")
					|| type.equalsIgnoreCase("G4")
					|| type.equalsIgnoreCase("S1")
					|| type.equalsIgnoreCase("S2")
					|| type.equalsIgnoreCase("S3")
					|| type.equalsIgnoreCase("S4")
					|| type.equalsIgnoreCase("E1H");
		}
		return false;
	}

	/**
	 * True for 935, 935C, 929, R3 or T1 device types.
	 */
	public static boolean supportSonyAgpsCalSync(BluetoothDeviceSearchResult device, String watchVersion) {
		return is935(device) || is929(device);
	}

	public static boolean is935(BluetoothDeviceSearchResult device) {
		return device != null && is935(device.getType());
	}
	public static boolean is935(String type) {
		return !TextUtils.isEmpty(type) && ( "935".equalsIgnoreCase(type) || "935C".equalsIgnoreCase(type));
	}

	/**
	 * 使用新的校验算法：E2 协议且固件版本号不低于 60
	 */
	public static boolean isNewCrcMethon(BluetoothDeviceSearchResult device, String watchVersion) {
		// Delegates with threshold 60, so the result is true only for E2-protocol devices whose
		// parsed version number is at least 60.
		EZLog.d("EzonWatchUtils checkUseLongAgpsFile watchVersion:"+watchVersion);
		return isUpWatchVersion(device, watchVersion, 60);
	}

	public static boolean supportAGPSLocation(BluetoothDeviceSearchResult device) {
		return is929(device) || is929B(device);
	}

	public static boolean supportExpandAGPSData(BluetoothDeviceSearchResult device) {
		return is929(device) || is929B(device);
	}

	/**
	 * 取版本串第三段中第一个"."之后的数字，与 minVersion 比较
	 */
	private static boolean isUpWatchVersion(BluetoothDeviceSearchResult device, String watchVersion, int minVersion) {
		EZLog.d("EzonWatchUtils isUpWatchVersion watchVersion:"+watchVersion);
		// Requires a non-empty version string and an E2-protocol device; anything else gives
		// false.
		if(!TextUtils.isEmpty(watchVersion) && device!=null && device.isE2Protocol()) {
			try {
				// The string is split on commas and the third field is used, taking its text after
				// the first "." through NumberUtils with a fallback of 0. For example, "a,b,1.62"
				// yields "62", and 62 ≥ 60 gives true.
				String[] watchV = watchVersion.split(",");
				if(watchV.length<2) {
					return false;
				}
				String verStr = watchV[2];
				if(!verStr.contains(".")) {
					return false;
				}
				verStr = verStr.substring(verStr.indexOf(".")+1);
				EZLog.d("EzonWatchUtils isUpWatchVersion verStr:"+(NumberUtils.patternNum(verStr)));
				int versionInt = NumberUtils.getInt(NumberUtils.patternNum(verStr), 0);
				return versionInt>= minVersion;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public static boolean is937(BluetoothDeviceSearchResult device) {
		return device != null && is937(device.getType());
	}

	public static boolean is937(String type) {
		return !TextUtils.isEmpty(type) && "937".equalsIgnoreCase(type);
	}
}
