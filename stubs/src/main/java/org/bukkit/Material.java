/* Stand-in for the Paper API (not Paper): the block and item types the stand-in knows, with their
 * collision shape: NONE passable, FULL cube, TALL 1.5 high (fences, walls), SLAB half a block. */
package org.bukkit;

public enum Material {
    AIR(Shape.NONE), CAVE_AIR(Shape.NONE), VOID_AIR(Shape.NONE),
    WATER(Shape.NONE), LAVA(Shape.NONE), FIRE(Shape.NONE), NETHER_PORTAL(Shape.NONE), END_PORTAL(Shape.NONE),
    END_GATEWAY(Shape.NONE), SHORT_GRASS(Shape.NONE), TALL_GRASS(Shape.NONE), POPPY(Shape.NONE),
    DANDELION(Shape.NONE), TORCH(Shape.NONE), VINE(Shape.NONE), LIGHT(Shape.NONE), BOW(Shape.NONE),
    STONE(Shape.FULL), DIRT(Shape.FULL), GRASS_BLOCK(Shape.FULL), COBBLESTONE(Shape.FULL), BEDROCK(Shape.FULL),
    SAND(Shape.FULL), GRAVEL(Shape.FULL), OAK_PLANKS(Shape.FULL), OAK_LOG(Shape.FULL), OAK_LEAVES(Shape.FULL),
    GLASS(Shape.FULL), BARRIER(Shape.FULL), MAGMA_BLOCK(Shape.FULL), CACTUS(Shape.FULL), GLOWSTONE(Shape.FULL),
    SEA_LANTERN(Shape.FULL), QUARTZ_BLOCK(Shape.FULL), GOLD_BLOCK(Shape.FULL), IRON_BLOCK(Shape.FULL),
    DIAMOND_BLOCK(Shape.FULL), EMERALD_BLOCK(Shape.FULL), OBSIDIAN(Shape.FULL), SNOW_BLOCK(Shape.FULL),
    ICE(Shape.FULL), PACKED_ICE(Shape.FULL), SLIME_BLOCK(Shape.FULL), PRISMARINE(Shape.FULL),
    END_STONE(Shape.FULL), NETHERRACK(Shape.FULL), BRICKS(Shape.FULL), STONE_BRICKS(Shape.FULL),
    SMOOTH_STONE(Shape.FULL), TERRACOTTA(Shape.FULL), AMETHYST_BLOCK(Shape.FULL),
    WHITE_CONCRETE(Shape.FULL), ORANGE_CONCRETE(Shape.FULL), MAGENTA_CONCRETE(Shape.FULL),
    LIGHT_BLUE_CONCRETE(Shape.FULL), YELLOW_CONCRETE(Shape.FULL), LIME_CONCRETE(Shape.FULL),
    PINK_CONCRETE(Shape.FULL), GRAY_CONCRETE(Shape.FULL), LIGHT_GRAY_CONCRETE(Shape.FULL),
    CYAN_CONCRETE(Shape.FULL), PURPLE_CONCRETE(Shape.FULL), BLUE_CONCRETE(Shape.FULL),
    BROWN_CONCRETE(Shape.FULL), GREEN_CONCRETE(Shape.FULL), RED_CONCRETE(Shape.FULL), BLACK_CONCRETE(Shape.FULL),
    WHITE_STAINED_GLASS(Shape.FULL), LIGHT_BLUE_STAINED_GLASS(Shape.FULL), YELLOW_STAINED_GLASS(Shape.FULL),
    LIME_STAINED_GLASS(Shape.FULL), RED_STAINED_GLASS(Shape.FULL), BLACK_STAINED_GLASS(Shape.FULL),
    WHITE_WOOL(Shape.FULL), RED_WOOL(Shape.FULL), BLUE_WOOL(Shape.FULL), BLACK_WOOL(Shape.FULL),
    OAK_FENCE(Shape.TALL), NETHER_BRICK_FENCE(Shape.TALL), COBBLESTONE_WALL(Shape.TALL),
    STONE_BRICK_WALL(Shape.TALL),
    STONE_SLAB(Shape.SLAB), OAK_SLAB(Shape.SLAB), SMOOTH_STONE_SLAB(Shape.SLAB);

    public enum Shape { NONE, FULL, TALL, SLAB }

    private final Shape shape;

    Material(Shape shape) { this.shape = shape; }

    public Shape shape() { return shape; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /** Solid blocks are the ones with a collision shape. */
    public boolean isSolid() { return shape != Shape.NONE; }
}
