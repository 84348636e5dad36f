/*
 * Discovers where each backend service lives. fetchServices calls a discovery URL, chooses a
 * region, and writes a URL and region into each constant of the Service enum that has a match.
 * Those enum constants are process-wide state, so the URLs set here are the ones CredentialManager
 * and DomainManager read through Service.x.getUrl(). The user from CredentialManager drives the
 * process twice: their region picks the discovery endpoint, and their provider and region decide
 * which region's entries are used.
 */
package com.syvanex.smash.models.managers;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.SmashServices;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class ServicesManager {

    private final static String TAG = ServicesManager.class.getName();

    public final static String REGION_BACKUP = "eu-west-3";

    private CredentialManager credentialManager;
    private WebClient webClient;
    private String region;

    @Inject
    public ServicesManager(@NonNull WebClient webClient,
                           @NonNull CredentialManager credentialManager) {
        this.credentialManager = credentialManager;
        this.webClient = webClient;
    }

    /**
     * On a 200 reply, the service URLs are updated before the listener hears success, so callers
     * can use the new URLs straight away. Any other status maps to a failure type by its code.
     */
    public void fetchServices(@NonNull OnAuthResponseReceived listener) {
        String discoveryURL = getDiscoveryURL(credentialManager.getUser());
        Request request = new Request.Builder()
                .url(discoveryURL)
                .get()
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("Error while retrieving services");
                FirebaseCrashlytics.getInstance().recordException(e);
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.DiscoveryError));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.code() == 200) {
                    fetchServiceFromResponse(response);
                    listener.onSuccess();
                } else {
                    CrashLogReportUtils.log("Error while retrieving services");
                    response.close();
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                }
            }
        });
    }

    /**
     * With a known user region, that region is formatted into the regional discovery endpoint. For
     * example, "eu-west-3" gives that region's discovery URL. Without one, the nearest-region
     * endpoint is used.
     */
    private String getDiscoveryURL(UserAuthentication user) {
        if (user.getRegion() != null) {
            return String.format(Config.DISCOVERY_ENDPOINT_WITH_REGION, user.getRegion());
        }
        return Config.NEAREST_REGION_API_ENDPOINT;
    }

    /**
     * Visits every Service constant in turn. Each one looks for its own entry in the same
     * discovered list.
     */
    private void refreshServicesURL(SmashServices[] services) {
        for (Service serviceType : Service.values())
            findServiceURLFor(serviceType, services);
    }

    /**
     * Expects {"services":[...],"region":...}. EmailPassword users keep their own stored region.
     * Everyone else takes the region the discovery reply names.
     */
    private void fetchServiceFromResponse(final Response response) throws IOException {
        String body = response.body().string();
        JsonElement element = new JsonParser().parse(body);
        JsonObject data = element.getAsJsonObject();
        JsonArray services = data.getAsJsonArray("services");
        SmashServices[] smashServices = new Gson().fromJson(services.toString(), SmashServices[].class);
        UserAuthentication user = credentialManager.getUser();
        // email/password users keep their own region, others take the one from discovery
        if (user != null && user.getType() == UserAuthentication.Provider.EmailPassword) {
            region = user.getRegion();
        } else {
            region = data.get("region").getAsString();
        }
        refreshServicesURL(smashServices);
    }


    /**
     * The user's region, when set, overrides the discovered one. An entry matches only if its name
     * equals the constant's name exactly, such as "iam", and its region equals the chosen one.
     * Example: with region "eu-west-3" and entries (iam, eu-west-3, U1) and (iam, other, U2), iam
     * gets U1. If several entries match, the last one wins. If none match, the constant keeps its
     * previous URL.
     */
    private String findServiceURLFor(Service service, SmashServices[] services) {
        String region = this.region;
        UserAuthentication user = credentialManager.getUser();
        if (user != null && user.getRegion() != null) {
            region = user.getRegion();
        }

        for (SmashServices currentService : services) {
            if (currentService.getName().equals(service.name()) && currentService.getRegion().equals(region)) {
                service.setUrl(currentService.getUrl());
                service.setRegion(currentService.getRegion());
            }
        }
        return null;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Each constant carries a mutable URL and region shared by the whole process.
     * findServiceURLFor sets them, and callers append paths such as "/token" to getUrl().
     */
    public enum Service {
        transfer, iam, directory, domain, customization, promotion, billing;

        private String region;
        private String url;

        public String getUrl() {
            return url;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
