/** The game's constant tables, shared by GameCanvas and Actor2. */
public interface Renderable {
    /** Offsets in 1/256 px of an enemy's damage number from its position and box middle. */
    int[] hitOffsetX = {-1280, 0, 1280, -768};
    /**
     * Read at the same index as hitOffsetX: entry 1 is 0 px across and 3 px up (-768 / 256).
     */
    int[] hitOffsetY = {0, -768, -256, -1280};
    /** What pickups of type 34 add: actions 0-5 to health, 7-9 to energy (6 is unused). */
    int[] effectIds = {10, 20, 50, 100, 200, 500, 0, 10, 20, 50};
    /** Skill slots 0-4: [0..4] the price in bonus points, [5..9] the lowest player level. */
    int[] prices = {100, 200, 400, 800, 1600, 1, 3, 5, 8, 12};
    /** Items 0-6: shop price, starting count, and what using one adds. */
    int[] itemPrices = {50, 150, 50, 150, 500, 500, 300};
    /**
     * Same item order as itemPrices: items 4-6 start with none.
     */
    int[] startItemCounts = {3, 1, 3, 1, 0, 0, 0};
    /**
     * Item 0 costs 50 and adds 50; items 1, 3 and 6 add 0 by this table.
     */
    int[] itemEffects = {50, 0, 30, 0, 20, 10, 0};
}
