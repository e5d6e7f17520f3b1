/*
 * Defines a single-method callback that hands back one result value.
 */
package cc.dordenix.chirp.call;

public interface CallBack<T> {
    void result(T data);
}
