/*
 * Checks two things. Starting a Host must register every command the mod offers as a root node of
 * the server's Brigadier dispatcher. The mixin config resource must name exactly the expected
 * mixins, in order, and each must load from the config's package.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartAndMixinTest {
    @TempDir Path dir;

    @Test
    void startRegistersEveryCommand() throws Exception {
        Host h = new Host(dir);
        for (String cmd : List.of("bot", "botgroup", "botgroups", "automataworldsettings", "automatawiki",
                "automatamenu", "automatadebug", "declareNetherPortal", "declareEndPortal"))
            assertNotNull(h.host.server.getCommands().getDispatcher().getRoot().getChild(cmd), cmd);
    }

    /** The mixin config lists each mixin, and each listed class loads. */
    @Test
    void mixinConfigListsEveryMixin() throws Exception {
        JsonObject config;
        // getResourceAsStream gives null for a missing resource, so a missing config fails here
        // with a NullPointerException from the reader.
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/baritone-carpet-bot-mod.mixins.json"))) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> names = config.getAsJsonArray("mixins").asList().stream().map(e -> e.getAsString()).toList();
        // List equality also compares order, so a reordered or extra entry in the config fails.
        assertEquals(List.of("MovementAuthorityMixin", "ShieldHitKnockbackMixin", "CraftResultMixin",
            "QuickCraftMixin", "DropMixin"), names);
        // A listed name with no matching class throws ClassNotFoundException and fails the test.
        for (String name : names) Class.forName(config.get("package").getAsString() + "." + name);
    }
}
