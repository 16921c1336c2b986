// Stand-in for the Swrve SDK (not Swrve's code): the user and push sender a Swrve instance is made for.
package com.swrve.sdk.config;

public class SwrveConfig {
    private String userId;
    private String senderId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
