package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** Every mixin the config lists exists, and each injection names a method its targets have. */
    @Test
    void mixinConfigListsMixinsWhoseTargetsExist() throws Exception {
        JsonObject config;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/baritone-carpet-bot-mod.mixins.json"))) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> names = config.getAsJsonArray("mixins").asList().stream().map(e -> e.getAsString()).toList();
        assertEquals(List.of("MovementAuthorityMixin", "ShieldHitKnockbackMixin", "CraftResultMixin",
            "QuickCraftMixin", "DropMixin"), names);
        for (String name : names) {
            // The annotations are not kept at run time: the source says what they target.
            String src = Files.readString(Path.of("src/main/java/mobius/bcb/mixin", name + ".java"));
            String mixinArg = src.substring(src.indexOf("@Mixin("), src.indexOf(")", src.indexOf("@Mixin(")));
            Matcher method = Pattern.compile("method = \"(\\w+)").matcher(src);
            assertTrue(method.find(), name);
            Matcher targets = Pattern.compile("(\\w+)\\.class").matcher(mixinArg);
            while (targets.find()) {
                Matcher imp = Pattern.compile("import ([\\w.]+\\." + targets.group(1) + ");").matcher(src);
                assertTrue(imp.find(), name);
                assertTrue(hasMethod(Class.forName(imp.group(1)), method.group(1)), name + " -> " + imp.group(1));
            }
        }
    }

    private static boolean hasMethod(Class<?> c, String name) {
        return Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals(name));
    }
}
