/*
 * A one-method callback that Signal calls with each dispatched value.
 */
package rs.lib.mp.event;

public interface EventListener<T> {
    void onEvent(T e);
}
