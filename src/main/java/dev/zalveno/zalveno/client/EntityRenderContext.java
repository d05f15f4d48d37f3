/*
 * Records, per rendering thread, which entity is being drawn and its squared distance from the
 * camera, so layer and shadow checks can cull far entities. Callers bracket each entity with begin
 * and end.
 */
package dev.zalveno.zalveno.client;

import dev.zalveno.zalveno.config.ModConfig;

import net.minecraft.world.entity.Entity;

public final class EntityRenderContext {
	private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

	private EntityRenderContext() {}

	public static void begin(Entity entity, double relativeX, double relativeY, double relativeZ) {
		State state = STATE.get();
		state.entityId = entity.getId();
		state.distanceSq = relativeX * relativeX + relativeY * relativeY + relativeZ * relativeZ;
	}

	public static void end() {
		// Resetting the id makes both checks answer true outside a begin/end pair.
		STATE.get().entityId = Integer.MIN_VALUE;
	}

	public static boolean shouldRenderLayers(Entity entity) {
		State state = STATE.get();
		// Any entity other than the one begun is never culled here.
		if (state.entityId != entity.getId()) return true;
		double configured = ModConfig.CLIENT.entities.layerCullDistance.get();
		// Zero or less disables culling; otherwise, e.g., 16 allows up to a squared distance of
		// 256.
		return configured <= 0.0 || state.distanceSq <= configured * configured;
	}

	public static boolean shouldRenderShadow(Entity entity) {
		State state = STATE.get();
		if (state.entityId != entity.getId()) return true;
		double configured = ModConfig.CLIENT.entities.shadowCullDistance.get();
		return configured <= 0.0 || state.distanceSq <= configured * configured;
	}

	private static final class State {
		private int entityId = Integer.MIN_VALUE;
		private double distanceSq;
	}
}
