// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (plain; members the mod calls).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
