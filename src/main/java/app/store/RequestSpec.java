package app.store;

/**
 * The request a QueryBuilder builds its ResultProducer for. Only the type is used.
 */
public final class RequestSpec {
}
