// Stands in for Fabric's Kit: a service started through Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
