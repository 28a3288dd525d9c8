/*
 * Holds one reward read from a JSON object. Every field is set once in the constructor and only
 * read afterwards.
 */
package com.mivetro;

import com.mivetro.constants.APIKeys;

import org.json.JSONObject;

/**
 * One motivated reward as the server sends it in the "rewards" array of a getMotivatedRewards
 * answer.
 */
public class MotivatedRewardInfo {
    private String rewardId;
    private int reward;
    private String title;
    private String description;
    private String imageURL;
    private String currencyIconURL;

    /**
     * Missing text keys become null through optString(key, null). A missing or non-numeric reward
     * becomes 0 through optInt, so 0 can also mean absent.
     */
    public MotivatedRewardInfo(JSONObject json) {
        rewardId = json.optString(APIKeys.RewardId, null);
        reward = json.optInt(APIKeys.Reward);
        title = json.optString(APIKeys.Title, null);
        description = json.optString(APIKeys.Description, null);
        imageURL = json.optString(APIKeys.ImageURL, null);
        currencyIconURL = json.optString(APIKeys.CurrencyIconURL, null);
    }

    public String getRewardId() {
        return rewardId;
    }

    public int getReward() {
        return reward;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getCurrencyIconURL() {
        return currencyIconURL;
    }
}
