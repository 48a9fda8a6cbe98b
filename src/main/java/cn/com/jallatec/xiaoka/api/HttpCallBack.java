/*
 * Receives an asynchronous request's outcome: a typed result, or bare failure.
 */
package cn.com.jallatec.xiaoka.api;

public interface HttpCallBack<T> {

    void success(T result);

    void failure();
}
