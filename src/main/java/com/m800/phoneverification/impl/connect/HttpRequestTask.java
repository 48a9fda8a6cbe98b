/*
 * Sends one signed HTTP GET or POST on a background thread and tries each base URL in urls in turn
 * until one answers with status 200 and a Content-Type of exactly application/json. It reports the
 * outcome through four abstract hooks that subclasses implement. scheduleRequest starts the
 * thread, which runs sendPost or sendGet. Each attempt arms a Timer that aborts the request if it
 * outlives the timeout, and any failure before the last URL recurses into the next one. The URL
 * index, the current request objects, the status code and the abort flags are shared by that
 * worker thread, the timer thread and any callers of abortRequest or cancelRequest.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.RequestSigner;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class HttpRequestTask {
	private static final String logTag = "MTMO " + HttpRequestTask.class.getSimpleName();

	/**
	 * Holds the request of the current attempt, replaced on each retry; the timeout and abort
	 * methods read it from other threads.
	 */
	HttpPost postRequest;
	HttpGet  getRequest;
	/**
	 * Index into urls of the attempt in progress. It starts at -1 so the first pre-increment
	 * selects urls[0], and it is never reset, so a task walks the list only once.
	 */
	int urlIndex = -1;
    StringEntity body;
    String[] urls;
    VerificationCallback callback;
    String signingKey;
    String contentMd5;
    String requestDate;
    /**
     * Last computed signature, overwritten on each attempt.
     */
    String signature = null;
    String nonce = null;
    /**
     * Zero until a response arrives; once it equals 200, the abort methods no longer abort.
     */
    int statusCode = 0;
    /**
     * Once aborted or cancelled is set, it blocks any further abort. idle is false while an
     * attempt runs and is set back to true only by the timeout path.
     */
    boolean aborted = false;
    boolean cancelOnAbort = false;
    boolean idle = true;
    boolean cancelled = false;
    Timer timeoutTimer = null;
    /**
     * Body of the last 200 response, kept even when it is passed to onFailure.
     */
    String responseBody;
    String path;
    boolean isPost;

	/**
	 * POST request
	 */
	public HttpRequestTask(String[] urls, StringEntity body, String nonce, String signingKey, String contentMd5, String requestDate, final VerificationCallback callback) {
		this.urls = urls;
		this.body = body;
		this.callback = callback;
		this.signingKey   = signingKey;
		this.contentMd5   = contentMd5;
		this.requestDate  = requestDate;
		this.nonce        = nonce;
		this.isPost       = true;
        this.timeoutTimer = null;
	}

	/**
	 * GET request
	 */
	public HttpRequestTask(String[] urls, String path, final VerificationCallback callback) {
		this.urls       = urls;
		this.callback   = callback;
		this.path       = path;
		this.isPost     = false;
        this.timeoutTimer = null;
		this.nonce      = null;
		this.requestDate = null;
	}

	/**
	 * Called with the body of a 200 response whose Content-Type is exactly application/json.
	 */
	abstract void onSuccess(String response);

	/**
	 * The task will call this callback when SSL error occurs.
	 * @param e The SSLException.
	 */
	abstract void onSslError(SSLException e);

	/**
	 * Called on the last URL with either a non-JSON 200 body or status-and-reason text such as 503
	 * Service Unavailable.
	 */
	abstract void onFailure(String response);

	/**
	 * Called on the last URL with "url : exception message" after an I/O or argument error, or
	 * with "url is null!" when a POST URL yields no URI.
	 */
	abstract void onError(String message);

	// schedule a request. The request will be executed in another thread.
	protected void scheduleRequest(final long timeoutInMillis) {
		Thread t = new Thread() {
			public void run() {
				if (isPost)
					sendPost(timeoutInMillis);
				else
					sendGet(timeoutInMillis);
			}
		};
		t.start();
	}

    /*
     * The Timer aborts the pending HttpRequest after the specified period.
     * It is cancelled when the request finishes.
     */
    private void scheduleTimeout(final long timeoutInMillis) {
        final Timer timer = new Timer();
        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // This check covers a timer that fires before any request object exists.
                // abortUnfinished then aborts the current attempt, so its blocked execute call
                // ends in one of the catch blocks of sendPost or sendGet.
                if (postRequest != null || getRequest != null) {
                    CommonLog.errorTagged(logTag, "ConnectionTimeout: "
                            + (postRequest != null ? postRequest.getURI() : getRequest.getURI()));
                    abortUnfinished();

                    // A Timer thread stays alive until it is cancelled, so the timer is stopped
                    // once its single task has fired.
                    timer.cancel();
                }
            }
        };

        // Stored so that cancelTimeout can stop it when the attempt finishes or the next attempt
        // begins.
        timeoutTimer = timer;
        timeoutTimer.schedule(timeoutTask, timeoutInMillis);
    }

    /**
     * Must be called before scheduleRequest for a GET to carry an Authorization header. For a POST
     * it replaces the nonce and date given to the constructor.
     */
    public void setAuthParams(String nonce, String requestDate) {
        this.nonce = nonce;
        this.requestDate = requestDate;
    }

    /**
     * For example, nonce n1 and signature s1 give M800IVS key="<applicationKey>", nonce="n1",
     * signature="s1".
     */
    private String buildAuthorizationHeader(String nonce, String signature) {
        return String.format("%s key=\"%s\", nonce=\"%s\", signature=\"%s\"",
                "M800IVS",
                M800VerificationConfig.applicationKey,
                nonce, signature);
    }

	/**
	 * Each call is one attempt: it cancels the previous timer, arms a new one and moves urlIndex
	 * forward. On a failure with URLs left it calls itself, so retries nest on the stack. Example
	 * with two URLs: urls[0] answers 500, and since urlIndex 0 is below 1, urls[1] is tried. If
	 * that also answers 500, urlIndex 1 has reached 1, so onFailure gets 500 plus the reason
	 * phrase.
	 */
	private void sendPost(final long timeoutInMillis) {
        cancelTimeout();
        scheduleTimeout(timeoutInMillis);
        statusCode = 0;
        idle = false;

        String baseUrl = urls[++urlIndex];
        String url = baseUrl;

        postRequest = new HttpPost(url);
        URI uri = postRequest.getURI();

        // The signature covers only the URI path, not host or query, so it is computed the same
        // way whichever base URL is in use.
        if (uri != null) {
            String path = postRequest.getURI().getPath();
            RequestSigner signer = new RequestSigner();
            signature = signer.sign(M800VerificationConfig.secretKey,
                    "POST",
                    path, contentMd5, "application/json", requestDate, nonce);
            // A new client is made for each attempt; the finally block shuts its connection
            // manager down.
            DefaultHttpClient client = new DefaultHttpClient();
            try{
	            postRequest.setHeader("Accept", "application/json");
	            postRequest.setHeader("Content-Type", "application/json");
                postRequest.setHeader("Authorization", buildAuthorizationHeader(nonce, signature));
	            postRequest.setHeader("Content-Md5", contentMd5);
                postRequest.setHeader("X-M-Date", requestDate);
	            postRequest.setHeader("Connection", "Keep-Alive");
	            postRequest.setHeader("User-Agent", "Java/1.7.0_05");

	            body.setContentType("application/json");
	            postRequest.setEntity(body);

                CommonLog.debug(logTag, "do post " + uri.toString());
	            HttpResponse response = client.execute(postRequest);
	            statusCode = response.getStatusLine().getStatusCode();
	            if (statusCode == HttpStatus.SC_OK) {
                    CommonLog.debug(logTag, url + " : " + statusCode);
	            	Header contentTypeHeader = response.getFirstHeader("Content-Type");
	            	HttpEntity entity = response.getEntity();
	            	responseBody = EntityUtils.toString(entity);

                    CommonLog.debug(logTag, responseBody);

	            	// A missing header counts as empty and the test is exact, so a value such as
	            	// application/json; charset=utf-8 counts as not JSON and moves on to the next
	            	// URL.
	            	String value = contentTypeHeader != null ? contentTypeHeader.getValue() : "";
                    if (value.equals("application/json")) {
	                    // Response to client
                        onSuccess(responseBody);
                    } else if (urlIndex >= (urls.length - 1)) {
                        this.onFailure(responseBody);
                    } else {
                        sendPost(timeoutInMillis);
                    }
	            } else {
	            	String failureReason = response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase();

                    if (urlIndex >= (urls.length - 1)) {
                        this.onFailure(failureReason);
                    } else {
                        sendPost(timeoutInMillis);
                    }
	            }
            } catch (IllegalArgumentException e) {
            	String message =  url + " : " + e.getMessage();
                CommonLog.errorWithThrowable(logTag, url, e);

                if (urlIndex >= (urls.length - 1)) {
                    this.onError(message);
                } else {
                    sendPost(timeoutInMillis);
                }
            }catch (SSLException e) {
            	String message =  url + " : " + e.getMessage();
                CommonLog.errorWithThrowable(logTag, url, e);

                if (urlIndex >= (urls.length - 1)) {
                    this.onSslError(e);
                } else {
                    sendPost(timeoutInMillis);
                }

            } catch (IOException e) {
            	String message =  url + " : " + e.getMessage();
                CommonLog.errorWithThrowable(logTag, url, e);
                
                if (urlIndex >= (urls.length - 1)) {
                    this.onError(message);
                } else {
                    sendPost(timeoutInMillis);
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
        } else if (urlIndex >= (urls.length - 1)) {
            this.onError("url is null!");
        } else {
            sendPost(timeoutInMillis);
        }
        
        // Stops the timer of this attempt. After a retry the timer has already been replaced and
        // cleared, so the call then does nothing.
        cancelTimeout();
	}

	/**
	 * Follows sendPost: the same per-attempt timer, URL order and failover rules, without a body.
	 * Here a missing Content-Type header counts as non-JSON.
	 */
	private void sendGet(final long timeoutInMillis) {
		cancelTimeout();
		scheduleTimeout(timeoutInMillis);
		statusCode = 0;
		idle = false;

		int currentIndex = ++urlIndex;
		String url = urls[currentIndex];
		getRequest = new HttpGet(url + "/" + this.path);

		DefaultHttpClient client = new DefaultHttpClient();
		try{
			getRequest.setHeader("Accept", "application/json");
			getRequest.setHeader("Content-Type", "application/json");
			getRequest.setHeader("User-Agent", "Java/1.7.0_05");

            String path = getRequest.getURI().getPath();

            // Both values must be set through setAuthParams for the request to be signed; the
            // signature uses empty strings for Content-MD5 and content type.
            if ((nonce != null) && (requestDate != null)) {
                RequestSigner signer = new RequestSigner();
                signature = signer.sign(M800VerificationConfig.secretKey,
                        "GET", path, "", "", requestDate, nonce);
                String authorizationHeader = buildAuthorizationHeader(nonce, signature);
                CommonLog.debug(logTag, "Authorization " + authorizationHeader);
                getRequest.setHeader("Authorization", authorizationHeader);
            }

            URI uri = getRequest.getURI();

            CommonLog.debug(logTag, "do get " + String.valueOf(uri));
			HttpResponse response = client.execute(getRequest);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
                CommonLog.debug(logTag, url + " : " + statusCode);
				Header contentTypeHeader = response.getFirstHeader("Content-Type");
				HttpEntity entity = response.getEntity();
				responseBody = EntityUtils.toString(entity);
                CommonLog.debug(logTag, responseBody);

				if(contentTypeHeader != null && contentTypeHeader.getValue().equals("application/json")) {
					onSuccess(responseBody);

                } else if (urlIndex >= (urls.length - 1)) {
                    this.onFailure(responseBody);

                } else {
                    sendGet(timeoutInMillis);
				}
			} else {
				String failureReason = response.getStatusLine()
						.getStatusCode()
						+ " " + response.getStatusLine().getReasonPhrase();
                if (urlIndex >= (urls.length - 1)) {
                    this.onFailure(failureReason);
                } else {
                    sendGet(timeoutInMillis);
                }
			}
        } catch (IllegalArgumentException e) {
        	String message =  url + " : " + e.getMessage();
            CommonLog.errorWithThrowable(logTag, url, e);

            if (urlIndex >= (urls.length - 1)) {
                this.onError(message);
            } else {
                sendGet(timeoutInMillis);
            }
        } catch (SSLException e) {
            CommonLog.errorWithThrowable(logTag, url, e);
            if (urlIndex >= (urls.length - 1)) {
                this.onSslError(e);
            } else {
                sendGet(timeoutInMillis);
            }
        } catch (IOException e) {
        	String message =  url + " : " + e.getMessage();
            CommonLog.errorWithThrowable(logTag, url, e);
            if (urlIndex >= (urls.length - 1)) {
                this.onError(message);
            } else {
                sendGet(timeoutInMillis);
            }
		} finally {
			client.getConnectionManager().shutdown();
		}
		cancelTimeout();
	}
	
    /*
     * Cancels the pending timeout timer, if any.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /*
     * The task will call this method to cancel any unfinished GET/POST task when timeout is reached.
     */
    private boolean abortUnfinished() {
        boolean bAborted = false; // either abort or not happened
        idle = true;

        if((postRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK)) {
            CommonLog.debug(logTag, "aborting the post: " + (urlIndex >= 0 ? urls[urlIndex] : ""));
            postRequest.abort();
            bAborted = true;
        } else if ((getRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK)){
            CommonLog.debug(logTag, "aborting the get: "  + (urlIndex >= 0 ? urls[urlIndex] : ""));
            getRequest.abort();
            bAborted = true;
        }

        return bAborted;
    }
    
    /*
     * The task will call this method to cancel any pending request.
     */
    public boolean abortRequest(boolean cancelOnAbort) {
        boolean bAborted = false; // either abort or not happened
        this.cancelOnAbort = cancelOnAbort;

        if((postRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK)  && (idle == false)) {
            aborted = true;
            CommonLog.debug(logTag, "aborting the post: " + (urlIndex >= 0 ? urls[urlIndex] : ""));
            postRequest.abort();
            bAborted = true;
        } else if ((getRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK) && (idle == false)){
            aborted = true;
            CommonLog.debug(logTag, "aborting the get: "  + (urlIndex >= 0 ? urls[urlIndex] : ""));
            getRequest.abort();
            bAborted = true;
        }

        return bAborted;
    }
    
    /*
     * The task will call this method to cancel any pending request.
     */
    public boolean cancelRequest() {
        boolean bAborted = false; // either abort or not happened

        if((postRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK) && (idle == false)) {
        	cancelled = true;
            CommonLog.debug(logTag, "aborting the post: " + (urlIndex >= 0 ? urls[urlIndex] : ""));
            postRequest.abort();
            bAborted = true;
        } else if ((getRequest != null) && (aborted == false) && (cancelled == false) && (statusCode != HttpStatus.SC_OK) && (idle == false)){
            aborted = true;
            CommonLog.debug(logTag, "aborting the get: "  + (urlIndex >= 0 ? urls[urlIndex] : ""));
            getRequest.abort();
            bAborted = true;
        }

        return bAborted;
    }
}
