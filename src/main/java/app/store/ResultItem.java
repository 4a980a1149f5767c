package app.store;

/**
 * What a ResultProducer produces. Only the type is used.
 */
public final class ResultItem {
}
