// Stand-in for Minecraft's net.minecraft.world.food.FoodData (plain; hunger, saturation and exhaustion).
package net.minecraft.world.food;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Exertion adds exhaustion; every 4 of it costs a point of saturation, then of food. Full: heal; empty: starve. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(20, level)); }
    public boolean needsFood() { return foodLevel < 20; }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0f); }

    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + nutrition);
        saturationLevel = Math.min(foodLevel, saturationLevel + nutrition * saturationModifier * 2.0f);
    }

    public void tick(ServerPlayer player) {
        if (player.getAbilities().invulnerable) return;
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0) saturationLevel = Math.max(0, saturationLevel - 1.0f);
            else foodLevel = Math.max(0, foodLevel - 1);
        }
        boolean hurt = player.getHealth() > 0 && player.getHealth() < player.getMaxHealth();
        // No fast healing from saturation at full food, no peaceful-mode rules and no
        // natural-regeneration game rule here, unlike the game.
        if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Starving stops at 1 health on any difficulty here; the game stops at 10 on easy
                // and never stops on hard.
                if (player.getHealth() > 1.0f) {
                    ServerLevel level = player.level();
                    player.hurtServer(level, level.damageSources().starve(), 1.0f);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
