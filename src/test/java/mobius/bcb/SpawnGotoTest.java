package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;

class SpawnGotoTest {
    @TempDir Path dir;

    @Test
    void spawnRefusesLongNamesAndKillKeepsTheInventory() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        assertTrue(h.said("Bot 'alpha' ready"));
        h.run("/bot toolongnameforabotxx spawn").ticks(5);
        assertTrue(h.said("is too long"));
        assertNull(h.player("toolongnameforabotxx"));

        h.run("/give alpha cobblestone 5", "/bot alpha kill").ticks(5);
        assertNull(h.player("alpha"));
        h.spawn("alpha");
        assertEquals(5, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));
    }

    @Test
    void gotoArrivesRoundAWall() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/fill 6 -60 -3 6 -59 8 stone", "/bot alpha goto 12 -60 5").ticks(600);
        assertTrue(h.said("Arrived at 12, -60, 5"));
        assertEquals(new BlockPos(12, -60, 5), h.player("alpha").blockPosition());
        assertFalse(h.said("blocks short"));
    }
}
