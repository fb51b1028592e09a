// Stand-in for Carpet's carpet.fakes.ServerPlayerInterface (plain; members the mod calls).
package carpet.fakes;

import carpet.helpers.EntityPlayerActionPack;

/** Every ServerPlayer implements this; it gives the player's action pack. */
public interface ServerPlayerInterface {
    EntityPlayerActionPack getActionPack();
}
