// Stand-in for d2.f_2, the obfuscated name of com.google.android.gms.ads.AdSize (Google Mobile Ads SDK,
// not served), as used by ads.model.AdSize: new f_2(width, height), a() = getWidth(), c() = getHeight(),
// equals/hashCode/toString. Behaves as AdSize(int, int): -1 width = full width, -2 height = auto height,
// -3/-4 = fluid; the text form is "<width>x<height>_as".
package d2;

public final class f_2 {
    private final int width;
    private final int height;
    private final String format;

    public f_2(int width, int height) {
        if (width < 0 && width != -1 && width != -3) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }
        if (height < 0 && height != -2 && height != -4) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        this.width = width;
        this.height = height;
        this.format = (width == -1 ? "FULL" : String.valueOf(width)) + "x"
                + (height == -2 ? "AUTO" : String.valueOf(height)) + "_as";
    }

    /** Width in dp (-1 full width, -3 fluid). */
    public int a() {
        return width;
    }

    /** Height in dp (-2 auto height, -4 fluid). */
    public int c() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof f_2)) {
            return false;
        }
        f_2 size = (f_2) other;
        return width == size.width && height == size.height && format.equals(size.format);
    }

    @Override
    public int hashCode() {
        return format.hashCode();
    }

    @Override
    public String toString() {
        return format;
    }
}
