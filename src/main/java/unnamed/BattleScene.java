/*
 * The battle scene (event 1601). The script call main.enterBattleBy and Level's random encounter
 * set the statics, then BeginMidlet pushes it; when it ends it must call
 * midlet.handleEvent(1201, option, 0). For now only its members are declared; the battle itself
 * is still to be written.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen2 {

    // 1 = random encounter: a loss with option 0 ends the game
    public static int stageFlags;

    public static boolean randomMode;

    public static String backgroundId;

    public static boolean canBoard;

    public static boolean canEscape;

    public static int stageNumber;

    // enemy ids given by the script, the last one given in slot 0
    public static int[] defaultEnemyIds;

    // /data/EnemyLayout.db, opened once by Level
    public static Database resourceLoader;

    // 6 = the battle was won
    public int state3;

    public static void syncSprites() {
    }

    public final void resetBattle() {
    }

    public final void release() {
    }

    public final void paint(Graphics g) {
    }

    public final void update() {
    }

    public final void reset() {
    }

    public final void updateLoading() {
    }
}
