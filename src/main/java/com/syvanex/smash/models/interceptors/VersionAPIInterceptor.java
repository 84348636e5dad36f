package com.syvanex.smash.models.interceptors;

import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Lets every request through and logs the answers saying this app version is no longer served
 * (426 Upgrade Required).
 */
public class VersionAPIInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 426) {
            CrashLogReportUtils.log("API refuses this app version. URL " + chain.request().url());
        }
        return response;
    }
}
