package app.setid;

public final class AppSetRequestCallback implements com.google.android.gms.common.api.internal.m_2 {
    public final AppSetClient client;

    public AppSetRequestCallback(AppSetClient client) {
        this.client = client;
    }

    @Override
    public final void a(Object apiClient, Object resultHolder) {
        AppSetClient client = this.client;
        com.google.android.gms.common.internal.b_2 serviceClient = (AppSetServiceClient) apiClient;
        d4.j_2 resultHolderAgain = (d4.j_2) resultHolder;

        AppSetProxy appSetProxy = (AppSetProxy) serviceClient.D();
        u2.d_2 appSetIdRequestParams = new u2.d_2(null, null);
        AppSetIdCallbackImpl appSetIdCallbackImpl = new AppSetIdCallbackImpl(client, resultHolderAgain);
        appSetProxy.requestAppSetId(appSetIdRequestParams, appSetIdCallbackImpl);
    }

}
