// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (plain; members the mod calls).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Who runs a command, and where: an entity (a player) or, with none, the server console.
 * Replies go to the player's chat, or to the log for the console.
 */
public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
    private final Entity entity;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    /** @param rotation x = pitch, y = yaw, in degrees */
    public CommandSourceStack(Entity entity, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, MinecraftServer server) {
        this.entity = entity;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    public Vec3 getPosition() { return position; }
    public Vec2 getRotation() { return rotation; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /** The player running the command, or null for the console or another entity. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        ServerPlayer player = getPlayer();
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** @param broadcastToAdmins unused: the reply goes to this source only */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    /** A failure is shown in red. */
    public void sendFailure(Component message) {
        send(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void send(Component message) {
        ServerPlayer player = getPlayer();
        if (player != null) player.sendSystemMessage(message);
        else LOGGER.info("[{}] {}", textName, message.getString());
    }
}
