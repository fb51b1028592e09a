/*
 * Checks that declaring the same Nether portal twice leaves one entry in PortalRegistry, and that
 * a new Host on the same directory reloads exactly that position.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;

class OwnClassesTest {
    @TempDir Path dir;

    @Test
    void portalsRegisterOnceAndSurviveARestart() throws Exception {
        new Host(dir).run("/declareNetherPortal 10 -60 0", "/declareNetherPortal 10 -60 0");
        assertEquals(1, PortalRegistry.netherPortals().size());
        new Host(dir);
        assertEquals(java.util.Set.of(new BlockPos(10, -60, 0)), PortalRegistry.netherPortals());
    }
}
