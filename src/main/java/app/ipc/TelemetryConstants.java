package app.ipc;

import common.Feature;

public final class TelemetryConstants {

    public static final Feature clientTelemetry = new Feature("CLIENT_TELEMETRY", 1L);

    // All features defined in this class.
    public static final Feature[] features = {
            clientTelemetry
    };
}
