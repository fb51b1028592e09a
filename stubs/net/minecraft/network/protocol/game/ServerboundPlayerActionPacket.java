// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (plain; members the mod calls).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** A player's digging, dropping, swapping or stabbing action, as a client would send it. */
public class ServerboundPlayerActionPacket implements Packet {
    /**
     * No stream codec writes these fields, unlike Minecraft's packet, which is encoded and sent
     * over the connection.
     */
    private final Action action;
    private final BlockPos pos;
    private final Direction direction;
    private final int sequence;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction, int sequence) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
        this.sequence = sequence;
    }

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this(action, pos, direction, 0);
    }

    public Action getAction() { return action; }

    public BlockPos getPos() { return pos; }

    public Direction getDirection() { return direction; }

    public int getSequence() { return sequence; }

    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND, STAB
    }
}
