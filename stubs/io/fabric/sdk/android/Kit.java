// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not served): a kit Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
