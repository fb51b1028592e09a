package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotUtils;

import net.minecraft.server.level.ServerLevel;

/**
 * Turns the bot to face the nearest entity of a type, any living entity, or
 * a named player.
 *
 * <p>Two shapes. A one-shot turns once and is done. A constant one goes on
 * turning each tick, following what it watches. It does not move the body.</p>
 */
public class FaceProcess {

    /** How far it looks. Outside this there is nothing to watch. */
    private static final double RANGE = 128.0;

    private final EntityPlayerMPFake player;
    /** The type to watch, or {@code null} for any living entity. */
    private final net.minecraft.world.entity.EntityType<?> type;
    private final String label;
    private final boolean constant;
    /** When watching a named player, their name; looked up among nearby
     *  entities every tick. */
    private final String exactPlayer;
    private boolean done;
    private String failure;
    private net.minecraft.world.entity.Entity target;

    public FaceProcess(EntityPlayerMPFake player, net.minecraft.world.entity.EntityType<?> type,
                       String label, boolean constant) {
        this(player, type, label, constant, null);
    }

    public FaceProcess(EntityPlayerMPFake player, net.minecraft.world.entity.EntityType<?> type,
                       String label, boolean constant, String exactPlayer) {
        this.player = player;
        this.type = type;
        this.label = label;
        this.constant = constant;
        this.exactPlayer = exactPlayer;
    }

    public boolean isDone() { return done; }
    public String failure() { return failure; }

    public String describe() {
        if (target == null) return "looking for " + label;
        return (constant ? "watching " : "faced ") + label;
    }

    public void cancel() { done = true; }

    public void tick() {
        if (done) return;
        ServerLevel world = player.level();
        net.minecraft.world.entity.Entity nearest = nearest(world);
        if (nearest == null) {
            // A constant watcher keeps looking when nothing is in range and never fails. Only a
            // one-shot gives up.
            if (!constant) { failure = "no " + label + " within " + (int) RANGE + " blocks"; done = true;
                BotUtils.broadcastError(player, "§c[Möbius Automata] §7No " + label + " nearby to face."); }
            return;
        }
        // In constant mode, target keeps its last value while nothing is found, so describe still
        // says it is watching.
        target = nearest;
        look(nearest);
        if (!constant) done = true; // a one-shot turns and is done
    }

    private net.minecraft.world.entity.Entity nearest(ServerLevel world) {
        // The search box is a cube reaching 128 blocks past the bot's box on each side, so an
        // entity in a corner can be farther than 128 blocks.
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(RANGE);
        net.minecraft.world.entity.Entity best = null;
        double bestSq = Double.MAX_VALUE;
        // When watching a named player, the first living entity in range that
        // is a player with that name wins, re-resolved every tick.
        for (var e : world.getEntities(player, box)) {
            if (!e.isAlive()) continue;
            if (exactPlayer != null) {
                // The name match ignores case, and the first match is taken, not the nearest.
                if (e instanceof net.minecraft.server.level.ServerPlayer sp
                        && sp.getName().getString().equalsIgnoreCase(exactPlayer)) return sp;
                continue;
            }
            // A named type means that type and nothing else; no type means
            // any living entity other than this bot.
            if (type != null ? e.getType() != type : !(e instanceof net.minecraft.world.entity.LivingEntity)) continue;
            double d = e.distanceToSqr(player);
            if (d < bestSq) { bestSq = d; best = e; }
        }
        return best;
    }

    private void look(net.minecraft.world.entity.Entity e) {
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = e.getEyePosition().subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
        // Head yaw follows the body so the head turns with it.
        player.setYHeadRot(player.getYRot());
    }

    /** Resolve a name to an entity type, or {@code null} for "any"/"anything"
     *  and for a name nobody knows. */
    public static net.minecraft.world.entity.EntityType<?> typeFor(String name) {
        if (name.equalsIgnoreCase("any") || name.equalsIgnoreCase("anything")) return null;
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier
                .tryParse(name.contains(":") ? name : "minecraft:" + name.toLowerCase(java.util.Locale.ROOT));
        // A name that does not parse also ends in null, the same result as "any".
        if (id == null) return null;
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }
}
