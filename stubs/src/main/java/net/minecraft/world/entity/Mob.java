// Stand-in for Minecraft's net.minecraft.world.entity.Mob (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        // Always null; nothing sets it.
        return target;
    }
}
