/*
 * Binder proxy for the advertising ID service. Each call takes a request parcel already stamped
 * with the interface token by the base class, transacts it under a fixed code, reads one value
 * from the reply and recycles the reply.
 */
package ads.identifier.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends IpcProxyBase implements AdvertisingIdService {

    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        // Code 1 answers with the ID as a string, so the reply must stay unrecycled until that
        // string has been read.
        Parcel reply = transact(1, parcel);
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean setLimitAdTracking(boolean z) throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        // the argument is ignored, true is always sent
        ParcelHelper.writeBoolean(parcel, true);
        Parcel reply = transact(2, parcel);
        z = ParcelHelper.readBoolean(reply);

        reply.recycle();
        return z;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel parcel = obtainParcelWithToken();
        // Code 6 answers with the limit-ad-tracking flag; each code has to match the remote
        // interface's numbering.
        Parcel reply = transact(6, parcel);
        boolean readBoolean = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return readBoolean;
    }

}
