/*
 * Base for client proxies to the app set service: it holds the remote binder and the interface
 * descriptor, builds request parcels stamped with that descriptor, and sends them while waiting
 * for a reply so that a remote exception can surface.
 */
package app.setid;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class AppSetIpcProxyBase implements IInterface {
    private final IBinder binder;

    private final String descriptor;
    protected AppSetIpcProxyBase(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.appset.internal.IAppSetService";
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }
    protected final Parcel obtainParcelWithToken() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        return obtain;
    }
    protected final void transactVoid(int i, Parcel parcel) {
        try {
            Parcel obtain = Parcel.obtain();
            try {
                binder.transact(1, parcel, obtain, 0);
                // readException rethrows an exception the remote side wrote into the reply; the
                // finally block recycles both parcels whether or not it throws.
                obtain.readException();
            } finally {
                parcel.recycle();
                obtain.recycle();
            }
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
