/*
 * Parcels a PushMessage as nothing but its extras Bundle. createFromParcel rebuilds the message
 * from that bundle alone.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels a PushMessage as its extras bundle.
 */
public final class MessageCreator implements Parcelable.Creator<PushMessage> {

    public static void writeToParcel(PushMessage message, Parcel dest, int flags) {
        dest.writeBundle(message.extras);
    }

    @Override
    public PushMessage createFromParcel(Parcel in) {
        // The PushMessage class loader is passed so that the bundle's contents can be unparcelled.
        Bundle extras = in.readBundle(PushMessage.class.getClassLoader());
        return new PushMessage(extras);
    }

    @Override
    public PushMessage[] newArray(int size) {
        return new PushMessage[size];
    }
}
