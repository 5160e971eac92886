package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit (the crash-report service is not served): what {@link Fabric#with} takes.
 */
public abstract class Kit {
}
