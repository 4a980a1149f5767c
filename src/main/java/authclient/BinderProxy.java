/*
 * Minimal IInterface wrapper: it keeps the binder given at construction and hands it back from
 * asBinder, which is how Android reaches the underlying object.
 */
package authclient;

import android.os.IBinder;
import android.os.IInterface;

public class BinderProxy implements IInterface {
    private final IBinder binder;

    protected BinderProxy(IBinder iBinder, String str) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
