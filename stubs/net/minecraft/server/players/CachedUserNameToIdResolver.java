// Stand-in for Minecraft's net.minecraft.server.players.CachedUserNameToIdResolver (plain; names seen on this server).
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class CachedUserNameToIdResolver implements UserNameToIdResolver {
    /**
     * Memory only here; Minecraft also saves names to usercache.json.
     */
    private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();

    @Override
    public Optional<NameAndId> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }

    @Override
    public void add(NameAndId who) { byName.put(who.name().toLowerCase(Locale.ROOT), who); }
}
