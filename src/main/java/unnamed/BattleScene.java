/*
 * The battle scene (event 1601). The script call main.enterBattleBy and Level's random encounter
 * set the statics, then BeginMidlet pushes it and calls resetBattle. The enemies are Fighters from
 * /data/fighter.db (random mode: the EnemyLayout.db row of the current map; scripted mode:
 * defaultEnemyIds). The team is Level.route: a soldier on foot fights alone, a crewed tank fights
 * with its guns while canBoard is set (its crew steps out when it is destroyed); an uncrewed tank
 * stays out. Each living member picks an action (attack, item, escape while canEscape) and a
 * target with the keys; after the last one, every living enemy strikes. When one side is all dead
 * (or the team escapes) a key press ends it with midlet.handleEvent(1201, option, 0).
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
    public static Database enemyLayoutDb;

    // 0 choose an action, 1 choose a target, 2 choose an item, 4 lost, 5 escaped, 6 won
    public int state3;

    private static final int UP = 8200, DOWN = 16896, LEFT = 32800, RIGHT = 65664, OK = 393280, BACK = 524288;

    // team member i: men[i] fights on foot unless tanks[i] (the tank it drives) is set
    Soldier[] men;
    Tank[] tanks;
    Fighter[] enemies;
    private String[] enemyNames;
    // the member choosing now, the cursor of the open list, the items it lists
    int actor;
    private int cursor;
    private Item[] items;
    private int[] itemSlots;
    // option passed with event 1201
    int option;
    private String[] log = new String[6];

    public final void resetBattle() {
        try {
            if (Fighter.unitDatabase == null) {
                Fighter.unitDatabase = Database.open("/data/fighter.db");
                Fighter.skillDatabase = Database.open("/data/skill.db");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int[] ids = defaultEnemyIds;
        if (randomMode) {
            // the map's row lists the unit numbers that may appear; one to three of them come
            String[] maps = (String[]) enemyLayoutDb.getColumn(1);
            int row = 0;
            while (!maps[row].equals(Level.mapView.name)) {
                row++;
            }
            String[] cells = enemyLayoutDb.getRow(row);
            int kinds = 0;
            while (kinds + 2 < cells.length && Integer.parseInt(cells[kinds + 2]) > 0) {
                kinds++;
            }
            ids = new int[GameUtil.randomIntAbs(1, 3)];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(cells[2 + GameUtil.randomInt(0, kinds)]);
            }
        }
        enemies = new Fighter[ids.length];
        enemyNames = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            enemies[i] = new Fighter(ids[i]);
            enemyNames[i] = Fighter.unitDatabase.getRow(ids[i] - 1)[1];
        }
        int n = Level.route.length;
        men = new Soldier[n];
        tanks = new Tank[n];
        for (int i = 0; i < n; i++) {
            if (Level.route[i][0] == 1) {
                men[i] = Level.npcs[Level.route[i][1]];
            } else {
                Tank tk = Level.tks[Level.route[i][1]];
                if (tk.driverIndex != -1) {
                    men[i] = Level.npcs[tk.driverIndex];
                    if (canBoard && !tk.defeated) {
                        tanks[i] = tk;
                    }
                }
            }
        }
        for (int i = 0; i < log.length; i++) {
            log[i] = null;
        }
        say(randomMode ? "遇到敌人!" : "战斗开始!");
        state3 = 0;
        cursor = 0;
        actor = -1;
        nextActor();
    }

    public final void release() {
        men = null;
        tanks = null;
        enemies = null;
        enemyNames = null;
        items = null;
        Fighter.unitDatabase.close();
        Fighter.skillDatabase.close();
        Fighter.unitDatabase = null;
        Fighter.skillDatabase = null;
    }

    /**
     * Called after the battle has closed: the crew of a tank destroyed in it steps out, leaving
     * the wreck on the map to be towed.
     */
    public static void syncSprites() {
        for (int i = 0; i < Level.route.length; i++) {
            if (Level.route[i][0] == 0) {
                Tank tk = Level.tks[Level.route[i][1]];
                if (tk.defeated && tk.driverIndex != -1) {
                    Level.dismountTank(Level.route[i][1], tk.driverIndex, i, true);
                }
            }
        }
        Level.rebuildSprites();
    }

    boolean alive(int i) {
        return tanks[i] != null ? !tanks[i].defeated : men[i] != null && !men[i].dead;
    }

    private String name(int i) {
        return tanks[i] != null ? tanks[i].title : men[i].title;
    }

    private void say(String line) {
        System.arraycopy(log, 1, log, 0, log.length - 1);
        log[log.length - 1] = line;
    }

    // moves the cursor by step to the next living enemy (from -1 with step 1: the first one)
    private void nextTarget(int step) {
        do {
            cursor = (cursor + step + enemies.length) % enemies.length;
        } while (enemies[cursor].dead);
    }

    /**
     * The player side hits enemy f: a tank fires its main gun while it has ammunition, else its
     * second gun; a soldier uses his attack. Fighter.tryAttack decides the hit, taking the
     * enemy's speed as its chance to dodge (speed / evasionDivisor percent).
     */
    void attack(int i, int target) {
        Fighter f = enemies[target];
        int value = men[i].attack;
        if (tanks[i] != null) {
            Equipment[] gun = tanks[i].equipment;
            if (gun[0] != null && gun[0].stats[1] > 0) {
                gun[0].stats[1]--;
                value = gun[0].stats[0];
            } else {
                value = gun[1] != null ? gun[1].stats[0] : 0;
            }
        }
        if (f.tryAttack(value, f.speed, false)) {
            say(name(i) + "攻击" + enemyNames[target] + " -" + (-f.lastDamage) + (f.dead ? " 打倒了!" : ""));
        } else {
            say(name(i) + "攻击" + enemyNames[target] + " 未命中");
        }
    }

    /**
     * Enemy f strikes with a random choice of plain attack or one of its skills (a chosen skill
     * is made ready, which also packs status 1 into the attack). A ready attack hits every
     * living member, another one a random member. Soldiers dodge through Soldier.receiveAttack;
     * tanks take every hit through Tank.receiveAttack.
     */
    void enemyAct(int e) {
        Fighter f = enemies[e];
        f.activeSkill = GameUtil.randomIntAbs(-1, 2);
        if (f.activeSkill >= 0 && f.skillTable[f.activeSkill][0] > 0) {
            f.skillTable[f.activeSkill][6] = 1;
        } else {
            f.activeSkill = -1;
        }
        int value = f.getAttackValue();
        boolean all = f.isSkillReady();
        int one = GameUtil.randomInt(0, men.length);
        for (int i = 0; i < men.length; i++) {
            int j = (one + i) % men.length;
            if (!alive(j)) {
                continue;
            }
            if (tanks[j] != null) {
                tanks[j].receiveAttack(value);
                say(enemyNames[e] + "攻击" + name(j) + " -" + (-tanks[j].lastHpChange));
                if (tanks[j].defeated) {
                    say(name(j) + "被击毁, " + men[j].title + "下车");
                    tanks[j] = null;
                }
            } else if (men[j].receiveAttack(value, f)) {
                say(enemyNames[e] + "攻击" + men[j].title + " -" + (-men[j].lastDamage) + (men[j].dead ? " 倒下了!" : ""));
            } else {
                say(men[j].title + "躲开了" + enemyNames[e] + "的攻击");
            }
            if (!all) {
                break;
            }
        }
        if (f.activeSkill >= 0) {
            f.skillTable[f.activeSkill][6] = 0;
        }
    }

    /**
     * Hands the turn to the next living member; after the last one every living enemy strikes and
     * the first living member starts the next round. Ends the battle when a side is all dead.
     */
    void nextActor() {
        if (checkEnd()) {
            return;
        }
        do {
            if (++actor >= men.length) {
                for (int e = 0; e < enemies.length && !checkEnd(); e++) {
                    if (!enemies[e].dead) {
                        enemyAct(e);
                    }
                }
                if (checkEnd()) {
                    return;
                }
                actor = 0;
            }
        } while (!alive(actor));
        state3 = 0;
        cursor = 0;
    }

    // won when every enemy is dead, lost when every member is; a loss on a stage flagged 1 is
    // final (option 0), any other loss returns to the map (option 1)
    boolean checkEnd() {
        int left = 0;
        for (int e = 0; e < enemies.length; e++) {
            if (!enemies[e].dead) {
                left++;
            }
        }
        if (left == 0) {
            state3 = 6;
            option = 0;
            return true;
        }
        for (int i = 0; i < men.length; i++) {
            if (alive(i)) {
                return false;
            }
        }
        state3 = 4;
        option = stageFlags == 1 ? 0 : 1;
        return true;
    }

    // the member's usable items: soldier props (kind 0) on foot, tank props (kind 2) in a tank
    private void listItems() {
        Item[] table = tanks[actor] != null ? GameMap.buffs : GameMap.effects;
        int kind = tanks[actor] != null ? 2 : 0;
        int n = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].kind == kind) {
                n++;
            }
        }
        items = new Item[n];
        itemSlots = new int[n];
        n = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].kind == kind) {
                itemSlots[n] = i;
                items[n++] = table[i];
            }
        }
    }

    // the acting member uses the item on itself (or on everyone, as the item says); one is used up
    private void useItem(int k) {
        Prop prop = (Prop) items[k];
        if (tanks[actor] != null) {
            Prop.applyItem(tanks[actor], prop);
            GameMap.removeBuff(itemSlots[k]);
        } else {
            Prop.applyEffect(men[actor], prop);
            GameMap.removeEffect(itemSlots[k]);
        }
        say(name(actor) + "使用了" + prop.itemName);
    }

    private String[] actions() {
        return canEscape ? new String[] { "攻击", "道具", "逃跑" } : new String[] { "攻击", "道具" };
    }

    /**
     * Keys: up/down (or left/right) move the cursor, OK chooses, the right soft key goes back to
     * the action list. Once the battle is over, OK leaves it.
     */
    public final void handleInput() {
        if (state3 >= 4) {
            if (KeyState.isPressed(OK)) {
                midlet.handleEvent(1201, option, 0);
            }
            return;
        }
        int n = state3 == 0 ? actions().length : state3 == 2 ? items.length : 0;
        if (KeyState.isPressed(UP | LEFT)) {
            if (state3 == 1) {
                nextTarget(-1);
            } else {
                cursor = (cursor + n - 1) % n;
            }
        } else if (KeyState.isPressed(DOWN | RIGHT)) {
            if (state3 == 1) {
                nextTarget(1);
            } else {
                cursor = (cursor + 1) % n;
            }
        } else if (KeyState.isPressed(BACK)) {
            state3 = 0;
            cursor = 0;
        } else if (KeyState.isPressed(OK)) {
            choose();
        }
    }

    private void choose() {
        if (state3 == 1) {
            attack(actor, cursor);
            nextActor();
        } else if (state3 == 2) {
            useItem(cursor);
            nextActor();
        } else if (cursor == 0) {
            state3 = 1;
            cursor = -1;
            nextTarget(1);
        } else if (cursor == 1) {
            listItems();
            if (items.length == 0) {
                say("没有可用的道具");
            } else {
                state3 = 2;
                cursor = 0;
            }
        } else {
            state3 = 5;
            option = 1;
        }
    }

    public final void paint(Graphics g) {
        int w = GameView.screenWidth;
        int h = GameView.fontHeight;
        g.setColor(0x101828);
        g.fillRect(0, 0, w, GameView.screenHeight);
        // enemies: a box each (grey once dead) with name and HP, the target marked
        for (int e = 0; e < enemies.length; e++) {
            int x = 8 + e * 78;
            g.setColor(enemies[e].dead ? 0x505050 : 0xB03030);
            g.fillRect(x + 14, 8, 40, 40);
            if (state3 == 1 && cursor == e) {
                g.setColor(0xFFFF00);
                g.drawRect(x + 12, 6, 43, 43);
            }
            g.setColor(0xFFFFFF);
            g.drawString(enemyNames[e], x, 52, Graphics.TOP | Graphics.LEFT);
            g.drawString("HP " + enemies[e].hp, x, 52 + h, Graphics.TOP | Graphics.LEFT);
        }
        // team: one line each, the acting member marked
        int y = 60 + 2 * h;
        for (int i = 0; i < men.length; i++) {
            if (men[i] == null) {
                continue;
            }
            g.setColor(!alive(i) ? 0x808080 : i == actor && state3 < 4 ? 0xFFFF00 : 0x80FF80);
            g.fillRect(4, y + 2, 10, h - 4);
            String line = tanks[i] != null
                    ? tanks[i].title + "(" + men[i].title + ") 装甲" + tanks[i].hp2 + "/" + tanks[i].maxHp2
                            + (tanks[i].equipment[0] != null ? " 弹" + tanks[i].equipment[0].stats[1] : "")
                    : men[i].title + " HP" + men[i].hp3 + "/" + men[i].maxHp3;
            g.drawString(line, 18, y, Graphics.TOP | Graphics.LEFT);
            y += h;
        }
        // the last lines of the battle log
        y += 4;
        g.setColor(0xC0C0C0);
        for (int i = 0; i < log.length; i++) {
            if (log[i] != null) {
                g.drawString(log[i], 4, y, Graphics.TOP | Graphics.LEFT);
                y += h;
            }
        }
        // the open list, or how to go on
        y = GameView.screenHeight - 4 * h - 6;
        g.setColor(0x203060);
        g.fillRect(0, y - 2, w, GameView.screenHeight - y + 2);
        g.setColor(0xFFFFFF);
        if (state3 >= 4) {
            g.drawString(state3 == 6 ? "胜利! 按确定继续" : state3 == 5 ? "逃离了战斗, 按确定继续" : "战败... 按确定继续",
                    4, y, Graphics.TOP | Graphics.LEFT);
        } else if (state3 == 1) {
            g.drawString(name(actor) + ": 选择目标", 4, y, Graphics.TOP | Graphics.LEFT);
        } else {
            String[] list = actions();
            if (state3 == 2) {
                list = new String[items.length];
                for (int k = 0; k < items.length; k++) {
                    list[k] = items[k].itemName + " x" + (tanks[actor] != null ? GameMap.buffCounts : GameMap.effectCounts)[itemSlots[k]];
                }
            }
            g.drawString(name(actor) + ":", 4, y, Graphics.TOP | Graphics.LEFT);
            int first = Math.max(0, cursor - 2);
            for (int k = first; k < list.length && k < first + 3; k++) {
                g.drawString((k == cursor ? "> " : "  ") + list[k], 16, y + (k - first + 1) * h, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void update() {
    }

    public final void updateLoading() {
    }
}
