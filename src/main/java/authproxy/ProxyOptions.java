package authproxy;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

/**
 * Options of the auth proxy API: extra arguments sent with the service request.
 */
public final class ProxyOptions implements Api.ApiOptions.Optional {
    private final Bundle extras;

    public ProxyOptions(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    /** A copy of the extra arguments. */
    public Bundle getExtras() {
        return new Bundle(extras);
    }
}
