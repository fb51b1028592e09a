/*
 * Drives a Carpet fake player as a worker bot. Each tick() call walks a fixed ladder of upkeep
 * steps (elytra and armor care, totem and weapon choice, suffocation, surfacing for air, mob
 * defense, ender chest errands, a mend overlay, eating, lava and fall survival), and any step that
 * returns ends the call before the job is touched. Only after all of them does the switch on state
 * advance the job process that a start method created after cancelCurrent(). A finished job is
 * nulled and goIdle() returns the bot to IDLE. Setters write through to the shared BotSettings and
 * push changed flags into running processes.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import java.util.List;
import java.util.UUID;

import mobius.bcb.fairplay.Extension;
import mobius.bcb.process.AreaMineProcess;
import mobius.bcb.process.BodyguardProcess;
import mobius.bcb.process.BuildProcess;
import mobius.bcb.process.CraftProcess;
import mobius.bcb.process.DimensionalGotoProcess;
import mobius.bcb.process.DrainProcess;
import mobius.bcb.process.EnderChestProcess;
import mobius.bcb.process.FaceProcess;
import mobius.bcb.process.FishProcess;
import mobius.bcb.process.GotoProcess;
import mobius.bcb.process.HuntProcess;
import mobius.bcb.process.MendProcess;
import mobius.bcb.process.MineProcess;
import mobius.bcb.process.MobDefenseProcess;
import mobius.bcb.process.PlaceAreaProcess;
import mobius.bcb.process.PlaceProcess;
import mobius.bcb.process.StoreProcess;
import mobius.bcb.process.WaitProcess;
import mobius.bcb.process.WorkflowProcess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps one nullable field per job process. A start method fills one of them and sets the matching
 * State, and the switch in tick() advances that field. Queries such as isElytraFlying, objective
 * and describeJob read the fields directly rather than the state.
 */
public class BotController {
    /**
     * Not final: updatePlayer replaces it when the fake player entity is recreated, and re-points
     * the running processes at the new entity as well.
     */
    private EntityPlayerMPFake player;

    /**
     * One value per job kind, plus IDLE. GOTO covers both gotoProcess and dimGotoProcess; in
     * tick() the dimension-crossing one is tried first.
     */
    public enum State {
        IDLE, GOTO, MINE, BUILD, HUNT, AREAMINE, BODYGUARD, FISH, WORKFLOW, CRAFT, DRAIN, PLACE, STORE, FACE, MEND, PLACEAREA, WAIT, ENDER
    }

    /**
     * Selects the branch of the job switch in tick(). IDLE also turns off suffocation handling,
     * the survival extension, errands and the mend overlay, and lets mob defense run only while it
     * is already engaged.
     */
    private State state = State.IDLE;
    private GotoProcess gotoProcess = null;
    // The ender chest job started by the operator.
    private EnderChestProcess enderProcess = null;
    // An errand is a second EnderChestProcess layered over whatever the bot
    // is already doing. The bot finishes its errand, then falls back to its
    // job untouched.
    private EnderChestProcess enderErrand = null;
    // Ticks before another errand may be considered.
    private int errandCooldown = 0;
    // Whether this job has already had its once-per-job trip.
    private boolean enderchestedForThisJob = false;
    // What kind of job we last worked, to tell a fresh job from a running one.
    private State lastJobState = State.IDLE;
    // While set, the breathing, mob defense, errand and mend overlays stay off.
    public boolean isControlled = false;
    private DimensionalGotoProcess dimGotoProcess = null;
    private MineProcess mineProcess = null;

    /**
     * Exposes the running mine job, or null when no mine job is live.
     */
    public MineProcess getMineProcess() {
        return mineProcess;
    }

    private BuildProcess buildProcess = null;
    private AreaMineProcess areaMineProcess = null;
    private PlaceProcess placeProcess = null;
    private StoreProcess storeProcess = null;
    private FaceProcess faceProcess = null;
    private MendProcess mendProcess = null;
    private PlaceAreaProcess placeAreaProcess = null;
    private WaitProcess waitProcess = null;
    private MendProcess mendOverlay = null; // mend behind any job; the job holds its place
    private int mendBackoff = 0;
    private FishProcess fishProcess = null;
    private WorkflowProcess workflowProcess = null;
    private CraftProcess craftProcess = null;
    private DrainProcess drainProcess = null;
    private HuntProcess huntProcess = null;
    private BodyguardProcess bodyguardProcess = null;
    private BuildState buildState = null;
    /**
     * Permission flags copied from settings in the constructor. The setAllow methods update both
     * copies, and each start method hands the current values to the process it creates.
     */
    private boolean allowElytra = false;
    private boolean allowSpear = false;
    private boolean allowMace = false;
    private boolean allowBow = false;
    private boolean allowTrident = false;
    // Ticks after a spear charge during which survival handling stays off.
    private int postSpearTicks = 0;
    /**
     * One instance for the bot's lifetime, so whatever engagement it tracks carries across jobs;
     * tick() keeps running it while IDLE for as long as isEngaged() reports true.
     */
    private MobDefenseProcess mobDefense;
    private boolean wasEngaged = false;
    private boolean clutchFired = false;
    /**
     * Latch set when SwimHelper reports low air. It stays set, keeping the job paused, until air
     * has recovered or more than 200 ticks have passed out of water.
     */
    private boolean airSurfacing = false;
    private int airHoldTicks = 0;

    /**
     * Suffocation dig state: the block being dug, ticks spent on it, whether START_DESTROY_BLOCK
     * has been sent, and the hotbar slot to reselect afterwards (-1 when none is saved).
     */
    private BlockPos sufTarget = null;
    private int sufTick = 0;
    private boolean sufStarted = false;
    private int sufHeldSlot = -1;
    /**
     * Surfacing dig state, kept the same way as the suffocation fields, for the block above the
     * head that surfaceForAir chose to break.
     */
    private BlockPos airBreakPos = null;
    private int airBreakTick = 0;
    private int airBreakDur = 0;
    private boolean airBreakSent = false;
    /**
     * Ticks tickSurvival keeps claiming after landing from a clutch; it is set to 3 when a clutch
     * fires.
     */
    private int clutchHoldTicks = 0;
    /**
     * Counts down from 200 after a dimension change or updatePlayer; while above zero, GOTO runs
     * its processes with elytra use off.
     */
    private int portalCooldown = 0;
    /**
     * Dimension seen on the previous call; null until the first call, so the first call never
     * starts the cooldown.
     */
    private ResourceKey<Level> lastDim = null;
    /**
     * Where a clutch bucket was poured (the block under the feet at that moment); tickSurvival
     * tries to pick the water back up after landing.
     */
    private BlockPos clutchWaterPos = null;
    /**
     * Calls spent trying to collect clutch water; once it passes 15 the position is dropped.
     */
    private int clutchCollectTimer = 0;
    /**
     * Shared settings object: setters write into it, and processes such as MendProcess and
     * WorkflowProcess receive it directly.
     */
    private final BotSettings settings;
    /**
     * Ticked from tickSurvival only while a job runs, with the ticks since the bot was last hurt;
     * returning true claims the tick.
     */
    private final Extension extension;

    /**
     * The permission flags are copied out of settings only here; later changes go through the
     * setAllow methods.
     */
    public BotController(EntityPlayerMPFake player, BotSettings settings) {
        this.player = player;
        this.settings = settings;
        this.extension = new Extension(player);
        this.allowElytra = settings.allowElytra;
        this.allowSpear = settings.allowSpear;
        this.allowMace = settings.allowMace;
        this.allowBow = settings.allowBow;
        this.allowTrident = settings.allowTrident;
        this.mobDefense = new MobDefenseProcess(player);
    }

