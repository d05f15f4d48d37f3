// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame (not the real class): only what ZalveNo calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;

// A frame in the block at `pos`, facing `direction` (away from the wall it hangs on).
public class ItemFrame extends Entity {
    private final Direction direction;
    /**
     * Nothing sets the item or rotation here, so frames stay empty at rotation 0.
     */
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        super(type, level);
        this.direction = direction;
        double offset = 0.46875;
        setPos(pos.getX() + 0.5 - direction.getStepX() * offset,
                pos.getY() + 0.5 - direction.getStepY() * offset,
                pos.getZ() + 0.5 - direction.getStepZ() * offset);
        if (direction.getStepY() != 0) {
            setXRot(-90.0F * direction.getStepY());
            setYRot(0.0F);
        } else {
            setXRot(0.0F);
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.getStepX(), direction.getStepZ()));
            setYRot(yaw < 0 ? yaw + 360.0F : yaw);
        }
    }

    public Direction getDirection() {
        return direction;
    }

    public ItemStack getItem() {
        return item;
    }

    // 0..7, in steps of 45 degrees.
    public int getRotation() {
        return rotation;
    }

    public MapId getFramedMapId(ItemStack stack) {
        return stack.getMapId();
    }
}
