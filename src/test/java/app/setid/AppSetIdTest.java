/*
 * Tests the app-set id along two paths. In the first, a local fake service reads the proxy's
 * request and answers through the callback binder it was handed. In the second,
 * AppSetIdInfoProvider runs with no service bound and answers from its fallback, completing its
 * task off the test thread.
 */
package app.setid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSetIdTest {

    /** Play services' IAppSetService as the other side of the binder: reads the request, answers the callback. */
    static final class FakeAppSetService extends Binder {
        /**
         * Holds the decoded request, so the test can show that the proxy wrote it in the layout
         * the service reads.
         */
        u2.d_2 request;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            data.enforceInterface("com.google.android.gms.appset.internal.IAppSetService");
            // The request parcelable comes first and the callback binder second. Reading them in
            // any other order would fail to decode.
            request = ParcelHelper.readParcelable(data, u2.d_2.CREATOR);
            IBinder callback = data.readStrongBinder();
            Parcel answer = Parcel.obtain();
            answer.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetIdCallback");
            ParcelHelper.writeParcelable(answer, Status.RESULT_SUCCESS);
            ParcelHelper.writeParcelable(answer, new u2.f_2("set-id-42", 2));
            // The callback is a local binder, so this transact runs it synchronously. The result
            // task is therefore already complete when requestAppSetId returns, which is why
            // getResult below needs no waiting.
            callback.transact(1, answer, Parcel.obtain(), 0);
            reply.writeNoException();
            return true;
        }
    }

    @Test
    public void appSetIdRequestAndAnswerCrossTheBinderInTheirParcelLayouts() throws Exception {
        FakeAppSetService service = new FakeAppSetService();
        TaskCompletionSource<u2.c_2> result = new TaskCompletionSource<>();
        new AppSetProxy(service).requestAppSetId(new u2.d_2("1", "gmin.app.reservations.hr2g.free"),
                new AppSetIdCallbackImpl(null, result));

        assertNotNull(service.request);
        u2.c_2 info = result.getTask().getResult();
        assertEquals("set-id-42", info.getId());
        // Scope 2, set in the fake answer, must arrive unchanged through the callback.
        assertEquals(2, info.getScope());
    }

    /** The fallback answers on its own thread, the continuation on the main looper. */
    private static Task<u2.c_2> complete(Task<u2.c_2> task) throws InterruptedException {
        // Polls for up to 5000 ms, idling the main looper every 5 ms so the posted continuation
        // can run. The task is returned even if it never completed, leaving the failure to the
        // assertions.
        for (long end = System.currentTimeMillis() + 5000; !task.isComplete() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task;
    }

    @Test
    public void withoutPlayServicesTheIdComesFromTheAppScopedFallbackAndStays() throws Exception {
        AppSetIdInfoProvider provider = new AppSetIdInfoProvider(RuntimeEnvironment.getApplication());
        Task<u2.c_2> first = complete(provider.a());
        Task<u2.c_2> second = complete(provider.a());

        assertTrue(first.isSuccessful());
        // Scope 1 here, against 2 from the service, shows that the id came from the fallback. The
        // second call returning the same id shows that the id is kept between calls.
        assertEquals(1, first.getResult().getScope());
        assertTrue(first.getResult().getId().length() > 0);
        assertEquals(first.getResult().getId(), second.getResult().getId());
    }
}
