// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F, 1.62F);
    public static final EntityType<Mob> ZOMBIE = register("zombie", 0.6F, 1.95F, 1.74F);
    public static final EntityType<Mob> COW = register("cow", 0.9F, 1.4F, 1.3F);
    public static final EntityType<Blaze> BLAZE = register("blaze", 0.6F, 1.8F, 1.53F);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", 0.5F, 1.975F, 1.7775F);
    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", 0.5F, 0.5F, 0.0F);
    public static final EntityType<ItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", 0.5F, 0.5F, 0.0F);
    public static final EntityType<Display> TEXT_DISPLAY = register("text_display", 0.0F, 0.0F, 0.0F);

    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(float width, float height, float eyeHeight) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height, float eyeHeight) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name),
                new EntityType<T>(width, height, eyeHeight));
    }

    float width() {
        return width;
    }

    float height() {
        return height;
    }

    /**
     * One eye height per type; the game's eye height also depends on the entity's pose.
     */
    float eyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        // Prints the registry key; the game's EntityType prints its description id instead.
        return "EntityType[" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "]";
    }
}
