/*
 * A map character that combines combat stats, a replayable movement history and two static tables
 * of stacked entries shared by every instance. The effects table holds kinds 0 and 1 and the buffs
 * table holds kinds 2 and 3; each has 45 slots kept packed from index 0, with a per-slot count of
 * at most 99. addEffectEntry stacks or inserts, and the remove methods decrement, or clear and
 * compact. effectTotal and buffTotal count occupied slots for canAddEffect. addPathPoint and
 * nextPathPoint treat history as a ring buffer, and writeState and readState persist the instance
 * fields after the superclass state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameMap extends NormalNpc {

    public String unitType;

    public int level;

    /**
     * Ring buffer of x,y pairs; historyCount counts pushes and historyIndex counts pops, and both
     * keep growing without wrapping.
     */
    private int[][] history;

    public int historyCount;

    public int historyIndex;

    public static int nextId;

    public int flags;

    public boolean hasShield;

    public int life;

    public int lifeMax;


    public short attackBonus = 0;

    public int mp;

    public int maxMp;

    public boolean isDead;

    /**
     * This is static, so one table serves all instances. addEffectEntry may replace the array
     * object, so a reference taken earlier then points at the old table.
     */
    public static Item[] effects = new Item[45];

    /**
     * effectCounts[i] is the stack size for effects[i], and 0 marks an empty slot.
     */
    public static int[] effectCounts = new int[45];

    public static int effectTotal;

    public static int buffTotal;

    public static Item[] buffs = new Item[45];

    public static int[] buffCounts = new int[45];

    public int posX;

    public int critChance;

    public int evadeRate;

    public String title;

    public int exp;

    public int gold;

    /**
     * The team's money (shops, repairs, rewards); Level.saveMap saves it in the game header.
     */
    public static int money;

    public boolean wasCritical = false;

    /**
     * Set while the unit walks after the one ahead of it in the team (Level.followStep); a unit
     * that is not following stops on its target tile.
     */
    public boolean following;

    /**
     * Index of the unit's type in the Actor tables (soldierSprites/Pngs or tankSprites/Pngs).
     */
    public int typeIndex;

    /**
     * 1 keeps the team on tiles of pass type 3 (Level.isPassable) and stops the leader from bumping
     * boxes and NPCs; 0 is normal walking.
     */
    public int moveMode;

    /**
     * 1 lets the player walk onto any tile inside the map (Level.canWalk); 0 is normal.
     */
    public int clipMode;


    public final void setExp(int ex) {
        exp = ex;
    }

    public final int getExp() {
        return exp;
    }

    public static int getEffectCount(int idx) {
        // Returns the count of the first matching slot that is below 99. A stack that has reached
        // 99 is skipped, so a later slot with the same index is read instead, and with no match
        // the result is 0.
        for (int i = 0; effects != null && i < effects.length; i++) {
            if (effects[i] != null && effects[i].index == idx && effectCounts[i] < 99) {
                return effectCounts[i];
            }
        }
        return 0;
    }

    public static int getBuffCount(int idx) {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            if (buffs[i] != null && buffs[i].index == idx && buffCounts[i] < 99) {
                return buffCounts[i];
            }
        }
        return 0;
    }

    /**
     * slot must be 0 to 44. The result is true while the stack still holds entries and false once
     * the slot is emptied and later entries slide down, after which slot names the next entry.
     */
    public static boolean removeEffect(int slot) {
        if (effectCounts[slot] > 1) {
            effectCounts[slot]--;
            return true;
        }
        effectCounts[slot] = 0;
        effects[slot] = null;
        if (effectTotal > 0) {
            effectTotal--;
        }
        compact(effects, effectCounts, slot);
        return false;
    }

    public static boolean removeBuff(int slot) {
        if (buffCounts[slot] > 1) {
            buffCounts[slot]--;
            return true;
        }
        buffCounts[slot] = 0;
        buffs[slot] = null;
        if (buffTotal > 0) {
            buffTotal--;
        }
        compact(buffs, buffCounts, slot);
        return false;
    }

    // shifts all entries after the freed slot one place down
    private static int[] compact(Item[] arr, int[] counts, int slot) {
        // Keeps the remaining entries in order and packed, so the first null slot marks the end of
        // the table, which addEffectEntry relies on.
        for (int j = slot + 1; j < arr.length; j++) {
            arr[j - 1] = arr[j];
            arr[j] = null;
            counts[j - 1] = counts[j];
            counts[j] = 0;
        }
        return counts;
    }

    public static void removeEffectEntry(Item key) {
        // Kinds 0 and 1 live in effects and kinds 2 and 3 in buffs; any other kind changes
        // nothing. A match needs both index and kind to be equal, and only the first matching slot
        // is touched.
        switch (key.kind) {
            case 0:
            case 1:
                for (int i = 0; i < effects.length; i++) {
                    if (effects[i] != null && effects[i].index == key.index && key.kind == effects[i].kind) {
                        if (effectCounts[i] > 1) {
                            effectCounts[i]--;
                            return;
                        }
                        effectCounts[i] = 0;
                        effects[i] = null;
                        if (effectTotal > 0) {
                            effectTotal--;
                        }
                        compact(effects, effectCounts, i);
                        return;
                    }
                }
                return;
            case 2:
            case 3:
                for (int i = 0; i < buffs.length; i++) {
                    if (buffs[i] != null && buffs[i].index == key.index && key.kind == buffs[i].kind) {
                        if (buffCounts[i] > 1) {
                            buffCounts[i]--;
                            return;
                        }
                        buffCounts[i] = 0;
                        buffs[i] = null;
                        if (buffTotal > 0) {
                            buffTotal--;
                        }
                        compact(buffs, buffCounts, i);
                        return;
                    }
                }
                return;
        }
    }

    public static void addEffectEntry(Item key) {
        boolean done = false;
        int empty = -1;
        int slot = 0;
        switch (key.kind) {
            case 0:
            case 1:
                for (int i = 0; i < effects.length; i++) {
                    // Remembers the last slot holding a different entry whose itemName is the same
                    // object, compared with ==; the new entry will be placed right after it.
                    if (effects[i] != null && effects[i].itemName == key.itemName && effects[i].index != key.index) {
                        empty = i;
                    }
                    // A stack with the same index and kind that still has room grows by one. break
                    // leaves the scan, so empty may not have seen later slots, which does not
                    // matter because nothing is inserted.
                    if (effects[i] != null && effects[i].index == key.index && effectCounts[i] < 99 && key.kind == effects[i].kind) {
                        effectCounts[i]++;
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    // Because the table is kept packed, the first null slot lies past every
                    // occupied one. If all 45 slots are taken nothing is added, which canAddEffect
                    // lets callers check beforehand.
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] == null) {
                            slot = i;
                            effects[slot] = key;
                            effectCounts[slot]++;
                            effectTotal++;
                            done = true;
                            // move the new entry right behind the last entry sharing its name
                            if (empty != -1 && slot != -1) {
                                // Builds a new array with slots 0..empty unchanged, the new entry
                                // at empty+1, and the old entries empty+1..slot-1 shifted one
                                // place right. Example: [A,B,C,null] with a new D sharing A's name
                                // gives empty 0 and slot 3, producing [A,D,B,C].
                                Item[] tmp = new Item[effects.length];
                                System.arraycopy(effects, 0, tmp, 0, empty + 1);
                                tmp[empty + 1] = effects[slot];
                                System.arraycopy(effects, empty + 1, tmp, empty + 2, slot - empty - 1);
                                effects = tmp;
                                // The counts are rebuilt with the same moves so that each count
                                // stays beside its entry.
                                int[] tmp2 = new int[tmp.length];
                                System.arraycopy(effectCounts, 0, tmp2, 0, empty + 1);
                                tmp2[empty + 1] = effectCounts[slot];
                                System.arraycopy(effectCounts, empty + 1, tmp2, empty + 2, slot - empty - 1);
                                effectCounts = tmp2;
                            }
                            break;
                        }
                    }
                }
                return;
            case 2:
            case 3:
                for (int i = 0; i < buffs.length; i++) {
                    if (buffs[i] != null && buffs[i].itemName == key.itemName && buffs[i].index != key.index) {
                        empty = i;
                    }
                    // Unlike the effects branch, a matching stack returns at once.
                    if (buffs[i] != null && buffs[i].index == key.index && buffCounts[i] < 99 && key.kind == buffs[i].kind) {
                        buffCounts[i]++;
                        done = true;
                        return;
                    }
                }
                if (!done) {
                    for (int i = 0; i < buffs.length; i++) {
                        if (buffs[i] == null) {
                            slot = i;
                            buffs[slot] = key;
                            buffCounts[slot]++;
                            buffTotal++;
                            done = true;
                            // move the new entry right behind the last entry sharing its name
                            if (empty != -1 && slot != -1) {
                                Item[] tmp = new Item[buffs.length];
                                System.arraycopy(buffs, 0, tmp, 0, empty + 1);
                                tmp[empty + 1] = buffs[slot];
                                System.arraycopy(buffs, empty + 1, tmp, empty + 2, slot - empty - 1);
                                buffs = tmp;
                                int[] tmp2 = new int[tmp.length];
                                System.arraycopy(buffCounts, 0, tmp2, 0, empty + 1);
                                tmp2[empty + 1] = buffCounts[slot];
                                System.arraycopy(buffCounts, empty + 1, tmp2, empty + 2, slot - empty - 1);
                                buffCounts = tmp2;
                            }
                            return;
                        }
                    }
                }
                return;
        }
    }

    /**
     * Compares only the number of occupied slots with the 45-slot capacity, ignoring room left in
     * existing stacks; unknown kinds give false.
     */
    public static boolean canAddEffect(int kind) {
        switch (kind) {
            case 0:
            case 1:
                if (effectTotal < 45) {
                    return true;
                }
                break;
            case 2:
            case 3:
                if (buffTotal < 45) {
                    return true;
                }
        }
        return false;
    }

    public final void setSpeed(int x, int y) {

        // Stores into the inherited speedX and speedY, which getSpeedX and getSpeedY read back.
        // getTargetTileX and getTargetTileY read homeX and homeY, and getTargetX and getTargetY
        // read targetX and targetY.
        speedX = x;
        speedY = y;
    }

    public final int getSpeedX() {
        return speedX;
    }

    public final int getSpeedY() {

        return speedY;
    }

    public final int getTargetTileX() {

        return homeX;
    }

    public final int getTargetTileY() {

        return homeY;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    public final void addPathPoint(int x, int y) {
        // Writes at historyCount modulo the buffer length, 20 by default, so after 20 unread
        // pushes the oldest entry is overwritten: push 24, counting from 0, lands in row 4.
        history[historyCount % history.length][0] = x;
        history[historyCount % history.length][1] = y;
        historyCount++;
    }

    public final void clearPath() {
        historyIndex = 0;
        historyCount = 0;
    }

    public final int[][] getHistory() {
        return history;
    }

    public final void restoreHistory(int[][] srcHistory, int startIndex, int count) {
        // Copies row references, so afterwards the rows are shared with srcHistory; srcHistory
        // must be no longer than history or arraycopy throws.
        System.arraycopy(srcHistory, 0, history, 0, srcHistory.length);
        historyIndex = startIndex;
        historyCount = count;
    }
    
    public final boolean hasHistory() {
        // True while pushes outnumber pops.
        if (historyCount - historyIndex >= 1) {
            return true;
        }
        return false;
    }

    public final int[] nextPathPoint() {
        int[] pos = null;
        if (historyIndex < historyCount) {
            // Returns the live row rather than a copy, so a later push into the same row changes
            // it; the result is null once every pushed entry has been read.
            pos = history[historyIndex % history.length];
            historyIndex++;
        }
        return pos;
    }
    
    public final boolean hasFlag(int offset) {
        // Tests the bit at offset: flags 68, binary 1000100, has bits 2 and 6 set.
        if ((flags & 1 << offset) != 0) {
            return true;
        }
        return false;
    }

    public final void drawLabels(Graphics g, String[] stats, int x, int y) {
        int startX = x;
        // Every label advances by the width of stats[0] plus 2 pixels, whatever its own width;
        // stats needs at least six entries.
        int space = GameView.font.stringWidth(stats[0]) + 2;
        int height = GameView.font.getHeight();
        // Flags are drawn in the fixed order 6, 1, 3, 2, 5, 4, showing stats entries 4, 5, 2, 0,
        // 3, 1; anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (hasFlag(6)) {
            g.drawString(stats[4], startX, y, 20);
            startX += space;
        }
        if (hasFlag(1)) {
            g.drawString(stats[5], startX, y, 20);
            startX += space;
        }
        if (hasFlag(3)) {
            g.drawString(stats[2], startX, y, 20);
            startX += space;
        }
        if (hasFlag(2)) {
            g.drawString(stats[0], startX, y, 20);
            startX += space;
        }
        if (hasFlag(5)) {
            g.drawString(stats[3], startX, y, 20);
            startX += space;
        }
        if (hasFlag(4)) {
            g.drawString(stats[1], startX, y, 20);
        }
    }

    public final int rollDouble(int value) {
        // When the roll is at most critChance the value is doubled, so 30 becomes 60, and
        // wasCritical is set; nothing here clears it again.
        if (GameUtil.randomIntAbs(0, 100) <= critChance) {
            value = value + value;
            wasCritical = true;
        }
        return value;
    }

    public Equipment[] getChildren() {
        return null;
    }

    /**
     * A piece put on from the inventory leaves it (one off its stack).
     */
    public final void onEquip(Equipment eq) {
        removeEffectEntry(eq);
    }

    /**
     * A piece taken off goes back into the inventory.
     */
    public final void onUnequip(Equipment eq) {
        addEffectEntry(eq);
    }

    public void writeState(RecordStore dos) throws IOException {
        // After the superclass state, the order must match readState field for field: level,
        // animation, critChance, history length and pairs, the two counters, flags, hasShield,
        // isDead, exp and gold.
        super.writeState(dos);
        dos.writeInt(level);
        if (frames != null) {
            dos.writeInt(frames.getAnimation());
        } else {
            // Writes 0 when there is no sprite so that the reader still finds an int here.
            dos.writeInt(0);
        }
        dos.writeInt(critChance);
        dos.writeInt(history.length);
        for (int i = 0; i < history.length; i++) {
            dos.writeInt(history[i][0]);
            dos.writeInt(history[i][1]);
        }
        dos.writeInt(historyCount);
        dos.writeInt(historyIndex);
        dos.writeInt(flags);
        dos.writeBoolean(hasShield);
        dos.writeBoolean(isDead);
        dos.writeInt(exp);
        dos.writeInt(gold);
    }

    public void readState(RecordStore dis) throws IOException {
        super.readState(dis);
        level = dis.readInt();
        // Read even without frames, to keep the stream aligned.
        int animation = dis.readInt();
        if (frames != null) {
            frames.setAnimation(animation);
        }
        critChance = dis.readInt();
        // history is reallocated to the saved length, which may differ from the default 20.
        history = new int[dis.readInt()][2];
        for (int i = 0; i < history.length; i++) {
            history[i][0] = dis.readInt();
            history[i][1] = dis.readInt();
        }
        historyCount = dis.readInt();
        historyIndex = dis.readInt();
        flags = dis.readInt();
        hasShield = dis.readBoolean();
        isDead = dis.readBoolean();
        exp = dis.readInt();
        gold = dis.readInt();
    }

    public GameMap() {
        // 20 positions can be buffered before the oldest unread one is overwritten.
        history = new int[20][2];

        hasShield = false;

        historyCount = 0;

        historyIndex = 0;
    }

    /**
     * Empties both shared tables and resets their totals.
     */
    public static void clearEffects() {
        for (int i = 0; buffs != null && i < buffs.length; i++) {
            buffs[i] = null;
        }
        for (int i = 0; buffCounts != null && i < buffCounts.length; i++) {
            buffCounts[i] = 0;
        }
        for (int i = 0; effects != null && i < effects.length; i++) {
            effects[i] = null;
        }
        for (int i = 0; effectCounts != null && i < effectCounts.length; i++) {
            effectCounts[i] = 0;
        }
        effectTotal = 0;
        buffTotal = 0;
    }

    // kind -1 applies every slot at once
    public static void applyEffect(Equipment eq, boolean apply, boolean isSoldier, GameMap unit, int partType) {
        // kind comes from eq.partType, or from partType when eq is null; case -1 runs every setter for
        // that body type and then falls through to break.
        int kind = 0;
        if (eq == null) {
            kind = partType;
        } else {
            kind = eq.partType;
        }
        if (isSoldier) {
            // isSoldier chooses the cast: true treats unit as a Soldier with slots 1, 3 and 4, and
            // false as a Tank with slots 5 to 8. A mismatched type throws ClassCastException.
            // Example: a Tank with slot 6 calls only setShield.
            Soldier s = (Soldier) unit;
            switch (kind) {
                case -1:
                    s.setWeapon(eq, apply);
                    s.setArmor(eq, apply);
                    s.setAccessory(eq, apply);
                case 0:
                case 2:
                default:
                    break;
                case 1:
                    s.setWeapon(eq, apply);
                    break;
                case 3:
                    s.setArmor(eq, apply);
                    break;
                case 4:
                    s.setAccessory(eq, apply);
            }
        } else {
            Tank t = (Tank) unit;
            switch (kind) {
                case -1:
                    t.setWeapon(eq, apply);
                    t.setShield(eq, apply);
                    t.setAccessory(eq, apply);
                    t.setArmor(eq, apply);
                case 0:
                case 1:
                case 2:
                case 3:
                default:
                    break;
                case 5:
                    t.setWeapon(eq, apply);
                    break;
                case 6:
                    t.setShield(eq, apply);
                    break;
                case 7:
                    t.setAccessory(eq, apply);
                    break;
                case 8:
                    t.setArmor(eq, apply);
            }
        }
    }
}
