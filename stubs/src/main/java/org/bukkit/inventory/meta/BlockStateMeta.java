// Stand-in for the Bukkit API: org.bukkit.inventory.meta.BlockStateMeta, the meta of shulker box items.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;

public class BlockStateMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    private BlockState state;

    public boolean hasBlockState() {
        return state != null;
    }

    /** A copy of the stored state; a fresh, empty shulker box when none is stored. */
    public BlockState getBlockState() {
        // With nothing stored, this stub always gives a new ShulkerBox. Bukkit builds a default
        // state for the item's own block type.
        return state == null ? new ShulkerBox() : state.copy();
    }

    public void setBlockState(BlockState blockState) {
        this.state = blockState == null ? null : blockState.copy();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && (state == null || state.isEmpty());
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta m = (BlockStateMeta) super.clone();
        m.state = state == null ? null : state.copy();
        return m;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        BlockState other = ((BlockStateMeta) o).state;
        boolean empty = state == null || state.isEmpty();
        boolean otherEmpty = other == null || other.isEmpty();
        return empty && otherEmpty || Objects.equals(state, other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
