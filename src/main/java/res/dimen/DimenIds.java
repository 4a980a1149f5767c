/*
 * Dimension resource IDs held as fixed integer constants for lookup.
 */
package res.dimen;

public final class DimenIds {

    public static final int first = 0x7f07006e;
    public static final int second = 0x7f07006f;

}
