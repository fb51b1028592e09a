// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (plain; members the mod calls, plus health, damage and walking).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity implements ContainerUser {
    public static final double GRAVITY = 0.08;

    private float health;
    protected float maxHealth = 20.0f;
    public int hurtTime, hurtDuration, deathTime, invulnerableTime;
    protected float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int airSupply = getMaxAirSupply();
    /** Movement inputs: strafe, up, forward (each -1..1), set by AI or the player's controls. */
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    private float speed = 0.1f;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying, dead;
    public boolean swinging;
    public int swingTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = maxHealth;
    }

    // --- health ---
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0, Math.min(getMaxHealth(), h)); }
    public float getMaxHealth() { return maxHealth; }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public boolean isBaby() { return false; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = tickCount; }

    // --- effects ---
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    /**
     * This always replaces any instance of the same effect and returns true, whereas Minecraft
     * merges the new one into an existing instance and can refuse an effect the entity cannot
     * take, returning false.
     */
    public boolean addEffect(MobEffectInstance inst) { activeEffects.put(inst.getEffect(), inst); return true; }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }

    // --- air ---
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotFor(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(slotFor(hand), stack); }
    public static EquipmentSlot slotFor(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }
    public void swing(InteractionHand hand) { swinging = true; swingTime = 0; }

    /** Armour points of the worn pieces, by material and piece. */
    public int getArmorValue() {
        int total = 0;
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack st = getItemBySlot(s);
            if (st.isEmpty()) continue;
            String path = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            // Points come from the item's name prefix here, whereas Minecraft reads the armor
            // attribute of the worn items. So chainmail leggings give 3 here but 4 in Minecraft,
            // and items outside these names count as 0.
            int[] points = path.startsWith("leather") ? new int[] {1, 3, 2, 1}
                    : path.startsWith("chainmail") || path.startsWith("golden") ? new int[] {2, 5, 3, 1}
                    : path.startsWith("iron") ? new int[] {2, 6, 5, 2}
                    : path.startsWith("diamond") || path.startsWith("netherite") ? new int[] {3, 8, 6, 3}
                    : path.equals("turtle_helmet") ? new int[] {2, 0, 0, 0} : new int[4];
            total += points[3 - s.getIndex()];
        }
        return total;
    }

    // --- using items (eating, drawing a bow, raising a shield) ---
    public void startUsingItem(InteractionHand hand) {
        ItemStack st = getItemInHand(hand);
        if (st.isEmpty() || isUsingItem()) return;
        useItem = st;
        usedHand = hand;
        useItemRemaining = st.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /** The use timer ran out: the item finishes (food is eaten) and its remainder goes back into the hand. */
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        InteractionHand hand = usedHand;
        ItemStack result = useItem.finishUsingItem(level(), this);
        stopUsingItem();
        if (result != getItemInHand(hand)) setItemInHand(hand, result);
    }
    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
        if (--useItemRemaining <= 0 && useItem.getUseDuration(this) < 72000) completeUsingItem();
    }
    /** A shield raised for at least 5 ticks. */
    public boolean isBlocking() {
        return isUsingItem() && useItem.is(Items.SHIELD) && useItem.getUseDuration(this) - useItemRemaining >= 5;
    }

    // --- fall flying ---
    public boolean isFallFlying() { return fallFlying; }
    public void startFallFlying() { fallFlying = true; }
    public void stopFallFlying() { fallFlying = false; }
    @Override public Pose getPose() { return fallFlying ? Pose.FALL_FLYING : super.getPose(); }

    // --- damage and death ---
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) return false;
        Entity attacker = source.getEntity();
        // Any hit whose attacker is in front is stopped here, whereas Minecraft lets damage types
        // tagged to bypass shields go through a raised shield.
        if (amount > 0 && isBlocking() && attacker != null && attacker != this && facing(attacker)) {
            useItem.hurtAndBreak(1 + (int) amount, this, EquipmentSlot.OFFHAND);
            if (source.getDirectEntity() instanceof LivingEntity la) blockedByItem(la, source, amount);
            return false;
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = hurtDuration = 10;
        }
        // Every source is cut here by a flat armour/25, with armour capped at 20, whereas
        // Minecraft lowers the effective armour as the damage rises and adds armour toughness. It
        // also lets sources such as falling and drowning bypass armour.
        amount = amount * (1.0f - Math.min(20, getArmorValue()) / 25.0f);
        if (attacker instanceof LivingEntity la) setLastHurtByMob(la);
        if (source.getDirectEntity() != null && source.getDirectEntity() != this) {
            Entity d = source.getDirectEntity();
            knockback(0.4, d.getX() - getX(), d.getZ() - getZ());
        }
        actuallyHurt(level, source, amount);
        if (isDeadOrDying()) checkDeath(source, amount);
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) { setHealth(health - amount); }

    /** True when the other entity is in front (within 90 degrees of the look). */
    private boolean facing(Entity other) {
        Vec3 look = getLookAngle();
        Vec3 to = new Vec3(other.getX() - getX(), 0, other.getZ() - getZ());
        return to.lengthSqr() < 1.0e-6 || look.x * to.x + look.z * to.z > 0;
    }

    /** The attacker whose hit a raised shield stopped is pushed back (ShieldHitKnockbackMixin's target). */
    protected void blockedByItem(LivingEntity attacker, DamageSource source, float amount) {
        attacker.knockback(0.5, getX() - attacker.getX(), getZ() - attacker.getZ());
    }

    public void knockback(double strength, double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (strength <= 0 || len < 1.0e-5) return;
        Vec3 v = getDeltaMovement();
        double kx = dx / len * strength, kz = dz / len * strength;
        setDeltaMovement(v.x / 2 - kx, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - kz);
    }

    /** Fabric's ALLOW_DEATH first, then a totem in either hand, then death. */
    protected void checkDeath(DamageSource source, float amount) {
        if (!ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            if (isDeadOrDying()) setHealth(1.0f);
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack st = getItemInHand(hand);
            // Any source can be stopped here, including the genericKill that kill passes.
            // Minecraft skips the totem for sources that bypass invulnerability, and its totem
            // also grants Absorption II for 100 ticks.
            if (st.is(Items.TOTEM_OF_UNDYING)) {
                st.shrink(1);
                setHealth(1.0f);
                removeAllEffects();
                addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
                addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
                return;
            }
        }
        die(source);
    }

    /**
     * No loot, experience or death message comes from here, whereas Minecraft's death drops loot
     * and experience and reports the kill.
     */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        stopUsingItem();
        stopFallFlying();
    }
    protected void setDead(boolean d) { dead = d; }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0);
        checkDeath(level.damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void checkFallDamage(double fell) {
        // landing in water, even water placed on the way down, breaks the fall
        if (isInWater() || touchingFluid(true) || fallFlying) return;
        float jumpBoost = hasEffect(MobEffects.JUMP_BOOST) ? getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1 : 0;
        int dmg = (int) Math.ceil(fell - 3.0 - jumpBoost);
        BlockState below = level().getBlockState(BlockPos.containing(getX(), getY() - 0.2, getZ()));
        if (below.is(Blocks.HAY_BLOCK)) dmg = (int) (dmg * 0.2f);
        if (dmg > 0 && level() instanceof ServerLevel sl) hurtServer(sl, sl.damageSources().fall(), dmg);
    }

    // --- ticking ---
    @Override
    public void tick() {
        super.tick();
        if (level() == null) return;
        updateUsingItem();
        if (isDeadOrDying()) { tickDeath(); return; }
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        if (!(level() instanceof ServerLevel sl) || isDeadOrDying()) return;
        // breath: used up under water, then drowning damage every second
        if (isUnderWater() && !hasEffect(MobEffects.WATER_BREATHING) && !canBreatheUnderwater()) {
            airSupply--;
            if (airSupply <= -20) {
                airSupply = 0;
                hurtServer(sl, sl.damageSources().drown(), 2.0f);
            }
        } else if (airSupply < getMaxAirSupply()) {
            airSupply = Math.min(getMaxAirSupply(), airSupply + 4);
        }
        if (isInWall() && tickCount % 10 == 0) hurtServer(sl, sl.damageSources().inWall(), 1.0f);
        // Fire resistance puts the fire out here, whereas in Minecraft it only blocks fire damage
        // and the entity keeps burning.
        if (hasEffect(MobEffects.FIRE_RESISTANCE) && isOnFire()) clearFire();
        // effects count down; regeneration heals
        activeEffects.values().removeIf(e -> {
            if (e.getEffect() == MobEffects.REGENERATION && tickCount % Math.max(1, 50 >> e.getAmplifier()) == 0) heal(1.0f);
            return !e.tick();
        });
    }

    public boolean canBreatheUnderwater() { return false; }

    /** Dead: lies for 20 ticks, then is removed (players are handled by ServerPlayer). */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // --- movement ---
    public void setJumping(boolean j) { jumping = j; }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    protected float getJumpPower() { return 0.42f; }

    public void jumpFromGround() {
        float power = getJumpPower() + (hasEffect(MobEffects.JUMP_BOOST) ? 0.1f * (getEffect(MobEffects.JUMP_BOOST).getAmplifier() + 1) : 0);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            double r = Math.toRadians(getYRot());
            addDeltaMovement(new Vec3(-Math.sin(r) * 0.2, 0, Math.cos(r) * 0.2));
        }
    }

    public boolean onClimbable() {
        BlockState s = level().getBlockState(blockPosition());
        // Only these three blocks count here, whereas Minecraft uses the climbable block tag,
        // which also covers weeping, twisting and cave vines.
        return s.is(Blocks.LADDER) || s.is(Blocks.VINE) || s.is(Blocks.SCAFFOLDING);
    }

    @Override protected float maxUpStep() { return 0.6f; }

    /** Input handling, then travel (the movement model run every tick). */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (jumping) {
            if (isInWater() || isInLava()) addDeltaMovement(new Vec3(0, 0.04, 0));
            else if (onGround() && noJumpDelay == 0) { jumpFromGround(); noJumpDelay = 10; }
        } else {
            noJumpDelay = 0;
        }
        if (fallFlying && (onGround() || isInWater() || isPassenger() || !canGlide())) stopFallFlying();
        Vec3 v = getDeltaMovement();
        setDeltaMovement(Math.abs(v.x) < 0.003 ? 0 : v.x, Math.abs(v.y) < 0.003 ? 0 : v.y, Math.abs(v.z) < 0.003 ? 0 : v.z);
        if (isPassenger()) return;
        travel(new Vec3(xxa * 0.98, yya, zza * 0.98));
    }

    /** Whether the worn chest item lets this entity glide. */
    protected boolean canGlide() { return getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA); }

    /** Input relative to the yaw, scaled to the given speed, added to the velocity. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0e-7) return;
        Vec3 in = (len > 1 ? input.normalize() : input).scale(speed);
        double r = Math.toRadians(getYRot()), sin = Math.sin(r), cos = Math.cos(r);
        addDeltaMovement(new Vec3(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }

    public void travel(Vec3 input) {
        double g = isNoGravity() ? 0 : GRAVITY;
        if (fallFlying) { travelGliding(g); return; }
        if (isInWater()) {
            moveRelative(isSprinting() ? 0.04f : 0.02f, input);
            move(getDeltaMovement());
            Vec3 v = getDeltaMovement();
            double f = isSprinting() ? 0.9 : 0.8;
            v = new Vec3(v.x * f, v.y * 0.8, v.z * f);
            if (horizontalCollision && onClimbable()) v = new Vec3(v.x, 0.2, v.z);
            v = v.add(0, -g / 16, 0);
            // climb out onto a bank
            if (horizontalCollision && jumping) v = new Vec3(v.x, 0.3, v.z);
            setDeltaMovement(v);
            return;
        }
        if (isInLava()) {
            moveRelative(0.02f, input);
            move(getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.5).add(0, -g / 4, 0);
            if (horizontalCollision && jumping) v = new Vec3(v.x, 0.3, v.z);
            setDeltaMovement(v);
            return;
        }
        float slip = blockFriction();
        float friction = onGround() ? slip * 0.91f : 0.91f;
        float moveSpeed = onGround() ? getSpeed() * (0.21600002f / (slip * slip * slip)) : (isSprinting() ? 0.026f : 0.02f);
        moveRelative(moveSpeed, input);
        boolean climbing = onClimbable();
        if (climbing) {
            fallDistance = 0;
            Vec3 v = getDeltaMovement();
            double y = Math.max(v.y, -0.15);
            if (y < 0 && isShiftKeyDown()) y = 0;
            setDeltaMovement(Math.max(-0.15, Math.min(0.15, v.x)), y, Math.max(-0.15, Math.min(0.15, v.z)));
        }
        move(getDeltaMovement());
        Vec3 v = getDeltaMovement();
        if (climbing && (horizontalCollision || jumping)) v = new Vec3(v.x, 0.2, v.z);
        double y = v.y;
        if (hasEffect(MobEffects.LEVITATION)) y += (0.05 * (getEffect(MobEffects.LEVITATION).getAmplifier() + 1) - y) * 0.2;
        else y -= g;
        setDeltaMovement(v.x * friction, y * 0.98, v.z * friction);
    }

    private float blockFriction() {
        if (!onGround()) return 0.6f;
        BlockState s = level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ()));
        if (s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE)) return 0.98f;
        if (s.is(Blocks.BLUE_ICE)) return 0.989f;
        if (s.is(Blocks.SLIME_BLOCK)) return 0.8f;
        return 0.6f;
    }

    /** Elytra flight: pitch trades height for speed; the look steers. */
    private void travelGliding(double g) {
        Vec3 v = getDeltaMovement();
        Vec3 look = getLookAngle();
        double pitch = Math.toRadians(getXRot());
        double hLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double hVel = Math.sqrt(v.x * v.x + v.z * v.z);
        double c = Math.cos(pitch);
        c = c * c * Math.min(1.0, look.length() / 0.4);
        v = v.add(0, g * (-1.0 + c * 0.75), 0);
        if (v.y < 0 && hLook > 0) {
            double d = v.y * -0.1 * c;
            v = v.add(look.x * d / hLook, d, look.z * d / hLook);
        }
        if (pitch < 0 && hLook > 0) {
            double d = hVel * -Math.sin(pitch) * 0.04;
            v = v.add(-look.x * d / hLook, d * 3.2, -look.z * d / hLook);
        }
        if (hLook > 0) v = v.add((look.x / hLook * hVel - v.x) * 0.1, 0, (look.z / hLook * hVel - v.z) * 0.1);
        setDeltaMovement(v.multiply(0.99, 0.98, 0.99));
        double before = getDeltaMovement().horizontalDistance();
        move(getDeltaMovement());
        // flying into a wall hurts
        if (horizontalCollision && level() instanceof ServerLevel sl) {
            double lost = before - getDeltaMovement().horizontalDistance();
            float dmg = (float) (lost * 10.0 - 3.0);
            if (dmg > 0) hurtServer(sl, sl.damageSources().flyIntoWall(), dmg);
        }
    }
}
