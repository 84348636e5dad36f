/*
 * Holds app-wide constants for discovery endpoints, retry limits and the JSON media type, and runs
 * the start-up sequence in initApp. initApp chains three asynchronous steps. ServicesManager first
 * fetches the services, then CredentialManager initialises the user with them, and users of the
 * EmailPassword type also fetch premium info through DomainManager. Each step starts only from the
 * previous step's onSuccess, so the listener gets either the user-init boolean or the first
 * failure.
 */
package com.syvanex.smash.models.managers;

import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;

@Singleton
public class Config {

    /**
     * The region code fills the %1s placeholder when the string is formatted; the field is not
     * final, so it can be reassigned at run time.
     */
    public static String DISCOVERY_ENDPOINT_WITH_REGION = "https://discovery.%1s.transfer-service.example/namespace/public/services";
    public static final int MAX_RETRY_SERVER_ERROR = 15;
    public static final int MAX_RETRY_AFTER_FAILED_UPLOAD_PART = 20;
    /**
     * Used as an offline retry count: with the API client's one-second pause per retry this is
     * about an hour, and the network check sends timeOut() after this many offline results.
     */
    public static final int MAX_TIMEOUT_RETRY_API_OFFLINE = 3600;
    public static final String REGION_BACKUP = "eu-west-3";
    /**
     * Discovery for users with no region yet; not final either, so a run can point it elsewhere.
     */
    public static String NEAREST_REGION_API_ENDPOINT = "https://discovery.transfer-service.example/namespace/public/services";
    
    private static final String TAG = Config.class.getSimpleName();
    /**
     * Parsed once, when the class loads; MediaType.get throws on a malformed string, so this
     * literal must stay valid.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static final String NUMBER_OF_TRANSFER = "number_transfer";
    private String appVersion;

    private CredentialManager credentialManager;
    private ServicesManager servicesManager;
    private DomainManager domainManager;
    @Inject
    public Config(CredentialManager credentialManager, ServicesManager servicesManager, DomainManager domainManager) {
        this.credentialManager = credentialManager;
        this.servicesManager = servicesManager;
        this.domainManager = domainManager;
    }

    public void initApp(OnUserCredentialInit listener) {
        servicesManager.fetchServices(new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                credentialManager.initUser(servicesManager, new OnUserCredentialInit() {
                    @Override
                    public void onSuccess(boolean askToLogAgain) {
                        // getUser() is read only after initUser has succeeded, so the user is
                        // expected to be set by then; only EmailPassword accounts go on to fetch
                        // premium info.
                        if (credentialManager.getUser().getType() == UserAuthentication.Provider.EmailPassword) {
                            credentialManager.fetchPremiumUserInfo(domainManager, new OnAuthResponseReceived() {
                                @Override
                                public void onSuccess() {
                                    // askToLogAgain is the boolean from initUser, and it goes out
                                    // unchanged whether or not premium info was fetched.
                                    listener.onSuccess(askToLogAgain);
                                }

                                @Override
                                public void onFailed(AuthenticationException e) {
                                    CrashLogReportUtils.log("error while retrieving premium info");
                                    listener.onFailed(e);
                                }
                            });
                        } else {
                            listener.onSuccess(askToLogAgain);
                        }
                    }

                    @Override
                    public void onFailed(AuthenticationException e) {
                        CrashLogReportUtils.log("error while init user");
                        listener.onFailed(e);
                    }
                });
            }

            @Override
            public void onFailed(AuthenticationException e) {
                CrashLogReportUtils.log("error while fetching services");
                listener.onFailed(e);
            }
        });
    }
}
