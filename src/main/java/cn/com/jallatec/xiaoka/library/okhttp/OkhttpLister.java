/*
 * Callback pair for an OkHttp request: either the successful Response, or the failed Request with
 * its IOException.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public interface OkhttpLister {
	public void requestOk(Response response);
	public void requestError(Request request, IOException e);
}
