// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): the outcome of MarketingCloudSdk.init.
package com.salesforce.marketingcloud;

public final class InitializationStatus {
    public enum Status { SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;
    private final int playServicesStatus;
    private final Throwable unrecoverableException;

    InitializationStatus(Status status, int playServicesStatus, Throwable unrecoverableException) {
        this.status = status;
        this.playServicesStatus = playServicesStatus;
        this.unrecoverableException = unrecoverableException;
    }

    public boolean isUsable() {
        return status != Status.FAILED;
    }

    public Status status() {
        return status;
    }

    public int playServicesStatus() {
        return playServicesStatus;
    }

    // The stand-in checks no messaging permission and installs no SSL provider, so neither can fail.
    public boolean messagingPermissionError() {
        return false;
    }

    public boolean sslProviderEnablementError() {
        return false;
    }

    public Throwable unrecoverableException() {
        return unrecoverableException;
    }
}
