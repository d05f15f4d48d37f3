// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    @Override
    public boolean isAlwaysTicking() {
        return true;
    }
}
