package ads.model;

import androidx.annotation.RecentlyNonNull;

import d2.f_2;

/**
 * This class represents a specific banner ad size that can be used by an app.
 *
 */
@Deprecated
public final class AdSize {

    @RecentlyNonNull
    public static final AdSize FLUID = new AdSize(-1, -2, "mb");

    @RecentlyNonNull
    public static final AdSize BANNER = new AdSize(320, 50, "mb");

    @RecentlyNonNull
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "as");

    @RecentlyNonNull
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "as");

    @RecentlyNonNull
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "as");

    @RecentlyNonNull
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600, "as");

    private final f_2 delegate;

    /**
     * Creates an AdSize with the given width and height.
     *
     * @param width The width of the ad.
     * @param height The height of the ad.
     * @param unusedAdSizeParameter Not used.
     */
    private AdSize(int width, int height, String unusedAdSizeParameter) {
        this(new f_2(width, height));
    }

    /**
     * Wraps the given size.
     */
    public AdSize(@RecentlyNonNull f_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the width.
     */
    public int getWidth() {
        return delegate.a();
    }

    /**
     * Returns the height.
     */
    public int getHeight() {
        return delegate.c();
    }

    @Override
    public boolean equals(@RecentlyNonNull Object object) {
        if (!(object instanceof AdSize)) {
            return false;
        }

        AdSize otherAdSize = (AdSize) object;
        return delegate.equals(otherAdSize.delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @RecentlyNonNull
    @Override
    public String toString() {
        return delegate.toString();
    }
}
