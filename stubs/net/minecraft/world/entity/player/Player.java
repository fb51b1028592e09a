// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (plain; members the mod calls, plus attack, drop and pickup).
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    public int takeXpDelay;
    public FishingHook fishing;
    protected int attackStrengthTicker;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public NameAndId nameAndId() { return new NameAndId(gameProfile); }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public abstract boolean isCreative();
    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable) foodData.addExhaustion(amount); }
    public boolean canEat(boolean always) { return always || foodData.needsFood() || abilities.instabuild; }

    // --- equipment lives in the inventory: feet..head 36..39, offhand 40, main hand the selected slot ---
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(inventory.slotOf(slot)); }
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(inventory.slotOf(slot), stack); }

    // --- experience ---
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
    public void giveExperiencePoints(int points) {
        // Minecraft lowers the level for negative points and keeps the total at least 0; here
        // neither happens.
        totalExperience += points;
        experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    // --- menus ---
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // --- combat ---
    /** Damage and attacks per second of the held item: swords, axes, tools, trident, mace; a fist otherwise. */
    public static double[] weaponStats(ItemStack stack) {
        if (stack.isEmpty()) return new double[] {1, 4};
        // Stats are read from the item's name alone, so attribute modifiers and enchantments on
        // the stack count for nothing here, unlike Minecraft's attack attributes.
        String p = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        int tier = p.startsWith("wooden") || p.startsWith("golden") ? 0 : p.startsWith("stone") || p.startsWith("copper") ? 1
                : p.startsWith("iron") ? 2 : p.startsWith("diamond") ? 3 : p.startsWith("netherite") ? 4 : 0;
        if (p.endsWith("_sword")) return new double[] {4 + tier, 1.6};
        // A golden axe gets 0.8 swings a second here, where Minecraft gives 1.0.
        if (p.endsWith("_axe")) return new double[] {new double[] {7, 9, 9, 9, 10}[tier], new double[] {0.8, 0.8, 0.9, 1.0, 1.0}[tier]};
        if (p.endsWith("_pickaxe")) return new double[] {2 + tier, 1.2};
        if (p.endsWith("_shovel")) return new double[] {2.5 + tier, 1.0};
        // A netherite hoe gets 5 swings a second here, where Minecraft gives 4.
        if (p.endsWith("_hoe")) return new double[] {1, 1 + tier};
        if (p.endsWith("_spear")) return new double[] {2 + tier, 1.0};
        if (p.equals("trident")) return new double[] {9, 1.1};
        if (p.equals("mace")) return new double[] {6, 0.6};
        return new double[] {1, 4};
    }

    /** Ticks for a full swing with the held item. */
    public float getCurrentItemAttackStrengthDelay() { return (float) (20.0 / weaponStats(getMainHandItem())[1]); }
    /** 0..1: how recharged the swing is. */
    public float getAttackStrengthScale(float partial) {
        return Math.max(0f, Math.min(1f, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Hits the entity with the held item: damage scaled by the swing's charge, crits when falling, knock-back. */
    public void attack(Entity target) {
        if (!target.isAttackable() || target == this || !(level() instanceof ServerLevel sl)) return;
        float scale = getAttackStrengthScale(0.5f);
        ItemStack weapon = getMainHandItem();
        // No enchantment bonus and no sword sweep of nearby mobs, both of which Minecraft's attack
        // has.
        float dmg = (float) weaponStats(weapon)[0] * (0.2f + scale * scale * 0.8f);
        boolean strong = scale > 0.9f;
        boolean crit = strong && fallDistance > 0 && !onGround() && !onClimbable() && !isInWater()
                && !hasEffect(MobEffects.BLINDNESS) && !isPassenger() && !isSprinting();
        if (crit) dmg *= 1.5f;
        boolean sprintHit = strong && isSprinting();
        resetAttackStrengthTicker();
        if (target.hurtServer(sl, sl.damageSources().playerAttack(this), dmg)) {
            if (sprintHit && target instanceof LivingEntity le) {
                double r = Math.toRadians(getYRot());
                le.knockback(0.5, Math.sin(r), -Math.cos(r));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
                setSprinting(false);
            }
            if (!weapon.isEmpty() && weapon.isDamageableItem() && target instanceof LivingEntity) weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
            causeFoodExhaustion(0.1f);
        }
    }

    // --- dropping and picking up ---
    public ItemEntity drop(ItemStack stack, boolean retainOwnership) { return drop(stack, false, retainOwnership); }

    /** Throws the stack from the eyes along the look (or in a random direction); it can be picked up after 2 s. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        // retainOwnership is ignored here; Minecraft marks the player as the thrower when it is
        // true.
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack, 0, 0, 0);
        e.setPickUpDelay(40);
        if (throwRandomly) {
            double a = Math.random() * Math.PI * 2, s = Math.random() * 0.5;
            e.setDeltaMovement(-Math.sin(a) * s, 0.2, Math.cos(a) * s);
        } else {
            Vec3 look = getLookAngle();
            e.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        level().addFreshEntity(e);
        return e;
    }

    /** Items and experience orbs touching the player (its box grown 1 sideways, 0.5 up and down). */
    protected void touchNearby() {
        AABB box = getBoundingBox().inflate(1.0, 0.5, 1.0);
        // Only items and orbs are touched here; Minecraft lets every entity in the box react, so
        // stuck arrows are not picked up here.
        for (Entity e : level().getEntities(this, box, e -> e instanceof ItemEntity || e instanceof ExperienceOrb)) {
            if (e instanceof ItemEntity item) item.playerTouch(this);
            else ((ExperienceOrb) e).playerTouch(this);
        }
    }

    /** Right-click on an entity: the entity's own reaction (none here). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) { return entity.interact(this, hand); }

    /** How fast the held item digs the block: tool speed, slowed under water and in the air. */
    public float getDestroySpeed(BlockState state) {
        // Efficiency and the Haste and Mining Fatigue effects, which Minecraft applies, change
        // nothing here.
        float speed = getMainHandItem().getDestroySpeed(state);
        if (isUnderWater()) speed /= 5.0f;
        if (!onGround() && !abilities.flying) speed /= 5.0f;
        return speed;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    /** The block is within reach of the eyes (plus the buffer). */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double r = blockInteractionRange() + buffer;
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, eye.x - (pos.getX() + 1)), 0);
        double dy = Math.max(Math.max(pos.getY() - eye.y, eye.y - (pos.getY() + 1)), 0);
        double dz = Math.max(Math.max(pos.getZ() - eye.z, eye.z - (pos.getZ() + 1)), 0);
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    // --- ticking and movement ---
    @Override
    public void tick() {
        if (takeXpDelay > 0) takeXpDelay--;
        attackStrengthTicker++;
        double px = getX(), py = getY(), pz = getZ();
        super.tick();
        if (isRemoved() || isDeadOrDying()) return;
        cooldowns.tick();
        if (!isSpectator()) touchNearby();
        // exertion: walking, sprinting, swimming and jumping make hungry
        double dx = getX() - px, dz = getZ() - pz, dist = Math.sqrt(dx * dx + dz * dz);
        if (isInWater()) causeFoodExhaustion(0.01f * (float) dist);
        else if (onGround() && isSprinting()) causeFoodExhaustion(0.1f * (float) dist);
        // Any rise over 0.4 in one tick counts as a jump, so stepping up a slab costs food here;
        // Minecraft charges only real jumps.
        if (getY() - py > 0.4 && !isInWater() && !onClimbable()) causeFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
    }

    @Override
    public float getSpeed() { return abilities.getWalkingSpeed() * (isSprinting() ? 1.3f : 1.0f); }

    @Override
    protected boolean canGlide() { return super.canGlide() && !abilities.flying; }

    @Override
    public void travel(Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            // creative flight: jump rises, sneak sinks, no gravity
            float fly = abilities.getFlyingSpeed() * (isSprinting() ? 2 : 1);
            double vy = getDeltaMovement().y;
            if (jumping) vy += abilities.getFlyingSpeed() * 3;
            if (isShiftKeyDown()) vy -= abilities.getFlyingSpeed() * 3;
            moveRelative(fly, input);
            Vec3 v = getDeltaMovement();
            move(new Vec3(v.x, vy, v.z));
            v = getDeltaMovement();
            setDeltaMovement(v.x * 0.91, vy * 0.6, v.z * 0.91);
            fallDistance = 0;
            // Minecraft ends flight on landing for creative players too, keeping it only for
            // spectators.
            if (onGround() && !isCreative()) abilities.flying = false;
            return;
        }
        super.travel(input);
    }

    /** Sneaking on the ground does not walk off an edge. */
    @Override
    public void move(Vec3 wanted) {
        if (isShiftKeyDown() && onGround() && !abilities.flying && wanted.y <= 0) {
            double dx = wanted.x, dz = wanted.z, step = 0.05;
            while (dx != 0 && noGround(dx, 0)) dx = Math.abs(dx) < step ? 0 : dx - Math.signum(dx) * step;
            while (dz != 0 && noGround(0, dz)) dz = Math.abs(dz) < step ? 0 : dz - Math.signum(dz) * step;
            while (dx != 0 && dz != 0 && noGround(dx, dz)) {
                dx = Math.abs(dx) < step ? 0 : dx - Math.signum(dx) * step;
                dz = Math.abs(dz) < step ? 0 : dz - Math.signum(dz) * step;
            }
            wanted = new Vec3(dx, wanted.y, dz);
        }
        super.move(wanted);
    }

    private boolean noGround(double dx, double dz) {
        return collisionBoxes(getBoundingBox().move(dx, -maxUpStep(), dz)).stream()
                .noneMatch(b -> b.intersects(getBoundingBox().move(dx, -maxUpStep(), dz)));
    }

    @Override
    protected void checkFallDamage(double fell) {
        if (abilities.flying || abilities.invulnerable) return;
        super.checkFallDamage(fell);
    }

    @Override
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Minecraft also lets void damage through invulnerability and scales mob damage to players
        // by difficulty; neither happens here.
        if (abilities.invulnerable && !source.is("genericKill")) return false;
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt) causeFoodExhaustion(0.1f);
        return hurt;
    }
}
