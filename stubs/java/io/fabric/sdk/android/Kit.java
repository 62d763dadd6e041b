package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (an analytics SDK not served here): a part handed to Fabric.with.
 */
public abstract class Kit {
}
