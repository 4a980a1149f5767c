/*
 * Single layout resource ID held as a fixed integer constant.
 */
package res.layout;

public final class LayoutIds {
    public static final int id = 0x7f090385;
}
