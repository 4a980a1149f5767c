/*
 * Body of the read call, run once the service is connected: it takes the connected client's
 * service proxy, sends a request whose parameters are built from two nulls, and passes a callback
 * that completes the supplied TaskCompletionSource.
 */
package app.setid;

public final class AppSetRequestCallback implements com.google.android.gms.common.api.internal.RemoteCall {
    public final AppSetClient client;

    public AppSetRequestCallback(AppSetClient client) {
        this.client = client;
    }

    @Override
    public final void accept(Object apiClient, Object resultHolder) throws android.os.RemoteException {
        AppSetClient client = this.client;
        com.google.android.gms.common.internal.BaseGmsClient serviceClient = (AppSetServiceClient) apiClient;
        com.google.android.gms.tasks.TaskCompletionSource resultHolderAgain = (com.google.android.gms.tasks.TaskCompletionSource) resultHolder;

        // The cast holds because AppSetServiceClient.createServiceInterface always yields an
        // AppSetProxy for a non-null binder.
        AppSetProxy appSetProxy = (AppSetProxy) serviceClient.getService();
        u2.d_2 appSetIdRequestParams = new u2.d_2(null, null);
        AppSetIdCallbackImpl appSetIdCallbackImpl = new AppSetIdCallbackImpl(client, resultHolderAgain);
        appSetProxy.requestAppSetId(appSetIdRequestParams, appSetIdCallbackImpl);
    }

}
