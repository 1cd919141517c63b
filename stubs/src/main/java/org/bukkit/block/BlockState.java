// Stand-in for the Bukkit API: org.bukkit.block.BlockState (only as the state held by a BlockStateMeta).
package org.bukkit.block;

import java.io.Serializable;

public abstract class BlockState implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Stand-in helper: a deep copy. */
    public abstract BlockState copy();

    /** Stand-in helper: true when the state holds nothing. */
    public abstract boolean isEmpty();
}
