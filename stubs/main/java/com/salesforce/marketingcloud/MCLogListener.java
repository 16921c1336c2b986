// Stand-in for the Salesforce Marketing Cloud SDK (not Salesforce's code): receives the SDK's log lines.
package com.salesforce.marketingcloud;

public interface MCLogListener {
    void out(int level, String tag, String message, Throwable throwable);
}
