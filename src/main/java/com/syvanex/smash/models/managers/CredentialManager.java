/*
 * Authenticates the app user against remote services. It loads a stored token, logs in anonymously
 * or by email and password, refreshes tokens, and fetches the user's teams and subscription plan.
 * Every network call is made asynchronously through the shared WebClient's OkHttp client, and its
 * result comes back through a listener callback on OkHttp's background thread. One
 * UserAuthentication object lives for the whole life of the instance. Each successful login or
 * refresh changes it through update() and also writes it to SharedPreferences, so a later launch
 * can reuse it. initUser chains the steps in order: load or create a token, discover service URLs
 * with ServicesManager, then refresh against iam. fetchUserTeam fills the teams list and hands its
 * first entry to DomainManager.
 */
package com.syvanex.smash.models.managers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.data.Team;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.domain.Domain;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnPlanResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class CredentialManager {

    private static final String TAG = CredentialManager.class.getSimpleName();

    /**
     * Never reassigned. Logins, refreshes and logout change it only through update(), so every
     * reference returned by getUser() stays the same object.
     */
    private final UserAuthentication user;
    private final WebClient webClient;
    /**
     * Starts empty, is cleared on logout and before each successful teams fetch, and is handed out
     * as-is by getTeams rather than copied.
     */
    private final ArrayList<Team> teams;

    /**
     * Field-injected after the constructor runs, so it is still null inside the constructor.
     * saveToken and initUserFromShared are its only readers here.
     */
    @Inject
    SharedPreferences sharedPreferences;

    @Inject
    public CredentialManager(@NonNull WebClient webClient,
                             @NonNull UserAuthentication userData,
                             @NonNull Domain domain) {
        this.user = userData;
        this.webClient = webClient;
        this.teams = new ArrayList<>();
    }

    /**
     * Each step runs only if the one before it succeeded. The first failure is logged and passed
     * to the listener, and the later steps are skipped. The order matters: fetchServices picks its
     * discovery URL from the user's region, which the token supplies. refreshToken posts to
     * Service.iam's URL, which fetchServices fills in. On this path onSuccess always receives
     * false.
     */
    public void initUser(ServicesManager servicesManager, OnUserCredentialInit listener) {
        fetchUserToken(new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                servicesManager.fetchServices(new OnAuthResponseReceived() {
                    @Override
                    public void onSuccess() {
                        refreshToken(ServicesManager.Service.iam, new OnAuthResponseReceived() {
                            @Override
                            public void onSuccess() {
                                listener.onSuccess(false);
                            }

                            @Override
                            public void onFailed(AuthenticationException e) {
                                CrashLogReportUtils.log("error while refreshing token");
                                listener.onFailed(e);
                            }
                        });
                    }

                    @Override
                    public void onFailed(AuthenticationException e) {
                        CrashLogReportUtils.log("error while fetching services from user region");
                        listener.onFailed(e);
                    }
                });
            }

            @Override
            public void onFailed(AuthenticationException e) {
                CrashLogReportUtils.log("error while fetching user token");
                listener.onFailed(e);
            }
        });
    }

    /**
     * The teams are fetched first so that DomainManager has a team before fetchDomain runs.
     * fetchDomain only ever reports completion, so once the teams call succeeds the listener gets
     * onSuccess even if the domain lookup fails or no team was set.
     */
    public void fetchPremiumUserInfo(DomainManager domainManager, OnAuthResponseReceived listener) {
        fetchUserTeam(domainManager, new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                // then fetch the domain of the user's team
                domainManager.fetchDomain(() -> listener.onSuccess());
            }

            @Override
            public void onFailed(AuthenticationException e) {
                listener.onFailed(e);
            }
        });
    }

    /**
     * When the stored token is still usable, onSuccess runs synchronously on the caller's thread.
     * Otherwise the result arrives later from the anonymous login callback.
     */
    public void fetchUserToken(OnAuthResponseReceived listener) {
        // reuse the stored token, or log in anonymously if there is none
        // or its refresh token has expired
        initUserFromShared();
        if (needToCreateAccount()) {
            loginAnonymously(listener);
        } else {
            listener.onSuccess();
        }
    }

    /**
     * POSTs an empty JSON object to iam's /account endpoint. The "account" object in the reply
     * becomes the user's token, tagged as Anonymous and both applied in memory and persisted.
     */
    public void loginAnonymously(@NonNull OnAuthResponseReceived listener) {
        Request request = new Request.Builder()
                .url(ServicesManager.Service.iam.getUrl() + "/account")
                .post(RequestBody.create("{}", MediaType.parse("text/plain")))
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("error while login user " + e);
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.Unknown));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // Only 201 counts as success. Any other status, even 200, becomes a failure
                    // whose type is mapped from the status code.
                    if (response.code() == 201) {
                        updateUserFromResponse(response, UserAuthentication.ResponseType.account, UserAuthentication.Provider.Anonymous);
                        listener.onSuccess();
                    } else {
                        CrashLogReportUtils.log("error while login user " + response);
                        // The body is not read on this path, so it is closed here to release the
                        // connection.
                        response.close();
                        listener.onFailed(new AuthenticationException(AuthenticationException.Type
                                .valueOf(response.code())));
                    }
                } catch (IOException e) {
                    CrashLogReportUtils.log("error while reading response" + response);
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.ParsingResponse));
                }
            }
        });
    }

    /**
     * POSTs the username and password as JSON to the directory service's /token endpoint. A 201
     * reply's "identity" object becomes the token and is tagged EmailPassword. If building the
     * JSON throws, the error is only recorded, and the request is still sent with whatever fields
     * were already put.
     */
    public void loginWithEmailPassword(@NonNull String username, @NonNull String password,
                                       @NonNull Context context, @NonNull OnAuthResponseReceived listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            CrashLogReportUtils.log("error in put json");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        RequestBody body = RequestBody.create(jsonObject.toString(), Config.JSON);
        Request request = new Request.Builder()
                .url(ServicesManager.Service.directory.getUrl() + "/token")
                .post(body)
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("error while login user " + e);
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.Unknown));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    if (response.code() == 201) {
                        updateUserFromResponse(response, UserAuthentication.ResponseType.identity, UserAuthentication.Provider.EmailPassword);
                        listener.onSuccess();
                    } else {
                        CrashLogReportUtils.log("error while login user " + response);
                        listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                    }
                } catch (IOException e) {
                    CrashLogReportUtils.log("error while reading response" + response);
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.ParsingResponse));
                }
            }
        });
    }

    /**
     * Parses the token, tags it with the provider, applies it to the in-memory user and then
     * persists it. It reads the response body, so it can run only once per response.
     */
    private UserAuthentication updateUserFromResponse(@NonNull final Response response,
                                                      @NonNull UserAuthentication.ResponseType responseType,
                                                      @NonNull UserAuthentication.Provider provider) throws IOException {
        UserAuthentication token = extractToken(responseType, response);
        token.setType(provider);
        user.update(token);
        saveToken(token);
        return token;
    }

    /**
     * Clears the teams and DomainManager state, then resets the user before rediscovery, so that
     * fetchServices sees the fresh user's region rather than the old one's. The anonymous login
     * runs only after discovery succeeds. A discovery failure goes straight to the listener.
     */
    public void logOut(@NonNull DomainManager manager, @NonNull OnAuthResponseReceived listener, ServicesManager servicesManager) {
        teams.clear();
        manager.reinit();
        // first reset the user data
        user.update(new UserAuthentication());
        servicesManager.fetchServices(new OnAuthResponseReceived() {
            @Override
            public void onSuccess() {
                loginAnonymously(listener);
            }

            @Override
            public void onFailed(AuthenticationException e) {
                listener.onFailed(e);
            }
        });
    }

    /**
     * Example: a 200 reply {"teams":[A,B]} leaves teams = [A, B] and hands A to DomainManager. A
     * reply whose "teams" array is empty or missing still succeeds, leaves teams empty and leaves
     * DomainManager's team as it was.
     */
    public void fetchUserTeam(@NonNull DomainManager domainManager, @NonNull OnAuthResponseReceived listener) {
        // get the teams of the user; the first one becomes the domain manager's team
        Request request = new Request.Builder()
                .url(ServicesManager.Service.iam.getUrl() + "/user/" + user.getId() + "/teams")
                .get()
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("error while login user " + e);
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.CannotRetrieveTeams));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    if (response.code() == 200) {
                        Team[] teamsFromServer = extractTeamsFrom(response);
                        // Clearing before adding keeps repeated fetches from piling up duplicate
                        // teams.
                        teams.clear();
                        if (teamsFromServer == null || teamsFromServer.length == 0) {
                            listener.onSuccess();
                            return;
                        }
                        teams.addAll(Arrays.asList(teamsFromServer));
                        domainManager.setTeam(teams.get(0));
                        listener.onSuccess();
                    } else {
                        CrashLogReportUtils.log("error while fetching teams user " + response);
                        response.close();
                        listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                    }
                } catch (IOException e) {
                    CrashLogReportUtils.log("error while reading response" + response);
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                }
            }
        });
    }

    /**
     * GETs the given service's /subscription endpoint. On a 200 reply the listener receives
     * whether the plan is active; any other status maps to a failure type by its code.
     */
    public void fetchPlan(ServicesManager.Service service, OnPlanResponseReceived listener) {
        Request request = new Request.Builder()
                .url(service.getUrl() + "/subscription")
                .get()
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("error while fetching user plan" + e);
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.CannotCheckPlanValidity));
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    if (response.code() == 200) {
                        listener.onSuccess(isPlanActive(response));
                    } else {
                        CrashLogReportUtils.log("error while fetching plan user " + response);
                        listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                    }
                } catch (IOException e) {
                    CrashLogReportUtils.log("error while reading response" + response);
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.CannotCheckPlanValidity));
                }
            }
        });
    }

    /**
     * Reads the whole body, so it can be called only once per response. It expects
     * {"subscription":{"status":...}} and returns true only for the exact, case-sensitive string
     * "Active". For example, "active" gives false.
     */
    public Boolean isPlanActive(final Response response) throws IOException {
        String responseString = response.body().string();
        return new JsonParser().parse(responseString).getAsJsonObject()
                .get("subscription").getAsJsonObject()
                .get("status").getAsString().equals("Active");
    }

    /**
     * Sends the current refresh token by PUT to the given service's /token endpoint. On 201 the
     * reply's "identity" object replaces the user's token. It is saved before it is applied in
     * memory.
     */
    public void refreshToken(ServicesManager.Service service,
                             @NonNull OnAuthResponseReceived listener) {
        // exchange the refresh token for a new token
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("refreshToken", getUser().getRefreshToken().getToken());
        } catch (JSONException e) {
            CrashLogReportUtils.log("error in put token json");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The parsed token carries no provider, so the provider held when the refresh started is
        // kept here. The new token then stays Anonymous or EmailPassword.
        final UserAuthentication.Provider previousProvider = user.getType();

        RequestBody body = RequestBody.create(jsonObject.toString(), Config.JSON);
        Request request = new Request.Builder()
                .url(service.getUrl() + "/token")
                .put(body)
                .build();
        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed(new AuthenticationException(AuthenticationException.Type.CanNotRefreshToken));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.code() == 201) {
                    UserAuthentication token = extractToken(UserAuthentication.ResponseType.identity, response);
                    token.setType(previousProvider);
                    saveToken(token);
                    user.update(token);
                    listener.onSuccess();
                } else {
                    CrashLogReportUtils.log("error while refreshing token , " + response);
                    response.close();
                    listener.onFailed(new AuthenticationException(AuthenticationException.Type.valueOf(response.code())));
                }
            }
        });
    }

    /**
     * Reads the full body and takes the member named by type.getName(), for example the account or
     * identity object. Gson then maps that member onto a new UserAuthentication.
     */
    public static UserAuthentication extractToken(UserAuthentication.ResponseType type, Response response) throws IOException {
        String body = response.body().string();
        JsonElement element = new JsonParser().parse(body);
        JsonObject userToken = element.getAsJsonObject().getAsJsonObject(type.getName());
        return new Gson().fromJson(userToken, UserAuthentication.class);
    }

    /**
     * A missing "teams" key makes getAsJsonArray return null, and Gson then returns null.
     * fetchUserTeam treats that the same as an empty array.
     */
    public static Team[] extractTeamsFrom(final Response response) throws IOException {
        String body = response.body().string();
        JsonElement element = new JsonParser().parse(body);
        JsonArray teamsArray = element.getAsJsonObject().getAsJsonArray("teams");
        return new Gson().fromJson(teamsArray, Team[].class);
    }

    /**
     * Serialises the whole token object, including its provider, with Gson. initUserFromShared
     * later reads it back from SharedStorage.
     */
    private void saveToken(UserAuthentication token) {
        // save the user's tokens into shared preferences
        String userAuthenticationJSON = new Gson().toJson(token);
        SharedStorage.saveUserToken(sharedPreferences, userAuthenticationJSON);
    }

    public UserAuthentication getUser() {
        return user;
    }

    /**
     * A new account is needed only when there is no access token or the refresh token has expired.
     * An expired access token alone returns false, because refreshToken can still renew it.
     */
    public boolean needToCreateAccount() {
        if (user.getToken() == null) {
            return true;
        } else if (isRefreshTokenExpired()) {
            return true;
        }
        return false;
    }

    /**
     * If nothing was stored, the user is left exactly as it was.
     */
    public void initUserFromShared() {
        UserAuthentication token = SharedStorage.getUserToken(sharedPreferences);
        if (token != null) {
            user.update(token);
        }
    }

    /**
     * before() is strict, so a token whose expiry equals the current instant is not yet reported
     * as expired.
     */
    public boolean needToRefreshToken() {
        if (user.getToken().getExpirationDate().before(new Date())) {
            return true;
        }
        return false;
    }

    /**
     * Same strict comparison as above, but against the refresh token's expiry date.
     */
    public boolean isRefreshTokenExpired() {
        if (user.getRefreshToken().getExpirationDate().before(new Date())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live list that fetchUserTeam and logOut modify, not a snapshot.
     */
    public ArrayList<Team> getTeams() {
        return teams;
    }
}
