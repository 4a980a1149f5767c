// Stand-in for androidx.annotation.RecentlyNullable (nullness marker that Play services / the ads SDK
// put on their public API; not in any served androidx artifact). Documentation only, no behaviour.
package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNullable {
}
