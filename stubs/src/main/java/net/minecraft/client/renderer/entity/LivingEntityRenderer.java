// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M> extends EntityRenderer<T> {
}
