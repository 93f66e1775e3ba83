/*
 * Loads an item's fields by index from one of two databases, each opened on first use and chosen
 * by kind (0 root, 2 chapter), and applies an item's effect to a soldier, a tank or the team
 * through static helpers. Root rows carry an extra subAction column that chapter rows lack. The
 * serializers mirror this: read and write cover every field, while the compact pair skips
 * subAction, so each reader must be paired with its own writer.
 */
package unnamed;

import java.io.IOException;

public final class Prop extends Item {

    /** Effect power. */
    private int power;
    /** Area-of-effect radius. */
    private int radius;
    /** Sub-type code. */
    public int subType;
    /** Action to apply on use (root items). */
    public int subAction;
    /** Effect amount. */
    public int amount;
    /** Target type code. */
    public int targetKind;
    /** Effect scope (0 = single, 1 = all). */
    public int scope;

    /** Root database of items (rdaoju). */
    public static Database rootPropDb = null;
    /** Chapter database of items (chdaoju). */
    public static Database chapterPropDb = null;

    public Prop(int index) {
        this.index = index;
    }

    public Prop() {
    }

    /**
     * Reads the row whose key is index in decimal and parses its columns into fields; column 0 is
     * not read. Kinds other than 0 and 2 leave every field as it was, and a non-numeric cell
     * throws NumberFormatException.
     */
    public final void load() {
        String[] obj;
        if(kind == 2) {
            // Opens the chapter database on first use; it stays open until closeDb(0).
            if(chapterPropDb == null) {
                openChapterDb();
            }

            obj = chapterPropDb.getRow(index+"");
            itemName = obj[1];
            stock = Integer.parseInt(obj[2]);
            subType = Integer.parseInt(obj[3]);
            amount = Integer.parseInt(obj[4]);
            power = Integer.parseInt(obj[5]);
            targetKind = Integer.parseInt(obj[6]);
            scope = Integer.parseInt(obj[7]);
            radius = Integer.parseInt(obj[8]);
            infoText = obj[9];
            // Chapter records apply the shop discount to price, as root records do.
            price = Integer.parseInt(obj[10]) * Shop.discount / 100;
            count = Integer.parseInt(obj[11]);
            partType = Integer.parseInt(obj[12]);
            rarity = Integer.parseInt(obj[13]);
        } else if(kind == 0) {
            if(rootPropDb == null) {
                openRootDb();
            }

            obj = rootPropDb.getRow(index+"");
            itemName = obj[1];
            stock = Integer.parseInt(obj[2]);
            subType = Integer.parseInt(obj[3]);
            // Root rows hold subAction in column 4, so every later column sits one place right of
            // the chapter layout.
            subAction = Integer.parseInt(obj[4]);
            amount = Integer.parseInt(obj[5]);
            power = Integer.parseInt(obj[6]);
            targetKind = Integer.parseInt(obj[7]);
            scope = Integer.parseInt(obj[8]);
            radius = Integer.parseInt(obj[9]);
            infoText = obj[10];
            // Integer division truncates: base 15 at discount 80 gives 1200 / 100 = 12.
            price = Integer.parseInt(obj[11]) * Shop.discount / 100;
            count = Integer.parseInt(obj[12]);
            partType = Integer.parseInt(obj[13]);
            rarity = Integer.parseInt(obj[14]);
            // Root items whose stock is 2 always target kind 3, whatever their row says.
            if(stock == 2) {
                targetKind = 3;
            }

        }
    }

