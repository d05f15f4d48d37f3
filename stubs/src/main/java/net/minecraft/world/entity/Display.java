// Stand-in for Minecraft's net.minecraft.world.entity.Display (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Display extends Entity {
    public Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
    }
}
