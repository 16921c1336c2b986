// Stand-in for Fabric's Kit (not Fabric's code): a component Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