    /**
     * On failure the trace is printed and the field stays null, so the next call tries again.
     */
    public static void openRootDb() {
        if(rootPropDb == null) {
            try {
                rootPropDb = Database.open("/data/rdaoju.db");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void openChapterDb() {
        if(chapterPropDb == null) {
            try {
                chapterPropDb = Database.open("/data/chdaoju.db");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 0 closes the chapter database, 1 the root one; other values close nothing. A closed database
     * is reopened by the next load that needs it.
     */
    public static void closeDb(int newKind) {
        switch(newKind) {
            case 0:
                if(chapterPropDb != null) {
                    chapterPropDb.close();
                    chapterPropDb = null;
                }
                break;
            case 1:
                if(rootPropDb != null) {
                    rootPropDb.close();
                    rootPropDb = null;
                }
        }

    }

    /**
     * Stock 0 changes hp by amount, for every entry of Level.npcs when scope is 1, else for the
     * given soldier. Stock 1 clears one status bit picked by subType and calls decreaseBlock;
     * other subtypes and stocks do nothing.
     */
    public static void applyEffect(Soldier soldier, Prop prop) {
        if(prop.stock == 0 && prop.scope == 1) {
            for(int i = 0; i < Level.npcs.length; ++i) {
                Level.npcs[i].changeHp(prop.amount);
            }

        } else if(prop.stock == 0) {
            soldier.changeHp(prop.amount);
        } else if(prop.stock == 1) {
            switch(prop.subType) {
                case 1:
                case 2:
                case 7:
                case 8:
                default:
                    break;
                case 3:
                    break;
                case 4:
                    // -17 is every bit but 16, so this clears the bit worth 16; -33 and -65 clear
                    // 32 and 64 the same way.
                    soldier.flags &= -17;
                    soldier.decreaseBlock();
                    break;
                case 5:
                    soldier.flags &= -33;
                    soldier.decreaseBlock();
                    break;
                case 6:
                    soldier.flags &= -65;
                    soldier.decreaseBlock();
            }
        }

    }

    /**
     * Adds amount to stats[1] and clamps it between 0 and the base value: base 50, current 40,
     * amount 20 gives 50; amount -50 gives 0.
     */
    public static void reloadEquipment(Equipment equipment, Prop prop) {
        int[] tmp = equipment.getBaseStats();
        equipment.stats[1] += prop.amount;
        if(equipment.stats[1] > tmp[1]) {
            equipment.stats[1] = tmp[1];
        }

        if(equipment.stats[1] < 0) {
            equipment.stats[1] = 0;
        }

    }

    /**
     * Branches are tried in order: targetKind 2 reloads equipment[0] (every team tank when scope
     * is 1), otherwise subAction 0 changes hp (team rows of type 0 when scope is 1), otherwise
     * subAction 1 to 3 clears a status bit and unlocks. tank must be non-null on every path, since
     * hp2 is clamped at the end.
     */
    public static void applyItem(Tank tank, Prop prop) {
        int i;
        if(prop.targetKind == 2 && prop.scope == 1) {
            for(i = 0; i < Level.tks.length; ++i) {
                // Only tanks marked inTeam are reloaded; each records the amount and is flagged
                // changed.
                if(Level.tks[i].inTeam == true) {
                    reloadEquipment(Level.tks[i].equipment[0], prop);
                    Level.tks[i].lastHpChange = prop.amount;
                    Level.tks[i].changed = true;
                }
            }

        } else if(prop.targetKind == 2 && prop.scope == 0) {
            reloadEquipment(tank.equipment[0], prop);
            tank.lastHpChange = prop.amount;
            tank.changed = true;
        } else if(prop.scope == 1 && prop.subAction == 0) {
            for(i = 0; i < Level.route.length; ++i) {
                // Type 0 rows name a tank; other row types are skipped.
                switch(Level.route[i][0]) {
                    case 0:
                        // Index 1 of each action row is the tank index in Level.tks.
                        Level.tks[Level.route[i][1]].changeHp(prop.amount);
                    case 1:
                    default:
                }
            }

        } else if(prop.subAction == 0) {
            tank.changeHp(prop.amount);
        } else if(prop.subAction != 0) {
            switch(prop.subAction) {
                case 1:
                    // -3, -5 and -9 clear the bits worth 2, 4 and 8.
                    tank.flags &= -3;
                    tank.unlock();
                    break;
                case 2:
                    tank.flags &= -5;
                    tank.unlock();
                    break;
                case 3:
                    tank.flags &= -9;
                    tank.unlock();
            }
        }

        // Only the given tank is clamped, even after a team-wide change.
        if(tank.hp2 > tank.maxHp2) {
            tank.hp2 = tank.maxHp2;
        }

    }

    /**
     * Full format, same field order as write; price comes back as stored, already discounted, and
     * is not recomputed.
     */
    public final void read(RecordStore iRs) throws IOException {
        kind = iRs.readShort();
        index = iRs.readShort();
        itemName = iRs.readString();
        stock = iRs.readShort();
        subType = iRs.readShort();
        subAction = iRs.readShort();
        amount = iRs.readShort();
        power = iRs.readShort();
        targetKind = iRs.readShort();
        scope = iRs.readShort();
        radius = iRs.readShort();
        infoText = iRs.readString();
        price = iRs.readShort();
        count = iRs.readShort();
        partType = iRs.readShort();
        rarity = iRs.readShort();
    }

    /**
     * Writes every field, subAction included, each number as a 16-bit short.
     */
    public final void write(RecordStore oRs) throws IOException {
        oRs.writeShort(kind);
        oRs.writeShort(index);
        oRs.writeString(itemName);
        oRs.writeShort(stock);
        oRs.writeShort(subType);
        oRs.writeShort(subAction);
        oRs.writeShort(amount);
        oRs.writeShort(power);
        oRs.writeShort(targetKind);
        oRs.writeShort(scope);
        oRs.writeShort(radius);
        oRs.writeString(infoText);
        oRs.writeShort(price);
        oRs.writeShort(count);
        oRs.writeShort(partType);
        oRs.writeShort(rarity);
    }

    /**
     * Pairs only with writeCompact; subAction is not read and keeps its current value.
     */
    public final void readCompact(RecordStore iRs) throws IOException {
        kind = iRs.readShort();
        index = iRs.readShort();
        itemName = iRs.readString();
        stock = iRs.readShort();
        subType = iRs.readShort();
        amount = iRs.readShort();
        power = iRs.readShort();
        targetKind = iRs.readShort();
        scope = iRs.readShort();
        radius = iRs.readShort();
        infoText = iRs.readString();
        price = iRs.readShort();
        count = iRs.readShort();
        partType = iRs.readShort();
        rarity = iRs.readShort();
    }

    /**
     * Same layout as write without subAction.
     */
    public final void writeCompact(RecordStore oRs) throws IOException {
        oRs.writeShort(kind);
        oRs.writeShort(index);
        oRs.writeString(itemName);
        oRs.writeShort(stock);
        oRs.writeShort(subType);
        oRs.writeShort(amount);
        oRs.writeShort(power);
        oRs.writeShort(targetKind);
        oRs.writeShort(scope);
        oRs.writeShort(radius);
        oRs.writeString(infoText);
        oRs.writeShort(price);
        oRs.writeShort(count);
        oRs.writeShort(partType);
        oRs.writeShort(rarity);
    }
}
