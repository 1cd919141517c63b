package org.SELBEBEX.openInv.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A configuration updater that preserves the comment structure of the default YAML file.
 *
 * This utility rewrites the file line by line from the default resource bundled with the plugin,
 * carrying over the values currently set in the existing file. It handles simple keys, lists, and nested sections.
 */
public class ConfigUpdater {

    /**
     * Rewrites the file from the bundled default, keeping the user's scalar and list values; user
     * keys absent from the default are dropped.
     */
    public static void update(JavaPlugin plugin, String resource, File file) {
        // If the file doesn't exist, saving the resource is the easiest and safest method.
        if (!file.exists()) {
            // A missing file gets a verbatim copy of the default resource, with no merging.
            plugin.saveResource(resource, false);
            return;
        }

        FileConfiguration currentConfig = YamlConfiguration.loadConfiguration(file);

        try (InputStream in = plugin.getResource(resource);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder newContent = new StringBuilder();
            List<String> keyStack = new ArrayList<>();
            // -1 means no skipping; otherwise it is the indent of a key whose value (a list, or a
            // scalar where the default has a section) was already written inline.
            int currentSkipIndent = -1;

            String line;
            while ((line = reader.readLine()) != null) {
                // Keep empty lines from the default
                if (line.trim().isEmpty()) {
                    newContent.append(line).append("\n");
                    continue;
                }
                int indent = 0;
                while (indent < line.length() && line.charAt(indent) == ' ') {
                    indent++;
                }
                // Skip the default's lines below a key whose value was already written
                if (currentSkipIndent != -1) {
                    // Deeper lines belong to the default's value and are dropped because the user's
                    // value replaces them.
                    if (indent > currentSkipIndent) {
                        continue;
                    } else {
                        currentSkipIndent = -1;
                    }
                }
                String trimmed = line.trim();
                if (trimmed.startsWith("#")) {
                    newContent.append(line).append("\n");
                    continue;
                }
                if (trimmed.startsWith("-")) {
                    newContent.append(line).append("\n");
                    continue;
                }
                // Assumes two-space indentation; with four spaces a depth-1 key gets level 2 and
                // the path stack is misbuilt.
                int level = indent / 2;
                if (level < keyStack.size()) {
                    keyStack = keyStack.subList(0, level);
                }
                if (trimmed.contains(":")) {
                    // Only text up to the first colon is the key, so "a: b:c" yields key "a".
                    String key = trimmed.split(":")[0];
                    keyStack.add(key);
                    String fullPath = String.join(".", keyStack);
                    // Keys the user lacks keep the default line; sections keep their header so
                    // their children are processed.
                    if (currentConfig.contains(fullPath)) {
                        Object val = currentConfig.get(fullPath);
                        if (!currentConfig.isConfigurationSection(fullPath)) {
                            StringBuilder replacement = new StringBuilder();
                            replacement.append(line.substring(0, line.indexOf(":") + 1)); // includes the colon
                            if (val instanceof List) {
                                // The list is written in flow form on the key's own line, e.g.
                                // ["a", "b"], its strings quoted like a string value.
                                replacement.append(" [").append(((List<?>) val).stream()
                                        .map(e -> e instanceof String ? quote((String) e) : String.valueOf(e))
                                        .collect(Collectors.joining(", "))).append("]");
                            } else if (val instanceof String) {
                                replacement.append(" ").append(quote((String) val));
                            } else {
                                replacement.append(" ").append(val);
                            }
                            newContent.append(replacement).append("\n");
                            currentSkipIndent = indent;
                            // A replaced scalar has no children, so it is popped right away.
                            keyStack.remove(keyStack.size() - 1);
                            continue;
                        }
                    }
                }
                newContent.append(line).append("\n");
            }
            // The whole file is rewritten at once, after the full default has been read.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
                writer.write(newContent.toString());
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update config: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A double-quoted YAML scalar of the text, with backslashes, quotes and line breaks escaped.
     */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
