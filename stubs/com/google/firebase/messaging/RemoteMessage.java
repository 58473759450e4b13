// Stand-in for Firebase Cloud Messaging (a push server that can't be had here): a message as
// delivered, its sender and its data.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {

    private final String from;
    private final Map<String, String> data;

    /**
     * Takes the sender and data map directly, unlike Firebase's RemoteMessage, which is built from
     * a Bundle.
     */
    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(from);
        out.writeMap(data);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            String from = in.readString();
            Map<String, String> data = new HashMap<String, String>();
            in.readMap(data, RemoteMessage.class.getClassLoader());
            return new RemoteMessage(from, data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
