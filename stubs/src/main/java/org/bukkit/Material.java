// Stand-in for the Bukkit API: org.bukkit.Material, only the constants the plug-in and the stand-in console use.
package org.bukkit;

public enum Material {
    AIR,
    // ordinary blocks and items
    STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, TORCH, REDSTONE_TORCH, CHEST, ENDER_CHEST, BARRIER,
    GREEN_WOOL, WHITE_WOOL, ARMOR_STAND, PAPER, ARROW, BREAD, APPLE, COAL, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT,
    STICK, BOOK, ENDER_PEARL, TOTEM_OF_UNDYING, BUNDLE, SHIELD, BOW,
    // tools and weapons
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, DIAMOND_SWORD, IRON_PICKAXE, DIAMOND_PICKAXE,
    // armour
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    // panes
    BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, ORANGE_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
    // shulker boxes
    SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX,
    YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX,
    CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX,
    RED_SHULKER_BOX, BLACK_SHULKER_BOX;

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != AIR;
    }

    public boolean isBlock() {
        switch (this) {
            case STONE: case DIRT: case COBBLESTONE: case OAK_LOG: case OAK_PLANKS: case SAND: case GLASS: case TORCH:
            case REDSTONE_TORCH: case CHEST: case ENDER_CHEST: case BARRIER: case GREEN_WOOL: case WHITE_WOOL:
                return true;
            default:
                return name().endsWith("_GLASS_PANE") || name().endsWith("SHULKER_BOX");
        }
    }

    public int getMaxStackSize() {
        String n = name();
        if (this == AIR) return 0;
        if (n.endsWith("SHULKER_BOX") || n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || this == BUNDLE
                || this == SHIELD || this == BOW || this == TOTEM_OF_UNDYING) return 1;
        if (this == ENDER_PEARL || this == ARMOR_STAND) return 16;
        return 64;
    }

    /** The constant with that name (case-insensitive), or null. */
    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            // Case is ignored here; Bukkit's getMaterial looks up the exact constant name, so
            // "stone" gives null there.
            return valueOf(name.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        // Null gives null here, where Bukkit throws IllegalArgumentException; Bukkit also turns
        // whitespace runs into one underscore and drops other non-word characters.
        return name == null ? null : getMaterial(name.trim().replace(' ', '_').replace("minecraft:", ""));
    }
}
