// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (plain; members the mod calls).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