    /**
     * The order of steps is their priority. Each early return leaves the job process untouched for
     * this call, so a job resumes from the same point once upkeep is done.
     */
    public void tick(MinecraftServer server) {
        // A removed player entity gets no handling at all until updatePlayer supplies a new one.
        if (!isAlive())
            return;

        // Runs first so a nearly broken elytra is off the chest before tickArmor looks at the
        // chest slot.
        tickBrokenElytra();

        // Example: lastDim is the overworld and the bot now stands in the nether, so
        // portalCooldown becomes 200 and is decremented to 199 on this same call; GOTO keeps
        // elytra off until 199 more calls have passed.
        ResourceKey<Level> curDim = player.level().dimension();
        if (lastDim != null && lastDim != curDim)
            portalCooldown = 200;
        if (portalCooldown > 0)
            portalCooldown--;
        lastDim = curDim;

        // Outside creative the bot may not fly.
        if (player.gameMode.getGameModeForPlayer() != GameType.CREATIVE && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.getAbilities().mayfly = false;
        }

        // While mending, the totem and weapon routines must not swap what is
        // in the hands.
        boolean mending = state == State.MEND || mendOverlay != null;
        // Skipped while mending so neither routine swaps what the mend process holds; armor upkeep
        // below still runs.
        if (!mending) {
            tickTotem();
            tickWeapon();
        }
        tickArmor();

        // Suffocation is handled only during a job; while it digs it returns true and everything
        // below, including breathing, waits.
        if (state != State.IDLE && tickSuffocation())
            return;

        // With breathing off, drop any surfacing state right away.
        if (!settings.breathing) {
            airSurfacing = false;
            airBreakPos = null;
        }

        // Surfacing is held off during elytra flight, spear charges and mace smashes, so those
        // moves are not broken off mid-air.
        if (settings.breathing && !isControlled && !isElytraFlying()
                && !isSpearCharging() && !isMaceSmashing()) {
            if (SwimHelper.lowOnAir(player)) {
                airSurfacing = true;
                airHoldTicks = 0;
            }
            // Dropping the breath target and zeroing its timer forces surfaceForAir to search
            // afresh the next time surfacing starts.
            if (!airSurfacing) { airBreathPos = null; airBreathTick = 0; }
            if (airSurfacing) {
                // airHoldTicks counts only calls spent with the head out of water, and resets only
                // when low air sets the latch again; the 201st such call stops waiting for air to
                // recover and lets the rest of tick() run.
                if (!player.isUnderWater() && ++airHoldTicks > 200) {
                    airSurfacing = false;
                    airBreakPos = null;
                    airHoldTicks = 0;
                    player.setJumping(false);
                }
                if (airSurfacing) {
                    // Head above water but air not yet recovered: hold the surface. Underwater:
                    // fall through to surfaceForAir.
                    if (!SwimHelper.airRecovered(player)) {
                        if (!player.isUnderWater()) {
                            var ap = ((ServerPlayerInterface)player).getActionPack();
                            // While afloat, swim toward the objective instead of
                            // bouncing in place.
                            BlockPos dest = objective();
                            // Swim toward the job's objective while it is more than 2 blocks away
                            // horizontally. Example: dx = 3, dz = 1 gives 10 > 4, so the bot
                            // swims, with yaw atan2(-3, 1) of about -71.6 degrees (yaw 0 faces +Z,
                            // -90 faces +X); pitch -20 keeps the head up while moving.
                            if (dest != null && player.isInWater()) {
                                double dx = dest.getX() + 0.5 - player.getX();
                                double dz = dest.getZ() + 0.5 - player.getZ();
                                if (dx * dx + dz * dz > 4.0) {
                                    ap.look((float)Math.toDegrees(Math.atan2(-dx, dz)), -20f);
                                    ap.setForward(1.0f);
                                    ap.setStrafing(0.0f);
                                    ap.setSprinting(false);
                                    player.setSprinting(false);
                                    ap.setSneaking(false);
                                    player.setShiftKeyDown(false);
                                    player.setJumping(true);
                                    airBreakPos = null;
                                    return;
                                }
                            }
                            // Near or without an objective: look 30 degrees up, stop moving, and
                            // jump only while in water, so the bot bobs in place until its air
                            // recovers.
                            ap.look(player.getYRot(), -30f);
                            ap.setForward(0.0f);
                            ap.setSprinting(false);
                            player.setSprinting(false);
                            ap.setSneaking(false);
                            player.setShiftKeyDown(false);
                            player.setJumping(player.isInWater());
                            airBreakPos = null;
                            return;
                        }
                        // Still underwater: surfaceForAir steers this call, and the early return
                        // keeps the job paused.
                        surfaceForAir(player.level());
                        return;
                    }
                    // Air recovered: clear the latch and release the jump so later steps and the
                    // job take over.
                    airSurfacing = false;
                    airBreakPos = null;
                    airHoldTicks = 0;
                    player.setJumping(false);
                }
            }
        }

        // Mob defense runs during jobs (or while already engaged); a
        // bodyguard only uses it in offline mode.
        boolean bgOffline = state == State.BODYGUARD && bodyguardProcess != null
                && bodyguardProcess.isOfflineMode();
        // Mob defense runs when enabled and not under operator control, never for a bodyguard
        // unless it is in offline mode, and while IDLE only if a fight is already underway.
        if (settings.mobDefense && !isControlled
                && (state != State.BODYGUARD || bgOffline)
                && (state != State.IDLE || mobDefense.isEngaged())) {
            mobDefense.allowBow = allowBow;
            // The exempt set is rebuilt on every pass from the live hunt, so a target from a
            // cancelled hunt does not stay exempt.
            mobDefense.clearExempt();
            if (huntProcess != null) {
                UUID huntedUuid = huntProcess.getHuntedUuid();
                if (huntedUuid != null)
                    mobDefense.addExempt(huntedUuid);
            }
            // True means mob defense used the bot this call; errands, mending, eating, survival
            // and the job all wait.
            if (mobDefense.tick())
                return;
        }

        // ── Ender chest errands ──
        // First, finish an errand already underway; then decide whether one
        // is needed; then do the main job.
        if (enderErrand != null) {
            // An errand in progress owns the bot until done. The call that sees it done clears it,
            // starts a 200-tick cooldown and carries on down to the job in the same call.
            enderErrand.tick();
            if (enderErrand.isDone()) {
                enderErrand = null;
                errandCooldown = 200; // ten seconds, before walking anywhere again
            } else
                return;
        }
        if (errandCooldown > 0)
            errandCooldown--;
        // A change of state marks a new job. Example: MINE to IDLE sets the flag true, so nothing
        // is stowed while idle; IDLE to MINE sets it false and allows one stow check. Starting a
        // job of the same kind directly over a running one keeps the state, so the flag carries
        // over.
        if (state != lastJobState) {
            lastJobState = state;
            enderchestedForThisJob = state == State.IDLE;
        }
        // Errands are considered only while a job other than ENDER or MEND runs, the cooldown is
        // over, and EnderStore.canReach reports the ender chest reachable; a chosen errand starts
        // ticking on the next call.
        if (!isControlled && errandCooldown == 0
                && state != State.IDLE && state != State.ENDER && state != State.MEND
                && EnderStore.canReach(player, player.level())) {
            EnderChestProcess errand = decideErrand();
            if (errand != null) {
                enderErrand = errand;
                return;
            }
        }

        // The mend backoff counts down on each call that gets this far, whether or not mending is
        // enabled.
        if (mendBackoff > 0)
            mendBackoff--;
        // A mend overlay is started or continued only while a job other than MEND runs and the
        // backoff is over.
        if (settings.mend && !isControlled && state != State.MEND && state != State.IDLE
                && mendBackoff == 0) {
            // wantsMending only decides the start; once created, the overlay is ticked until it
            // reports done.
            if (mendOverlay == null && wantsMending())
                mendOverlay = new MendProcess(player, settings, true);
            if (mendOverlay != null) {
                mendOverlay.tick();
                if (!mendOverlay.isDone())
                    return; // mending owns the bot; the job waits untouched
                // A non-null failure reason ends the job as well: the bot announces it, waits 1200
                // ticks before another overlay may start, and goes IDLE.
                String why = mendOverlay.failure();
                mendOverlay = null;
                if (why != null) {
                    BotUtils.broadcastError(player, "§c[Möbius Automata] §7Stopping: " + why + ".");
                    // Wait before trying to mend again.
                    mendBackoff = 1200;
                    cancelCurrent();
                    goIdle();
                    return;
                }
            }
        }

        // ── Master eat switch (OFF gates ALL eating, not just the job) ──
        if (settings.eating) {
            // Emergency healing comes first and runs even when idle or while mob defense asks to
            // suppress eating.
            if (BotUtils.tryEmergencyHeal(player))
                return;
            // Idle bots eat through the eat lock, which pauses and later replays operator actions;
            // during a job tryEatIfHungry is called with 17 unless mob defense suppresses eating.
            if (state == State.IDLE) {
                if (tickIdleEatLock())
                    return;
            } else if (!mobDefense.shouldSuppressEating()) {
                if (BotUtils.tryEatIfHungry(player, 17))
                    return;
            }
        }

        // Counts down the window set when a spear charge ends or by notifySpearLanded; survival
        // handling waits until it reaches zero.
        if (postSpearTicks > 0)
            postSpearTicks--;
        // Survival handling waits out the spear cooldown and any mace smash.
        if (postSpearTicks <= 0 && !isMaceSmashing() && tickSurvival())
            return;

        // Read before the job ticks so a charge that ends inside this call's job step can start
        // the 40-tick window at the end.
        boolean spearNow = isSpearCharging();

        switch (state) {
            case GOTO:
                // Elytra use needs both the permission and an expired portal cooldown; it is
                // re-applied on every call, so a cooldown that ends mid-journey takes effect at
                // once.
                boolean elytraOk = allowElytra && portalCooldown == 0;
                if (dimGotoProcess != null) {
                    dimGotoProcess.setAllowElytra(elytraOk);
                    dimGotoProcess.tick();
                    // Either outcome ends the trip; the dimensional trip leaves lastFailure as it
                    // was.
                    if (dimGotoProcess.isDone() || dimGotoProcess.isFailed()) {
                        dimGotoProcess = null;
                        goIdle();
                    }
                } else if (gotoProcess != null) {
                    gotoProcess.allowElytra = elytraOk;
                    gotoProcess.tick();
                    if (gotoProcess.isDone()) {
                        // GotoProcess reports an unsuccessful end through isDone plus isFailed; a
                        // successful arrival clears any older reason.
                        lastFailure = gotoProcess.isFailed() ? "could not get there" : null;
                        gotoProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case MINE:
                if (mineProcess != null) {
                    mineProcess.tick();
                    if (mineProcess.isDone()) {
                        lastFailure = mineProcess.failure();
                        mineProcess = null;
                        // Clears the scaffold-avoid marks the mine left on the player before going
                        // idle.
                        mobius.bcb.pathfinding.MovementHelper.clearScaffoldAvoid(player);
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case BUILD:
                if (buildProcess != null) {
                    buildProcess.tick();
                    // A done or failed build also clears the schematic and origin, so startBuild
                    // needs a new initBuild before it runs again.
                    if (buildProcess.isDone() || buildProcess.isFailed()) {
                        buildProcess = null;
                        clearBuildJob();
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case HUNT:
                if (huntProcess != null) {
                    huntProcess.tick();
                    if (huntProcess.isDone()) {
                        huntProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case AREAMINE:
                if (areaMineProcess != null) {
                    areaMineProcess.tick();
                    if (areaMineProcess.isDone()) {
                        areaMineProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case BODYGUARD:
                if (bodyguardProcess != null) {
                    // Permissions are copied into the bodyguard on every call, so a running
                    // bodyguard follows changes to allowBow and allowElytra on its next tick.
                    bodyguardProcess.allowBow = allowBow;
                    bodyguardProcess.allowElytra = allowElytra;
                    bodyguardProcess.tick();
                    if (bodyguardProcess.isDone()) {
                        bodyguardProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case FISH:
                if (fishProcess != null) {
                    fishProcess.tick();
                    if (fishProcess.isDone()) {
                        fishProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case WORKFLOW:
                if (workflowProcess != null) {
                    workflowProcess.tick();
                    if (workflowProcess.isDone()) {
                        workflowProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case CRAFT:
                if (craftProcess != null) {
                    craftProcess.tick();
                    if (craftProcess.isDone()) {
                        craftProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case DRAIN:
                if (drainProcess != null) {
                    drainProcess.tick();
                    if (drainProcess.isDone()) {
                        drainProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case PLACE:
                if (placeProcess != null) {
                    placeProcess.tick();
                    if (placeProcess.isDone()) {
                        placeProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case STORE:
                if (storeProcess != null) {
                    storeProcess.tick();
                    if (storeProcess.isDone()) {
                        lastFailure = storeProcess.failure();
                        storeProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case FACE:
                if (faceProcess != null) {
                    faceProcess.tick();
                    if (faceProcess.isDone()) {
                        lastFailure = faceProcess.failure();
                        faceProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case MEND:
                if (mendProcess != null) {
                    mendProcess.tick();
                    if (mendProcess.isDone()) {
                        lastFailure = mendProcess.failure();
                        mendProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case PLACEAREA:
                if (placeAreaProcess != null) {
                    placeAreaProcess.tick();
                    if (placeAreaProcess.isDone()) {
                        lastFailure = placeAreaProcess.failure();
                        placeAreaProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case WAIT:
                if (waitProcess != null) {
                    waitProcess.tick();
                    if (waitProcess.isDone()) {
                        // A finished wait clears lastFailure, so the wait itself never reports a
                        // failure.
                        lastFailure = null;
                        waitProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            case ENDER:
                if (enderProcess != null) {
                    enderProcess.tick();
                    if (enderProcess.isDone()) {
                        lastFailure = enderProcess.failure();
                        enderProcess = null;
                        goIdle();
                    }
                } else {
                    goIdle();
                }
                break;
            default:
                break;
        }
        // The charge was active before the job step and is over now: hold survival handling off
        // for 40 ticks, the same window notifySpearLanded sets.
        if (spearNow && !isSpearCharging())
            postSpearTicks = 40;
    }

    /**
     * Tries to scoop back the water poured by a clutch. Returns true once it has aimed and used an
     * empty bucket on a water block within 4.5 blocks of the eyes; false means nothing was sent
     * this call (no water near, out of reach, or no empty bucket), and the caller retries on later
     * calls.
     */
    private boolean collectClutchWater(ServerLevel world, ServerPlayer sp) {
        if (clutchWaterPos == null) return false;
        // The water may have flowed; look at the placed block and its neighbours.
        BlockPos waterPos = null;
        for (BlockPos candidate : new BlockPos[]{clutchWaterPos, clutchWaterPos.north(), clutchWaterPos.south(), clutchWaterPos.east(), clutchWaterPos.west(), clutchWaterPos.below(), clutchWaterPos.above()}) {
            var st = world.getBlockState(candidate);
            if (st.getBlock() == net.minecraft.world.level.block.Blocks.WATER || st.getFluidState().is(net.minecraft.world.level.material.Fluids.WATER)) {
                waterPos = candidate;
                break;
            }
        }
        if (waterPos == null) return false;
        // Follows the water: the found block becomes the new clutch position, so later retries
        // search around where the water is now.
        clutchWaterPos = waterPos;
        Vec3 eye = player.getEyePosition();
        if (eye.distanceTo(Vec3.atCenterOf(waterPos)) > 4.5) return false;
        world.getBlockState(waterPos);
        // Searches only the main inventory slots for an empty bucket; the first one found is used.
        int bucketSlot = -1;
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++)
            if (player.getInventory().getItem(i).getItem() == Items.BUCKET) { bucketSlot = i; break; }
        if (bucketSlot < 0) return false;
        // A bucket outside the hotbar is swapped into hotbar slot 8, and whatever was there moves
        // into the bucket's old slot.
        if (bucketSlot >= 9) {
            ItemStack b = player.getInventory().getItem(bucketSlot).copy();
            ItemStack inSlot = player.getInventory().getItem(8).copy();
            player.getInventory().setItem(bucketSlot, inSlot);
            player.getInventory().setItem(8, b);
            bucketSlot = 8;
        }
        player.getInventory().setSelectedSlot(bucketSlot);
        ServerPlayerInterface spi = (ServerPlayerInterface) player;
        Vec3 from = player.getEyePosition();
        Vec3 to = Vec3.atCenterOf(clutchWaterPos);
        // Aim at the water block's center. Example: water 2 blocks straight below the eyes gives
        // dx = dz = 0 and dy = -2, so dh = 0 and pitch = -atan2(-2, 0) = 90 degrees, looking
        // straight down.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        spi.getActionPack().look((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, dh)));
        // The use goes straight through the server game mode with the bucket stack rather than
        // through the action pack.
        sp.gameMode.useItem(sp, world, player.getInventory().getItem(bucketSlot), net.minecraft.world.InteractionHand.MAIN_HAND);
        return true;
    }

    // Water or powder snow within 24 blocks below, with nothing solid in
    // between, breaks the fall.
    private boolean fallIsBrokenByFluid(ServerLevel world) {
        // Already standing in water counts as broken, whatever lies below.
        if (player.isInWater())
            return true;
        BlockPos p = BlockPos.containing(player.position());
        // Checks the feet block and the 24 blocks under it, 25 positions in all.
        for (int i = 0; i <= 24; i++) {
            BlockPos c = p.below(i);
            // Below the world's minimum height there is nothing to land in.
            if (c.getY() < world.getMinY())
                return false;
            // Example: passable blocks at depths 1 to 9 and water at depth 10 return true; a solid
            // block at depth 3 returns false before the water is reached.
            if (SwimHelper.isWater(world, c) || world.getBlockState(c).is(Blocks.POWDER_SNOW))
                return true;
            // A solid block below the feet block ends the search.
            if (i > 0 && !mobius.bcb.pathfinding.MovementHelper.isPassable(world, c))
                return false;
        }
        return false;
    }

    // Distance from the feet down to the floor, by a collision raycast so
    // partial blocks count at their real height. -1.0 means no floor within
    // the probe.
    private double distanceToFloorBelow(ServerLevel world) {
        // The ray starts at the eyes, so for a standing player (eyes about 1.62 above the feet) a
        // floor is found only within about 2.88 blocks of the feet.
        Vec3 eye = player.getEyePosition();
        // Probe 4.5 blocks down from the eyes.
        Vec3 down = eye.add(0, -4.5, 0);
        // Fluids are ignored, so water is never the floor here; fallIsBrokenByFluid covers water
        // separately.
        var ctx = new net.minecraft.world.level.ClipContext(eye, down,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE, player);
        var hit = world.clip(ctx);
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS)
            return -1.0;
        // Example: feet at y 100.0 and a hit on a slab top at y 98.5 give 1.5.
        double floorY = hit.getLocation().y();
        return player.position().y - floorY;
    }

    /**
     * Returns the hotbar slot of the best fall-breaking item, or -1. The priority list is walked
     * in order and, for each item, the first carrying slot wins, so a water bucket deep in the
     * inventory beats a cobweb in the hotbar. A find outside the hotbar is swapped into slot 8
     * before returning, and whatever was in slot 8 takes its place.
     */
    private int findBestClutchItem() {
        Item[] priority = {
            Items.WATER_BUCKET, Items.POWDER_SNOW_BUCKET, Items.COBWEB,
            Items.HAY_BLOCK, Items.SLIME_BLOCK, Items.HONEY_BLOCK, null
        };
        for (Item item : priority) {
            int slot = -1;
            for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
                Item stackItem = player.getInventory().getItem(i).getItem();
                // The null entry stands for any bed: it matches any BedItem instead of one item.
                boolean matches = (item == null) ? stackItem instanceof BedItem : (stackItem == item);
                if (matches) { slot = i; break; }
            }
            if (slot >= 0) {
                if (slot >= 9) {
                    ItemStack best = player.getInventory().getItem(slot).copy();
                    ItemStack inSlot = player.getInventory().getItem(8).copy();
                    player.getInventory().setItem(slot, inSlot);
                    player.getInventory().setItem(8, best);
                    return 8;
                }
                return slot;
            }
        }
        return -1;
    }

    /**
     * Ticks since the bot was last hurt, capped at 9999; the start value 9999 reads as not hurt
     * recently.
     */
    private int ticksSinceHurt = 9999;
    private int lastHurtSeen = 0;
    /**
     * Search radius passed to SwimHelper.nearestBreath when looking for a place to breathe.
     */
    private static final int BREATH_RADIUS = 8;

    // Lava escape, fall clutching and picking the clutch water back up.
    // Returns true when it has taken the bot's hands and look this tick.
    private boolean tickSurvival() {
        ServerPlayer sp = player;
        ServerLevel world = player.level();
        var ap = ((ServerPlayerInterface) player).getActionPack();

        // A rise in hurtTime since the last call marks a new hit and resets the counter; while
        // hurtTime only falls or stays, the counter grows by one per call up to the cap.
        if (player.hurtTime > lastHurtSeen) ticksSinceHurt = 0;
        else if (ticksSinceHurt < 9999) ticksSinceHurt++;
        lastHurtSeen = player.hurtTime;

        // The extension acts only during jobs and can claim the call before lava and fall
        // handling.
        if (state != State.IDLE && extension.tick(world, ap, ticksSinceHurt)) return true;

        // In lava, pour a water bucket straight down; only hotbar slots are searched here.
        if (player.isInLava()) {
            int slot = findHotbarItem(Items.WATER_BUCKET);
            if (slot >= 0) {
                player.getInventory().setSelectedSlot(slot);
                ap.look(player.getYRot(), 90.0F);
                sp.gameMode.useItem(sp, world, player.getInventory().getItem(slot), net.minecraft.world.InteractionHand.MAIN_HAND);
                return true;
            }
        }

        // ── Fall clutch ──
        // Airborne over a dangerous drop: once the floor is close, use the
        // best clutch item straight down.
        if (!player.onGround() && !player.isInLava()) {
            // One clutch per fall: clutchFired stays set until the bot is on the ground or in
            // lava.
            if (!clutchFired) {
                // wholeDrop adds the fall so far to the distance still to fall. Example:
                // fallDistance 3 with the floor 2 below gives 5, over 4, so the fall counts as
                // dangerous; with no floor in the probe (-1) only the 3 counts.
                double drop = player.fallDistance, floorDist = distanceToFloorBelow(world);
                double wholeDrop = drop + Math.max(0, floorDist);
                if (wholeDrop > 4 && !fallIsBrokenByFluid(world)) {
                    Item bestItem = null;
                    int tempSlot = findBestClutchItem();
                    if (tempSlot >= 0) bestItem = player.getInventory().getItem(tempSlot).getItem();
                    boolean isLiquid = bestItem == Items.WATER_BUCKET || bestItem == Items.POWDER_SNOW_BUCKET;
                    // The clutch fires only once the floor is within 2.5 blocks of the feet.
                    // Example: the floor 2 below passes; the floor 3 below waits for a later call.
                    double threshold = 2.5;
                    // No floor within the probe: too early to clutch.
                    if (floorDist >= 0 && floorDist <= threshold) {
                        int clutchSlot = findBestClutchItem();
                        if (clutchSlot >= 0) {
                            // Passing null as the action ends any running use action before the
                            // hotbar slot changes.
                            ap.start(EntityPlayerActionPack.ActionType.USE, null);
                            player.getInventory().setSelectedSlot(clutchSlot);
                            ap.look(player.getYRot(), 90.0F);
                            // Buckets are used directly on the server, and the block under the
                            // feet is remembered so the water can be picked back up.
                            if (isLiquid) {
                                sp.gameMode.useItem(sp, world, player.getInventory().getItem(clutchSlot), net.minecraft.world.InteractionHand.MAIN_HAND);
                                clutchWaterPos = player.blockPosition().below();
                            } else {
                                // Blocks and beds are placed by a single use through the action
                                // pack, at the straight-down look set above.
                                ap.start(EntityPlayerActionPack.ActionType.USE, EntityPlayerActionPack.Action.once());
                            }
                            clutchFired = true;
                            // Keeps the hands for 3 more calls after landing so the placed item is
                            // not swapped away at once.
                            clutchHoldTicks = 3;
                            return true;
                        }
                    }
                }
            }
            // Still airborne with nothing to do: let the rest of tick() run.
            return false;
        }

        // Landed: reset clutch state
        clutchFired = false;
        // While this counts down, survival claims the call.
        if (clutchHoldTicks > 0) { clutchHoldTicks--; return true; }

        // No water to collect: put a bucket in hand back for a weapon
        if (clutchWaterPos == null) {
            // With no water to collect, a bucket still in hand is replaced by the best weapon.
            ItemStack held = player.getInventory().getItem(player.getInventory().getSelectedSlot());
            if (held.getItem() == Items.WATER_BUCKET || held.getItem() == Items.BUCKET) {
                BotUtils.selectBestWeapon(player);
            }
        }
        // Collect water from exact clutch position after landing
        if (clutchWaterPos != null) {
            // The timer counts before each try. Example: starting from 0, the 16th failed try
            // takes it to 16, over 15, and the position is dropped.
            clutchCollectTimer++;
            if (collectClutchWater(world, sp)) {
                clutchWaterPos = null;
                clutchCollectTimer = 0;
                BotUtils.selectBestWeapon(player);
                return true;
            }
            if (clutchCollectTimer > 15) {
                clutchWaterPos = null;
            }
        }

        return false;
    }

    // ── Suffocation ──
    // If the head (or else the feet) is inside a solid block, dig it out
    // before doing anything else.
    private boolean tickSuffocation() {
        // Returns true while digging out, which makes tick() stop there.
        ServerLevel world = player.level();
        // Out of the wall: if a dig was underway, drop it, release the jump and reselect the
        // hotbar slot held before the dig.
        if (!player.isInWall()) {
            if (sufTarget != null) {
                sufTarget = null;
                sufStarted = false;
                sufTick = 0;
                player.setJumping(false);
                if (sufHeldSlot >= 0) {
                    player.getInventory().setSelectedSlot(sufHeldSlot);
                    sufHeldSlot = -1;
                }
            }
            return false;
        }
        BlockPos head = BlockPos.containing(player.getEyePosition());
        BlockPos feet = player.blockPosition();
        // The head block is chosen before the feet; neither qualifies when it is air, unbreakable
        // (negative destroy speed) or not suffocating.
        BlockPos t = suffocator(world, head) ? head
            : (suffocator(world, feet) ? feet : null);
        if (t == null) return false; // embedded, not entombed
        // A new block to dig: announce and save the held slot only at the start of an episode,
        // then reset the dig counters and pick the best tool for this block.
        if (!t.equals(sufTarget)) {
            if (sufTarget == null) {
                BotUtils.broadcastError(player,
                    "§c[Möbius Automata] §7Suffocating — digging out.");
                sufHeldSlot = player.getInventory().getSelectedSlot();
            }
            sufTarget = t;
            sufStarted = false;
            sufTick = 0;
            BotUtils.selectBestMiningTool(player, world.getBlockState(t));
        }
        // Stand still and face the block's center while digging.
        var ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.setJumping(false);
        var eye = player.getEyePosition();
        var to = net.minecraft.world.phys.Vec3.atCenterOf(t).subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        ap.look((float) Math.toDegrees(Math.atan2(-to.x, to.z)),
            (float) -Math.toDegrees(Math.atan2(to.y, dh)));
        ServerPlayer sp = player;
        // START is sent once per attempt, after BotUtils.digAudit is called with the reason.
        if (!sufStarted) {
            BotUtils.digAudit(player, t, "suffocation escape");
            sp.gameMode.handleBlockBreakAction(t, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 384, 0);
            sufStarted = true;
        }
        // Timing from a fresh start: on the first call sufTick is 0, so no swing, and it becomes
        // 1; on the second call 1 % 6 == 1 swings, sufTick becomes 2 and STOP is sent. STOP then
        // repeats at 40, 80 and so on, and a swing comes every 6 ticks.
        if (sufTick % 6 == 1) player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        sufTick++;
        if (sufTick == 2 || sufTick % 40 == 0)
            sp.gameMode.handleBlockBreakAction(t, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, sufTick);
        // Start the dig over if it has not finished after 1200 ticks.
        if (sufTick > 1200) { sufStarted = false; sufTick = 0; }
        return true;
    }

    /**
     * Whether a block at p traps the bot: air and unbreakable blocks never count; the rest go by
     * the block state's own suffocation test.
     */
    private boolean suffocator(ServerLevel world, BlockPos p) {
        var st = world.getBlockState(p);
        if (st.isAir() || (st.getDestroySpeed(world, p) < 0)) return false;
        return st.isSuffocating(world, p);
    }

    private boolean openSky() {
        ServerLevel world = player.level();
        BlockPos p = player.blockPosition();
        for (int dy = 1; dy <= 6; dy++)
            if (!mobius.bcb.pathfinding.MovementHelper.isPassable(world, p.above(dy)))
                return false;
        return true;
    }

    /**
     * Where the bot is heading: the goto goal first, else the hunt's current target, else null;
     * used while surfacing to swim toward it.
     */
    private net.minecraft.core.BlockPos objective() {
        if (gotoProcess != null) return gotoProcess.getGoal();
        if (huntProcess != null) return huntProcess.getCurrentTarget();
        return null;
    }

    // Underwater and low on air: swim to the nearest breathable spot, or
    // else center on the block and break whatever is above the head.
    private net.minecraft.core.BlockPos airBreathPos = null;
    /**
     * Countdown to the next breath search; surfaceForAir searches again when it reaches zero.
     */
    private int airBreathTick = 0;

    /**
     * Each call does one of these: keeps digging a block above the head, swims to a breathable
     * spot, moves to the block's center, starts a dig above the head, or jumps in place.
     */
    private void surfaceForAir(ServerLevel world) {
        var ap = ((ServerPlayerInterface) player).getActionPack();
        ServerPlayer sp = player;
        // A dig above the head continues until the block is air; then the position is cleared and
        // the search below takes over on the same call.
        if (airBreakPos != null) {
            ap.look(player.getYRot(), -90.0F);
            if (!world.getBlockState(airBreakPos).isAir()) {
                if (!airBreakSent) {
                    BotUtils.digAudit(player, airBreakPos, "surfacing for air");
                    sp.gameMode.handleBlockBreakAction(airBreakPos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, Direction.UP, 384, 0);
                    airBreakSent = true;
                }
                if (airBreakTick == 2 || airBreakTick % 40 == 0)
                    sp.gameMode.handleBlockBreakAction(airBreakPos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, Direction.UP, 384, airBreakTick);
                if (airBreakTick % 6 == 1)
                    player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // Restarts the dig after more than 1200 ticks without the block breaking.
                if (++airBreakTick > 1200) { airBreakSent = false; airBreakTick = 0; }
                ap.setForward(0.0F);
                ap.setSprinting(false);
                player.setSprinting(false);
                player.setJumping(true);
                return;
            }
            airBreakPos = null;
        }
        // Search again when the 10-tick timer runs out, when there is no target, or when the
        // target has stopped being breathable.
        if (--airBreathTick <= 0 || airBreathPos == null
                || !SwimHelper.breathable(world, airBreathPos)) {
            airBreathPos = SwimHelper.nearestBreath(player, BREATH_RADIUS);
            airBreathTick = 10;
        }
        if (airBreathPos != null) {
            net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(airBreathPos).subtract(eye);
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            ap.look((float) Math.toDegrees(Math.atan2(-to.x, to.z)),
                    (float) -Math.toDegrees(Math.atan2(to.y, dh)));
            ap.setForward(1.0f);
            ap.setStrafing(0.0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            // Jump only when the target's center is more than 0.1 above the eyes.
            player.setJumping(to.y > 0.1);
            return;
        }
        // No breath in range → center on the block and surface in place
        double cx = player.blockPosition().getX() + 0.5;
        double cz = player.blockPosition().getZ() + 0.5;
        double dx = cx - player.getX(), dz = cz - player.getZ();
        // More than 0.3 blocks from the block's center (0.3 squared is 0.09): walk there first.
        // Example: 0.2 off in x and 0.25 in z gives 0.1025, so the bot still moves.
        if (dx * dx + dz * dz > 0.09) {
            ap.look((float) Math.toDegrees(Math.atan2(-dx, dz)), 0.0F);
            ap.setForward(1.0f);
            ap.setStrafing(0.0f);
            ap.setSprinting(false);
            player.setSprinting(false);
            ap.setSneaking(false);
            player.setShiftKeyDown(false);
            player.setJumping(true);
            return;
        }
        // Centered: look straight up at the block above the head.
        ap.look(player.getYRot(), -90.0F);
        // A breakable block right above the head: start digging it.
        BlockPos aboveHead = player.blockPosition().above(2);
        // The head sits one block above the feet block, so above(2) is the first block over the
        // head; it must be solid and breakable to be dug.
        if (!mobius.bcb.pathfinding.MovementHelper.isPassable(world, aboveHead)
                && mobius.bcb.pathfinding.MovementHelper.canBreak(world, aboveHead)) {
            BotUtils.selectBestMiningTool(player, world.getBlockState(aboveHead));
            var st = world.getBlockState(aboveHead);
            float hard = st.getDestroySpeed(world, aboveHead);
            float speed = BotUtils.bestMiningSpeed(player, st);
            airBreakDur = hard <= 0 ? 1 : Math.max(1, (int) Math.ceil(hard / speed * 20.0f));
            // Record the block; the dig itself begins on the next call in the branch at the top.
            airBreakPos = aboveHead;
            airBreakTick = 0;
            airBreakSent = false;
            ap.setForward(0.0F);
            ap.setSprinting(false);
            player.setSprinting(false);
            player.setJumping(true);
            return;
        }
        // Nothing to dig: stand still and keep jumping.
        ap.setForward(0.0F);
        ap.setStrafing(0.0F);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.setJumping(true);
    }

    /**
     * Swaps in the best weapon when the main hand needs it; returns early whenever something else
     * owns the hand.
     */
    private void tickWeapon() {
        Inventory inv = player.getInventory();
        ItemStack held = inv.getItem(inv.getSelectedSlot());

        // Leave the hand alone while eating.
        if (eatLockActive) return;
        // Eating food also keeps the hand.
        if (player.isUsingItem() && player.getUseItem().get(DataComponents.FOOD) != null)
            return;

        // Mace and spear attacks keep their weapon.
        if (isMaceSmashing() || isSpearCharging()) return;
        // Fishing and workflows manage the hand themselves.
        if (state == State.FISH || state == State.WORKFLOW) return;

        // Swap in a weapon when the hand is empty, nearly broken, or holds
        // no weapon while idle.
        boolean broken = held.isEmpty();
        // Low durability counts only with the durability setting on. Example: max damage 250 and
        // damage 241 leave 9 uses, at most 10, so a weapon is chosen.
        boolean lowDura = settings.durability && !held.isEmpty() && held.getMaxDamage() > 0
            && (held.getMaxDamage() - held.getDamageValue()) <= 10;
        // While idle, anything with a weapon priority of 1 or lower is swapped out.
        boolean idleNoWeapon = (state == State.IDLE) && BotUtils.weaponPriority(held) <= 1;
        if (broken || lowDura || idleNoWeapon) {
            BotUtils.selectBestWeapon(player);
        }
    }

    // Equip the best piece for each armor slot from the inventory: tier
    // first, then enchantment value.
    private void tickArmor() {
        // Each armor slot is checked on every call, even while mending.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (EquipmentSlot s : slots) {
            // The chest slot is left alone while flying, charging or chasing,
            // and while airborne with an elytra.
            if (s == EquipmentSlot.CHEST && (isElytraFlying() || isSpearCharging() || isMaceSmashing() || isPursuing() || isCatchingUp())) continue;
            // Airborne with an elytra worn or while gliding, the chest slot is left alone.
            if (s == EquipmentSlot.CHEST && !player.onGround()
                && (player.isFallFlying()
                    || player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)))
                continue;
            ItemStack current = player.getItemBySlot(s);
            int currentTier = armorTier(current);
            // Scans the first 36 inventory slots.
            for (int i = 0; i < 36; i++) {
                ItemStack candidate = player.getInventory().getItem(i);
                if (candidate.isEmpty()) continue;
                // An elytra with fewer than 10 uses left stays off, as tickBrokenElytra took it off.
                if (candidate.is(Items.ELYTRA) && candidate.getMaxDamage() - candidate.getDamageValue() < 10) continue;
                // A candidate must be equippable in this very slot.
                var eq = candidate.get(DataComponents.EQUIPPABLE);
                if (eq != null && eq.slot() == s) {
                    int candidateTier = armorTier(candidate);
                    // Score is tier times 100 plus the enchant score. Example: an iron chestplate
                    // scores 300 plus its enchant score and a diamond one 400 plus its own; with
                    // equal enchant scores the diamond wins.
                    double candidateScore = candidateTier * 100
                        + BotUtils.armorEnchantScore(candidate, s);
                    double currentScore = currentTier * 100
                        + BotUtils.armorEnchantScore(current, s);
                    // A tie keeps the current piece, so two equal pieces are never swapped back
                    // and forth.
                    if (candidateScore <= currentScore) continue;
                    ItemStack oldEquipped = current.copy();
                    // The old piece takes the candidate's inventory slot, and a copy of the
                    // candidate goes on.
                    player.getInventory().setItem(i, oldEquipped.isEmpty() ? ItemStack.EMPTY : oldEquipped);
                    player.setItemSlot(s, candidate.copy());
                    // Later candidates are compared against the newly equipped piece.
                    current = candidate.copy();
                    currentTier = candidateTier;
                }
            }
        }
    }

    /**
     * Ranks armor by the prefix of its item id. Example: diamond_chestplate is 4; an elytra or
     * turtle helmet falls to 1, the same as leather; an empty slot is 0.
     */
    private int armorTier(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (id.startsWith("netherite_")) return 5;
        if (id.startsWith("diamond_")) return 4;
        if (id.startsWith("iron_")) return 3;
        if (id.startsWith("chainmail_") || id.startsWith("golden_")) return 2;
        if (id.startsWith("leather_")) return 1;
        return 1; // anything else counts as the lowest tier
    }

    // ── Builder ──
    public void initBuild(LitematicReader.Schematic schem, BlockPos origin) {
        // Creates the build state on first use and keeps any storage already set.
        if (buildState == null) buildState = new BuildState();
        buildState.schematic = schem;
        buildState.schematicFile = schem.name;
        buildState.origin = origin;
        // READY means loaded but not started; startBuild moves it to BUILDING.
        buildState.phase = BuildState.Phase.READY;
    }

    /**
     * Sets the build storage, which also becomes the supply for placeArea and the storage for
     * startDrain while set.
     */
    public void setStorage(BlockPos pos, int radius) {
        if (buildState == null) buildState = new BuildState();
        buildState.storagePos = pos;
        buildState.storageRadius = radius;
    }

    // null → job launched; otherwise the reason it could not be.
    public String startBuild() {
        // Both error returns happen before cancelCurrent, so a failed start leaves the current job
        // running.
        if (buildState == null || buildState.schematic == null)
            return "No schematic loaded. Use /bot <name> build < file> <x> <y> <z> first.";
        if (buildState.origin == null)
            return "No origin set.";
        cancelCurrent();
        buildState.phase = BuildState.Phase.BUILDING;
        mobius.bcb.BotWarnings.forBuild(player, settings, buildState.storagePos != null);
        // The process gets the schematic, origin and build storage; storagePos may be null.
        buildProcess = new BuildProcess(player, buildState.schematic, buildState.origin,
            buildState.storagePos, buildState.storageRadius);
        buildProcess.allowElytra = allowElytra;
        state = State.BUILD;
        return null;
    }

    // Why the last job finished with work undone, or null.
    private String lastFailure = null;

    /**
     * Set from the finishing process for goto, mine, store, face, mend, place-area and ender jobs;
     * a finished wait clears it.
     */
    public String getLastFailure() { return lastFailure; }

    /**
     * Uses the gather storage with its own radius; with a null location the radius argument is not
     * read.
     */
    public String startStore(net.minecraft.world.item.Item item, Amount amount) {
        return startStore(item, amount, null, 0);
    }

    // An explicit chest in the command outranks the gather storage.
    // Returns null when the job started, otherwise the reason it could not.
    public String startStore(net.minecraft.world.item.Item item, Amount amount, BlockPos at, int radius) {
        // Example: store all at 10 64 10 with radius 3 uses that chest and radius 3 even when a
        // gather storage is set; without a location, the gather storage and its radius are used.
        BlockPos where = at != null ? at : settings.gatherStoragePos;
        int storageRadius = at != null ? radius : settings.gatherStorageRadius;
        // Returns the hint before cancelCurrent, so the current job keeps running.
        if (where == null)
            return "No gather storage set. /bot <name> storage gather <x> <y> <z> [radius]"
                + " - or say where: /bot <name> store <item> all at <x> <y> <z> [radius]";
        cancelCurrent();
        lastFailure = null;
        storeProcess = new StoreProcess(player, item, amount, where, storageRadius);
        storeProcess.allowElytra = allowElytra;
        state = State.STORE;
        return null;
    }

    /**
     * Same as the four-argument form with no exact player name.
     */
    public void startFace(net.minecraft.world.entity.EntityType<?> type, String label, boolean constant) {
        startFace(type, label, constant, null);
    }

    public void startFace(net.minecraft.world.entity.EntityType<?> type, String label, boolean constant,
                          String exactPlayer) {
        cancelCurrent();
        lastFailure = null;
        faceProcess = new FaceProcess(player, type, label, constant, exactPlayer);
        state = State.FACE;
    }

    // Whether the working bot should make a trip to its ender chest: a
    // replacement for a nearly broken tool first, then food, then stowing
    // surplus once per job. Null means no trip.
    private EnderChestProcess decideErrand() {
        // A low tool, when the chest holds its replacement.
        Inventory inv = player.getInventory();
        // First pass: look for a worn tool in the main inventory.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            // Items without durability are skipped.
            if (st.isEmpty() || st.getMaxDamage() <= 0) continue;
            // Only tools at or below MendProcess.LOW_DURABILITY uses left qualify.
            if (st.getMaxDamage() - st.getDamageValue() > MendProcess.LOW_DURABILITY) continue;
            String family = EnderStow.familyOf(st);
            // No trip when the tool has no family or another carried tool of the same family still
            // has uses to spare.
            if (family == null || healthyInPack(family, i)) continue;
            // The ender chest slot of the best spare, negative when there is none.
            int spareSlot = EnderStore.bestSpareToolSlot(player, family);
            if (spareSlot < 0) continue;
            ItemStack spare = player.getEnderChestInventory().getItem(spareSlot);
            if (spare.isEmpty()) continue;
            // A spare that is itself worn out is no spare at all.
            if (spare.getMaxDamage() - spare.getDamageValue() <= MendProcess.LOW_DURABILITY) continue;
            BotUtils.broadcast(player, "§7[Möbius Automata] My " + st.getHoverName().getString()
                + " is nearly gone — fetching the spare " + spare.getHoverName().getString()
                + " from my enderchest.");
            // Fetches one item from that exact chest slot.
            EnderChestProcess trip = new EnderChestProcess(player, List.of(
                new EnderChestProcess.Fetch(spare.getItem(), 1, spareSlot)), null);
            // The trip is given the current mine job's harvest items, or null for other jobs.
            trip.harvest = harvestOfCurrentJob();
            return trip;
        }

        // Food: only when hungry and carrying nothing edible.
        if (player.getFoodData().getFoodLevel() <= 14 && !carriesFood()) {
            // Hunger at 14 or below with nothing edible carried: fetch 16 of a food from the
            // chest. Example: food level 14 qualifies, 15 does not.
            ItemStack food = EnderStore.anyFood(player);
            if (!food.isEmpty()) {
                BotUtils.broadcast(player, "§7[Möbius Automata] Out of food — fetching "
                    + food.getHoverName().getString() + " from my enderchest.");
                EnderChestProcess trip = new EnderChestProcess(player,
                    List.of(new EnderChestProcess.Fetch(food.getItem(), 16)), null);
                trip.harvest = harvestOfCurrentJob();
                return trip;
            }
        }

        // Once per job: stow surplus when at least two stacks can go.
        if (!enderchestedForThisJob) {
            // Set before checking, so surplus is judged once per job whether or not a trip
            // results.
            enderchestedForThisJob = true;
            // With fewer than two surplus entries there is no trip.
            List<Integer> spares = EnderStow.surplus(player, settings, harvestOfCurrentJob(), null);
            if (spares.size() >= 2) {
                // A trip with no fetch list, the same kind startEnderchest builds.
                EnderChestProcess trip = new EnderChestProcess(player, null, null);
                trip.harvest = harvestOfCurrentJob();
                return trip;
            }
        }
        return null;
    }

    /**
     * True when any main inventory slot holds something with a food component.
     */
    private boolean carriesFood() {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (inv.getItem(i).has(DataComponents.FOOD)) return true;
        return false;
    }

    // What the current job keeps out of the stow.
    private java.util.Set<net.minecraft.world.item.Item> harvestOfCurrentJob() {
        // Only a mine job supplies harvest items; any other job gives null.
        return mineProcess != null ? mineProcess.harvestItems() : null;
    }

    // Is another tool of this family carried that is worth keeping?
    private boolean healthyInPack(String family, int ignoreSlot) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            // The worn tool's own slot is left out so it cannot count as its own replacement.
            if (i == ignoreSlot) continue;
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || st.getMaxDamage() <= 0) continue;
            if (!family.equals(EnderStow.familyOf(st))) continue;
            // One carried tool of the family above the low-durability line is enough.
            if (st.getMaxDamage() - st.getDamageValue() > MendProcess.LOW_DURABILITY) return true;
        }
        return false;
    }

    // ── Mending ──
    public void startMend(boolean onlyWorn) {
        // Starts mending as the main job; tick() starts no mend overlay or errand while state is
        // MEND.
        cancelCurrent();
        lastFailure = null;
        mendProcess = new MendProcess(player, settings, onlyWorn);
        state = State.MEND;
    }

    // Is a listed item with Mending nearly broken, with no healthy
    // replacement in the pack or the ender chest?
    private boolean wantsMending() {
        // An empty mend order list means the overlay never starts.
        if (settings.mendOrder.isEmpty()) return false;
        // Whether the ender chest can be reached decides if a chest spare can excuse an item.
        boolean chest = EnderStore.canReach(player, player.level());
        Inventory inv = player.getInventory();
        // Walks the main inventory and then four more slots. Example: with 36 main slots, i from
        // 36 to 39 maps to slots 36 to 39, the armor slots.
        for (int i = 0; i < inv.getNonEquipmentItems().size() + 4; i++) {
            int slot = i < inv.getNonEquipmentItems().size() ? i : 36 + (i - inv.getNonEquipmentItems().size());
            ItemStack st = inv.getItem(slot);
            // Items must be damageable and already damaged.
            if (st.isEmpty() || st.getMaxDamage() <= 0 || !st.isDamaged()) continue;
            String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            // The item id must be in mendOrder and not in mendBlacklist.
            if (!settings.mendOrder.contains(id) || settings.mendBlacklist.contains(id)) continue;
            // Only items at or below MendProcess.LOW_DURABILITY remaining uses count.
            if (st.getMaxDamage() - st.getDamageValue() > MendProcess.LOW_DURABILITY) continue;
            if (!BotUtils.hasMending(player, st)) continue;
            String family = EnderStow.familyOf(st);
            // A tool with a family is excused when a healthy one is carried or, if the chest is
            // reachable, a healthy spare waits there.
            if (family != null) {
                if (healthyInPack(family, slot))
                    continue;
                // A serviceable spare in the chest is the errand's job.
                if (chest) {
                    ItemStack spare = EnderStore.bestSpareTool(player, family);
                    if (!spare.isEmpty() && spare.getMaxDamage() - spare.getDamageValue() > MendProcess.LOW_DURABILITY)
                        continue;
                }
            }
            // The first qualifying item is enough.
            return true;
        }
        return false;
    }

    /**
     * Writes the mend setting and keeps durability on while mending is on; the forced flag lets
     * turning mending off undo only what it forced.
     */
    public void setMend(boolean v) {
        settings.setMend(v);
        if (v) {
            // A shattered tool cannot be mended, so mending turns durability
            // on; turning mending off restores it if it was forced.
            if (!settings.durability) {
                settings.setDurabilityForced(true);
                setDurability(true);
                BotUtils.broadcastError(player,
                    "§c[Möbius Automata] §7durability enabled — a shattered tool cannot be mended.");
            }
        } else if (settings.durabilityForcedByMend) {
            settings.setDurabilityForced(false);
            setDurability(false);
            BotUtils.broadcastError(player,
                "§c[Möbius Automata] §7durability restored to off.");
        }
    }

    public void setChainLoop(boolean v) { settings.setChainLoop(v); }

    /**
     * Cancels the current job and fills the area with the item; supplyPos stays null when neither
     * storage is set.
     */
    public void placeArea(net.minecraft.world.item.Item item, BlockPos a, BlockPos b) {
        cancelCurrent();
        lastFailure = null;
        // The build storage wins over the gather storage as the supply.
        BlockPos supplyPos = null;
        int supplyRadius = 0;
        if (buildState != null && buildState.storagePos != null) {
            supplyPos = buildState.storagePos;
            supplyRadius = buildState.storageRadius;
        } else if (settings.gatherStoragePos != null) {
            supplyPos = settings.gatherStoragePos;
            supplyRadius = settings.gatherStorageRadius;
        }
        placeAreaProcess = new PlaceAreaProcess(player, item, a, b, supplyPos, supplyRadius);
        state = State.PLACEAREA;
    }

    /**
     * Operator-started ender chest job; the null fetch list gives the same kind of trip
     * decideErrand uses for stowing.
     */
    public void startEnderchest() {
        cancelCurrent();
        lastFailure = null;
        enderProcess = new EnderChestProcess(player, null, null);
        state = State.ENDER;
    }

    // ── The Interlude ──
    public void startWait(int ticks) {
        cancelCurrent();
        lastFailure = null; // a job chosen after a wait must not inherit the old line
        waitProcess = new WaitProcess(player, ticks);
        state = State.WAIT;
    }

    /**
     * Places one item at pos as the new job.
     */
    public void placeBlock(net.minecraft.world.item.Item item, BlockPos pos) {
        cancelCurrent();
        placeProcess = new PlaceProcess(player, item, pos);
        state = State.PLACE;
    }

    /**
     * Storage, pickup and sponge use are copied from settings at start; setGatherStorage,
     * setPickMineItems and setDraining push later changes into the running job.
     */
    public void startAreaMine(BlockPos c1, BlockPos c2) {
        cancelCurrent();
        mobius.bcb.BotWarnings.forAreaMine(player, settings);
        areaMineProcess = new AreaMineProcess(player, c1, c2, true);
        areaMineProcess.pickMineItems = settings.pickMineItems;
        areaMineProcess.allowElytra = allowElytra;
        areaMineProcess.storagePos = settings.gatherStoragePos;
        areaMineProcess.storageRadius = settings.gatherStorageRadius;
        areaMineProcess.useSponges = settings.draining;
        state = State.AREAMINE;
    }

    public void startDrain(BlockPos c1, BlockPos c2) {
        cancelCurrent();
        // Whether any storage exists only shapes the warning; below, the build storage is
        // preferred over the gather storage as the drain's storage.
        boolean storage = (buildState != null && buildState.storagePos != null)
            || settings.gatherStoragePos != null;
        mobius.bcb.BotWarnings.forDrain(player, settings, storage);
        drainProcess = new DrainProcess(player, c1, c2);
        drainProcess.allowElytra = allowElytra;
        if (buildState != null && buildState.storagePos != null) {
            drainProcess.storagePos = buildState.storagePos;
            drainProcess.storageRadius = buildState.storageRadius;
        } else {
            drainProcess.storagePos = settings.gatherStoragePos;
            drainProcess.storageRadius = settings.gatherStorageRadius;
        }
        state = State.DRAIN;
    }

    /**
     * Ends the build and returns to IDLE; storage set through setStorage is kept.
     */
    public void stopBuild() {
        clearBuildJob();
        buildProcess = null;
        goIdle();
    }

    /**
     * Keeps storagePos and storageRadius so the next build reuses them.
     */
    private void clearBuildJob() {
        if (buildState == null) return;
        buildState.schematic = null;
        buildState.origin = null;
        buildState.phase = BuildState.Phase.READY;
    }

    public BuildState getBuildState() { return buildState; }

    // ── Helpers ──

    private void tickBrokenElytra() {
        // A worn elytra stays on during flight, charges, smashes and pursuit, and comes off once
        // those end.
        if (isElytraFlying() || isSpearCharging() || isMaceSmashing() || isPursuing()) return;
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA)) return;
        int maxDur = chest.getMaxDamage();
        int remaining = maxDur - chest.getDamageValue();
        // Example: max 432 and damage 425 leave 7 uses, under 10, so it is taken off.
        if (remaining >= 10) return;
        // It goes into the first empty main inventory slot.
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            if (player.getInventory().getItem(i).isEmpty()) {
                player.getInventory().setItem(i, chest.copy());
                player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                return;
            }
        }
        // No free slot: the elytra is dropped at the bot's feet.
        player.drop(chest.copy(), false);
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
    }

    /**
     * Keeps a totem in the offhand (slot 40), falling back to a shield; whatever was in the
     * offhand swaps into the item's old slot.
     */
    private void tickTotem() {
        ItemStack offhand = player.getInventory().getItem(40);
        if (offhand.getItem() == Items.TOTEM_OF_UNDYING) return;
        int totemSlot = findInventoryItem(Items.TOTEM_OF_UNDYING);
        if (totemSlot >= 0) {
            ItemStack totem = player.getInventory().getItem(totemSlot).copy();
            ItemStack curr = offhand.copy();
            player.getInventory().setItem(40, totem);
            player.getInventory().setItem(totemSlot, curr.isEmpty() ? ItemStack.EMPTY : curr);
            return;
        }
        // No totem — prefer a shield over random items as a safer idle offhand.
        if (offhand.getItem() == Items.SHIELD) return;
        int shieldSlot = findInventoryItem(Items.SHIELD);
        if (shieldSlot < 0) return;
        ItemStack shield = player.getInventory().getItem(shieldSlot).copy();
        ItemStack curr = offhand.copy();
        player.getInventory().setItem(40, shield);
        player.getInventory().setItem(shieldSlot, curr.isEmpty() ? ItemStack.EMPTY : curr);
    }

    /**
     * First hotbar slot (0 to 8) holding the item, or -1.
     */
    private int findHotbarItem(Item item) {
        for (int i = 0; i < 9; i++) {
            if (player.getInventory().getItem(i).getItem() == item) return i;
        }
        return -1;
    }

    /**
     * Main inventory first, then the offhand at slot 40; -1 when absent.
     */
    private int findInventoryItem(Item item) {
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++) {
            if (player.getInventory().getItem(i).getItem() == item) return i;
        }
        if (player.getInventory().getItem(40).getItem() == item) return 40;
        return -1;
    }

    /**
     * Cross-dimension travel as a GOTO job; tick() advances it before any plain goto.
     */
    public void startDimGoto(BlockPos goal, DimensionalGotoProcess.TargetDimension dim) {
        cancelCurrent();
        dimGotoProcess = new DimensionalGotoProcess(player, goal, dim, 1);
        dimGotoProcess.allowElytra = allowElytra;
        dimGotoProcess.allowTrident = allowTrident;
        dimGotoProcess.announceArrival = true;
        state = State.GOTO;
    }

    /**
     * tolerance goes to the process constructor, while arriveWithin comes from the world-wide
     * gotoTolerance setting.
     */
    public void goto_(BlockPos goal, int tolerance) {
        cancelCurrent();
        gotoProcess = new GotoProcess(player, goal, tolerance);
        gotoProcess.arriveWithin = WorldSettings.get(player.level().getServer()).gotoTolerance;
        gotoProcess.announceArrival = true;
        gotoProcess.allowElytra = allowElytra;
        gotoProcess.allowTrident = allowTrident;
        state = State.GOTO;
    }

    /**
     * The warnings are sent before the process starts; storage, pickup and biome settings are
     * copied at start.
     */
    public void mine(Block block, int count) {
        cancelCurrent();
        mobius.bcb.BotWarnings.forMine(player, settings, block);
        mineProcess = new MineProcess(player, block, count);
        mineProcess.biomeSeek = settings.biomeSeek;
        mineProcess.allowElytra = allowElytra;
        mineProcess.pickMineItems = settings.pickMineItems;
        mineProcess.storagePos = settings.gatherStoragePos;
        mineProcess.storageRadius = settings.gatherStorageRadius;
        state = State.MINE;
    }

    /**
     * Adaptive crafting is off for this job whatever the adaptivecrafting setting says.
     */
    public void craft(Item item, int count, boolean repeat, boolean drop) {
        cancelCurrent();
        craftProcess = new CraftProcess(player, item, count, repeat, drop);
        craftProcess.adaptive = false;
        craftProcess.allowElytra = allowElytra;
        craftProcess.gatherStorage = settings.gatherStoragePos;
        craftProcess.gatherRadius = settings.gatherStorageRadius;
        state = State.CRAFT;
    }

    /**
     * Stops every action pack action before the workflow takes over; WORKFLOW also keeps
     * tickWeapon from swapping the hand.
     */
    public void startWorkflow(mobius.bcb.workflow.Workflow wf) {
        cancelCurrent();
        ((ServerPlayerInterface)player).getActionPack().stopAll();
        workflowProcess = new WorkflowProcess(player, wf, settings);
        state = State.WORKFLOW;
    }

    // ── Settings ──
    public void setWorkflowLoop(boolean v) { settings.setWorkflowLoop(v); }
    public void setEasyControls(boolean v) { settings.setEasyControls(v); }
    public void setVisualSelect(boolean v) { settings.setVisualSelect(v); }

    /**
     * Also updates a running mine job.
     */
    public void setBiomeSeek(boolean v) {
        settings.setBiomeSeek(v);
        if (mineProcess != null) mineProcess.biomeSeek = v;
    }

    public void setAdaptiveCrafting(boolean v) {
        settings.setAdaptiveCrafting(v);
        // Adaptive crafting needs pickmineitems: turning it on forces
        // pickmineitems on, and turning it off restores it if it was forced.
        if (v) {
            if (!settings.pickMineItems) {
                settings.setPickupForced(true);
                setPickMineItems(true);
                BotUtils.broadcastError(player,
                    "§c[Möbius Automata] §7pickmineitems enabled — adaptivecrafting needs it.");
            }
        } else if (settings.pickupForcedByAdaptive) {
            settings.setPickupForced(false);
            setPickMineItems(false);
            BotUtils.broadcastError(player,
                "§c[Möbius Automata] §7pickmineitems restored to off.");
        }
    }

    /**
     * Clears every action pack action first; a FISH state also keeps tickWeapon from swapping the
     * hand.
     */
    public void fish(int count) {
        cancelCurrent();
        ((ServerPlayerInterface)player).getActionPack().stopAll();
        mobius.bcb.BotWarnings.forFish(player);
        fishProcess = new FishProcess(player, count);
        fishProcess.allowElytra = allowElytra;
        fishProcess.storagePos = settings.gatherStoragePos;
        fishProcess.storageRadius = settings.gatherStorageRadius;
        state = State.FISH;
    }

    /**
     * The bodyguard's bow and elytra flags are refreshed on each call in tick().
     */
    public void startBodyguard(String protecteeName) {
        cancelCurrent();
        bodyguardProcess = new BodyguardProcess(player, protecteeName);
        bodyguardProcess.allowBow = allowBow;
        bodyguardProcess.allowElytra = allowElytra;
        state = State.BODYGUARD;
    }

    /**
     * Name of the protected player while a bodyguard job exists, else null.
     */
    public String getBodyguardProtectee() {
        return bodyguardProcess != null ? bodyguardProcess.getProtecteeName() : null;
    }

    /**
     * Copies all five permission flags into the hunt.
     */
    public void hunt(String targetName, boolean isPlayer) {
        cancelCurrent();
        mobius.bcb.BotWarnings.forHunt(player, settings);
        huntProcess = new HuntProcess(player, targetName, isPlayer);
        huntProcess.allowElytra = allowElytra;
        huntProcess.allowSpear = allowSpear;
        huntProcess.allowMace = allowMace;
        huntProcess.allowBow = allowBow;
        huntProcess.allowTrident = allowTrident;
        state = State.HUNT;
    }

    /**
     * True when a travel, hunt or bodyguard process reports elytra flight; used to hold off
     * breathing, chest swaps and elytra removal.
     */
    private boolean isElytraFlying() {
        if (gotoProcess != null && gotoProcess.isElytraFlying()) return true;
        if (dimGotoProcess != null && dimGotoProcess.isElytraFlying()) return true;
        if (huntProcess != null && huntProcess.isElytraFlying()) return true;
        if (bodyguardProcess != null && bodyguardProcess.isElytraFlying()) return true;
        return false;
    }

    /**
     * Spear and mace states come only from the hunt.
     */
    private boolean isSpearCharging() {
        return huntProcess != null && huntProcess.isSpearCharging();
    }

    /**
     * Pursuit comes from hunt or bodyguard; while it holds, tickArmor leaves the chest slot alone
     * and a worn elytra stays on.
     */
    private boolean isPursuing() {
        return (huntProcess != null && huntProcess.isPursuing())
            || (bodyguardProcess != null && bodyguardProcess.isPursuing());
    }

    private boolean isMaceSmashing() {
        return huntProcess != null && huntProcess.isMaceSmashing();
    }

    private boolean isCatchingUp() {
        return (huntProcess != null && huntProcess.isCatchingUp())
            || (bodyguardProcess != null && bodyguardProcess.isCatchingUp());
    }

    // Holds off survival handling for a moment after a spear hit lands.
    public void notifySpearLanded() {
        postSpearTicks = 40;
    }

    // ── Permissions ──

    public void setAllowElytra(boolean v) {
        // Elytra and bow exclude each other: enabling elytra turns bow off, with a message.
        allowElytra = v;
        settings.setAllowElytra(v);
        if (v && allowBow) {
            setAllowBow(false);
            BotUtils.broadcastError(player, "§c[Möbius Automata] §7allowbow disabled (allowelytra enabled)");
        }
        // Running goto and hunt jobs get the new value now; GOTO and bodyguard also reread it on
        // each call, and other jobs take it at start.
        if (gotoProcess != null) gotoProcess.allowElytra = v;
        if (huntProcess != null) huntProcess.allowElytra = v;
    }

    /**
     * Same exclusion with bow as setAllowElytra; a running hunt gets the new value.
     */
    public void setAllowSpear(boolean v) {
        allowSpear = v;
        settings.setAllowSpear(v);
        if (v && allowBow) {
            setAllowBow(false);
            BotUtils.broadcastError(player, "§c[Möbius Automata] §7allowbow disabled (allowspear enabled)");
        }
        if (huntProcess != null) huntProcess.allowSpear = v;
    }

    /**
     * Same exclusion with bow; a running hunt gets the new value.
     */
    public void setAllowMace(boolean v) {
        allowMace = v;
        settings.setAllowMace(v);
        if (v && allowBow) {
            setAllowBow(false);
            BotUtils.broadcastError(player, "§c[Möbius Automata] §7allowbow disabled (allowmace enabled)");
        }
        if (huntProcess != null) huntProcess.allowMace = v;
    }

    /**
     * Pushes the pickup setting into running mine and area-mine jobs.
     */
    public void setPickMineItems(boolean v) {
        settings.setPickMineItems(v);
        if (mineProcess != null) mineProcess.pickMineItems = v;
        if (areaMineProcess != null) areaMineProcess.pickMineItems = v;
    }

    /**
     * tick() reads this setting on each call, so no process needs updating.
     */
    public void setMobDefense(boolean v) {
        settings.setMobDefense(v);
    }


    /**
     * These settings are read live, by tick() and tickWeapon, so no process needs updating.
     */
    public void setBreathing(boolean v) { settings.setBreathing(v); }
    public void setEating(boolean v) { settings.setEating(v); }
    public void setDurability(boolean v) { settings.setDurability(v); }

    /**
     * Also switches sponge use in a running area-mine job.
     */
    public void setDraining(boolean v) {
        settings.setDraining(v);
        if (areaMineProcess != null) areaMineProcess.useSponges = v;
    }

    // ── Eat lock: the operator's ActionPack actions, keyed by type with their
    // interval (or -1 for continuous), replayed after idle eating.
    private final java.util.Map<EntityPlayerActionPack.ActionType, Integer> operatorActions = new java.util.HashMap<>();
    /**
     * True while idle eating holds the bot; tickWeapon leaves the hand alone meanwhile.
     */
    private boolean eatLockActive = false;

    /**
     * A second call for the same type replaces the stored interval.
     */
    public void rememberOperatorAction(EntityPlayerActionPack.ActionType t, int interval) {
        operatorActions.put(t, interval);
    }

    public void forgetOperatorAction(EntityPlayerActionPack.ActionType t) {
        operatorActions.remove(t);
    }

    public void clearOperatorActions() {
        operatorActions.clear();
    }

    /**
     * Returns true while idle eating holds the call. The lock engages when food is 17 or below and
     * food is carried, stops every action pack action once, and then eats on each call until the
     * level passes 17 or the food runs out. Example: level 16 with bread engages; once it reads 18
     * the lock ends and the actions are replayed.
     */
    private boolean tickIdleEatLock() {
        int food = BotUtils.getFoodLevel(player);
        if (!eatLockActive) {
            if (food > 17 || !hasFood()) return false;
            eatLockActive = true;
            ((ServerPlayerInterface)player).getActionPack().stopAll();
        }
        if (food <= 17 && hasFood()) {
            BotUtils.tryEatIfHungry(player, 17);
            return true;
        }
        endEatLock();
        return false;
    }

    /**
     * Replays the remembered operator actions. Example: USE stored as -1 restarts as continuous
     * use; ATTACK stored as 20 restarts as an attack every 20 ticks. The map itself is kept for
     * the next lock.
     */
    private void endEatLock() {
        eatLockActive = false;
        EntityPlayerActionPack ap = ((ServerPlayerInterface)player).getActionPack();
        for (var e : operatorActions.entrySet())
            ap.start(e.getKey(), e.getValue() < 0
                ? EntityPlayerActionPack.Action.continuous()
                : EntityPlayerActionPack.Action.interval(e.getValue()));
    }

    /**
     * Same test as carriesFood, with an explicit empty check.
     */
    private boolean hasFood() {
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            var st = inv.getItem(i);
            if (!st.isEmpty() && st.get(net.minecraft.core.component.DataComponents.FOOD) != null)
                return true;
        }
        return false;
    }

    /**
     * Writes through to settings, which mend processes receive.
     */
    public void setMendStorage(BlockPos pos, int r) {
        settings.setMendStorage(pos, r);
    }

    // Sets the gather storage and pushes it into the running mine, area
    // mine and fish jobs.
    public void setGatherStorage(BlockPos pos, int r) {
        settings.setGatherStorage(pos, r);
        if (mineProcess != null) {
            mineProcess.storagePos = pos;
            mineProcess.storageRadius = r;
        }
        if (areaMineProcess != null) {
            areaMineProcess.storagePos = pos;
            areaMineProcess.storageRadius = r;
        }
        if (fishProcess != null) {
            fishProcess.storagePos = pos;
            fishProcess.storageRadius = r;
        }
    }

    /**
     * Running goto and hunt jobs get the new value; other jobs take it at start.
     */
    public void setAllowTrident(boolean v) {
        allowTrident = v;
        settings.setAllowTrident(v);
        if (gotoProcess != null) gotoProcess.allowTrident = v;
        if (huntProcess != null) huntProcess.allowTrident = v;
    }

    /**
     * No exclusion check here; setAllowElytra, setAllowSpear and setAllowMace call this to turn
     * bow off.
     */
    public void setAllowBow(boolean v) {
        allowBow = v;
        settings.setAllowBow(v);
        if (huntProcess != null) huntProcess.allowBow = v;
    }

    public mobius.bcb.BotSettings getSettings() { return settings; }

    /**
     * Public stop: cancels every process and releases the movement inputs.
     */
    public void cancel() {
        cancelCurrent(); goIdle();
    }

    /**
     * Sets IDLE and releases the inputs; process fields are nulled by the caller.
     */
    private void goIdle() {
        state = State.IDLE;
        // A finished job must not leave the bot drifting.
        releaseInputs();
    }

    // Puts the movement inputs back to neutral.
    private void releaseInputs() {
        // Only the movement inputs; unlike cancelCurrent, running action pack actions are left
        // alone.
        EntityPlayerActionPack ap = ((ServerPlayerInterface)player).getActionPack();
        ap.setForward(0.0F);
        ap.setStrafing(0.0F);
        ap.setSprinting(false);
        ap.setSneaking(false);
        player.setSprinting(false);
        player.setJumping(false);
    }

    /**
     * Cancels and nulls every process, including an errand or mend overlay, then stops all action
     * pack actions. state is left as it was: start methods set the new state after creating their
     * process, and cancel() calls goIdle().
     */
    private void cancelCurrent() {
        if (dimGotoProcess != null) {
            dimGotoProcess.cancel();
            dimGotoProcess = null;
        }
        if (gotoProcess != null) {
            gotoProcess.cancel();
            gotoProcess = null;
        }
        if (mineProcess != null) {
            mineProcess.cancel();
            mineProcess = null;
        }
        if (buildProcess != null) {
            buildProcess = null;
        }
        if (huntProcess != null) {
            huntProcess.cancel();
            huntProcess = null;
        }
        if (areaMineProcess != null) {
            areaMineProcess.cancel();
            areaMineProcess = null;
        }
        if (bodyguardProcess != null) {
            bodyguardProcess.cancel();
            bodyguardProcess = null;
        }
        if (fishProcess != null) {
            fishProcess.cancel();
            fishProcess = null;
        }
        if (workflowProcess != null) {
            workflowProcess.cancel();
            workflowProcess = null;
        }
        if (craftProcess != null) {
            craftProcess.cancel();
            craftProcess = null;
        }
        if (drainProcess != null) {
            drainProcess.cancel();
            drainProcess = null;
        }
        if (placeProcess != null) {
            placeProcess.cancel();
            placeProcess = null;
        }
        if (storeProcess != null) {
            storeProcess.cancel();
            storeProcess = null;
        }
        if (faceProcess != null) {
            faceProcess.cancel();
            faceProcess = null;
        }
        if (mendProcess != null) {
            mendProcess.cancel();
            mendProcess = null;
        }
        if (placeAreaProcess != null) {
            placeAreaProcess.cancel();
            placeAreaProcess = null;
        }
        if (waitProcess != null) {
            waitProcess.cancel();
            waitProcess = null;
        }
        if (mendOverlay != null) {
            mendOverlay.cancel();
            mendOverlay = null;
        }
        if (enderProcess != null) {
            enderProcess.cancel();
            enderProcess = null;
        }
        if (enderErrand != null) {
            enderErrand.cancel();
            enderErrand = null;
        }
        ((ServerPlayerInterface)player).getActionPack().stopAll();
        // Jumping and sprinting live on the entity, not the action pack.
        player.setJumping(false);
        player.setSprinting(false);
    }

    /**
     * Human-readable status: overlays first, then the first non-null job field in a fixed order;
     * with no process at all the state name is used, and IDLE reads as idle.
     */
    public String describeJob() {
        // An errand or a mend behind the job is reported first; the job
        // itself is paused meanwhile.
        if (enderErrand != null)
            return enderErrand.describe() + " (job paused)";
        if (mendOverlay != null)
            return mendOverlay.describe() + " (job paused)";
        if (enderProcess != null) return enderProcess.describe();
        if (mineProcess != null) return mineProcess.describe();
        if (areaMineProcess != null) return areaMineProcess.describe();
        if (buildProcess != null) return buildProcess.describe();
        if (huntProcess != null) return huntProcess.describe();
        if (craftProcess != null) return craftProcess.describe();
        if (drainProcess != null) return drainProcess.describe();
        if (placeProcess != null) return placeProcess.describe();
        if (storeProcess != null) return storeProcess.describe();
        if (faceProcess != null) return faceProcess.describe();
        if (mendProcess != null) return mendProcess.describe();
        if (placeAreaProcess != null) return placeAreaProcess.describe();
        if (waitProcess != null) return waitProcess.describe();
        if (mendOverlay != null) return mendOverlay.describe();
        if (fishProcess != null) return fishProcess.describe();
        if (gotoProcess != null) return gotoProcess.describe();
        if (dimGotoProcess != null) return "travelling between dimensions";
        if (workflowProcess != null) return "running a workflow";
        if (bodyguardProcess != null) return "on guard";
        // Example: state BUILD with no process gives build.
        return state == State.IDLE ? "idle" : state.toString().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Alive until the entity has a removal reason.
     */
    public boolean isAlive() {
        return player.getRemovalReason() == null;
    }

    public State getState() { return state; }
    public EntityPlayerMPFake getPlayer() { return player; }

    /**
     * Swaps in a recreated fake player and re-points the running travel, hunt, mine, bodyguard,
     * fish, workflow, craft and drain processes at it.
     */
    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (gotoProcess != null) gotoProcess.updatePlayer(p);
        if (dimGotoProcess != null) dimGotoProcess.updatePlayer(p);
        if (huntProcess != null) huntProcess.updatePlayer(p);
        if (mineProcess != null) mineProcess.updatePlayer(p);
        if (bodyguardProcess != null) bodyguardProcess.updatePlayer(p);
        if (fishProcess != null) fishProcess.updatePlayer(p);
        if (workflowProcess != null) workflowProcess.updatePlayer(p);
        if (craftProcess != null) craftProcess.updatePlayer(p);
        if (drainProcess != null) drainProcess.updatePlayer(p);
        // A new player entity is treated like a dimension change.
        portalCooldown = 200;
    }
}
