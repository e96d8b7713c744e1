/*
 * Stand-in for Fabric's kit type (Fabric can't be had here).
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
