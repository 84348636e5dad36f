/*
 * Adds client headers to each outgoing OkHttp request: a User-Agent built from the app's version
 * name and the device name, a JSON Content-Type, and a Bearer Authorization header when the
 * injected user holds a token. The version is read once, in the constructor. The user reference is
 * kept, and its token is read again on every request, so signing in or out takes effect without
 * rebuilding the interceptor.
 */
package com.syvanex.smash.models.interceptors;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jaredrummler.android.device.DeviceName;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    
    private static final String TAG = HeaderInterceptor.class.getSimpleName();
    private String appVersion;
    private UserAuthentication user;

    @Inject
    public HeaderInterceptor(UserAuthentication user, Context context) {

        // Only the context is needed here, and it is not kept afterwards; if the package lookup
        // fails, appVersion stays unset.
        setAppVersion(context);
        this.user = user;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String deviceName = DeviceName.getDeviceName();
        // The request keeps its method and body; addHeader appends, so a header the caller already
        // set stays alongside these ones.
        Request.Builder requestBuilder = original.newBuilder()
                .addHeader("User-Agent", "Android/" + appVersion + " " + deviceName)
                .method(original.method(), original.body());
        // Requests made with no user or no token go out without Authorization.
        if (user != null && user.getToken() != null) {
            requestBuilder.addHeader("Authorization", "Bearer " + user.getToken().getToken());
        }
        requestBuilder.addHeader("Content-Type", "application/json");
        Request request = requestBuilder.build();
        return chain.proceed(request);
    }

    private void setAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().
                            getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashLogReportUtils.log(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
