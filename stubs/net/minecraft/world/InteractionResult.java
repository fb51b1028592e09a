// Stand-in for Minecraft's net.minecraft.world.InteractionResult (plain; 1.21.11 shape: sealed results).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Permits only three results, while the game's interface also permits TryEmptyHandInteraction, and
 * its Success holds a swing source and an item context instead of a boolean and a stack.
 */
public sealed interface InteractionResult
        permits InteractionResult.Success, InteractionResult.Fail, InteractionResult.Pass {
    Success SUCCESS = new Success(true, null);
    Success CONSUME = new Success(false, null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    /** Whether the interaction was taken (no other handler runs after it). */
    default boolean consumesAction() {
        return false;
    }

    /** The action happened; swing tells whether the hand swings, newHandItem replaces the held stack when set. */
    record Success(boolean swing, ItemStack newHandItem) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** Tried and refused. */
    record Fail() implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** Not handled here; the next handler may try. */
    record Pass() implements InteractionResult {
    }
}
