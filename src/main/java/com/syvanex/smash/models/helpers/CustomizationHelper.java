/*
 * Fetches logo and background customizations for a team through four asynchronous HTTP calls
 * chained by callbacks. The chain runs in order: list managed customizations, fetch the first
 * managed one, list the team's customizations, fetch the first team one. Each list step stores an
 * id that the following fetch step needs. Results go into shared fields, and
 * prepareTransferCustomization merges them, with team values taking precedence over managed ones.
 * A failed request or a non-200 response is logged and the chain moves on, so the final listener
 * still runs with whatever was gathered.
 */
package com.syvanex.smash.models.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.Customization;
import com.syvanex.smash.models.data.Team;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.WebClient;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Class helper to retrieve customizations (logo & background URL)
 */
@SuppressWarnings("ALL")
public class CustomizationHelper {

    private final static String TAG = CustomizationHelper.class.getSimpleName();

    private final WebClient webClient;
    /**
     * The ids are written by the list calls and read by the matching get calls. The Customization
     * objects are written by the get calls and read by prepareTransferCustomization. All writes
     * happen on OkHttp callback threads.
     */
    private String managedCustomizationId;
    private Customization managedCustomization;
    private String teamCustomizationId;
    private Customization teamCustomization;

    @Inject
    public CustomizationHelper(WebClient webClient) {
        this.webClient = webClient;
        this.managedCustomizationId = null;
        this.teamCustomizationId = null;
    }

    /**
     * The nesting fixes the order: each step calls the next only from its completion callback. The
     * final onComplete therefore fires on an OkHttp background thread, not the caller's thread.
     */
    public void fetchCustomizations(Team team, OnCompleteListener onCompleteListener) {
        // Clears state from an earlier fetch, so a step that fails this time leaves null instead
        // of a previous team's values.
        reinit();
        listManagedCustomization(() -> getManagedCustomization(
                () -> listTeamCustomization(team, () -> getTeamCustomization(team, () -> onCompleteListener.onComplete()))));
    }

    private void reinit() {
        managedCustomization = null;
        managedCustomizationId = null;
        teamCustomizationId = null;
        teamCustomization = null;
    }

    private void listManagedCustomization(OnCompleteListener onCompleteListener) {
        Request request = new Request.Builder().url(ServicesManager.Service.customization.getUrl() + "/managedCustomizations").get().build();
        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.logException(e);
                onCompleteListener.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    // Expects a JSON object holding a "customizations" array. Only the first
                    // element's id is kept; an empty array leaves the id null, and the get step
                    // then skips its request.
                    JsonArray customizations = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("customizations");

                    if (customizations.size() > 0) {
                        managedCustomizationId = customizations.get(0).getAsJsonObject().get("id").getAsString();
                    }
                } else
                    CrashLogReportUtils.logException(new Exception("Error while receiving listManagedCustomization" + response));
                // Closing the response releases its connection back to the OkHttp client; this
                // happens on both the 200 and the non-200 paths.
                response.close();

                onCompleteListener.onComplete();
            }
        });
    }

    /**
     * Read this only after fetchCustomizations has completed; before that, the fields may still be
     * null or half-filled. Team values come first and managed values only fill gaps. Example: team
     * has a logo but no background, and managed has both; the result is the team logo and the
     * managed background. Either URL may still be null.
     */
    public CustomizationTransfer prepareTransferCustomization() {
        String logoURL = null;
        String backgroundURL = null;

        if (teamCustomization != null) {
            logoURL = teamCustomization.getLogo() != null ? teamCustomization.getLogo().getSourceUrl() : null;
            backgroundURL = teamCustomization.getBackground() != null ? teamCustomization.getBackground().getSourceUrl() : null;
        }

        if (managedCustomization != null) {
            if (logoURL == null && managedCustomization.getLogo() != null)
                logoURL = managedCustomization.getLogo().getSourceUrl();

            if (backgroundURL == null && managedCustomization.getBackground() != null)
                backgroundURL = managedCustomization.getBackground().getSourceUrl();
        }

        return new CustomizationTransfer(logoURL, backgroundURL);
    }

    private void listTeamCustomization(Team team, OnCompleteListener onCompleteListener) {
        // With no team the request is skipped, but the listener is still called so the chain
        // reaches getTeamCustomization.
        if (team == null) {
            CrashLogReportUtils.log("no team set");
            onCompleteListener.onComplete();
            return;
        }

        Request request = new Request.Builder().url(ServicesManager.Service.customization.getUrl() + "/team/" + team.getId() + "/customizations").get().build();
        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.logException(e);
                onCompleteListener.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    JsonArray customizations = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("customizations");
                    if (customizations.size() > 0) {
                        teamCustomizationId = customizations.get(0).getAsJsonObject().get("id").getAsString();
                    }
                } else
                    CrashLogReportUtils.logException(new Exception("Error while receiving listTeamCustomization" + response));
                response.close();
                onCompleteListener.onComplete();
            }
        });
    }

    private void getManagedCustomization(OnCompleteListener onCompleteListener) {

        // A null id means the listing failed, returned nothing, or had no first element, so there
        // is nothing to fetch.
        if (managedCustomizationId == null) {
            CrashLogReportUtils.log("no managedCustomizationId set");
            onCompleteListener.onComplete();
            return;
        }
        Request request = new Request.Builder().url(ServicesManager.Service.customization.getUrl() + "/managedCustomization/" + managedCustomizationId).get().build();
        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.logException(e);
                onCompleteListener.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    JsonObject customizationJsonObject = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("customization");
                    // Gson maps the nested "customization" object onto Customization, and its logo
                    // and background are read later for their source URLs.
                    managedCustomization = new Gson().fromJson(customizationJsonObject, Customization.class);
                } else
                    CrashLogReportUtils.logException(new Exception("Error while receiving getManagedCustomization" + response));
                response.close();
                onCompleteListener.onComplete();
            }
        });
    }

    private void getTeamCustomization(Team team, OnCompleteListener onCompleteListener) {

        // The null-team check is repeated because this step still runs after listTeamCustomization
        // skipped its request for a null team.
        if (team == null) {
            CrashLogReportUtils.log("no team set");
            onCompleteListener.onComplete();
            return;
        }

        if (teamCustomizationId == null) {
            CrashLogReportUtils.log("no teamCustomizationId set");
            onCompleteListener.onComplete();
            return;
        }
        Request request = new Request.Builder().url(ServicesManager.Service.customization.getUrl() + "/team/" + team.getId() + "/customization/" + teamCustomizationId).get().build();
        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.logException(e);
                onCompleteListener.onComplete();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    JsonObject customizationJsonObject = new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("customization");
                    teamCustomization = new Gson().fromJson(customizationJsonObject, Customization.class);
                } else
                    CrashLogReportUtils.logException(new Exception("Error while receiving getTeamCustomization" + response));

                response.close();
                onCompleteListener.onComplete();
            }
        });
    }

    /**
     * A non-static inner class, so each instance holds a reference to the CustomizationHelper that
     * created it.
     */
    public class CustomizationTransfer {
        private String logoURL;
        private String backgroundURL;

        public CustomizationTransfer(String logoURL, String backgroundURL) {
            this.logoURL = logoURL;
            this.backgroundURL = backgroundURL;
        }

        public String getLogoURL() {
            return logoURL;
        }

        public String getBackgroundURL() {
            return backgroundURL;
        }
    }
}
