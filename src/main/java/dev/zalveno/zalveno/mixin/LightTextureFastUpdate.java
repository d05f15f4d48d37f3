/*
 * Rebuilds the 16 by 16 lightmap, with sky level as row and block level as column, whenever the
 * update flag is set. Per-frame factors are read once: sky darkening, the darkness effect, night
 * vision or conduit power, the darken-world amount and gamma. The loop then mixes block and sky
 * colour into one reused vector, applies the dimension's adjustment hook, brightening, darkness
 * and gamma, and writes each cell. The texture is uploaded, and the finally block pops the
 * profiler and records the time with LightPerformance.
 */
package dev.zalveno.zalveno.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.zalveno.zalveno.optim.LightPerformance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LightTexture.class)
public abstract class LightTextureFastUpdate
{
  @Shadow
  @Final
  private DynamicTexture lightTexture;
  @Shadow
  @Final
  private NativeImage lightPixels;
  @Shadow
  private boolean updateLightTexture;
  @Shadow
  private float blockLightRedFlicker;
  @Shadow
  @Final
  private GameRenderer renderer;
  @Shadow
  @Final
  private Minecraft minecraft;
  /**
   * This single vector is overwritten for every cell, so it holds no value between cells.
   */
  @Unique
  private final Vector3f zalveno$lightColor = new Vector3f();

  /**
   * Rebuilds the 16x16 lightmap, reusing a single colour vector for every
   * cell, and records how long the update took.
   */
  @Overwrite
  public void updateLightTexture(float partialTicks)
  {
    if (!this.updateLightTexture)
    {
      return;
    }

    long start = System.nanoTime();
    // The flag is cleared before the level check, so a skipped update is not retried until the
    // flag is set again.
    this.updateLightTexture = false;
    this.minecraft.getProfiler().push("lightTex");
    try
    {
      ClientLevel level = this.minecraft.level;
      // Returning here still runs the finally block, which pops the profiler and records the time,
      // but nothing is uploaded.
      if (level == null || this.minecraft.player == null)
      {
        return;
      }

      float skyDarken = level.getSkyDarken(1.0F);
      // During a sky flash the sky counts fully; otherwise it maps darkening 0 to 0.05 and 1 to
      // 1.0.
      float skyFactor = level.getSkyFlashTime() > 0 ? 1.0F : skyDarken * 0.95F + 0.05F;
      float darkness = this.minecraft.options.darknessEffectScale().get().floatValue();
      float darknessGammaModifier = this.zalveno$getDarknessGamma(partialTicks) * darkness;
      float darknessScale = this.zalveno$calculateDarknessScale(this.minecraft.player, darknessGammaModifier, partialTicks) * darkness;
      float waterVision = this.minecraft.player.getWaterVision();
      float targetBrightness;
      if (this.minecraft.player.hasEffect(MobEffects.NIGHT_VISION))
      {
        targetBrightness = GameRenderer.getNightVisionScale(this.minecraft.player, partialTicks);
      }
      else if (waterVision > 0.0F && this.minecraft.player.hasEffect(MobEffects.CONDUIT_POWER))
      {
        targetBrightness = waterVision;
      }
      else
      {
        targetBrightness = 0.0F;
      }

      // Sky red and green move 35% of the way from the darkening value toward 1; for example, 0.5
      // gives 0.675, while blue stays at 1.
      float skyRed = skyDarken + (1.0F - skyDarken) * 0.35F;
      float skyGreen = skyDarken + (1.0F - skyDarken) * 0.35F;
      float skyBlue = 1.0F;
      float blockBrightness = this.blockLightRedFlicker + 1.5F;
      boolean forceBrightLightmap = level.effects().forceBrightLightmap();
      float darkenWorldAmount = this.renderer.getDarkenWorldAmount(partialTicks);
      float gamma = this.minecraft.options.gamma().get().floatValue();

      for (int sky = 0; sky < 16; sky++)
      {
        float skyAmount = LightTexture.getBrightness(level.dimensionType(), sky) * skyFactor;
        for (int block = 0; block < 16; block++)
        {
          float blockAmount = LightTexture.getBrightness(level.dimensionType(), block) * blockBrightness;
          // Green and blue fall off faster than red at low levels. At blockAmount 0.5, green is
          // 0.5 * 0.82 = 0.41 and blue is 0.5 * 0.55 = 0.275, while at 1.0 all three are 1.
          float blockGreen = blockAmount * ((blockAmount * 0.6F + 0.4F) * 0.6F + 0.4F);
          float blockBlue = blockAmount * (blockAmount * blockAmount * 0.6F + 0.4F);
          Vector3f color = this.zalveno$lightColor.set(blockAmount, blockGreen, blockBlue);

          // A forced-bright lightmap moves each channel 25% toward fixed targets and skips sky
          // light and world darkening.
          if (forceBrightLightmap)
          {
            color.set(
              color.x + (0.99F - color.x) * 0.25F,
              color.y + (1.12F - color.y) * 0.25F,
              color.z + (1.0F - color.z) * 0.25F
            );
            this.zalveno$clamp(color);
          }
          else
          {
            // Adds the sky colour, then pulls each channel 4% toward 0.75.
            color.add(skyRed * skyAmount, skyGreen * skyAmount, skyBlue * skyAmount);
            color.set(
              color.x + (0.75F - color.x) * 0.04F,
              color.y + (0.75F - color.y) * 0.04F,
              color.z + (0.75F - color.z) * 0.04F
            );
            if (darkenWorldAmount > 0.0F)
            {
              // Moves red toward 70% and green and blue toward 60% of their values, weighted by
              // the darken-world amount.
              color.set(
                color.x + (color.x * 0.7F - color.x) * darkenWorldAmount,
                color.y + (color.y * 0.6F - color.y) * darkenWorldAmount,
                color.z + (color.z * 0.6F - color.z) * darkenWorldAmount
              );
            }
          }

          level.effects().adjustLightmapColors(level, partialTicks, skyDarken, blockBrightness, skyAmount, block, sky, color);
          if (targetBrightness > 0.0F)
          {
            // Night vision or conduit power scales the colour so that its brightest channel
            // reaches 1, weighted by the target. For example, (0.2, 0.4, 0.5) at full strength
            // becomes (0.4, 0.8, 1.0).
            float brightest = Math.max(color.x, Math.max(color.y, color.z));
            if (brightest < 1.0F)
            {
              float inverse = 1.0F / brightest;
              color.set(
                color.x + (color.x * inverse - color.x) * targetBrightness,
                color.y + (color.y * inverse - color.y) * targetBrightness,
                color.z + (color.z * inverse - color.z) * targetBrightness
              );
            }
          }

          // Darkness subtracts an equal amount from every channel, and the clamp keeps the result
          // within 0 to 1.
          if (!forceBrightLightmap)
          {
            if (darknessScale > 0.0F)
            {
              color.sub(darknessScale, darknessScale, darknessScale);
            }
            this.zalveno$clamp(color);
          }

          // The darkness effect lowers the gamma weight, and it never falls below 0.
          float gammaAmount = Math.max(0.0F, gamma - darknessGammaModifier);
          color.set(
            color.x + (this.zalveno$notGamma(color.x) - color.x) * gammaAmount,
            color.y + (this.zalveno$notGamma(color.y) - color.y) * gammaAmount,
            color.z + (this.zalveno$notGamma(color.z) - color.z) * gammaAmount
          );
          color.set(
            color.x + (0.75F - color.x) * 0.04F,
            color.y + (0.75F - color.y) * 0.04F,
            color.z + (0.75F - color.z) * 0.04F
          );
          this.zalveno$clamp(color);

          // Truncation maps 1.0 to 255 and anything under 1/255 to 0.
          int red = (int) (color.x * 255.0F);
          int green = (int) (color.y * 255.0F);
          int blue = (int) (color.z * 255.0F);
          // Red goes in the lowest byte, green next, then blue, with alpha fixed at 0xFF.
          this.lightPixels.setPixelRGBA(
            block,
            sky,
            0xFF000000 | blue << 16 | green << 8 | red
          );
        }
      }

      this.lightTexture.upload();
    }
    finally
    {
      this.minecraft.getProfiler().pop();
      LightPerformance.record(start);
    }
  }

