package events;

/**
 * Receives the events of one type that an EventBus delivers. Only the type is used.
 *
 * @param <T> type of the event
 */
public interface EventHandler<T> {
}
