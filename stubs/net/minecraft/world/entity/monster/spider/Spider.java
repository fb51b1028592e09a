// Stand-in for Minecraft's net.minecraft.world.entity.monster.spider.Spider (plain; members the mod calls).
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Spider extends Monster {
    /**
     * Cannot climb walls, unlike Minecraft's spider.
     */
    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }
}
