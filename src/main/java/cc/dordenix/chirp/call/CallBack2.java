/*
 * Defines a single-method callback that hands back two result values together.
 */
package cc.dordenix.chirp.call;

public interface CallBack2<T,K> {
    void result(T data,K data2);
}
