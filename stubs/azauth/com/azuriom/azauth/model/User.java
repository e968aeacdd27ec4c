/*
 * Replacement for the AzAuth library (com.azuriom:azauth), which the package registry does not
 * serve. Only what the launcher calls is here.
 */
package com.azuriom.azauth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The authenticated player, as the site's auth API answers it.
 */
public class User {

    private String username;
    private String uuid;
    private double money;

    @SerializedName("access_token")
    private String accessToken;

    public String getUsername() {
        return username;
    }

    public String getUuid() {
        return uuid;
    }

    public double getMoney() {
        return money;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
