package concurrent;

/**
 * A value that app.source.ValueSource delivers later. Only the type is used.
 *
 * @param <T> type of the value
 */
public interface ValueFuture<T> {
}
