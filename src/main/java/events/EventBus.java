/*
 * Contract for registering typed event listeners, either on their own or with an Executor supplied
 * alongside.
 */
package events;

import java.util.concurrent.Executor;

public interface EventBus {
    <T> void addListener(Class<T> eventType, EventHandler<? super T> listener);

    <T> void addListenerOn(Class<T> eventType, Executor executor, EventHandler<? super T> listener);
}
