package org.SELBEBEX.openInv.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the Modrinth API for a project's versions. The API base address comes from the system
 * property openinv.modrinth.api (default https://api.modrinth.com/v2); any URL scheme Java can
 * open works, so a file: base serves a local copy of the answer.
 */
public class UpdateChecker {
    private final JavaPlugin plugin;
    private final String slug;

    public UpdateChecker(JavaPlugin plugin, String slug) {
        this.plugin = plugin;
        this.slug = slug;
    }

    /**
     * Runs off the main thread and hands the newest version number to the consumer on that same
     * thread. Modrinth lists versions newest first. A failure (an empty list included) is logged
     * and the consumer is not called.
     */
    public void getLatestVersion(Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String base = System.getProperty("openinv.modrinth.api", "https://api.modrinth.com/v2");
            try {
                URLConnection connection = URI.create(base + "/project/" + slug + "/version").toURL().openConnection();
                connection.setRequestProperty("User-Agent", "OpenInv/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream();
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonArray versions = JsonParser.parseReader(reader).getAsJsonArray();
                    consumer.accept(versions.get(0).getAsJsonObject().get("version_number").getAsString());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }
}
