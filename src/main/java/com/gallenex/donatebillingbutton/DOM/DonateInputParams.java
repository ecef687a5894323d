/*
 * Packs a debug flag, a public key and a list of SKUs into a Parcelable so they can travel between
 * components. The CREATOR rebuilds an instance through the protected constructor, which calls
 * readFromParcel. readFromParcel must read the fields in the same order writeToParcel writes them.
 */
package com.gallenex.donatebillingbutton.DOM;

import android.os.Parcel;
import android.os.Parcelable;

public class DonateInputParams implements Parcelable {

    private Boolean isDebug;
    private String googlePublicKey;
    private String[] skuItems;

    public Boolean getDebug() {
        return isDebug;
    }

    public void setDebug(Boolean debug) {
        isDebug = debug;
    }

    public String getGooglePublicKey() {
        return googlePublicKey;
    }

    public void setGooglePublicKey(String googlePublicKey) {
        this.googlePublicKey = googlePublicKey;
    }

    public String[] getSkuItems() {
        return skuItems;
    }

    public void setSkuItems(String[] skuItems) {
        this.skuItems = skuItems;
    }

    public DonateInputParams() {

    }

    protected DonateInputParams(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<DonateInputParams> CREATOR = new Creator<DonateInputParams>() {
        @Override
        public DonateInputParams createFromParcel(Parcel in) {
            return new DonateInputParams(in);
        }

        @Override
        public DonateInputParams[] newArray(int size) {
            return new DonateInputParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // isDebug must be set first, because a null Boolean throws NullPointerException when
        // unboxed here.
        dest.writeByte((byte) (isDebug ? 1 : 0));     // true is written as 1
        dest.writeString(googlePublicKey);
        dest.writeStringArray(skuItems);
    }

    /**
     * Reads the fields in the order writeToParcel writes them: flag byte, key string, string
     * array. If the two orders differ, every later field is read wrongly.
     */
    private void readFromParcel(Parcel in) {
        isDebug = in.readByte() != 0;     // any non-zero byte means true
        googlePublicKey = in.readString();
        skuItems = in.createStringArray();
    }
}
