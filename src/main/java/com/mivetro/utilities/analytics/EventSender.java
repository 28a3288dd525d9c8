/*
 * Turns app-side analytics calls into JSON event strings and hands them to an EventController for
 * storage and delivery. Each public event method returns at once and builds its object on a
 * private single-thread executor, so events from one instance reach the controller in call order.
 * Every event carries appId, randomUID and appUserId from Configuration and is wrapped under one
 * key naming its type, as in {"watchedAd": {...}}. Any exception while building prints and drops
 * that event. initialize must come first so the controller can store events, and serverConnected
 * starts delivery.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.constants.AdType;
import com.mivetro.profiling.DeviceInfoHelper;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.JsonEscape;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSender {

    /**
     * Lazily created shared instance; the public constructor still allows separate instances, each
     * with its own controller and executor.
     */
    private static EventSender instance;
    private EventController controller;
    private ExecutorService service;

    public static EventSender getInstance() {
        if (instance == null)
            instance = new EventSender();
        return instance;
    }

    public EventSender() {
        controller = new EventController();
        service = Executors.newSingleThreadExecutor();
    }

    /**
     * Events that reach the controller before this call are dropped, because the controller has no
     * saver yet.
     */
    public void initialize(Context context) {
        controller.initialize(context);
    }

    public void sendEventPurchase(final double amount, final String currency, final String receipt, final String signature) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("appId", Configuration.getInstance().getAppID());
                    eventObj.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventObj.put("appUserId", Configuration.getInstance().getAppUserId());

                    // JSONObject rejects a NaN or infinite amount, which drops the whole event.
                    eventObj.put("amount", amount);
                    // A null currency or signature makes URLEncoder throw, which also drops the
                    // event.
                    eventObj.put("currency", URLEncoder.encode(currency, "UTF-8"));
                    eventObj.put("receipt", URLEncoder.encode(JsonEscape.escape(receipt), "UTF-8"));
                    eventObj.put("signature", URLEncoder.encode(signature, "UTF-8"));

                    JSONObject result = new JSONObject();
                    result.put("eventPurchase", eventObj);
                    controller.sendEvent(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendStartWatchingAd(final String placementName, final String adId, final AdType type) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("appId", Configuration.getInstance().getAppID());
                    eventObj.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventObj.put("appUserId", Configuration.getInstance().getAppUserId());

                    eventObj.put("placementId", placementName);
                    eventObj.put("adId", adId);
                    // Sent as the enum's ordinal, so reordering AdType constants changes the
                    // numbers the server receives; a null type throws and drops the event.
                    eventObj.put("adType", type.ordinal());

                    JSONObject result = new JSONObject();
                    result.put("startWatchingAd", eventObj);
                    controller.sendEvent(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendWatchedAd(final String placementName, final String adId, final AdType type) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("appId", Configuration.getInstance().getAppID());
                    eventObj.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventObj.put("appUserId", Configuration.getInstance().getAppUserId());

                    eventObj.put("placementId", placementName);
                    eventObj.put("adId", adId);
                    eventObj.put("adType", type.ordinal());

                    // encode returns null for a missing value, and putting null removes the key,
                    // so absent device details are omitted rather than sent empty.
                    eventObj.put("deviceModel", encode(DeviceInfoHelper.getDeviceModel()));
                    eventObj.put("deviceManufacturer", encode(DeviceInfoHelper.getDeviceManufacturer()));
                    eventObj.put("osVersion", encode(DeviceInfoHelper.OSVersion()));

                    JSONObject result = new JSONObject();
                    result.put("watchedAd", eventObj);
                    controller.sendEvent(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeMotivatedRewards(final String[] rewardIds) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is queued for a null or empty array.
                    if (rewardIds == null || rewardIds.length == 0)
                        return;
                    JSONObject eventObj = new JSONObject();
                    eventObj.put("appId", Configuration.getInstance().getAppID());
                    eventObj.put("randomUID", Configuration.getInstance().getRandomUID());
                    eventObj.put("appUserId", Configuration.getInstance().getAppUserId());

                    JSONArray rewardArray = new JSONArray();
                    for (int i = 0; i < rewardIds.length; i++) {
                        String rewardId = rewardIds[i];
                        // Null and empty ids are skipped, e.g. {"a", null, ""} gives ["a"]; if all
                        // are skipped, an empty rewardIds array is still sent.
                        if (rewardId != null && !rewardId.isEmpty())
                            rewardArray.put(rewardId);
                    }
                    eventObj.put("rewardIds", rewardArray);
                    JSONObject result = new JSONObject();
                    result.put("removeMotivatedRewards", eventObj);
                    controller.sendEvent(result.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void serverConnected() {
        controller.serverConnected();
    }

    /**
     * Uses the same JSON escaping plus UTF-8 URL encoding as the purchase receipt; null input or
     * an encoding error yields null.
     */
    private String encode(String str) {
        if (str == null) return null;
        try {
            return URLEncoder.encode(JsonEscape.escape(str), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
