/*
 * Script handler "event". It runs /regActor.s, whose calls fill the Actor tables:
 *   regSoldier: reads int code, String sprite path, String png path
 *   regTank:    reads int code, String sprite path, String png path
 * It also remembers which treasure boxes (by tier) are open; that list is saved with the game.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

public final class ActorRegistry implements ApiHandler {

    /**
     * Tiers of the open boxes, as Integer.
     */
    private static Vector openBoxes = new Vector();

    public static void clearActors() {
        Actor.soldierIds = new int[0];
        Actor.soldierSprites = new String[0];
        Actor.soldierPngs = new String[0];
        Actor.tankIds = new int[0];
        Actor.tankSprites = new String[0];
        Actor.tankPngs = new String[0];
    }

    /**
     * Loads the script with this registry as its handler and starts its "main".
     */
    public static void runScript(String path) {
        ApiCall script = BeginMidlet.loadScript(path, new ActorRegistry());
        if (script != null) {
            script.start("main");
        }
    }

    public final void onResult(ApiCall call, String api) {
        if (api.equals("regSoldier")) {
            int code = call.readInt();
            String sprite = call.readString();
            String png = call.readString();
            Actor.soldierIds = append(Actor.soldierIds, code);
            Actor.soldierSprites = append(Actor.soldierSprites, sprite);
            Actor.soldierPngs = append(Actor.soldierPngs, png);
        } else if (api.equals("regTank")) {
            int code = call.readInt();
            String sprite = call.readString();
            String png = call.readString();
            Actor.tankIds = append(Actor.tankIds, code);
            Actor.tankSprites = append(Actor.tankSprites, sprite);
            Actor.tankPngs = append(Actor.tankPngs, png);
        }
    }

    private static int[] append(int[] list, int value) {
        int[] result = new int[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = value;
        return result;
    }

    private static String[] append(String[] list, String value) {
        String[] result = new String[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = value;
        return result;
    }

    /**
     * Forgets every open box, for a new game.
     */
    public static void resetState() {
        openBoxes.removeAllElements();
    }

    public static boolean isOpened(int tier) {
        return openBoxes.contains(new Integer(tier));
    }

    public static void open(int tier) {
        if (!isOpened(tier)) {
            openBoxes.addElement(new Integer(tier));
        }
    }

    public static void close(int tier) {
        openBoxes.removeElement(new Integer(tier));
    }

    public static void save(RecordStore store) throws IOException {
        store.writeInt(openBoxes.size());
        for (int i = 0; i < openBoxes.size(); i++) {
            store.writeInt(((Integer) openBoxes.elementAt(i)).intValue());
        }
    }

    public static void loadState(RecordStore store) throws IOException {
        openBoxes.removeAllElements();
        int n = store.readInt();
        for (int i = 0; i < n; i++) {
            openBoxes.addElement(new Integer(store.readInt()));
        }
    }
}
