/*
 * Holds the current team and its domain record. CredentialManager.fetchUserTeam sets the team, and
 * fetchDomain then looks up that team's domain at the domain service's /record/{domain} endpoint
 * and stores the "record" object. Both fields are volatile because OkHttp callback threads write
 * them while other threads read them. fetchDomain ends in onComplete() whether it succeeds, finds
 * no team, or fails, so callers learn the result only through getDomain(). reinit clears both
 * fields on logout.
 */
package com.syvanex.smash.models.managers;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.Team;
import com.syvanex.smash.models.data.domain.Domain;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class DomainManager {

    private static final String TAG = DomainManager.class.getSimpleName();

    private final WebClient webClient;
    private volatile Domain domain;
    private volatile Team team;

    @Inject
    public DomainManager(@NonNull WebClient webClient) {
        this.webClient = webClient;
        domain = null;
        team = null;
    }

    public void fetchDomain(@NonNull OnCompleteListener listener) {
        // A local copy is taken so the callback can compare against the team this request was
        // built for, even if the field changes meanwhile.
        Team team = this.team;
        if (team == null) {
            Log.e(TAG, "no team set");
            listener.onComplete();
            return;
        }
        String domain = team.getDomain();
        Request request = new Request.Builder()
                .url(ServicesManager.Service.domain.getUrl() + "/record/" + domain)
                .get()
                .build();

        webClient.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log("error while fetching domain" + e);
                listener.onComplete();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    if (response.code() == 200) {
                        String responseString = response.body().string();
                        JsonElement element = new JsonParser().parse(responseString);
                        JsonObject record = element.getAsJsonObject().getAsJsonObject("record");
                        Domain domain = new Gson().fromJson(record, Domain.class);
                        // A logout (reinit) or a new team while the fetch ran keeps its own domain.
                        if (DomainManager.this.team == team) {
                            DomainManager.this.domain = domain;
                        }
                        listener.onComplete();
                    } else {
                        CrashLogReportUtils.log("error while fetching domain user " + response);
                        // The body is not read on this path, so it is closed to release the
                        // connection.
                        response.close();
                        listener.onComplete();
                    }
                } catch (IOException e) {
                    CrashLogReportUtils.log("error while reading response domain " + response);
                    listener.onComplete();
                }
            }
        });
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * A domain fetch still running when this is called will not restore a domain, because its team
     * no longer matches the now-null field.
     */
    public void reinit() {
        team = null;
        domain = null;
    }
}
