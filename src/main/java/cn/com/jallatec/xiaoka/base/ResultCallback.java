/*
 * Single-method callback that receives one result of type T.
 */
package cn.com.jallatec.xiaoka.base;

public interface ResultCallback<T> {
    void onResult(T result);
}
