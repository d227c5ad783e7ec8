package rs.lib.mp.event;

/**
 * Abstract listener form, for callers that subclass rather than implement.
 */
public abstract class EventCallback<T> implements EventListener<T> {
}
