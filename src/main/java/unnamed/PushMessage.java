/*
 * Wraps a push message's extras Bundle as a parcelable, written through MessageCreator. The
 * collapse key is read from the "collapse_key" entry, and the data map is built on first request.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.Map;

public final class PushMessage extends AbstractSafeParcelable {
    public static final Parcelable.Creator<PushMessage> CREATOR = new MessageCreator();
    public Map<String, String>                          dataMap;
    public Bundle                                       extras;

    @SafeParcelable.Constructor
    public PushMessage(Bundle extras) {
        this.extras = extras;
    }

    public final String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    // Lazily converts the extras bundle into a string map.
    public final Map<String, String> getData() {
        // Built once; later calls return the same map object without converting again.
        if (dataMap == null) {
            dataMap = BundleMaps.Converter.toStringMap(extras);
        }
        return dataMap;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        MessageCreator.writeToParcel(this, dest, flags);
    }
}
