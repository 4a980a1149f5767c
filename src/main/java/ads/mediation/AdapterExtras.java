package ads.mediation;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.ads.mediation.f_2;

import java.util.HashMap;

/**
 * Holds extra objects for mediation adapters, looked up by key.
 *
 */
@Deprecated
public final class AdapterExtras implements f_2 {

    /**
     * Extra objects by key.
     */
    private final HashMap<String, Object> extras = new HashMap<>();

    /**
     * Retrieves the extra object for the given key.
     *
     * @param key The key used to retrieve the extra object.
     */
    @RecentlyNullable
    public Object getExtra(@RecentlyNonNull String key) {
        return extras.get(key);
    }
}
