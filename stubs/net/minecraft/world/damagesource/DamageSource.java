// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (plain; members the mod calls).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * The cause of some damage: a type name (msgId, e.g. "fall", "player"), the entity that dealt it
 * directly (an arrow) and the entity responsible (the archer).
 */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(String msgId, Entity entity) { this(msgId, entity, entity); }

    public DamageSource(String msgId) { this(msgId, null, null); }

    public String getMsgId() { return msgId; }

    /**
     * Compares the bare msgId string, whereas the game's is() takes a damage-type key or tag.
     */
    public boolean is(String type) { return msgId.equals(type); }

    /** The responsible entity, or null. */
    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
