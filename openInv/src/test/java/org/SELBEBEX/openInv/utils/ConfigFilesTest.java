/*
 * Checks how the config and language files are loaded. User values survive start while missing
 * defaults are added, and the language named in messages.yml supplies the texts.
 * ConfigUpdater.update merges the bundled config into an old file, and a missing language file
 * falls back to English, both at start and on reload. writeData() writes a file under the data
 * folder, creating its parent folders first.
 */
package org.SELBEBEX.openInv.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.SELBEBEX.openInv.OpenInv;
import org.SELBEBEX.openInv.ServerTestBase;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Job 28: config files, then ConfigUpdater's merge and the fallback to English. */
class ConfigFilesTest extends ServerTestBase {

    private void writeData(String name, String text) throws Exception {
        Path file = dataFolder().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void userValuesKeptAndTextsFromChosenLanguage() throws Exception {
        // Only interval-minutes is set; after start the file must keep 10 and gain
        // death-snapshots.max-snapshots 5 from the defaults.
        writeConfig("auto-save-inventory:\n  interval-minutes: 10\n");
        writeData("messages.yml", "language: Pirate\n");
        writeData("locales/Pirate.yml", "general:\n  no-permission: \"&cArr, ye be not allowed!\"\n");
        String banner = start();
        // The banner prints the language name after an ANSI green escape, so the match includes
        // that escape.
        assertTrue(banner.contains("Language:  \u001B[32mPirate"), banner);

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertEquals(10, config.getInt("auto-save-inventory.interval-minutes"));
        assertEquals(5, config.getInt("death-snapshots.max-snapshots"));
        assertEquals(10, OpenInv.getInstance().getAutoSaveManager().getIntervalMinutes());
        assertEquals("Pirate", YamlConfiguration.loadConfiguration(dataFolder().resolve("messages.yml").toFile())
                .getString("language"));

        String denied = run("join Steve", "Steve: /openinv");
        // Pirate.yml defines only no-permission, and that text reaches Steve with its colour code
        // removed.
        assertTrue(denied.contains("[to Steve] Arr, ye be not allowed!"), denied);
    }

    @Test
    void updaterKeepsUserValuesAddsDefaultsAndDropsUnknownKeys() throws Exception {
        start();
        // The old file sits outside the data folder and is passed in as the target, while
        // "config.yml" names the bundled file it is merged with.
        Path file = serverFolder.resolve("old-config.yml");
        Files.writeString(file, String.join("\n",
                "storage:",
                "  type: mysql",
                "gui-settings:",
                "  inventory:",
                "    title: 'My \"title\" \\ %player%'",
                "    slots:",
                "      armor: [1, 2, 3, 4]",
                "logging:",
                "  destinations: [console, 'a, b: #c']",
                "notify:",
                "  offline-update: false",
                "custom-key: 42",
                ""));
        // The title holds quotes and a backslash, and one list entry holds a comma, a colon and a
        // hash, so the rewritten YAML must quote them for them to load back unchanged.
        ConfigUpdater.update(OpenInv.getInstance(), "config.yml", file.toFile());

        String text = Files.readString(file);
        // The rewritten file starts with the bundled header comment, so the layout and comments
        // come from the bundled file.
        assertTrue(text.startsWith("# OpenInv configuration."), text);
        YamlConfiguration merged = new YamlConfiguration();
        merged.loadFromString(text);
        assertEquals("mysql", merged.getString("storage.type"));
        // The user set storage.type, but storage.mysql.port was absent and comes from the
        // defaults.
        assertEquals(3306, merged.getInt("storage.mysql.port"));
        assertEquals("My \"title\" \\ %player%", merged.getString("gui-settings.inventory.title"));
        assertEquals(List.of(1, 2, 3, 4), merged.getIntegerList("gui-settings.inventory.slots.armor"));
        assertEquals(49, merged.getInt("gui-settings.inventory.slots.offhand"));
        assertEquals(List.of("console", "a, b: #c"), merged.getStringList("logging.destinations"));
        assertEquals(30, merged.getInt("logging.max-log-days"));
        // The user's false must stay a plain value and not be replaced by a section at the same
        // path.
        assertFalse(merged.isConfigurationSection("notify.offline-update"));
        assertFalse(merged.getBoolean("notify.offline-update"));
        // Keys that the bundled file lacks, such as custom-key, are dropped.
        assertFalse(merged.contains("custom-key"));
    }

    @Test
    void missingLanguageFallsBackToEnglish() throws Exception {
        writeData("messages.yml", "language: Klingon\n");
        String banner = start();
        // Klingon.yml does not exist, so start warns and loads English.
        assertTrue(banner.contains("Language file Klingon.yml not found! Falling back to English.yml."), banner);
        assertTrue(banner.contains("Language:  \u001B[32mEnglish"), banner);
        run("join Admin op", "join Steve", "wait 20");
        assertTrue(run("Steve: /openinv").contains("[to Steve] You don't have permission to use this command!"));

        writeData("locales/Pirate.yml", "general:\n  no-permission: \"&cArr, ye be not allowed!\"\n");
        writeData("messages.yml", "language: Pirate\n");
        run("Admin: /openinv reload");
        assertTrue(run("Steve: /openinv").contains("[to Steve] Arr, ye be not allowed!"));

        // A missing language on reload also falls back, and getLoadedLanguage reports English
        // rather than the name asked for.
        writeData("messages.yml", "language: Elvish\n");
        run("Admin: /openinv reload");
        assertTrue(run("Steve: /openinv").contains("[to Steve] You don't have permission to use this command!"));
        assertEquals("English", OpenInv.getInstance().getConfigUtils().getLoadedLanguage());
    }
}
