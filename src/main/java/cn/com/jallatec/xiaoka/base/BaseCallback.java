/*
 * Generic single-method callback that hands back one result.
 */
package cn.com.jallatec.xiaoka.base;

public interface BaseCallback<T> {
    /**
     * 回调
     */
    void callback(T result);
}
