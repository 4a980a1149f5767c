/*
 * Fetches app set ID info through a client built with GoogleApiAvailabilityLight and reacts to its
 * failures. Successful, cancelled and non-ApiException results pass through unchanged.
 * ApiException status codes 43001, 43002, 43003 and 17 switch to the package-scoped fallback's
 * result. Codes 43000 and 15 become plain exceptions with retry messages, and any other code keeps
 * the original failure.
 */
package app.setid;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import u2.b_2;
import u2.c_2;

/**
 * Supplies app set ID info from the Play services client and falls back to a package-scoped
 * provider when the service cannot answer.
 */
public final class AppSetIdInfoProvider implements b_2 {

  private final b_2 appSetIdClient;

  private final b_2 fallbackProvider;

  /**
   * The fallback comes from ExpiringHolder.getInstance(context), not a new object per provider.
   */
  public AppSetIdInfoProvider(Context context) {

    GoogleApiAvailabilityLight options = GoogleApiAvailabilityLight.getInstance();

    appSetIdClient = new AppSetClient(context, options);
    fallbackProvider = ExpiringHolder.getInstance(context);
  }

  @Override
  public Task<c_2> a() {

    return appSetIdClient
        .a()
        .continueWithTask(
            task -> {
              // Only failed tasks are inspected further; a success or cancellation is returned as
              // is.
              if (task.isSuccessful() || task.isCanceled()) {
                return task;
              }

              Exception appSetIdFetchException = task.getException();
              if (!(appSetIdFetchException instanceof ApiException)) {
                return task;
              }

              ApiException apiException = (ApiException) appSetIdFetchException;
              int statusCode = apiException.getStatusCode();

              // Handle different scenarios:
              switch (statusCode) {
                // Service unavailable or not connected: use the fallback provider.
                case 43001:
                case 43002:
                case 43003:
                case 17:
                  return fallbackProvider.a();
                case 43000:
                  return Tasks.forException(
                      new Exception(
                          "Failed to get app set ID due to an internal error. Please try again"
                              + " later."));
                // Replacing the ApiException with a plain Exception means callers no longer see
                // the status code for these cases.
                case 15:
                  return Tasks.forException(
                      new Exception(
                          "The operation to get app set ID timed out. Please try again later."));
                default:
              }

              // Unlisted status codes fall through the switch and keep the original failed task,
              // including its ApiException.
              return task;
            });
  }
}
