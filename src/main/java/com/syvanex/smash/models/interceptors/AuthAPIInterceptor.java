package com.syvanex.smash.models.interceptors;

import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Lets every request through and logs the ones the API answers as unauthorized (401), which the
 * callers map to their own errors.
 */
public class AuthAPIInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401) {
            CrashLogReportUtils.log("Request unauthorized. URL " + chain.request().url());
        }
        return response;
    }
}
