/*
 * Builds a rewards request from Configuration's app id, random user id and app user id, then sends
 * it with HTTPRequest.sendRequest. On success it turns the answer's rewards array into
 * MotivatedRewardInfo objects for the invoker; every failure path ends in
 * failedRequestMotivatedRewards instead. Removal of rewards is handed on to EventSender.
 */
package com.mivetro.motivatedrewards;

import com.mivetro.AdError;
import com.mivetro.MotivatedRewardInfo;
import com.mivetro.constants.APIKeys;
import com.mivetro.constants.HTTPStatusConstants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.net.HTTPRequest;
import play.war.backoffice.net.ResponceEntity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the ad server for the user's motivated rewards and hands them to the listener; runs on
 * MiveTro's worker thread.
 */
public class MotivatedRewardManager {
    /**
     * Every result, success or failure, is reported through this invoker rather than returned.
     */
    private InvokeListenerMethods invoker;

    public MotivatedRewardManager(InvokeListenerMethods invoker) {
        this.invoker = invoker;
    }

    /**
     * No answer, or one that cannot be read, reports NoConnectionToServer; a server "error" code is
     * reported as that AdError.
     */
    public void requestMotivatedRewards() {
        try {
            JSONObject request = new JSONObject();
            request.put(APIKeys.AppId, Configuration.getInstance().getAppID());
            request.put(APIKeys.RandomUID, Configuration.getInstance().getRandomUID());
            request.put(APIKeys.AppUserId, Configuration.getInstance().getAppUserId());

            JSONObject json = new JSONObject();
            // The request sits in an outer object whose only key is APIKeys.GetMotivatedRewards.
            json.put(APIKeys.GetMotivatedRewards, request);

            ResponceEntity responce = HTTPRequest.sendRequest(json.toString());
            // A non-OK status and a missing body are treated alike, as no connection.
            if (responce.code != HTTPStatusConstants.OK || responce.data == null) {
                Log.log("[MotivatedRewardManager][requestMotivatedRewards] Error request rewards.");
                invoker.failedRequestMotivatedRewards(AdError.NoConnectionToServer);
                return;
            }

            if (responce.data.has(APIKeys.Error)) {
                // The error integer indexes AdError by ordinal, so 1 becomes ErrorNoAds. A value
                // out of range throws, and the catch below reports NoConnectionToServer.
                invoker.failedRequestMotivatedRewards(AdError.values()[responce.data.getInt(APIKeys.Error)]);
                return;
            }

            // A missing rewards array throws and ends as NoConnectionToServer. An empty array
            // reaches the listener as an empty array.
            JSONArray array = responce.data.getJSONArray(APIKeys.Rewards);
            MotivatedRewardInfo[] rewards = new MotivatedRewardInfo[array.length()];
            for (int i = 0; i < rewards.length; i++) {
                rewards[i] = new MotivatedRewardInfo(array.getJSONObject(i));
            }
            // This call is inside the try, so an exception raised while handing over the rewards
            // also ends in failedRequestMotivatedRewards.
            invoker.receiveMotivatedRewards(rewards);
        } catch (Exception e) {
            // An Error profiling event is sent before the failure is reported.
            Profiling.sendEvent("Error", "MotivatedRewardManager", "requestMotivatedRewards", e.getMessage());
            invoker.failedRequestMotivatedRewards(AdError.NoConnectionToServer);
        }
    }

    public void removeMotivatedRewards(String[] rewardIds) {
        EventSender.getInstance().removeMotivatedRewards(rewardIds);
    }
}
