// Stand-in for Branch's BranchError (not Branch's code): an error message for a failed session.
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
