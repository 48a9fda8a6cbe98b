/*
 * Sends one HTTP request, either a POST with a signed JSON entity or a GET with a path parameter,
 * on a new background thread. It tries each URL in urls in turn until one answers 200 with a
 * Content-Type of exactly application/json. doInBackground picks doPost or doGet according to the
 * constructor used. Each attempt advances urlPos, arms a Timer that aborts the in-flight request
 * after the connection timeout, and recurses to the next URL on failure. A success is reported
 * through taskSuccessed from any URL, while failures reach resultAbnormal, taskFailed or
 * onSSLException only from the last URL. abort and abortByTimeout let other threads cancel the
 * running request.
 */
package com.m800.phoneverification.impl.connect;

import android.util.Log;
import com.m800.phoneverification.impl.RequestSigner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Verification task.
 */
public abstract class M800VerificationTask {

    private static final String DEBUG_TAG = "MTMO " + M800VerificationTask.class.getSimpleName();
    /**
     * URLs are tried in array order. urlPos starts at -1 so that the first pre-increment selects
     * index 0.
     */
    String[] urls;
    String param;
    StringEntity entity;
    M800VerificationCallBack verificationCallBack;
    HttpPost post;
    HttpGet get;
    int urlPos = -1;
    String resultContent;
    String signature = null;
    String md5String = null;
    String formattedDate = null;
    String nonce = null;
    String jsonString;
    boolean isPost;
    /**
     * Status code of the latest attempt, reset to 0 when the attempt starts. A value of 200
     * disables every abort path.
     */
    int result = 0;
    /**
     * isTimeout and isAborted are each set once, by abortByTimeout and abort respectively. Either
     * flag then blocks all three abort methods.
     */
    boolean isTimeout = false;
    /**
     * Recorded by abortByTimeout on every call, whether or not that call aborts anything.
     */
    boolean isMTIncomingCallTimeout = false;
    /**
     * Set to true once a connection timeout fires. While it is true, abortByTimeout and abort
     * return false without aborting anything.
     */
    boolean isConnectionTimeOut = false;
    boolean isAborted = false;
    /**
     * The timer for the current attempt. Reads and writes happen under this object's lock in
     * setConnectionTimeout, cancelTimer and the timer task's clean-up.
     */
    Timer connectionTimer;

    /**
     * GET form: data is appended to each URL as a path segment. nonce and formattedDate start
     * null, so requests go unsigned unless setAuth supplies both.
     */
    public M800VerificationTask(String[] urls, String data,
                                M800VerificationCallBack callBack) {
        this.urls = urls;
        this.verificationCallBack = callBack;
        this.param = data;
        this.isPost = false;
        connectionTimer = null;
        nonce = null;
        formattedDate = null;
    }

    /**
     * POST form: the entity is sent as given, and md5String, formattedDate and nonse feed both the
     * signature and the Content-Md5, X-M-Date and Authorization headers.
     */
    public M800VerificationTask(String[] urls, StringEntity data,
                                String nonse, String jsonString, String md5String,
                                String formattedDate, M800VerificationCallBack callBack) {
        this.urls = urls;
        this.entity = data;
        this.verificationCallBack = callBack;
        this.jsonString = jsonString;
        this.md5String = md5String;
        this.formattedDate = formattedDate;
        this.nonce = nonse;
        this.isPost = true;
        connectionTimer = null;
    }

    /**
     * Returns at once; the request and every result hook run on the new thread, not on the
     * caller's thread.
     */
    protected void doInBackground(final long connectionTimeout) {
        new Thread() {
            @Override
            public void run() {
                if (isPost) {
                    doPost(connectionTimeout);
                } else {
                    doGet(connectionTimeout);
                }
            }
        }.start();
    }

