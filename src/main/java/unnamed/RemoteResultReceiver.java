/*
 * Passes a callback inside a Parcel so that another side can report results back across the
 * binder. An instance without a binder creates a ResultStub on its first writeToParcel. Results
 * sent through a copy read from that parcel then reach this instance's onResult. The handler is
 * always null under the only constructor, so onResult runs on the thread that delivers the binder
 * call.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.os.IResultReceiver;

/**
 * Parcelable carrying a binder callback through which results are delivered
 * to {@link #onResult(int, Bundle)}.
 */
@SuppressLint("BanParcelableUsage")
public class RemoteResultReceiver implements Parcelable {
    /**
     * Receives send calls arriving over the binder and forwards them to the outer instance's
     * onResult.
     */
    public class ResultStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                RemoteResultReceiver.this.onResult(resultCode, resultData);
            }
        }
    }

    /**
     * Carries one result so that onResult can run on the handler's thread when a handler is set.
     */
    public class ResultRunnable implements Runnable {
        public final int resultCode;
        public final Bundle resultData;

        public ResultRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
        @Override
        public void run() {
            RemoteResultReceiver.this.onResult(resultCode, resultData);
        }
    }

    /**
     * Does nothing by default; subclasses override it to receive results.
     */
    public void onResult(int resultCode, Bundle resultData) {

    }

    public final Handler handler;
    public IResultReceiver binder;

    public RemoteResultReceiver(Parcel in) {
        handler =  null;

        // asInterface returns the local stub when the binder lives in this process, and a proxy
        // otherwise. A null binder leaves the field null.
        binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    /**
     * Reports a result to the sender: its onResult runs through the binder read from the parcel.
     * A sender that is gone is ignored.
     */
    public void send(int resultCode, Bundle resultData) {
        // An instance that has no binder drops the result.
        if (binder != null) {
            try {
                binder.send(resultCode, resultData);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Synchronized, so concurrent writes create only one stub and every parcel carries the
        // same binder.
        synchronized (this) {
            if (binder == null) {
                binder = new ResultStub();
            }

            out.writeStrongBinder(binder.asBinder());
        }
    }

    /**
     * Rebuilds an instance that holds the binder written by writeToParcel.
     */
    public static final Creator<RemoteResultReceiver> CREATOR
            = new Creator<RemoteResultReceiver>() {
        public RemoteResultReceiver createFromParcel(Parcel in) {
            return new RemoteResultReceiver(in);
        }

        public RemoteResultReceiver[] newArray(int size) {
            return new RemoteResultReceiver[size];
        }
    };
}
