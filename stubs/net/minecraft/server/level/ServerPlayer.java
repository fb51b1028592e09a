// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (plain; members the mod calls, plus portals and the saved inventory).
package net.minecraft.server.level;

import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements carpet.fakes.ServerPlayerInterface {
    /** Receives every chat/system message sent to any player (the host prints them). */
    public static BiConsumer<ServerPlayer, Component> MESSAGE_SINK = (player, message) -> {};

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    /** Whether this player's client runs the mod (payloads reach it only then). */
    public boolean clientHasMod;
    private long lastActionTime;
    /** The movement keys the client last reported (its player input packet). */
    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;
    /** Carpet's held inputs and repeated actions of this player, applied at the start of each tick. */
    private final carpet.helpers.EntityPlayerActionPack actionPack = new carpet.helpers.EntityPlayerActionPack(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        BlockPos spawn = level.getSharedSpawnPos();
        snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    public void resetLastActionTime() { lastActionTime = System.currentTimeMillis(); }
    public void setLastClientInput(net.minecraft.world.entity.player.Input input) { lastClientInput = input; }
    public net.minecraft.world.entity.player.Input getLastClientInput() { return lastClientInput; }
    public int permissionLevel() { return server.getPlayerList().getOpLevel(nameAndId()); }

    // --- messages ---
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * This stub ignores overlay and sends every message to MESSAGE_SINK. Minecraft shows an
     * overlay message in the action bar above the hotbar, not in chat.
     */
    public void sendSystemMessage(Component message, boolean overlay) { MESSAGE_SINK.accept(this, message); }
    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissionLevel(),
                getGameProfile().name(), server);
    }

    /** Drops the selected stack (all of it) or one item of it. */
    public boolean drop(boolean all) {
        ItemStack sel = getInventory().getSelectedItem();
        if (sel.isEmpty()) return false;
        ItemStack out = all ? getInventory().setSelectedItem(ItemStack.EMPTY) : sel.split(1);
        drop(out, false, true);
        return true;
    }

    // --- menus: the client is told to open and close their screens ---
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && connection != null) connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(
                id.getAsInt(), containerMenu.getType(), provider.getDisplayName()));
        return id;
    }

    @Override
    public void closeContainer() {
        // This stub sends no close packet for the inventory menu. Minecraft sends one for whatever
        // menu is open, the inventory menu included.
        if (connection != null && containerMenu != inventoryMenu)
            connection.send(new net.minecraft.network.protocol.game.ClientboundContainerClosePacket(containerMenu.containerId));
        super.closeContainer();
    }

    // --- moving between places and levels ---
    /** Teleports, into another level if it differs: out of the old level's entity list, into the new one's. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        // This stub ignores relatives and setCamera, takes every coordinate and angle as absolute,
        // and always returns true. In Minecraft, the flags in relatives make those values offsets
        // from the current ones.
        stopRiding();
        if (level != level()) {
            if (isUsingItem()) stopUsingItem();
            closeContainer();
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        snapTo(x, y, z, yRot, xRot);
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot, false);
    }

    @Override public carpet.helpers.EntityPlayerActionPack getActionPack() { return actionPack; }

    @Override
    public void tick() {
        actionPack.onUpdate();
        super.tick();
        if (isRemoved() || isDeadOrDying()) return;
        foodData.tick(this);
        gameMode.tick();
        if (getY() < level().getMinY() - 64) hurtServer(level(), level().damageSources().fellOutOfWorld(), 4.0f);
        tickPortal();
    }

    /**
     * Standing in a nether portal long enough (4 s, at once in creative) goes to the other of overworld and
     * nether at x,z /8 or *8, building a portal there if none is near; an end portal goes to the end platform,
     * and from the end back to the overworld spawn.
     */
    private void tickPortal() {
        BlockState here = level().getBlockState(blockPosition());
        boolean nether = here.is(Blocks.NETHER_PORTAL), end = here.is(Blocks.END_PORTAL);
        if (!nether && !end) { portalTime = 0; return; }
        // arriving in a nether portal: it must be left before it works again
        if (nether && portalCooldown > 0) { portalCooldown = 20; return; }
        if (nether && ++portalTime < (isCreative() ? 1 : 80)) return;
        portalTime = 0;
        portalCooldown = 20;
        ResourceKey<Level> from = level().dimension();
        if (end) {
            if (from == Level.END) {
                ServerLevel ow = server.overworld();
                BlockPos s = ow.getSharedSpawnPos();
                teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, getYRot(), getXRot());
            } else {
                ServerLevel theEnd = server.getLevel(Level.END);
                BlockPos p = new BlockPos(100, 48, 0);
                // the obsidian platform with room above it
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        theEnd.setBlock(p.offset(dx, 0, dz), Blocks.OBSIDIAN.defaultBlockState(), 3);
                        for (int dy = 1; dy <= 3; dy++) theEnd.setBlock(p.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
                    }
                teleportTo(theEnd, 100.5, 49, 0.5, 90f, 0f);
            }
            return;
        }
        if (from == Level.END) return;
        boolean toNether = from == Level.OVERWORLD;
        ServerLevel dest = server.getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        double scale = toNether ? 1.0 / 8 : 8;
        int tx = (int) Math.floor(getX() * scale), tz = (int) Math.floor(getZ() * scale);
        BlockPos portal = findPortal(dest, tx, tz, toNether ? 16 : 128);
        if (portal == null) portal = buildPortal(dest, tx, tz);
        teleportTo(dest, portal.getX() + 0.5, portal.getY(), portal.getZ() + 0.5, getYRot(), getXRot());
        portalCooldown = 20;
    }

    /** The lowest nether-portal block of the nearest portal within the horizontal radius, or null. */
    private static BlockPos findPortal(ServerLevel level, int x, int z, int radius) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // This stub caps the search at 32 blocks each way, so the 128 asked for in the overworld
        // becomes 32. Minecraft searches the full 128 there.
        int r = Math.min(radius, 32);
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                for (int y = level.getMinY(); y < level.getMaxY(); y++) {
                    BlockPos p = new BlockPos(x + dx, y, z + dz);
                    if (!level.getBlockState(p).is(Blocks.NETHER_PORTAL) || level.getBlockState(p.below()).is(Blocks.NETHER_PORTAL)) continue;
                    double d = dx * dx + dz * dz;
                    if (d < bestD) { bestD = d; best = p; }
                }
        return best;
    }

    /** An obsidian frame (4 wide, 5 high, along x) standing on the lowest floor at x,z, filled with portal. */
    private static BlockPos buildPortal(ServerLevel level, int x, int z) {
        int floor = level.getMinY();
        for (int y = level.getMinY(); y < level.getMaxY() - 5; y++) {
            if (!level.getBlockState(new BlockPos(x, y, z)).isAir() && level.getBlockState(new BlockPos(x, y + 1, z)).isAir()
                    && level.getBlockState(new BlockPos(x, y + 2, z)).isAir()) { floor = y; break; }
        }
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState(), portal = Blocks.NETHER_PORTAL.defaultBlockState();
        for (int dx = -1; dx <= 2; dx++)
            for (int dy = 0; dy <= 4; dy++) {
                boolean frame = dx == -1 || dx == 2 || dy == 0 || dy == 4;
                level.setBlock(new BlockPos(x + dx, floor + dy, z), frame ? obsidian : portal, 3);
                if (!frame) {
                    level.setBlock(new BlockPos(x + dx, floor + dy, z - 1), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x + dx, floor + dy, z + 1), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        return new BlockPos(x, floor + 1, z);
    }

    // --- death ---
    /** A player who dies (the totem and ALLOW_DEATH passed) keeps its things and comes back at spawn. */
    @Override
    public void die(DamageSource source) {
        // In Minecraft, a dead player stays dead until the client asks to respawn, and the player
        // list then makes a new player object. This stub instead revives the same object at once,
        // and it keeps its inventory.
        super.die(source);
        server.getPlayerList().broadcastSystemMessage(Component.literal(getGameProfile().name() + " died ("
                + source.getMsgId() + ")"), false);
        respawn();
    }

    /** Full health and food, at the overworld spawn. */
    public void respawn() {
        setDead(false);
        deathTime = 0;
        setHealth(getMaxHealth());
        foodData = new net.minecraft.world.food.FoodData();
        setAirSupply(getMaxAirSupply());
        clearFire();
        removeAllEffects();
        ServerLevel ow = server.overworld();
        BlockPos s = ow.getSharedSpawnPos();
        teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, 0f, 0f);
    }

    @Override
    protected void tickDeath() { }

    // --- saved data: playerdata/<uuid>.dat ---
    public CompoundTag saveData() {
        // Minecraft's player file keeps position and rotation as the Pos and Rotation lists and
        // the game mode as playerGameType. This stub writes X, Y, Z, Yaw, Pitch and GameType
        // instead. Its item stacks keep only id, count, damage, custom name and enchantments, not
        // the full component map.
        CompoundTag root = new CompoundTag();
        ListTag items = new ListTag();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack st = getInventory().getItem(i);
            if (st.isEmpty()) continue;
            CompoundTag t = saveStack(st);
            t.putByte("Slot", (byte) i);
            items.add(t);
        }
        root.put("Inventory", items);
        ListTag ender = new ListTag();
        for (int i = 0; i < getEnderChestInventory().getContainerSize(); i++) {
            ItemStack st = getEnderChestInventory().getItem(i);
            if (st.isEmpty()) continue;
            CompoundTag t = saveStack(st);
            t.putByte("Slot", (byte) i);
            ender.add(t);
        }
        root.put("EnderItems", ender);
        root.putInt("SelectedItemSlot", getInventory().getSelectedSlot());
        root.putFloat("Health", getHealth());
        root.putInt("foodLevel", foodData.getFoodLevel());
        root.putInt("XpLevel", experienceLevel);
        root.putInt("XpTotal", totalExperience);
        root.putFloat("XpP", experienceProgress);
        root.putString("Dimension", level().dimension().identifier().toString());
        root.putDouble("X", getX());
        root.putDouble("Y", getY());
        root.putDouble("Z", getZ());
        root.putFloat("Yaw", getYRot());
        root.putFloat("Pitch", getXRot());
        root.putInt("GameType", gameMode.getGameModeForPlayer().getId());
        return root;
    }

    /** Reads back what {@link #saveData} wrote: inventory, ender chest, health, food, experience, place. */
    public void loadData(CompoundTag root) {
        for (Tag t : root.getListOrEmpty("Inventory")) {
            if (t instanceof CompoundTag c) getInventory().setItem(c.getByteOr("Slot", (byte) 0) & 255, loadStack(c));
        }
        for (Tag t : root.getListOrEmpty("EnderItems")) {
            if (t instanceof CompoundTag c) getEnderChestInventory().setItem(c.getByteOr("Slot", (byte) 0) & 255, loadStack(c));
        }
        getInventory().setSelectedSlot(root.getIntOr("SelectedItemSlot", 0));
        setHealth(root.getFloatOr("Health", getMaxHealth()));
        foodData.setFoodLevel(root.getIntOr("foodLevel", 20));
        experienceLevel = root.getIntOr("XpLevel", 0);
        totalExperience = root.getIntOr("XpTotal", 0);
        experienceProgress = root.getFloatOr("XpP", 0);
        ServerLevel level = level();
        for (ServerLevel l : server.getAllLevels()) {
            if (l.dimension().identifier().toString().equals(root.getStringOr("Dimension", ""))) level = l;
        }
        setLevel(level);
        if (root.contains("X")) snapTo(root.getDoubleOr("X", 0), root.getDoubleOr("Y", 0), root.getDoubleOr("Z", 0),
                root.getFloatOr("Yaw", 0), root.getFloatOr("Pitch", 0));
        if (root.contains("GameType")) gameMode.changeGameModeForPlayer(GameType.values()[root.getIntOr("GameType", 0) & 3]);
    }

    /** An item stack as NBT: id, count, damage, custom name and enchantments. */
    public static CompoundTag saveStack(ItemStack st) {
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
        t.putInt("count", st.getCount());
        if (st.getDamageValue() > 0) t.putInt("damage", st.getDamageValue());
        if (st.has(DataComponents.CUSTOM_NAME)) t.putString("custom_name", st.get(DataComponents.CUSTOM_NAME).getString());
        ItemEnchantments ench = st.getEnchantments();
        if (!ench.isEmpty()) {
            CompoundTag e = new CompoundTag();
            for (Holder<Enchantment> h : ench.keySet()) {
                h.unwrapKey().ifPresent(k -> e.putInt(k.identifier().toString(), ench.getLevel(h)));
            }
            t.put("enchantments", e);
        }
        return t;
    }

    public ItemStack loadStack(CompoundTag t) {
        Identifier id = Identifier.tryParse(t.getStringOr("id", "minecraft:air"));
        if (id == null) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(BuiltInRegistries.ITEM.getValue(id), t.getIntOr("count", 1));
        if (st.isEmpty()) return ItemStack.EMPTY;
        if (t.contains("damage")) st.setDamageValue(t.getIntOr("damage", 0));
        t.getString("custom_name").ifPresent(n -> st.set(DataComponents.CUSTOM_NAME, Component.literal(n)));
        var reg = level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        CompoundTag e = t.getCompoundOrEmpty("enchantments");
        for (String key : e.keySet()) {
            Identifier eid = Identifier.tryParse(key);
            if (eid != null) reg.get(eid).ifPresent(h -> st.enchant(h, e.getIntOr(key, 1)));
        }
        return st;
    }
}
