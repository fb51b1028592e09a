package mobius.bcb;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.world.entity.Mob;

class HuntScratchTest {
    @TempDir Path dir;

    @Test
    void scratch() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_sword", "@bravo hello", "/bot alpha bodyguard start bravo", "/tp bravo 10 -60 10").ticks(200);
        h.run("/summon zombie 14 -60 14");
        for (int i = 0; i < 10; i++) {
            h.ticks(10);
            var b = h.player("bravo"); var a = h.player("alpha");
            for (Mob m : a.level().getEntitiesOfClass(Mob.class, a.getBoundingBox().inflate(50), m -> true))
                System.out.println("zombie " + m.position() + " hp " + m.getHealth() + " target " + (m.getTarget() == null ? null : m.getTarget().getName().getString()));
            System.out.println("alpha " + a.position() + " bravo " + b.position() + " hp " + b.getHealth() + " state " + BotRegistry.get("alpha").describeJob() + " lastHurtBy " + b.getLastHurtByMob());
        }
    }
}
