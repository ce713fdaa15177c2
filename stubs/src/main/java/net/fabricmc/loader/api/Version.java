// Stand-in for Fabric Loader's Version: a mod version.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
