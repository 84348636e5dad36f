/*
 * Fetches promotion lists from the promotion service and picks one promotion ID from them.
 * fetchPromotions empties both lists, then fills the managed list when no team is given, or the
 * team's list otherwise. Its listener is called once the request ends, whether it succeeded or
 * not. getPromotionIdToUse later filters the same list by the device language and the enabled and
 * external flags, then returns a random match. It needs the same team, or the same null, as the
 * fetch, and returns null until that fetch has filled the list.
 */
package com.syvanex.smash.models.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.Promotion;
import com.syvanex.smash.models.data.Team;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.WebClient;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helper class used to manage promotions
 */
public class PromotionHelper {

    private static final String TAG = PromotionHelper.class.getSimpleName();

    private final WebClient webClient;
    /**
     * Filled only by a fetch with no team.
     */
    private ArrayList<Promotion> managedPromotions;
    /**
     * Filled only by a fetch with a team.
     */
    private ArrayList<Promotion> teamPromotions;

    /**
     * @param webClient {@link WebClient}
     */
    @Inject
    public PromotionHelper(final WebClient webClient){
        this.webClient = webClient;
        // Both lists start empty, so getPromotionIdToUse returns null until a fetch completes.
        this.teamPromotions = new ArrayList<>();
        this.managedPromotions = new ArrayList<>();
    }

    /**
     * Reinit the lists, then list the promotions of the team, or the managed promotions when no team is given
     * @param onCompleteListener an {@link OnCompleteListener} called when it's done
     */
    public void fetchPromotions(final Team team, final OnCompleteListener onCompleteListener){
        reinit();
        // The list not chosen stays empty after reinit: after a team fetch, asking with a null
        // team finds no promotions and yields null.
        if(team == null){
            listManagedPromotions(() -> onCompleteListener.onComplete());
        }else {
            listTeamPromotions(team, () -> onCompleteListener.onComplete());
        }
    }

    private void reinit(){
        managedPromotions = new ArrayList<>();
        teamPromotions = new ArrayList<>();
    }

    /**
     * List managed promotions
     * @param onCompleteListener an {@link OnCompleteListener} called when it's done
     */
    private void listManagedPromotions(final OnCompleteListener onCompleteListener) {
        Request getRequest = new Request.Builder()
                .url(ServicesManager.Service.promotion.getUrl() + "/managedPromotions")
                .get()
                .build();
        managedPromotions.clear();
        webClient.getClient().newCall(getRequest).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        CrashLogReportUtils.logException(e);
                        onCompleteListener.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException
                    {
                        // Only a 200 is parsed; its body must be an object with a "promotions"
                        // array, and each element becomes a Promotion through Gson.
                        if(response.code() == 200) {
                            // string() reads the whole body and closes it, so only the error
                            // branch closes the response itself.
                            String json = response.body().string();
                            JsonObject firstObject = new JsonParser().parse(json)
                                    .getAsJsonObject();
                            JsonArray data = firstObject.getAsJsonArray("promotions");

                            for(JsonElement dataJson : data) {
                                Promotion promotion = new Gson().fromJson(dataJson, Promotion.class);
                                managedPromotions.add(promotion);
                            }
                        }
                        else {
                            CrashLogReportUtils.logException(new Exception("Error while receiving listManagedPromotions" + response));
                            response.close();
                        }
                        // Reached on success and on error codes alike, so the listener cannot tell
                        // whether the list was filled.
                        onCompleteListener.onComplete();
                    }
                }
        );
    }

    /**
     * List promotions for a team
     * @param onCompleteListener an {@link OnCompleteListener} called when it's done
     */
    private void listTeamPromotions(final Team team, final OnCompleteListener onCompleteListener) {
        // fetchPromotions never passes null here, but the guard still completes the listener so
        // callers waiting on it are not left hanging.
        if (team == null){
            CrashLogReportUtils.log("no team set");
            onCompleteListener.onComplete();
            return;
        }

        Request getRequest = new Request.Builder()
                .url(ServicesManager.Service.promotion.getUrl() + "/team/" + team.getId() + "/promotions")
                .get()
                .build();
        teamPromotions.clear();
        webClient.getClient().newCall(getRequest).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        CrashLogReportUtils.logException(e);
                        onCompleteListener.onComplete();
                    }

                    @Override
                    public void onResponse(Call call, Response response)
                            throws IOException
                    {
                        // Same handling as the managed list: parse on 200, log and close
                        // otherwise, then complete either way.
                        if(response.code() == 200) {
                            String json = response.body().string();
                            JsonObject firstObject = new JsonParser().parse(json)
                                    .getAsJsonObject();
                            JsonArray data = firstObject.getAsJsonArray("promotions");

                            for(JsonElement dataJson : data) {
                                Promotion promotion = new Gson().fromJson(dataJson, Promotion.class);
                                teamPromotions.add(promotion);
                            }
                        }
                        else {
                            CrashLogReportUtils.logException(new Exception("Error while receiving listTeamPromotions" + response));
                            response.close();
                        }
                        onCompleteListener.onComplete();
                    }
                }
        );
    }

    /**
     * Get the promotionId to use for the given context
     * @param context current context
     * @return promotionID
     */
    public String getPromotionIdToUse(final Context context, final Team team){
        final ArrayList<Promotion> promotions = filterPromotionList(context, team);
        // Empty when nothing was fetched, the fetch failed, or no promotion passes the filter.
        if(promotions.isEmpty()){
            return null;
        }
        // The list is shuffled, so taking index 0 picks at random: with matches A, B and C, each
        // is returned about a third of the time, and two calls may differ.
        return promotions.get(0).getId();
    }

    /**
     * Filter the promotions depending on the context & the promotion property
     * @param context current context
     * @return the list of promotions to show
     */
    private ArrayList<Promotion> filterPromotionList(final Context context, final Team team){
        final ArrayList<Promotion> promotionsToUse = new ArrayList<>();

        // A null team reads the managed list, matching how fetchPromotions chose which list to
        // fill.
        final ArrayList<Promotion> promotions = team == null ? managedPromotions : teamPromotions;

        for (Promotion promotion: promotions) {
            // All three checks must pass; the language check depends on the given context.
            if(promotion.isUserLanguage(context) && promotion.isEnable() && promotion.isExternal()){
                promotionsToUse.add(promotion);
            }
        }
        // Shuffles only the new filtered list, leaving the stored list in fetch order.
        Collections.shuffle(promotionsToUse);
        return promotionsToUse;
    }
}
