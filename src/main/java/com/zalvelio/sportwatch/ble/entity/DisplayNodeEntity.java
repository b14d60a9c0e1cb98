/*
 * Represents one display node as a type code plus an optional list of sub type codes, and moves it
 * across Android parcels. The constants define codes 0 to 7 for Main entries and 8 to 15 for Sub
 * entries.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DisplayNodeEntity implements Parcelable {

    public static final int MainHomeDisplay = 0;
    public static final int MainStepDisplay = 1; // 步数
    public static final int MainSportStrengthDisplay = 2; // 运动强度
    public static final int MainKcalDisplay = 3; // 卡路里
    public static final int MainHrDisplay = 4;
    public static final int MainSportDisplay = 5;
    public static final int MainWeatherDisplay = 6;
    public static final int MainSetDisplay = 7; // 我的

    public static final int SubSportRun = 8;
    public static final int SubSportRide = 9;
    public static final int SubSportWalk = 10;
    public static final int SubSportBadminton = 11;
    public static final int SubSportClimb = 12;
    public static final int SubSportSwimming = 13;
    public static final int SubSportIndoor = 14;
    public static final int SubSportGym = 15; // 健身房运动。

    private int type;
    /**
     * Starts empty so that the single-argument constructor and parcel reading can add to it. The
     * two-argument constructor and the setter replace it with the caller's list instead of copying
     * it.
     */
    private List<Integer> subTypeList=new ArrayList<>();

    public DisplayNodeEntity(int type) {
        this.type = type;
    }

    public DisplayNodeEntity(int type,List<Integer> subTypeList) {
        this.type = type;
        this.subTypeList = subTypeList;
    }

    /**
     * Reads the type, then a count, then an int array only when the count is above 0, matching
     * writeToParcel. Entries equal to 0 are dropped, so a written list such as [0, 8] reads back
     * as [8].
     */
    protected DisplayNodeEntity(Parcel in) {
        type = in.readInt();
        int subType_size = in.readInt();
        if(subType_size>0){
            int[] subTypes=new int[subType_size];
            in.readIntArray(subTypes);
            for(int i=0;i<subTypes.length;i++){
                if(subTypes[i]!=0){
                    subTypeList.add(subTypes[i]);
                }
            }
        }
    }

    public DisplayNodeEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // The size is written even for an empty list, so the reader knows whether an array
        // follows. No array is written for size 0.
        dest.writeInt(subTypeList.size());
        if(subTypeList.size()>0){
            int[] subTypes=new int[subTypeList.size()];
            for(int i=0;i<subTypeList.size();i++){
                subTypes[i]=subTypeList.get(i);
            }
            dest.writeIntArray(subTypes);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DisplayNodeEntity> CREATOR = new Creator<DisplayNodeEntity>() {
        @Override
        public DisplayNodeEntity createFromParcel(Parcel in) {
            return new DisplayNodeEntity(in);
        }

        @Override
        public DisplayNodeEntity[] newArray(int size) {
            return new DisplayNodeEntity[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Integer> getSubTypeList() {
        return subTypeList;
    }

    public void setSubTypeList(List<Integer> subTypeList) {
        this.subTypeList = subTypeList;
    }
}
