// Stand-in for the Facebook SDK (not Facebook's code): the error of a GraphResponse.
package com.facebook;

public class FacebookRequestError {

    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
