/*
 * Holds one scanned Bluetooth device, with its advertised name, an optional type override, signal
 * strength and the platform device handle, and carries it between Android components as a
 * Parcelable. The name is read as "type_uuid": getType and getUUid split it at the first
 * underscore. getRealType falls back to that parsed type when no explicit type is set. Capability
 * checks either test name prefixes directly or pass this object or its real type to
 * EzonWatchUtils.
 */
package com.zalvelio.sportwatch.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalvelio.sportwatch.ble.util.EzonWatchUtils;

public class BluetoothDeviceSearchResult implements Parcelable {

    /**
     * CREATOR rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<BluetoothDeviceSearchResult> CREATOR = new Creator< BluetoothDeviceSearchResult>() {
        public  BluetoothDeviceSearchResult createFromParcel(Parcel source) {
            return new  BluetoothDeviceSearchResult(source);
        }

        public  BluetoothDeviceSearchResult[] newArray(int size) {
            return new  BluetoothDeviceSearchResult[size];
        }
    };

    private int rssi;

    private String name;

    private String realType;

    private BluetoothDevice device;

    public BluetoothDeviceSearchResult() {
        super();
    }

    /**
     * Reads name, realType, rssi and device in the order writeToParcel writes them; changing one
     * side without the other scrambles the fields.
     */
    protected BluetoothDeviceSearchResult(Parcel in) {
        name = in.readString();
        realType = in.readString();
        rssi = in.readInt();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * A null or empty realType falls back to the type parsed from name, so a result named "G3_ABC"
     * with no realType reports "G3".
     */
    public String getRealType() {
        if (TextUtils.isEmpty(realType)) {
            return getType();
        }
        return realType;
    }

    public void setRealType(String realType) {
        this.realType = realType;
    }

    /**
     * Tests name, not realType, so setting realType does not change the answer.
     */
    public boolean isAltitudeSetEnable() {
        if (TextUtils.isEmpty(name))
            return false;
        return (name.startsWith("G2") || name.startsWith("G3"));
    }

    /**
     * Needs a non-empty name even though the check itself uses getRealType, which may come from
     * realType.
     */
    public boolean isGSerise() {
        if (TextUtils.isEmpty(name))
            return false;
        return EzonWatchUtils.isGSerise(getRealType());
    }

    public boolean isHaveHeartRate() {
        return EzonWatchUtils.haveHeartRate(this);
    }

    /**
     * For name "T1_AB_CD" the type is "T1" and the uuid is "AB_CD", so compare("T1", "AB_CD") is
     * true. A name with no underscore, or only a trailing one such as "T1_", splits into fewer
     * than two parts and gives false.
     */
    public boolean compare(String typeString, String uuidString) {
        if (TextUtils.isEmpty(uuidString) || TextUtils.isEmpty(typeString)) {
            return false;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String[] arr = name.split("_");
        if (arr.length < 2) {
            return false;
        }
        String type = arr[0];
        // Taking the rest of the name instead of arr[1] keeps underscores inside the uuid.
        String uuid = name.substring(name.indexOf("_") + 1);
        return type.equals(typeString) && uuid.equals(uuidString);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("BluetoothDeviceSearchResult{");
        stringBuilder.append("name='").append(name).append('\'');
        stringBuilder.append(", realType='").append(realType).append('\'');
        stringBuilder.append(", rssi=").append(rssi);
        stringBuilder.append(", device=").append(device);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public boolean isE2Protocol() {
        return EzonWatchUtils.isNewDeviceProtocol(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(realType);
        dest.writeInt(rssi);
        dest.writeParcelable(device, flags);
    }

    /**
     * Gives "" for an empty name, the whole name when there is no underscore, and otherwise the
     * text after the first underscore: "K1_00AA" gives "00AA".
     */
    public String getUUid() {
        String uuid = "";
        if (TextUtils.isEmpty(name)) {
            return uuid;
        }
        if (name.contains("_")) {
            uuid = name.substring(name.indexOf("_") + 1);
        } else {
            uuid = name;
        }
        return uuid;
    }

    /**
     * Mirror of getUUid, returning the text before the first underscore: "K1_00AA" gives "K1".
     */
    public String getType() {
        String type = "";
        if (TextUtils.isEmpty(name)) {
            return type;
        }
        if (name.contains("_")) {
            type = name.substring(0, name.indexOf("_"));
        } else {
            type = name;
        }
        return type;
    }
}
