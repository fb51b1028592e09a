package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mobius.bcb.process.AreaMineCoordinator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

class OwnClassesTest {
    @TempDir Path dir;

    @Test
    void dropAllThrowsEveryItem() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha cobblestone 5", "/give alpha iron_sword", "/bot alpha dropall").ticks(5);
        assertTrue(h.player("alpha").getInventory().isEmpty());
        assertEquals(2, h.host.server.overworld().getEntitiesOfClass(ItemEntity.class,
            new AABB(h.player("alpha").blockPosition()).inflate(8), e -> true).size());
    }

    @Test
    void portalsRegisterOnceAndSurviveARestart() throws Exception {
        new Host(dir).run("/declareNetherPortal 10 -60 0", "/declareNetherPortal 10 -60 0");
        assertEquals(1, PortalRegistry.netherPortals().size());
        new Host(dir);
        assertEquals(java.util.Set.of(new BlockPos(10, -60, 0)), PortalRegistry.netherPortals());
    }

    @Test
    void twoBotsShareAnAreaAndALeaverHandsItsCellsOn() {
        BlockPos a = new BlockPos(5, -61, 15), b = new BlockPos(0, -62, 10);
        AreaMineCoordinator.Job job = AreaMineCoordinator.joinOrCreate("alpha", a, b);
        assertEquals(job, AreaMineCoordinator.joinOrCreate("charlie", b, a));
        assertEquals(0, job.minX());
        int alpha = 0, charlie = 0;
        for (BlockPos c : BlockPos.betweenClosed(b, a)) {
            boolean x = AreaMineCoordinator.isResponsible(job, "alpha", c), y = AreaMineCoordinator.isResponsible(job, "charlie", c);
            assertTrue(x ^ y, "one owner per cell");
            if (x) alpha++; else charlie++;
        }
        assertEquals(alpha, charlie);
        AreaMineCoordinator.leave(job, "alpha");
        assertTrue(AreaMineCoordinator.isResponsible(job, "charlie", a));
        assertTrue(AreaMineCoordinator.isResponsible(job, "charlie", b));
        assertFalse(AreaMineCoordinator.isResponsible(job, "alpha", a));
    }
}
