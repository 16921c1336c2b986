/*
 * Login states; their ordinals are the integers sent to native code.
 */
package com.talvitec.davinci.social;

public enum FacebookSessionState {
    LOGGED_OUT,
    AUTHORIZING,
    LOGGED_IN;

    public int id() {
        return this.ordinal();
    }
}
