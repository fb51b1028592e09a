// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation (plain; a client's settings).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us", 8); }
}
