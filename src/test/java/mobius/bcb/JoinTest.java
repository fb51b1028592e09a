/*
 * Checks the join handling: the operator's schematic list is asked for only once, and a player
 * without the mod gets the install notice exactly once.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {
    @TempDir Path dir;

    @Test
    void theOperatorsListIsAskedOnceAndAPlayerWithoutTheModIsToldOnce() throws Exception {
        Host h = new Host(dir).ticks(30);
        assertEquals(List.of(), SchematicPackets.getCachedFiles(h.player("Operator")));
        Files.createFile(dir.resolve("client/schematics/later.litematic"));
        h.run("@bravo hi").ticks(200);
        // Asked again, the cache would now hold the file added after the first answer.
        assertEquals(List.of(), SchematicPackets.getCachedFiles(h.player("Operator")));
        // Only lines sent to bravo are counted, so a notice repeated during the 200 ticks would
        // fail the test.
        assertEquals(1, h.host.printed.stream().filter(l -> l.startsWith("[to bravo]") && l.contains("Install the mod")).count());
    }
}
