/*
 * Bundles a write timeout, a write retry count and a sign-valid value for the Bluetooth layer. It
 * is built either through its constructors or through the nested Builder.
 */
package com.zalvelio.sportwatch.ble.entity;

public class BluetoothOptions {

    private int timeOut;
    private int retry;
    /**
     * Defaults to -200 unless the three-argument constructor or a setter replaces it. With the
     * no-argument constructor, timeOut and retry stay at 0.
     */
    private int signValidValue = -200 ;

    public BluetoothOptions(int timeOut,int retry) {
        this.timeOut = timeOut;
        this.retry = retry;
    }

    public BluetoothOptions(int timeOut,int retry,int validValue) {
        this.timeOut = timeOut;
        this.retry = retry;
        this.signValidValue = validValue;
    }
    public BluetoothOptions() {
    }

    public int getSignValidValue() {
        return signValidValue;
    }

    public void setSignValidValue(int signValidValue) {
        this.signValidValue = signValidValue;
    }

    /**
     * The WriteData accessors read and write the timeOut and retry fields under different names.
     */
    public int getWriteDataTimeOut() {
        return timeOut;
    }

    public void setWriteDataTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getWriteDataRetry() {
        return retry;
    }

    public void setWriteDataRetry(int retry) {
        this.retry = retry;
    }


    /**
     * Changes one BluetoothOptions created up front, and build returns that same object. Builder
     * calls made after build therefore still change the returned options.
     */
    public static class Builder {
        private BluetoothOptions options;

        public Builder(){
            options = new BluetoothOptions();
        }

        public Builder setWriteDataTimeOut(int timeOut){
            options.setWriteDataTimeOut(timeOut);
            return this;
        }

        public Builder setWriteDataRetry(int retry){
            options.setWriteDataRetry(retry);
            return this;
        }

        public Builder setSignValidValue(int value){
            options.setSignValidValue(value);
            return this;
        }

        public BluetoothOptions build(){
            return options;
        }
    }

}
