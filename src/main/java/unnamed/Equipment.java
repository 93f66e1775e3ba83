/*
 * A piece of gear with an upgrade level from 0 to 9. The gear tables give each level its own row
 * of six stats followed by the cost of reaching that level; stats holds the live values (a main
 * gun's ammo, stats[1], is used up and refilled). What each stat means depends on partType:
 * weapon attack, hit, speed, range; clothes and armour HP, defence, evasion; main gun attack,
 * ammo, -, hit, range code; sub-gun and missile attack, -, -, hit, target code; engine armour,
 * defence, -, -, speed, attack rate.
 */
package unnamed;

import java.io.IOException;

public final class Equipment extends Item {

    /**
     * The open gear table, or null.
     */
    public static Database database;

    /**
     * Which table database holds: 0 tank gear, 1 soldier gear.
     */
    private static int databaseType;

    public int level;

    /**
     * 2 means a broken engine, which stops the tank.
     */
    public int status;

    /**
     * Live values, laid out as a level row.
     */
    public int[] stats;

    /**
     * One row per level: six stats and then the cost.
     */
    public int[][] values;

    private int savedLevel;

    private int[] savedStats;

    public Equipment(int index) {
        this.index = index;
    }

    public Equipment() {
    }

    /**
     * 0 opens the tank gear table and 1 the soldier gear table. A failure is only printed.
     */
    public static void openDb(int type) {
        if (database != null && databaseType == type) {
            return;
        }
        closeDb();
        try {
            database = Database.open(type == 0 ? "/data/chzhuangbei.db" : "/data/rzhuangbei.db");
            databaseType = type;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeDb() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Fills the item from the row of its id in the table of its kind (3 tank gear, otherwise
     * soldier gear), opening that table if needed. The shop discount applies to the price.
     */
    public final void load() {
        openDb(kind == 3 ? 0 : 1);
        String[] row = database.getRow(index + "");
        itemName = row[1];
        partType = Integer.parseInt(row[2]);
        price = Integer.parseInt(row[3]) * Shop.discount / 100;
        count = Integer.parseInt(row[4]);
        infoText = row[5];
        values = new int[10][7];
        int column = 6;
        for (int l = 0; l < values.length; l++) {
            for (int s = 0; s < values[l].length; s++) {
                values[l][s] = Integer.parseInt(row[column++]);
            }
        }
        stats = copy(values[level]);
    }

    private static int[] copy(int[] source) {
        int[] result = new int[source.length];
        System.arraycopy(source, 0, result, 0, source.length);
        return result;
    }

    public final int[] getStats() {
        return stats;
    }

    /**
     * The row of the current level, cost last.
     */
    public final int[] getBaseStats() {
        return values[level];
    }

    public final int[] getStatsAtLevel(int atLevel) {
        return values[atLevel];
    }

    /**
     * true moves the item to newLevel (at most 9) with that level's values; false puts back the
     * level and live values held before the last true call.
     */
    public final void applyUpgrade(boolean apply, short newLevel) {
        if (apply) {
            savedLevel = level;
            savedStats = stats;
            level = Math.min(newLevel, 9);
            stats = copy(values[level]);
        } else {
            level = savedLevel;
            stats = savedStats;
        }
    }

    /**
     * The level table is shared, the live values are copied.
     */
    public final void copyTo(Equipment target) {
        target.kind = kind;
        target.index = index;
        target.itemName = itemName;
        target.infoText = infoText;
        target.price = price;
        target.count = count;
        target.buyLock = buyLock;
        target.partType = partType;
        target.level = level;
        target.status = status;
        target.values = values;
        target.stats = copy(stats);
    }

    /**
     * Everything but level, which the owner writes itself; readData must read the same order.
     */
    public final void writeData(RecordStore store) throws IOException {
        store.writeInt(kind);
        store.writeInt(index);
        store.writeString(itemName);
        store.writeString(infoText);
        store.writeInt(price);
        store.writeInt(count);
        store.writeInt(buyLock);
        store.writeInt(partType);
        store.writeInt(status);
        for (int l = 0; l < values.length; l++) {
            for (int s = 0; s < values[l].length; s++) {
                store.writeInt(values[l][s]);
            }
        }
        for (int s = 0; s < stats.length; s++) {
            store.writeInt(stats[s]);
        }
    }

    public final void readData(RecordStore store) throws IOException {
        kind = store.readInt();
        index = store.readInt();
        itemName = store.readString();
        infoText = store.readString();
        price = store.readInt();
        count = store.readInt();
        buyLock = store.readInt();
        partType = store.readInt();
        status = store.readInt();
        values = new int[10][7];
        for (int l = 0; l < values.length; l++) {
            for (int s = 0; s < values[l].length; s++) {
                values[l][s] = store.readInt();
            }
        }
        stats = new int[7];
        for (int s = 0; s < stats.length; s++) {
            stats[s] = store.readInt();
        }
    }
}
