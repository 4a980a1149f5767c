package authapi;

/**
 * The auth proxy API as the app sees it (Play services' ProxyApi); implemented by authclient.AuthApi.
 * No calls are made through it.
 */
public interface AuthApiContract {
}
