/*
 * Registry of the actor types a team can hold, filled at start-up by /regActor.s through
 * ActorRegistry. Soldier codes run from 100 to 119 and tank codes from 120 up; the sprite and
 * png tables run parallel to the code tables.
 */
package unnamed;

public final class Actor {

    public static int[] soldierIds = new int[0];

    public static String[] soldierSprites = new String[0];

    public static String[] soldierPngs = new String[0];

    public static int[] tankIds = new int[0];

    public static String[] tankSprites = new String[0];

    public static String[] tankPngs = new String[0];

    /**
     * Position of a soldier code in the registry, or -1.
     */
    public static int soldierIndex(int code) {
        for (int i = 0; i < soldierIds.length; i++) {
            if (soldierIds[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of a tank code in the registry, or -1.
     */
    public static int tankIndex(int code) {
        for (int i = 0; i < tankIds.length; i++) {
            if (tankIds[i] == code) {
                return i;
            }
        }
        return -1;
    }
}
