// Stand-in for Fabric Loader's ModInitializer: the common entrypoint a mod implements.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
