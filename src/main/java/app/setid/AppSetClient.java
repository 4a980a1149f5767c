/*
 * Reads the app set ID through Play services. a() first checks that a recent enough services APK
 * is present, then schedules a read call whose RemoteCall runs on a connected AppSetServiceClient
 * and completes the returned Task from the remote callback. If the check fails, the Task fails at
 * once and no connection is attempted. The static Api, client key and builder tie this GoogleApi
 * to AppSetClientFactory, and the call requires the features in h_2.a.
 */
package app.setid;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;

import u2.h_2;

public final class AppSetClient
        extends com.google.android.gms.common.api.GoogleApi<com.google.android.gms.common.api.Api.ApiOptions.NoOptions>
        implements u2.b_2 {
    private static final com.google.android.gms.common.api.Api.ClientKey<AppSetServiceClient> CLIENT_KEY;
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<AppSetServiceClient, com.google.android.gms.common.api.Api.ApiOptions.NoOptions> CLIENT_BUILDER;
    private static final com.google.android.gms.common.api.Api<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> API;
    private final Context context;
    private final com.google.android.gms.common.GoogleApiAvailabilityLight availability;

    static {
        CLIENT_KEY = new com.google.android.gms.common.api.Api.ClientKey<AppSetServiceClient>();
        CLIENT_BUILDER = new AppSetClientFactory();
        API = new com.google.android.gms.common.api.Api<com.google.android.gms.common.api.Api.ApiOptions.NoOptions>("AppSet.API", CLIENT_BUILDER, CLIENT_KEY);
    }

    AppSetClient(Context context, com.google.android.gms.common.GoogleApiAvailabilityLight availability) {
        super(context, API, com.google.android.gms.common.api.Api.ApiOptions.NO_OPTIONS,
                com.google.android.gms.common.api.GoogleApi.Settings.DEFAULT_SETTINGS);
        this.context = context;
        this.availability = availability;
    }

    @Override
    public final com.google.android.gms.tasks.Task<u2.c_2> a() {
        com.google.android.gms.common.GoogleApiAvailabilityLight apiAvailability = availability;
        Context context = this.context;
        // A result of 0 means services are available at version 212800000 or later, the same
        // minimum that AppSetServiceClient declares.
        int fit = apiAvailability.isGooglePlayServicesAvailable(context, 212800000);
        if (fit == 0) {
            return doRead(TaskApiCall.<AppSetServiceClient, u2.c_2>builder()
                    .setFeatures(h_2.a)
                    .run(new AppSetRequestCallback(this))
                    .setAutoResolveMissingFeatures(false)
                    .setMethodKey(27601)
                    .build());
        }

        // Failure path: a Status with code 17 wrapped in an ApiException, returned without
        // contacting the service.
        return com.google.android.gms.tasks.Tasks.forException(new com.google.android.gms.common.api.ApiException(new Status(17)));
    }
}
