package ads.identifier.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Internal AdvertisingIdService interface
 *
 */
public interface AdvertisingIdService extends IInterface  {
    /**
     * Android Advertising Id
     */
    String getId() throws RemoteException;

    /**
     * Limit Ad Tracking
     */
    boolean setLimitAdTracking(boolean z) throws RemoteException;

    /**
     * Is Limit Ad Tracking Enabled
     */
    boolean isLimitAdTrackingEnabled() throws RemoteException;
}
