package common;

import gmin.app.reservations.hr2g.free.R;

/**
 * String resource ids of the app's common library module (modcsappcommon),
 * whose resources live in the app's own R.
 */
public final class Strings {
    public static final int saf_tree_uri = R.string.saf_tree_uri;
    public static final int saf_dialog_title = R.string.saf_dialog_title;
    public static final int saf_dialog_message = R.string.saf_dialog_message;
    public static final int storage_path_marker = R.string.storage_path_marker;
    public static final int internal_storage_label = R.string.internal_storage_label;
    public static final int external_storage_label = R.string.external_storage_label;

    private Strings() {
    }
}
