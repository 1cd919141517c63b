// Stand-in for the Bukkit API: org.bukkit.util.io.BukkitObjectInputStream, the reading side of
// BukkitObjectOutputStream.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
            return super.resolveClass(desc);
        } catch (ClassNotFoundException e) {
            // Bukkit's stream has no such class-loader fallback.
            return Class.forName(desc.getName(), false, BukkitObjectInputStream.class.getClassLoader());
        }
    }
}
