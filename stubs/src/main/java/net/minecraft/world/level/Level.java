// Stand-in for Minecraft's net.minecraft.world.level.Level (not the real class): only what ZalveNo calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/*
 * Blocks live in a plain map (absent = air); a chunk counts as loaded once a block was set in it.
 * Entities are kept in the order they were added. No ticking, physics or light: plain state.
 */
public class Level implements LevelAccessor {
    private final boolean isClientSide;
    private final DimensionType dimensionType;
    private final ChunkSource chunkSource = new ChunkSource();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> surfaceHeights = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<MapId, MapItemSavedData> maps = new HashMap<>();
    protected long gameTime;

    public Level(boolean isClientSide, DimensionType dimensionType) {
        this.isClientSide = isClientSide;
        this.dimensionType = dimensionType;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any unset position, even outside the build height, reads as plain air; the game gives
        // void air outside it.
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    // Flags are taken and ignored. False outside the build height.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // No neighbour updates, block entities or client sync, whatever the flags.
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) return false;
        long key = pos.asLong();
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        loadedChunks.add(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
        long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        int top = surfaceHeights.getOrDefault(column, getMinBuildHeight());
        if (!state.isAir() && y + 1 > top) {
            surfaceHeights.put(column, y + 1);
        } else if (state.isAir() && y + 1 == top) {
            int scan = y - 1;
            while (scan >= getMinBuildHeight() && getBlockState(new BlockPos(pos.getX(), scan, pos.getZ())).isAir()) scan--;
            surfaceHeights.put(column, scan + 1);
        }
        return true;
    }

    /**
     * The heightmap type is ignored: every type gives the top non-air block plus one, whereas the
     * game keeps a separate map for each type.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return surfaceHeights.getOrDefault(BlockPos.asLong(x, 0, z), getMinBuildHeight());
    }

    /**
     * Returns a new object on every call rather than a stored chunk, as the game does.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(chunkX, chunkZ, !loadedChunks.contains(chunkKey(chunkX, chunkZ)));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return loadedChunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    // A server-side level shows no particles; a client level may override this.
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xa, double ya, double za) {
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.level() != this || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    // Entities added and not discarded, in the order they were added (for subclasses, e.g. a client level).
    protected List<Entity> getEntityList() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) if (!entity.isRemoved()) live.add(entity);
        return live;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntityList()) if (entity instanceof Player player) players.add(player);
        return Collections.unmodifiableList(players);
    }

    // maxDistance below 0 means no limit.
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : players()) {
            if (player.isSpectator()) continue;
            double d = player.distanceToSqr(entity);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
    }
}
