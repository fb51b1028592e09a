package mobius.bcb;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.core.BlockPos;

class HuntScratchTest {
    @TempDir Path dir;

    void show(Host h, String tag) {
        var a = h.player("alpha");
        if (a == null) { System.out.println(tag + " alpha gone"); return; }
        System.out.println(tag + " alpha " + a.position() + " hp " + a.getHealth() + " air " + a.getAirSupply() + " lava " + a.isInLava() + " wall " + a.isInWall() + " job " + BotRegistry.get("alpha").describeJob()
            + " hand " + a.getMainHandItem() + " below " + a.level().getBlockState(a.blockPosition().below()) + " feet " + a.level().getBlockState(a.blockPosition()) + " head " + a.level().getBlockState(a.blockPosition().above()));
    }

    Host start(String... extra) throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_pickaxe", "/give alpha water_bucket", "/give alpha cobblestone 32", "/bot alpha wait 600s").ticks(5);
        h.run(extra).ticks(1);
        return h;
    }

    @Test void breath() throws Exception {
        Host h = start("/fill 29 -61 29 35 -55 35 stone", "/fill 30 -61 30 34 -55 34 water", "/tp alpha 32 -61 32");
        for (int i = 0; i < 20; i++) { h.ticks(20); show(h, "breath"); }
    }
    @Test void lava() throws Exception {
        Host h = start("/fill 40 -61 40 42 -61 42 lava", "/tp alpha 41 -61 41");
        for (int i = 0; i < 6; i++) { h.ticks(5); show(h, "lava"); }
        h.host.printed.forEach(System.out::println);
    }
    @Test void fall() throws Exception {
        Host h = start("/tp alpha 50 -30 50");
        for (int i = 0; i < 40; i++) { h.ticks(1); var a = h.player("alpha"); if (a != null) System.out.println("fall " + a.getY() + " v " + a.getDeltaMovement().y + " fd " + a.fallDistance + " ground " + a.onGround() + " hand " + a.getMainHandItem() + " pitch " + a.getXRot()); }
        h.ticks(40); show(h, "fall");
        h.host.printed.forEach(System.out::println);
    }
    @Test void knock() throws Exception {
        Host h = start("/fill 70 -61 70 70 -51 70 stone", "/tp alpha 70 -50 70", "/summon zombie 69 -50 70");
        h.ticks(3);
        var a = h.player("alpha");
        var z = a.level().getEntitiesOfClass(Mob.class, a.getBoundingBox().inflate(5), m -> true).get(0);
        z.setPos(69.5, -50, 70.5);
        var sl = (net.minecraft.server.level.ServerLevel) a.level();
        a.hurtServer(sl, sl.damageSources().mobAttack(z), 1f);
        z.discard();
        for (int i = 0; i < 30; i++) { h.ticks(1); a = h.player("alpha"); System.out.println("knock " + a.position() + " ground " + a.onGround() + " hp " + a.getHealth() + " sneak " + a.isShiftKeyDown() + " x71 " + a.level().getBlockState(new BlockPos(71, -51, 70)) + " x72 " + a.level().getBlockState(new BlockPos(72, -51, 70))); }
    }
    @Test void bow() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha bow", "/give alpha arrow 16", "/bot alpha combatrule allowbow true", "/tp alpha 40 -60 40", "/summon skeleton 55 -60 40", "/bot alpha hunt skeleton").ticks(5);
        for (int i = 0; i < 20; i++) { h.ticks(10); var a = h.player("alpha"); System.out.println("bow " + a.position() + " hp " + a.getHealth() + " arrows " + a.getInventory().countItem(net.minecraft.world.item.Items.ARROW) + " using " + a.getUseItem() + " pitch " + a.getXRot() + " " + BotRegistry.get("alpha").describeJob());
            for (Mob m : a.level().getEntitiesOfClass(Mob.class, a.getBoundingBox().inflate(50), m -> true)) System.out.println("  mob " + m.position() + " hp " + m.getHealth()); }
        h.host.printed.forEach(System.out::println);
    }
    @Test void mace() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha mace", "/bot alpha combatrule allowmace true", "/tp alpha 40 -60 40", "/summon zombie 46 -60 40", "/bot alpha hunt zombie").ticks(5);
        for (int i = 0; i < 30; i++) { h.ticks(3); var a = h.player("alpha"); System.out.println("mace " + a.position() + " hp " + a.getHealth() + " hand " + a.getMainHandItem() + " " + BotRegistry.get("alpha").describeJob());
            for (Mob m : a.level().getEntitiesOfClass(Mob.class, a.getBoundingBox().inflate(50), m -> true)) System.out.println("  mob " + m.position() + " hp " + m.getHealth()); }
        h.host.printed.forEach(System.out::println);
    }
    @Test void suff() throws Exception {
        Host h = start("/tp alpha 60 -60 60", "/setblock 60 -59 60 stone");
        for (int i = 0; i < 6; i++) { h.ticks(10); show(h, "suff"); }
        h.host.printed.forEach(System.out::println);
    }
}
