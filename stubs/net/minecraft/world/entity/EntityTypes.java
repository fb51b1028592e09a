// Stand-in for Minecraft's net.minecraft.world.entity.EntityTypes (plain; the entity types the code and the tries name).
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;

/** The entity types, each registered in BuiltInRegistries.ENTITY_TYPE under minecraft:<name>. */
public final class EntityTypes {
    /**
     * Registers each type under minecraft:<name> with a factory, category and box size, while the
     * game keeps these constants on EntityType itself rather than a separate class.
     */
    private static final MobCategory M = MobCategory.MONSTER, C = MobCategory.CREATURE, X = MobCategory.MISC;

    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, X, 0.25f, 0.25f);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, X, 0.5f, 0.5f);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", FallingBlockEntity::new, X, 0.98f, 0.98f);
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", AreaEffectCloud::new, X, 6.0f, 0.5f);
    public static final EntityType<DragonFireball> DRAGON_FIREBALL = register("dragon_fireball", DragonFireball::new, X, 1.0f, 1.0f);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, X, 0.5f, 0.5f);
    /**
     * No factory, so create gives null, while the game's type does build a hook and only bars the
     * summon command.
     */
    public static final EntityType<FishingHook> FISHING_BOBBER = register("fishing_bobber", null, X, 0.25f, 0.25f);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", FireworkRocketEntity::new, X, 0.25f, 0.25f);
    public static final EntityType<ThrownExperienceBottle> EXPERIENCE_BOTTLE = register("experience_bottle", ThrownExperienceBottle::new, X, 0.25f, 0.25f);
    public static final EntityType<Player> PLAYER = register("player", null, X, 0.6f, 1.8f);

    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, M, 0.6f, 1.95f);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, M, 0.6f, 1.99f);
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, M, 1.4f, 0.9f);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, M, 0.6f, 1.7f);
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", EnderMan::new, M, 0.6f, 2.9f);
    public static final EntityType<Witch> WITCH = register("witch", Witch::new, M, 0.6f, 1.95f);
    public static final EntityType<Blaze> BLAZE = register("blaze", Blaze::new, M, 0.6f, 1.8f);
    public static final EntityType<Ghast> GHAST = register("ghast", Ghast::new, M, 4.0f, 4.0f);
    public static final EntityType<Phantom> PHANTOM = register("phantom", Phantom::new, M, 0.9f, 0.5f);
    /**
     * Fixed at 1.04 across, while the game's type is 0.52 and scales each slime by its size.
     */
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, M, 1.04f, 1.04f);
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Hoglin::new, M, 1.4f, 1.4f);
    public static final EntityType<Zoglin> ZOGLIN = register("zoglin", Zoglin::new, M, 1.4f, 1.4f);
    public static final EntityType<Piglin> PIGLIN = register("piglin", Piglin::new, M, 0.6f, 1.95f);
    public static final EntityType<PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", PiglinBrute::new, M, 0.6f, 1.95f);
    public static final EntityType<Ravager> RAVAGER = register("ravager", Ravager::new, M, 1.95f, 2.2f);
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", Vindicator::new, M, 0.6f, 1.95f);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Pillager::new, M, 0.6f, 1.95f);
    public static final EntityType<Evoker> EVOKER = register("evoker", Evoker::new, M, 0.6f, 1.95f);
    public static final EntityType<Illusioner> ILLUSIONER = register("illusioner", Illusioner::new, M, 0.6f, 1.95f);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", WitherSkeleton::new, M, 0.7f, 2.4f);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, M, 0.9f, 2.9f);

    /**
     * All four farm animals are a plain Animal here, while the game gives each its own class.
     */
    public static final EntityType<Animal> PIG = register("pig", Animal::new, C, 0.9f, 0.9f);
    public static final EntityType<Animal> COW = register("cow", Animal::new, C, 0.9f, 1.4f);
    public static final EntityType<Animal> SHEEP = register("sheep", Animal::new, C, 0.9f, 1.3f);
    public static final EntityType<Animal> CHICKEN = register("chicken", Animal::new, C, 0.4f, 0.7f);

    private static <T extends Entity> EntityType<T> register(String name, BiFunction<EntityType<T>, net.minecraft.world.level.Level, T> factory,
                                                             MobCategory category, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, category, width, height));
    }

    private EntityTypes() {}
}
