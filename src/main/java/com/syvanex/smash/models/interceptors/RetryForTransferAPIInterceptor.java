/*
 * Wraps each OkHttp call for the current transfer so that cancellation, a 401, repeated HTTP 500s
 * and repeated connection failures come back as a synthetic response instead of reaching the
 * caller directly. Before every attempt it checks the UploaderManager's current
 * TransferUploadHelper, and a missing or cancelled helper ends the call. Each retry pauses one
 * second through errorRetryWithPause, which also marks the manager offline; any response received
 * marks it online again. The synthetic responses come from createErrorResponse, whose status code
 * is a TransferErrorException.ErrorType value.
 */
package com.syvanex.smash.models.interceptors;

import android.util.Log;

import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class RetryForTransferAPIInterceptor implements Interceptor {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * There are two separate budgets: a 500 never uses up an offline retry, and a network failure
     * never uses up a server-error retry.
     */
    private int maxRetryServerError;
    private int maxRetryOffline;

    /**
     * The offline budget is the first argument and the server-error budget the second, the reverse
     * of the field order.
     */
    public RetryForTransferAPIInterceptor(int maxRetryOffline, int maxRetryServerError) {
        this.maxRetryOffline = maxRetryOffline;
        this.maxRetryServerError = maxRetryServerError;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The counters are local to each call, so every request starts with full budgets.
        int countOffline = 0;
        int countServerError = 0;
        if (UploaderManager.getInstance().getCurrentTransferHelper() == null) {
            CrashLogReportUtils.log("Transfer was cancelled, ");
            return createErrorResponse(chain, TransferErrorException.ErrorType.CancelledTransfer.getValue());
        }
        if (UploaderManager.getInstance().getCurrentTransferHelper().isCancelled()) {
            CrashLogReportUtils.log("Transfer was cancelled, ");
            return createErrorResponse(chain, TransferErrorException.ErrorType.CancelledTransfer.getValue());
        }
        // If maxRetryOffline is zero or below, the loop never runs and the TimeOutError response
        // is returned straight after the cancellation checks.
        try {
            // Only network failures count toward this condition; the 500 branch loops without
            // touching countOffline and checks its own bound inside.
            while (countOffline < maxRetryOffline) {
                // A transfer cancelled while the request waits to be sent again stops here too.
                TransferUploadHelper transferHelper = UploaderManager.getInstance().getCurrentTransferHelper();
                if (transferHelper == null || transferHelper.isCancelled()) {
                    CrashLogReportUtils.log("Transfer was cancelled, ");
                    return createErrorResponse(chain, TransferErrorException.ErrorType.CancelledTransfer.getValue());
                }
                try {
                    Response response = chain.proceed(request);
                    // Any response, even a 500 or 401, shows the server was reached, so the online
                    // flag is set before the status is examined.
                    UploaderManager.getInstance().setOnline(true);
                    if (response.code() == 500) {
                        response.close();
                        // With maxRetryServerError at 15, each of the first fifteen 500s triggers
                        // a paused retry, and the sixteenth returns the ServerError response.
                        if (countServerError < maxRetryServerError) {
                            errorRetryWithPause();
                            CrashLogReportUtils.log("Internal server error, try again. Request id : " + response.header("x-amzn-requestid"));
                            response.close();
                            ++countServerError;
                        } else {
                            return createErrorResponse(chain, TransferErrorException.ErrorType.ServerError.getValue());
                        }
                    } else if (response.code() == 401) {
                        CrashLogReportUtils.log("Request unauthorized. URL " + request.url().toString());
                        return createErrorResponse(chain, TransferErrorException.ErrorType.Unauthorized.getValue());
                    } else {
                        // Every other status, including other 4xx and 5xx codes, goes to the
                        // caller unchanged.
                        return response;
                    }
                } catch (UnknownHostException e) {
                    ++countOffline;
                    errorRetryWithPause();
                    CrashLogReportUtils.log("UnknownHostException. URL " + request.url().toString() );
                } catch (SocketTimeoutException e) {
                    ++countOffline;
                    errorRetryWithPause();
                    CrashLogReportUtils.log("SocketTimeoutException.  URL " + request.url().toString() );
                } catch (ConnectException e) {
                    ++countOffline;
                    errorRetryWithPause();
                    CrashLogReportUtils.log("ConnectException try another time. URL " + request.url().toString() );
                }
                Log.d(TAG, "counter offline " + countOffline);
            }
        } catch (InterruptedException e) {
            return createErrorResponse(chain, TransferErrorException.ErrorType.PauseThreadError.getValue());
        }
        // Reached only after maxRetryOffline network failures in total.
        return createErrorResponse(chain, TransferErrorException.ErrorType.TimeOutError.getValue());
    }

    /**
     * Sleeps one second, then marks the uploader offline. An interrupt propagates before the flag
     * is set, so the flag stays unchanged in that case.
     */
    public void errorRetryWithPause() throws InterruptedException {
        Thread.sleep(1000);
        UploaderManager.getInstance().setOnline(false);

    }

    /**
     * errorCode becomes the HTTP status of a response that never touched the network. The body
     * reports zero length and an empty source, so callers rely on code() and close it as any other.
     */
    public Response createErrorResponse(Chain chain, int errorCode) {
        ResponseBody body = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return new Buffer();
            }
        };
        // The protocol and message are fixed labels; the chain's request is attached so callers
        // can still see which URL failed.
        return new Response.Builder()
                .code(errorCode)
                .protocol(Protocol.HTTP_2)
                .message("Transfer aborted")
                .request(chain.request())
                .body(body)
                .build();
    }
}
