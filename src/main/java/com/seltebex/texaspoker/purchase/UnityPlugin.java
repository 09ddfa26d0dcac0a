package com.seltebex.texaspoker.purchase;

import com.seltebex.texaspoker.DebugLog;

/**
 * Holds the values Unity sets for billing: the player's uid and country, the version and gold
 * tags that pick the product lists, and the app's Play public key.
 */
public class UnityPlugin {
    private static UnityPlugin _instance;
    private String uid;
    private String country;
    private String versionTag;
    private String goldTag;
    private String googleKey;

    public static UnityPlugin instance() {
        if (_instance == null) _instance = new UnityPlugin();
        return _instance;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getVersionTag() {
        return versionTag;
    }

    public void setVersionTag(String versionTag) {
        this.versionTag = versionTag;
    }

    public String getGoldTag() {
        return goldTag;
    }

    public void setGoldTag(String goldTag) {
        this.goldTag = goldTag;
    }

    public String getGoogleKey() {
        return googleKey;
    }

    public void setGoogleKey(String googleKey) {
        this.googleKey = googleKey;
    }

    /**
     * Cases that are only logged: the order id, the case code (N6, N7, ...) and what happened.
     */
    public void logPurchaseData(String orderId, String code, String message) {
        DebugLog.log("UnityPlugin", "logPurchaseData: " + code + " " + orderId + " " + message);
    }
}
