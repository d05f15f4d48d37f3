// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not the real class): only what ZalveNo calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** A client-side level; entities join it through addFreshEntity. */
public class ClientLevel extends Level {
    private final DimensionSpecialEffects effects;
    /** Sky darkening: 1 is full daylight. No day cycle runs in the stand-in. */
    private float skyDarken = 1.0F;
    private int skyFlashTime;

    public ClientLevel(DimensionType dimensionType, DimensionSpecialEffects effects) {
        super(true, dimensionType);
        this.effects = effects;
    }

    /** The live entities, in the order they joined. */
    public Iterable<Entity> entitiesForRendering() { return getEntityList(); }

    public float getSkyDarken(float partialTick) { return skyDarken; }

    public int getSkyFlashTime() { return skyFlashTime; }

    public DimensionSpecialEffects effects() { return effects; }
}
