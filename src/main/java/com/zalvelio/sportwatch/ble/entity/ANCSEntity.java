/*
 * Carries per-app on/off flags, moves them across Android parcels and turns subsets of them into
 * short command strings. The parcel constructor and writeToParcel handle the fourteen flags as one
 * byte each, in one fixed order, so the two methods must change together. getOlderCommand and
 * getThirdPartAncsOlderCommand encode the flags as letter codes, each followed by E or D.
 */
package com.zalvelio.sportwatch.ble.entity;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.StringLog;

public class ANCSEntity implements Parcelable {


    /**
     * All flags start false, so an instance built with the no-argument constructor has every app
     * switched off.
     */
    private boolean callIsOpen=false, msgIsOpen=false, wechatIsOpen=false, QQIsOpen=false, linkedInIsOpen=false, lineIsOpen=false, whatAppIsOpen =false, skypeIsOpen=false,
            othersIsOpen=false,twitterIsOpen =false, facebookIsOpen =false, instagramIsOpen =false, kakaotalkIsOpen =false ;
    private  boolean is917ThirdPartAncs = false;

    /**
     * Reads bytes in exactly the order writeToParcel writes them, and any nonzero byte counts as
     * true. A new field must go at the same position in both methods, or every later flag shifts
     * by one.
     */
    protected ANCSEntity(Parcel in) {
        callIsOpen = in.readByte() != 0;
        msgIsOpen = in.readByte() != 0;
        wechatIsOpen = in.readByte() != 0;
        QQIsOpen = in.readByte() != 0;
        linkedInIsOpen = in.readByte() != 0;
        lineIsOpen = in.readByte() != 0;
        whatAppIsOpen = in.readByte() != 0;
        skypeIsOpen = in.readByte() != 0;
        othersIsOpen = in.readByte() != 0;
        twitterIsOpen = in.readByte() != 0;
        facebookIsOpen = in.readByte() != 0;
        instagramIsOpen = in.readByte() != 0;
        kakaotalkIsOpen = in.readByte() != 0;
        is917ThirdPartAncs = in.readByte() != 0;
    }

    public ANCSEntity() {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as a single byte, 1 or 0, which the reader turns back into a
        // boolean by testing for nonzero.
        dest.writeByte((byte) (callIsOpen ? 1 : 0));
        dest.writeByte((byte) (msgIsOpen ? 1 : 0));
        dest.writeByte((byte) (wechatIsOpen ? 1 : 0));
        dest.writeByte((byte) (QQIsOpen ? 1 : 0));
        dest.writeByte((byte) (linkedInIsOpen ? 1 : 0));
        dest.writeByte((byte) (lineIsOpen ? 1 : 0));
        dest.writeByte((byte) (whatAppIsOpen ? 1 : 0));
        dest.writeByte((byte) (skypeIsOpen ? 1 : 0));
        dest.writeByte((byte) (othersIsOpen ? 1 : 0));
        dest.writeByte((byte) (twitterIsOpen ? 1 : 0));
        dest.writeByte((byte) (facebookIsOpen ? 1 : 0));
        dest.writeByte((byte) (instagramIsOpen ? 1 : 0));
        dest.writeByte((byte) (kakaotalkIsOpen ? 1 : 0));
        dest.writeByte((byte) (is917ThirdPartAncs ? 1 : 0));
    }

    /**
     * Android uses this to rebuild instances from a parcel. newArray only allocates an empty array
     * of the requested size.
     */
    public static final Creator<ANCSEntity> CREATOR = new Creator<ANCSEntity>() {
        @Override
        public ANCSEntity createFromParcel(Parcel in) {
            return new ANCSEntity(in);
        }

        @Override
        public ANCSEntity[] newArray(int size) {
            return new ANCSEntity[size];
        }
    };

    public boolean isTwitterIsOpen() {
        return twitterIsOpen;
    }

    public void setTwitterIsOpen(boolean twitterIsOpen) {
        this.twitterIsOpen = twitterIsOpen;
    }

    public boolean isFacebookIsOpen() {
        return facebookIsOpen;
    }

    public void setFacebookIsOpen(boolean facebookIsOpen) {
        this.facebookIsOpen = facebookIsOpen;
    }

