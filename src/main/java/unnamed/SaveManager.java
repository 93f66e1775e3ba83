/*
 * Save slots. Each slot has three record stores: "jb2_info"+slot holds the two summary lines
 * shown in the slot list, "jb2_time"+slot the play time, and "jb2_game"+slot the game, which
 * Level.saveMap writes and BeginMidlet.advanceLoad reads. After the header those two write and
 * read the parts below in this order, each write* paired with the load* beside it:
 *   writeActors / loadActors      team order (route) and soldiers
 *   writeTanks / loadTanks        tanks
 *   writeItems / loadItems        both inventories
 *   writeSpeed / loadSpeed        walking speed of the player
 *   writeShield / loadShield      the encounter shield flag
 *   writeMessages / loadMessages  the mission log
 * (The open boxes are saved first, by ActorRegistry.save.) The purchase record lives apart in
 * "jb2_buy".
 */
package unnamed;

import java.io.IOException;

public final class SaveManager implements ApiHandler {

    /**
     * The store being written or read.
     */
    public static RecordStore recordStore;

    /**
     * The map script restarted by a load.
     */
    public static ApiCall callback;

    /**
     * The map script restarted by a load has this handler; it serves no call of its own.
     */
    public final void onResult(ApiCall call, String api) {
    }

    /**
     * The two summary lines of a slot; both null for an empty slot.
     */
    public static String[] loadInfo(int slot) {
        String[] info = new String[2];
        RecordStore store = new RecordStore();
        if (store.open("jb2_info" + slot, 1)) {
            try {
                info[0] = store.readString();
                info[1] = store.readString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            store.close();
        }
        return info;
    }

    public static void saveInfo(String[] info, int slot) {
        RecordStore store = new RecordStore();
        RecordStore.delete("jb2_info" + slot);
        store.open("jb2_info" + slot, 6);
        try {
            store.writeString(info[0]);
            store.writeString(info[1]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        store.close();
    }

    /**
     * Play time of a slot in frames, or 0.
     */
    public static long loadTime(byte slot) {
        long time = 0;
        RecordStore store = new RecordStore();
        if (store.open("jb2_time" + slot, 1)) {
            try {
                time = store.readLong();
            } catch (IOException e) {
                e.printStackTrace();
            }
            store.close();
        }
        return time;
    }

    public static void saveBuyRecord(byte[] records) {
        RecordStore store = new RecordStore();
        RecordStore.delete("jb2_buy");
        store.open("jb2_buy", 6);
        try {
            store.writeInt(records.length);
            for (int i = 0; i < records.length; i++) {
                store.writeByte(records[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        store.close();
    }

    /**
     * The saved purchase record, or six zeros when there is none.
     */
    public static byte[] loadBuyRecord() {
        byte[] records = new byte[6];
        RecordStore store = new RecordStore();
        if (store.open("jb2_buy", 1)) {
            try {
                records = new byte[store.readInt()];
                for (int i = 0; i < records.length; i++) {
                    records[i] = store.readByte();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            store.close();
        }
        return records;
    }

    /**
     * route, then each soldier: role, kind, type index, team flags and its own state.
     */
    public static void writeActors(RecordStore store) throws IOException {
        store.writeInt(Level.route.length);
        for (int i = 0; i < Level.route.length; i++) {
            store.writeInt(Level.route[i][0]);
            store.writeInt(Level.route[i][1]);
        }
        store.writeInt(Level.npcs.length);
        for (int i = 0; i < Level.npcs.length; i++) {
            Soldier s = Level.npcs[i];
            store.writeInt(s.roleId);
            writeUnitHead(store, s);
            s.writeState(store);
        }
    }

    /**
     * A soldier riding a tank (actionIndex not -1) gets no body sprite, as when it boarded.
     */
    public static void loadActors(RecordStore store) throws IOException {
        Level.route = new int[store.readInt()][2];
        for (int i = 0; i < Level.route.length; i++) {
            Level.route[i][0] = store.readInt();
            Level.route[i][1] = store.readInt();
        }
        Level.npcs = new Soldier[store.readInt()];
        for (int i = 0; i < Level.npcs.length; i++) {
            Soldier s = new Soldier(store.readInt());
            s.npcType = 1;
            readUnitHead(store, s);
            s.frames = ImageLoader.getCachedSprite(Actor.soldierSprites[s.typeIndex],
                    Actor.soldierPngs[s.typeIndex]);
            s.readState(store);
            if (s.actionIndex != -1) {
                s.frames = null;
            }
            Level.npcs[i] = s;
        }
    }

    /**
     * The tank count (0 when there are none), then each tank like a soldier.
     */
    public static void writeTanks(RecordStore store) throws IOException {
        if (Level.tks == null) {
            store.writeInt(0);
            return;
        }
        store.writeInt(Level.tks.length);
        for (int i = 0; i < Level.tks.length; i++) {
            Tank t = Level.tks[i];
            writeUnitHead(store, t);
            t.writeState(store);
        }
    }

    public static void loadTanks(RecordStore store) throws IOException {
        int n = store.readInt();
        Level.tks = null;
        if (n == 0) {
            return;
        }
        Level.tks = new Tank[n];
        for (int i = 0; i < n; i++) {
            Tank t = new Tank(1);
            t.npcType = 2;
            readUnitHead(store, t);
            t.frames = ImageLoader.getCachedSprite(Actor.tankSprites[t.typeIndex],
                    Actor.tankPngs[t.typeIndex]);
            t.readState(store);
            Level.tks[i] = t;
        }
    }

    /**
     * What a soldier and a tank both keep beside their own state: kind, type index, team flags.
     */
    private static void writeUnitHead(RecordStore store, GameMap unit) throws IOException {
        store.writeInt(unit.kind);
        store.writeInt(unit.typeIndex);
        store.writeBoolean(unit.following);
        store.writeBoolean(unit.inTeam);
    }

    private static void readUnitHead(RecordStore store, GameMap unit) throws IOException {
        unit.kind = store.readInt();
        unit.typeIndex = store.readInt();
        unit.following = store.readBoolean();
        unit.inTeam = store.readBoolean();
    }

    public static void writeItems(RecordStore store) throws IOException {
        writeItemList(store, GameMap.effects, GameMap.effectCounts);
        writeItemList(store, GameMap.buffs, GameMap.buffCounts);
    }

    /**
     * The lists are packed from slot 0, so only the filled slots are written: stack size, kind,
     * then a prop's own data or a gear's level and data.
     */
    private static void writeItemList(RecordStore store, Item[] items, int[] counts)
            throws IOException {
        int n = 0;
        while (n < items.length && items[n] != null) {
            n++;
        }
        store.writeInt(n);
        for (int i = 0; i < n; i++) {
            store.writeInt(counts[i]);
            store.writeInt(items[i].kind);
            if (items[i] instanceof Prop) {
                ((Prop) items[i]).write(store);
            } else {
                store.writeInt(((Equipment) items[i]).level);
                ((Equipment) items[i]).writeData(store);
            }
        }
    }

    public static void loadItems(RecordStore store) throws IOException {
        GameMap.effects = new Item[45];
        GameMap.effectCounts = new int[45];
        GameMap.effectTotal = readItemList(store, GameMap.effects, GameMap.effectCounts);
        GameMap.buffs = new Item[45];
        GameMap.buffCounts = new int[45];
        GameMap.buffTotal = readItemList(store, GameMap.buffs, GameMap.buffCounts);
    }

    private static int readItemList(RecordStore store, Item[] items, int[] counts)
            throws IOException {
        int n = store.readInt();
        for (int i = 0; i < n; i++) {
            counts[i] = store.readInt();
            int kind = store.readInt();
            if (kind == 0 || kind == 2) {
                Prop prop = new Prop();
                prop.read(store);
                items[i] = prop;
            } else {
                Equipment equipment = new Equipment();
                equipment.level = store.readInt();
                equipment.readData(store);
                items[i] = equipment;
            }
        }
        return n;
    }

    public static void writeSpeed(RecordStore store) throws IOException {
        store.writeInt(Level.playerSpeedX);
        store.writeInt(Level.playerSpeedY);
    }

    public static void loadSpeed(RecordStore store) throws IOException {
        Level.playerSpeedX = store.readInt();
        Level.playerSpeedY = store.readInt();
    }

    public static void writeShield(RecordStore store) throws IOException {
        store.writeBoolean(Level.shieldEnabled);
    }

    public static void loadShield(RecordStore store) throws IOException {
        Level.shieldEnabled = store.readBoolean();
    }

    /**
     * messageCount, then every entry of the log: id, title, body.
     */
    public static void writeMessages(RecordStore store) throws IOException {
        int n = WarScreen.messageIds == null ? 0 : WarScreen.messageIds.length;
        store.writeInt(WarScreen.messageCount);
        store.writeInt(n);
        for (int i = 0; i < n; i++) {
            store.writeInt(WarScreen.messageIds[i]);
            store.writeString(WarScreen.messageTitles[i]);
            store.writeString(WarScreen.messageBodies[i]);
        }
    }

    public static void loadMessages(RecordStore store) throws IOException {
        WarScreen.messageCount = store.readInt();
        int n = store.readInt();
        WarScreen.messageIds = null;
        WarScreen.messageTitles = null;
        WarScreen.messageBodies = null;
        if (n == 0) {
            return;
        }
        WarScreen.messageIds = new int[n];
        WarScreen.messageTitles = new String[n];
        WarScreen.messageBodies = new String[n];
        for (int i = 0; i < n; i++) {
            WarScreen.messageIds[i] = store.readInt();
            WarScreen.messageTitles[i] = store.readString();
            WarScreen.messageBodies[i] = store.readString();
        }
    }
}
