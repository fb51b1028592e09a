// Stand-in for Fabric Loader's net.fabricmc.api.EnvType (plain; members the mod calls).
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
