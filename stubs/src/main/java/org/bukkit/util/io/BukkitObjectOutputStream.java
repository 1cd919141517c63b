// Stand-in for the Bukkit API: org.bukkit.util.io.BukkitObjectOutputStream. Item stacks are plain
// Java-serializable objects in this stand-in, so this is an ObjectOutputStream.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
