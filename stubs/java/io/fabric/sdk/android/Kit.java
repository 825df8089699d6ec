package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit. The real crash-report service is out of reach here and is not
 * rebuilt; this is a plain stand-in.
 */
public abstract class Kit {
}
