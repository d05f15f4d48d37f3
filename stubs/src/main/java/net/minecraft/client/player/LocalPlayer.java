// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not the real class): only what ZalveNo calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Ticks the player's eyes have spent under water; nothing in the stand-in advances it. */
    public int waterVisionTime;

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** 0 when dry, rising to 1 after 600 ticks under water. */
    public float getWaterVision() {
        return Math.min(1.0F, waterVisionTime / 600.0F);
    }
}
