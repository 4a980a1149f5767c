package ads.model;

import androidx.annotation.RecentlyNonNull;

/**
 * Errors that an ad request can fail with.
 *
 */
public enum AdRequestError {

    /**
     * Invalid ad request.
     */
    @RecentlyNonNull
    INVALID_REQUEST ("Invalid Ad request."),

    /**
     * Used when ad request was successful, but no ad returned due to lack of
     * ad inventory.
     */
    @RecentlyNonNull
    NO_FILL ("Ad request successful, but no ad returned due to lack of ad inventory."),

    /**
     * A network error occurred.
     */
    @RecentlyNonNull
    NETWORK_ERROR ("A network error occurred."),

    /**
     * There was an internal error.
     */
    @RecentlyNonNull
    INTERNAL_ERROR ("There was an internal error.");

    private final String message;

    private AdRequestError(String message) {
        this.message = message;
    }

    @RecentlyNonNull
    @Override
    public String toString() {
        return message;
    }

}
