// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal (plain; cows, pigs, sheep, chickens: no AI).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Animal extends PathfinderMob {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
        // Every animal here has 10 health, unlike Minecraft's chickens.
        maxHealth = 10.0f;
        setHealth(maxHealth);
    }
}
