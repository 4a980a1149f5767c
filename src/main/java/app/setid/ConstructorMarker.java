package app.setid;

/**
 * Marks the package-private constructors of this package (as TimeoutTask's); never instantiated,
 * callers pass null.
 */
final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
