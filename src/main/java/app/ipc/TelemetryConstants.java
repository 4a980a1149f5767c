package app.ipc;

import com.google.android.gms.common.Feature;

public final class TelemetryConstants {

    public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);

    // All features defined in this class.
    public static final Feature[] features = {
            clientTelemetry
    };
}
