package app.setid;

import android.content.Context;

import b3.f_2;
import c3.a_2;
import d4.i_2;
import app.setid.p_2;
import u2.b_2;
import u2.c_2;

/**
 * Supplies app set ID info from the Play services client and falls back to a package-scoped
 * provider when the service cannot answer.
 */
public final class AppSetIdInfoProvider implements b_2 {

  private final b_2 appSetIdClient;

  private final b_2 fallbackProvider;

  public AppSetIdInfoProvider(Context context) {

    f_2 options = f_2.f();

    appSetIdClient = new p_2(context, options);
    fallbackProvider = o3.l_2.d(context);
  }

  @Override
  public i_2<c_2> a() {

    return appSetIdClient
        .a()
        .h(
            task -> {
              if (task.o() || task.m()) {
                return task;
              }

              Exception appSetIdFetchException = task.j();
              if (!(appSetIdFetchException instanceof a_2)) {
                return task;
              }

              a_2 apiException = (a_2) appSetIdFetchException;
              int statusCode = apiException.b();

              // Handle different scenarios:
              switch (statusCode) {
                // Service unavailable or not connected: use the fallback provider.
                case 43001:
                case 43002:
                case 43003:
                case 17:
                  return fallbackProvider.a();
                case 43000:
                  return d4.l_2.d(
                      new Exception(
                          "Failed to get app set ID due to an internal error. Please try again"
                              + " later."));
                case 15:
                  return d4.l_2.d(
                      new Exception(
                          "The operation to get app set ID timed out. Please try again later."));
                default:
              }

              return task;
            });
  }
}
