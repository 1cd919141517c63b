// Stand-in for the Bukkit API: org.bukkit.plugin.PluginDescriptionFile, read from plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private String description;
    private final List<String> authors = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();
    private final List<String> depend = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions()))
                .load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // This stub requires only name and main and fails with IllegalArgumentException. Bukkit
        // throws InvalidDescriptionException and also requires a version, while here a missing
        // version becomes the text "null".
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml lacks name or main");
        }
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        addAll(authors, map.get("authors"));
        addAll(softDepend, map.get("softdepend"));
        addAll(depend, map.get("depend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> v) {
                    for (Map.Entry<?, ?> c : v.entrySet()) values.put(String.valueOf(c.getKey()), c.getValue());
                }
                commands.put(String.valueOf(e.getKey()), values);
            }
        }
    }

    private static void addAll(List<String> to, Object value) {
        if (value instanceof List<?> list) {
            for (Object o : list) to.add(String.valueOf(o));
        } else if (value != null) {
            to.add(String.valueOf(value));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    /**
     * This stub hands out the live, mutable list, as do getSoftDepend and getDepend. Bukkit
     * returns immutable lists.
     */
    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getDepend() {
        return depend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
