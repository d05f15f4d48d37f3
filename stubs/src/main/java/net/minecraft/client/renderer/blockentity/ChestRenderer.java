// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.ChestRenderer (not the real class): only what ZalveNo calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public class ChestRenderer<T extends BlockEntity> {
}