  @Unique
  private static void zalveno$clamp(final Vector3f color)
  {
    color.set(Mth.clamp(color.x, 0.0F, 1.0F), Mth.clamp(color.y, 0.0F, 1.0F), Mth.clamp(color.z, 0.0F, 1.0F));
  }

  /**
   * Returns 0 without the darkness effect, and its blend factor otherwise.
   */
  @Unique
  private float zalveno$getDarknessGamma(final float partialTicks)
  {
    MobEffectInstance instance = this.minecraft.player.getEffect(MobEffects.DARKNESS);
    return instance == null ? 0.0F : instance.getBlendFactor(this.minecraft.player, partialTicks);
  }

  @Unique
  private float zalveno$calculateDarknessScale(final LivingEntity player, final float effect, final float partialTicks)
  {
    // The cosine repeats every 80 ticks; its negative half is cut to 0, and the peak is 0.45 times
    // the effect strength.
    return Math.max(0.0F, Mth.cos((player.tickCount - partialTicks) * (float) Math.PI * 0.025F) * 0.45F * effect);
  }

  /**
   * Brightens with the curve 1 - (1 - v)^4; for example, 0.5 becomes 0.9375, while 0 and 1 stay
   * fixed.
   */
  @Unique
  private float zalveno$notGamma(final float value)
  {
    float inverse = 1.0F - value;
    return 1.0F - inverse * inverse * inverse * inverse;
  }
}