    public boolean isInstagramIsOpen() {
        return instagramIsOpen;
    }

    public void setInstagramIsOpen(boolean instagramIsOpen) {
        this.instagramIsOpen = instagramIsOpen;
    }

    public boolean isKakaotalkIsOpen() {
        return kakaotalkIsOpen;
    }

    public void setKakaotalkIsOpen(boolean kakaotalkIsOpen) {
        this.kakaotalkIsOpen = kakaotalkIsOpen;
    }

    public boolean isIs917ThirdPartAncs() {
        return is917ThirdPartAncs;
    }

    public void setIs917ThirdPartAncs(boolean is917ThirdPartAncs) {
        this.is917ThirdPartAncs = is917ThirdPartAncs;
    }

    public boolean isOthersIsOpen() {
        return othersIsOpen;
    }

    public void setOthersIsOpen(boolean othersIsOpen) {
        this.othersIsOpen = othersIsOpen;
    }

    public boolean isLinkedInIsOpen() {
        return linkedInIsOpen;
    }

    public void setLinkedInIsOpen(boolean linkedInIsOpen) {
        this.linkedInIsOpen = linkedInIsOpen;
    }

    public boolean isLineIsOpen() {
        return lineIsOpen;
    }

    public void setLineIsOpen(boolean lineIsOpen) {
        this.lineIsOpen = lineIsOpen;
    }

    public boolean isWhatAppIsOpen() {
        return whatAppIsOpen;
    }

    public void setWhatAppIsOpen(boolean whatAppIsOpen) {
        this.whatAppIsOpen = whatAppIsOpen;
    }

    public boolean isSkypeIsOpen() {
        return skypeIsOpen;
    }

    public void setSkypeIsOpen(boolean skypeIsOpen) {
        this.skypeIsOpen = skypeIsOpen;
    }

    public void setCallIsOpen(boolean callIsOpen) {
        this.callIsOpen = callIsOpen;
    }

    public void setMsgIsOpen(boolean msgIsOpen) {
        this.msgIsOpen = msgIsOpen;
    }

    public void setWechatIsOpen(boolean wechatIsOpen) {
        this.wechatIsOpen = wechatIsOpen;
    }

    public void setQQIsOpen(boolean QQIsOpen) {
        this.QQIsOpen = QQIsOpen;
    }

    public boolean isCallIsOpen() {
        return callIsOpen;
    }

    public boolean isMsgIsOpen() {
        return msgIsOpen;
    }

    public boolean isWechatIsOpen() {
        return wechatIsOpen;
    }

    public boolean isQQIsOpen() {
        return QQIsOpen;
    }

    /**
     * Joins the letters P, M, W and Q in that order, each followed by E if its flag (call, msg,
     * wechat, QQ) is set and D if not. For example, with only call set, the pieces in order are P,
     * E, M, D, W, D, Q, D.
     */
    public String getOlderCommand(){
        return StringLog.newLog("P").append(callIsOpen?"E":"D")+"M"+(msgIsOpen?"E":"D")+"W"+(wechatIsOpen?"E":"D")+"Q"+(QQIsOpen?"E":"D");
    }

    public String getThirdPartAncsOlderCommand(){
        return StringLog.newLog("W").append(whatAppIsOpen?"E":"D")+"S"+(skypeIsOpen?"E":"D")+"L"+(linkedInIsOpen?"E":"D")+
                "I"+(lineIsOpen?"E":"D")+"O"+(othersIsOpen?"E":"D");

    }

    @Override
    public String toString() {
        return StringLog.newLog("ANCSEntity{callIsOpen=") +
                "" +callIsOpen +
                ", msgIsOpen=" +msgIsOpen +
                ", wechatIsOpen=" +wechatIsOpen +
                ", QQIsOpen=" +QQIsOpen +
                ", linkedInIsOpen=" +linkedInIsOpen +
                ", lineIsOpen=" +lineIsOpen +
                ", whatAppIsOpen=" +whatAppIsOpen +
                ", skypeIsOpen=" +skypeIsOpen +
                ", othersIsOpen=" +othersIsOpen +
                ", is917ThirdPartAncs=" +is917ThirdPartAncs +
                '}';
    }
}
