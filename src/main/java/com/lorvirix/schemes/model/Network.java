/*
 * Lists the networks a message can be sent through, each with a color resource id and a display
 * label. Each constant is parcelled as its ordinal alone. A read indexes values() with that
 * ordinal, so reordering constants changes how parcels decode, and an out-of-range int throws
 * ArrayIndexOutOfBoundsException.
 */
package com.lorvirix.schemes.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvirix.schemes.R;

public enum Network implements Parcelable {
    SMS(R.color.sms, "SMS"),
    FACEBOOK(R.color.facebook_dark, "Facebook"),
    TWITTER(R.color.twitter, "Twitter"),
    GMAIL(R.color.gmail, "Gmail");

    private final int color;
    private final String label;

    Network(int color, String label) {
        this.color = color;
        this.label = label;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<Network> CREATOR = new Creator<Network>() {

        // values() returns a new array on each call, so the first read caches it for all later
        // reads.
        private Network[] cachedValues;

        @Override
        public Network createFromParcel(Parcel source) {
            if (cachedValues == null)
                cachedValues = values();
            // Read this enum ordinal from the parcel
            return cachedValues[source.readInt()];
        }

        @Override
        public Network[] newArray(int size) {
            return new Network[size];
        }
    };
}