    /**
     * Each attempt gets its own Timer, which fires once after connectionTimeout milliseconds and
     * aborts whichever request object is present.
     */
    private synchronized void setConnectionTimeout(final long connectionTimeout) {
        // set connection timeout
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // If neither a post nor a get exists yet, the firing has no effect, and the timer
                // stays in connectionTimer until cancelTimer clears it.
                if (post != null || get != null) {
                    Log.e(DEBUG_TAG, "ConnectionTimeout: " + (post != null ? post.getURI() : get.getURI()));
                    abortByConnectionTimeout();
                    timer.cancel();
                    synchronized (M800VerificationTask.this) {
                        // The field is cleared only if it still holds this timer, because a newer
                        // attempt may already have installed its own.
                        if (connectionTimer == timer) {
                            connectionTimer = null;
                        }
                    }
                }
            }
        };
        // This method runs under the lock, so cancelTimer sees either no timer or this one already
        // scheduled.
        connectionTimer = timer;
        connectionTimer.schedule(task, connectionTimeout);
    }

    /**
     * Supplying both values turns on signing for GET requests. doPost signs with whatever values
     * these fields hold.
     */
    public void setAuth(String nonce, String formattedDate) {
        this.nonce = nonce;
        this.formattedDate = formattedDate;
    }

    /**
     * Builds the Authorization value. For nonce n1 and signature s1 it gives M800IVS
     * key="<applicationKey>", nonce="n1", signature="s1".
     */
    private String getAuth(String nonce, String signature) {
        return String.format("%s key=\"%s\", nonce=\"%s\", signature=\"%s\"",
                "M800IVS",
                M800VerificationConfig.applicationKey, nonce, signature);
    }

    /**
     * https is registered through the SocketFactory form of Scheme, which the platform's legacy
     * SSLSocketFactory and a newer HttpClient both take.
     */
    private static DefaultHttpClient newHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return client;
    }

    /**
     * Each call handles one URL. It replaces any earlier timer, resets result, and recurses for
     * the next URL, so the recursion depth is at most urls.length.
     */
    private void doPost(long connectionTimeout) {
        cancelTimer();
        result = 0;

        setConnectionTimeout(connectionTimeout);

        String errorMsg;

        // Every recursive call below first checks urlPos < urls.length - 1, so this index stays in
        // range. An empty urls array makes this first index throw.
        String uriString = urls[++urlPos];
        URI uri = null;
        try {
            post = new HttpPost(uriString);
            uri = post.getURI();
        } catch (IllegalArgumentException ea) {
            Log.e(DEBUG_TAG, uriString, ea);
        }
        if (uri != null) {

            String target = post.getURI().getPath();

            // The signature covers the method, URI path, body MD5, content type, date and nonce.
            // The Content-Md5 and X-M-Date headers below therefore carry the same md5String and
            // formattedDate.
            RequestSigner m800RequestSigner = new RequestSigner();
            signature = m800RequestSigner.sign(
                    M800VerificationConfig.secretKey, "POST", target,
                    md5String, "application/json", formattedDate, nonce);


            DefaultHttpClient httpClient = newHttpClient();
            try {
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-Type", "application/json");
                post.setHeader("Authorization", getAuth(nonce, signature));

                post.setHeader("Content-Md5", md5String);
                post.setHeader("X-M-Date", formattedDate);
                post.setHeader("Connection", "Keep-Alive");
                post.setHeader("User-Agent", "Java/1.7.0_05");
                entity.setContentType("application/json");
                post.setEntity(entity);

                Log.d(DEBUG_TAG, "do post " + uri.toString());

                HttpResponse httpResponse = httpClient
                        .execute(post);
                result = httpResponse.getStatusLine().getStatusCode();
                // Only a 200 whose Content-Type equals application/json exactly counts as success.
                // A value such as application/json; charset=UTF-8 fails equals and is handled like
                // an unexpected reply.
                if (result == HttpURLConnection.HTTP_OK) {
                    Log.d(DEBUG_TAG, uriString + " : " + result);
                    Header h = httpResponse.getFirstHeader("Content-Type");
                    resultContent = EntityUtils.toString(httpResponse
                            .getEntity());
                    Log.d(DEBUG_TAG, resultContent);
                    if (h != null && h.getValue().equals("application/json")) {
                        taskSuccessed(resultContent);
                    } else if (urlPos >= urls.length - 1) {
                        resultAbnormal(resultContent);
                    } else {
                        doPost(connectionTimeout);
                    }
                } else {
                    // For example, a 503 reply with reason Service Unavailable gives the message
                    // 503 Service Unavailable.
                    errorMsg = httpResponse.getStatusLine().getStatusCode()
                            + " "
                            + httpResponse.getStatusLine().getReasonPhrase();
                    if (urlPos >= urls.length - 1) {
                        resultAbnormal(errorMsg);
                    } else {
                        doPost(connectionTimeout);
                    }
                }
            } catch (IllegalArgumentException ea) {
                errorMsg = uriString + " : " + ea.getMessage();
                Log.e(DEBUG_TAG, uriString, ea);
                if (urlPos >= urls.length - 1) {
                    taskFailed(errorMsg);
                } else {
                    doPost(connectionTimeout);
                }
            } catch (SSLException e) {
                errorMsg = uriString + " : " + e.getMessage();
                Log.e(DEBUG_TAG, uriString, e);
                if (urlPos >= urls.length - 1) {
                    onSSLException(e);
                } else {
                    doPost(connectionTimeout);
                }
            } catch (IOException e) {
                errorMsg = uriString + " : " + e.getMessage();
                Log.e(DEBUG_TAG, uriString, e);
                if (urlPos >= urls.length - 1) {
                    taskFailed(errorMsg);
                } else {
                    doPost(connectionTimeout);
                }
            } finally {
                // The recursion happens inside the try, so this client is shut down only after
                // every deeper attempt has finished.
                httpClient.getConnectionManager().shutdown();
            }
        } else { // uri is null or not valid
            // A null or malformed URI is handled like any other failed URL.
            if (urlPos >= urls.length - 1) {
                taskFailed("url is null!");
            } else {
                doPost(connectionTimeout);
            }
        }
        // Also runs as each recursive level unwinds. Each deeper level cancels the previous timer
        // when it starts, so an outer level usually finds the deepest level's timer already
        // cleared.
        cancelTimer();
    }

    /**
     * Follows the same per-URL flow as doPost, with the request built as url + "/" + param. For
     * example, base a/b and param 42 give a/b/42.
     */
    private void doGet(long connectionTimeout) {
        cancelTimer();
        result = 0;

        setConnectionTimeout(connectionTimeout);

        String errorMsg;

        String uriString = urls[++urlPos];
        DefaultHttpClient httpClient = newHttpClient();
        try {
            // Unlike in doPost, building the request sits inside the try, so a malformed URI
            // reaches the IllegalArgumentException handler.
            get = new HttpGet(uriString + "/" + param);

            get.setHeader("Accept", "application/json");
            get.setHeader("Content-Type", "application/json");
            get.setHeader("User-Agent", "Java/1.7.0_05");
            String target = get.getURI().getPath();
            // The Authorization header is added only when both nonce and date are set. The
            // signature uses an empty MD5 and an empty content type because no body is sent.
            if (nonce != null && formattedDate != null) {
                RequestSigner m800RequestSigner = new RequestSigner();
                signature = m800RequestSigner.sign(
                        M800VerificationConfig.secretKey, "GET", target, "", "", formattedDate, nonce);
                String authorization = getAuth(nonce, signature);
                Log.d(DEBUG_TAG, "Authorization header set");
                get.setHeader("Authorization", authorization);
            }

            Log.d(DEBUG_TAG, "do get " + get.getURI());

            HttpResponse httpResponse = httpClient.execute(get);
            result = httpResponse.getStatusLine().getStatusCode();
            if (result == HttpURLConnection.HTTP_OK) {
                Log.d(DEBUG_TAG, uriString + " : " + result);
                Header h = httpResponse.getFirstHeader("Content-Type");
                resultContent = EntityUtils.toString(httpResponse.getEntity());
                Log.d(DEBUG_TAG, resultContent);
                if (h != null && h.getValue().equals("application/json")) {
                    taskSuccessed(resultContent);
                } else if (urlPos >= urls.length - 1) {
                    resultAbnormal(resultContent);
                } else {
                    doGet(connectionTimeout);
                }
            } else {
                errorMsg = httpResponse.getStatusLine().getStatusCode() + " "
                        + httpResponse.getStatusLine().getReasonPhrase();
                if (urlPos >= urls.length - 1) {
                    resultAbnormal(errorMsg);
                } else {
                    doGet(connectionTimeout);
                }
            }
        } catch (IllegalArgumentException ea) {
            errorMsg = uriString + " : " + ea.getMessage();
            Log.e(DEBUG_TAG, uriString, ea);
            if (urlPos >= urls.length - 1) {
                taskFailed(errorMsg);
            } else {
                doGet(connectionTimeout);
            }
        } catch (IOException ea) {
            errorMsg = uriString + " : " + ea.getMessage();
            Log.e(DEBUG_TAG, uriString, ea);
            if (urlPos >= urls.length - 1) {
                taskFailed(errorMsg);
            } else {
                doGet(connectionTimeout);
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        cancelTimer();
    }

    /**
     * Synchronized with setConnectionTimeout and the timer task's clean-up, so the field cannot
     * change between the null check and the cancel.
     */
    private synchronized void cancelTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;
        }
    }


    /**
     * Runs on the timer thread. It sets isConnectionTimeOut before its checks, so from then on
     * abort and abortByTimeout do nothing. It still aborts unless a timeout or manual abort came
     * first or the current attempt already returned 200. post is checked before get, and only one
     * of them is ever created by a task.
     */
    private boolean abortByConnectionTimeout() {
        isConnectionTimeOut = true;
        if (post != null && !isTimeout && !isAborted && result != HttpURLConnection.HTTP_OK) {
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the post: " + url);
            post.abort();
            return true;
        } else if (get != null && !isTimeout && !isAborted && result != HttpURLConnection.HTTP_OK) {
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the get: " + url);
            get.abort();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when it aborted a request. It returns false if no request exists yet, the
     * current attempt returned 200, or any abort has already happened. isTimeout is set only on
     * the true path, so a false return leaves later aborts possible.
     */
    public boolean abortByTimeout(boolean isMTIncomingCallTimeout) {
        this.isMTIncomingCallTimeout = isMTIncomingCallTimeout;
        if (post != null && !isTimeout && !isAborted
                && result != HttpURLConnection.HTTP_OK && !isConnectionTimeOut) {
            isTimeout = true;
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the post: " + url);
            post.abort();
            return true;
        } else if (get != null && !isTimeout && !isAborted
                && result != HttpURLConnection.HTTP_OK && !isConnectionTimeOut) {
            isTimeout = true;
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the get: " + url);
            get.abort();
            return true;
        }
        return false;
    }

    /**
     * Uses the same conditions as abortByTimeout but sets isAborted instead, which likewise blocks
     * all three abort methods.
     */
    public boolean abort() {
        if (post != null && !isTimeout && !isAborted
                && result != HttpURLConnection.HTTP_OK && !isConnectionTimeOut) {
            isAborted = true;
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the post: " + url);
            post.abort();
            return true;
        } else if (get != null && !isTimeout && !isAborted
                && result != HttpURLConnection.HTTP_OK && !isConnectionTimeOut) {
            isAborted = true;
            String url = "";
            if (urlPos >= 0) {
                url = urls[urlPos];
            }
            Log.d(DEBUG_TAG, "aborting the get: " + url);
            get.abort();
            return true;
        }
        return false;
    }


    /**
     * These hooks are called on the worker thread. taskSuccessed fires for a JSON 200 from any
     * URL, and the other three fire only for the last URL's outcome.
     */
    abstract void onSSLException(SSLException exception);

    abstract void taskSuccessed(String content);

    /**
     * Receives either the body of a 200 reply that is not JSON, or a status and reason such as 404
     * Not Found.
     */
    abstract void resultAbnormal(String content);

    /**
     * Receives url : exception message text, or "url is null!" when the POST URI could not be
     * built.
     */
    abstract void taskFailed(String error);

}
