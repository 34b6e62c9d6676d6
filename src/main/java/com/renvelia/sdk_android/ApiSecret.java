package com.renvelia.sdk_android;

import android.support.annotation.NonNull;

/**
 * Class to set user information to Renvelia's API
 */
public class ApiSecret {

    /**
     * Renvelia's SDK token. This token is needed to connect with renvelia's API.
     */
    private String sdkToken;

    /**
     * User identifier
     */
    private String userIdentify;


    /**
     * Constructor
     *
     * @param sdkToken Renvelia's SDK token.
     * @param userIdentify User identifier
     */
    public ApiSecret(@NonNull String sdkToken, @NonNull String userIdentify) {
        this.sdkToken = sdkToken;
        // A null user identifier is stored as "unknown", so getUserIdentify never returns null.
        // The token is kept as given, and Builder.init rejects a null one.
        this.userIdentify = userIdentify != null ? userIdentify : "unknown";
    }

    /**
     * Get Renvelia SDK token
     *
     * @return Renvelia SDK token
     */
    public String getSdkToken() {
        return sdkToken;
    }

    /**
     * Get User identifier
     *
     * @return User identifier
     */
    public String getUserIdentify() {
        return userIdentify;
    }
}
