/*
 * Checks that AdvertisingIdServiceProxy speaks the service's binder protocol. A local Binder
 * answers each call code in its reply layout, and the test checks the values the proxy decodes
 * from those replies.
 */
package ads.identifier.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {

    /** The advertising-ID service side: answers each call code in its parcel layout. */
    static final class FakeService extends Binder {
        /**
         * Stays -1 until a code 2 call arrives, so any other value shows that the proxy sent the
         * flag.
         */
        int lastSentFlag = -1;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws unless the proxy wrote the matching interface token first, so a wrong token
            // fails the test.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            reply.writeNoException();
            if (code == 1) reply.writeString("ad-id-7");
            // Replying 0 here makes setLimitAdTracking return false, and replying 1 for code 6
            // makes isLimitAdTrackingEnabled return true.
            if (code == 2) { lastSentFlag = data.readInt(); reply.writeInt(0); }
            if (code == 6) reply.writeInt(1);
            return true;
        }
    }

    @Test
    public void callsCrossTheBinderWithTheServiceTokenAndCodes() throws Exception {
        FakeService service = new FakeService();
        AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(service);
        assertEquals("ad-id-7", proxy.getId());
        assertTrue(proxy.isLimitAdTrackingEnabled());
        assertFalse(proxy.setLimitAdTracking(false));
        assertEquals("the argument is ignored, true is always sent", 1, service.lastSentFlag);
    }
}
