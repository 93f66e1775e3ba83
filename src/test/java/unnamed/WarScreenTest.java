/*
 * Drives the in-game menu bar and the shops on a live game with simulated key presses, then checks
 * team, tank, inventory, money and screen state directly or through reflection on private
 * WarScreen fields. newGame leaves every test on a fresh map with the "setup" script already
 * applied. bar and open move through the menu bar, and waitState blocks until
 * WarScreen.screenState reaches the wanted screen. toast reads the current message and then waits
 * it out before the test goes on. Other functions of /warscreen.s are run on the game thread to
 * stage boarding, poverty, full bags or particular shops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import basic.BeginMidlet;

/**
 * The in-game menu (scene 1701) and the shops, played with the device keys on a new game's map.
 * Every test starts a new game through the title and gives the team the goods, money and wounds
 * of /warscreen.s "setup": soldiers 100/140 and 80/120 HP, 1000 money, soldier items 急救包 x3,
 * 解毒剂, 钢盔, 村长的信 and tank items 修理包 x2, 炮弹箱 x2, 机枪. Keys: SELECT/SOFT1 confirm, SOFT2
 * goes back, SOFT1 on the map opens the menu bar 继续 乘降 道具 改造 状态 任务 设置 退出.
 */
public class WarScreenTest {

	@Before
	public void newGame() throws Exception {
		GameHarness.start();
		// Up to ten SOFT2 presses back out of a menu an earlier test may have left open; the loop
		// ends as soon as the menu scene is no longer in front.
		for (int i = 0; i < 10 && GameView.currentScene() == BeginMidlet.appFunc; i++) {
			key("SOFT2");
		}
		// A game still in progress is quit through the bar's last item (退出) and two confirmations,
		// then the test waits up to five seconds for the player to be cleared.
		if (Level.player != null) {
			bar(7);
			key("SELECT");
			key("SELECT");
			GameHarness.waitUntil(new GameHarness.Condition() {
				public boolean holds() {
					return Level.player == null;
				}
			}, 5000);
		}
		// SELECT is pressed up to twelve times from the title, each followed by up to twenty
		// single frames, and both loops stop as soon as onMap holds.
		for (int i = 0; i < 12 && !onMap(); i++) {
			key("SELECT");
			for (int j = 0; j < 20 && !onMap(); j++) {
				GameHarness.frames(1);
			}
		}
		assertTrue("a new game reaches the map", onMap());
		// the map's music starts a few frames later and holds the game thread (keys get lost)
		waitCleared(GameView.class, null, "messagePending");
		GameHarness.frames(10);
		// setup runs last so its HP, money and items replace whatever the new game started with.
		run("setup");
	}

	private static boolean onMap() {
		// All three checks are needed: the player still exists while the menu (appFunc) is in
		// front, so the scene and input checks are what tell the map from a menu.
		return Level.player != null && GameView.currentScene() == BeginMidlet.world && BeginMidlet.world.inputEnabled;
	}

	private static void key(String name) throws Exception {
		GameHarness.press(name);
		// Two frames after each press give the game thread time to take the key before the next
		// one arrives.
		GameHarness.frames(2);
	}

	private static void keys(String names) throws Exception {
		// Splits on single spaces, so "DOWN SELECT" becomes two presses made in that order.
		String[] list = GameUtil.split(names, ' ');
		for (int i = 0; i < list.length; i++) {
			key(list[i]);
		}
	}

	/** Opens the menu bar from the map and moves to item index (wrapping left for 退出). */
	private static void bar(int index) throws Exception {
		key("SOFT1");
		// Six more frames let the bar open before the front scene is checked.
		GameHarness.frames(6);
		assertSame(BeginMidlet.appFunc, GameView.currentScene());
		// The last item (退出) is reached with a single LEFT, because the cursor wraps from the
		// first item.
		if (index == 7) {
			key("LEFT");
			return;
		}
		for (int i = 0; i < index; i++) {
			key("RIGHT");
		}
	}

	/** Opens menu item index and waits for its screen. */
	private static void open(int index, final int state) throws Exception {
		bar(index);
		key("SELECT");
		waitState(state);
	}

	private static void waitState(final int state) throws Exception {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return WarScreen.screenState == state;
			}
		}, 5000);
		// Eight frames after the state matches let the new screen settle before keys arrive.
		GameHarness.frames(8);
	}

	private static void run(final String function) throws Exception {
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				// The script is loaded anew with the MIDlet as its handler and started at the
				// named function, all on the game thread rather than the test thread.
				BeginMidlet.loadScript("/warscreen.s", BeginMidlet.instance).start(function);
			}
		});
	}

	private static Object field(Class owner, Object on, String name) throws Exception {
		// Reads a declared field, private ones included; on is null for a static field.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(on);
	}

	/** The toast on screen, or null; waits until it is gone before returning. */
	private static String toast() throws Exception {
		GameHarness.frames(2);
		// The text counts only while messageShown is true, so a messageText left over from an
		// earlier toast reads as null.
		String text = Boolean.TRUE.equals(field(WarScreen.class, BeginMidlet.appFunc, "messageShown"))
			? (String) field(WarScreen.class, BeginMidlet.appFunc, "messageText") : null;
		waitCleared(WarScreen.class, BeginMidlet.appFunc, "messageShown");
		return text;
	}

	/** Waits until a boolean field is false. */
	private static void waitCleared(final Class owner, final Object on, final String name) throws Exception {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				try {
					// Boolean.TRUE.equals also treats null as cleared, and a field that cannot be
					// read counts as cleared too, so the wait ends instead of running to its
					// timeout.
					return !Boolean.TRUE.equals(field(owner, on, name));
				} catch (Exception e) {
					return true;
				}
			}
		}, 10000);
	}

	/**
	 * items and counts are parallel arrays: the count of the first stack with this name is
	 * returned, null slots are skipped, and a missing item gives 0, so a used-up stack reads as 0.
	 */
	private static int stack(Item[] items, int[] counts, String name) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].itemName.equals(name)) {
				return counts[i];
			}
		}
		return 0;
	}

	/** Puts the leader on tank 0 (野战车) and boards it. */
	private static void boardTank() throws Exception {
		run("board");
		GameHarness.frames(5);
		// The leader's actionIndex becoming 0 is the check that he has boarded tank 0.
		assertEquals(0, Level.npcs[0].actionIndex);
	}

	@Test
	public void barContinueAndBackReturnToTheMap() throws Exception {
		// Item 0 (继续) is left with SELECT and item 3 with SOFT2; both must land back on the map.
		bar(0);
		assertEquals(0, WarScreen.screenState);
		key("SELECT");
		GameHarness.frames(10);
		assertTrue(onMap());
		bar(3);
		key("SOFT2");
		GameHarness.frames(10);
		assertTrue(onMap());
	}

	@Test
	public void boardAllThenAlightOneUnit() throws Exception {
		run("onTank");
		// 乘降 opens state 2, and SELECT on the first row sets route[0][0] to 0 and makes unit 0 the
		// driver of tank 0.
		open(1, 2);
		key("SELECT");
		GameHarness.frames(5);
		assertEquals(0, Level.route[0][0]);
		assertEquals(0, Level.tks[0].driverIndex);
		open(1, 2);
		// The second row undoes it for one unit: route[0][0] goes back to 1 and the tank is left
		// with no driver (-1).
		keys("DOWN SELECT");
		GameHarness.frames(5);
		assertEquals(1, Level.route[0][0]);
		assertEquals(-1, Level.tks[0].driverIndex);
		assertTrue(onMap());
	}

	@Test
	public void itemUsedOnASoldierHealsHim() throws Exception {
		open(2, 3);
		// The three SELECTs pick 急救包, the use action and the leader; 100 + 50 = 150 is capped at
		// the maximum of 140, and the stack drops from 3 to 2.
		keys("SELECT SELECT SELECT");
		assertEquals("单体恢复血量  50", toast());
		assertEquals(140, Level.npcs[0].hp3);
		assertEquals(2, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
	}

	@Test
	public void itemsMendTankArmourAndLoadMainGunAmmo() throws Exception {
		boardTank();
		// Armour is set to 120 and the main gun's stats[1] to 3 so each item's effect shows: 120 +
		// 100 = 220 and 3 + 10 = 13.
		Level.tks[0].hp2 = 120;
		Level.tks[0].equipment[0].stats[1] = 3;
		open(2, 3);
		// RIGHT switches to the tank item list before 修理包 is chosen, used and aimed at the tank.
		keys("RIGHT SELECT SELECT SELECT");
		assertEquals("单体恢复装甲100", toast());
		assertEquals(220, Level.tks[0].hp2);
		keys("SELECT DOWN SELECT SELECT SELECT");
		toast();
		assertEquals(13, Level.tks[0].equipment[0].stats[1]);
		assertEquals(1, stack(GameMap.buffs, GameMap.buffCounts, "炮弹箱"));
	}

	@Test
	public void discardTakesTheChosenQuantity() throws Exception {
		open(2, 3);
		// Choosing 丢弃 and pressing UP once before confirming leaves one 急救包 of three, so two are
		// discarded.
		keys("SELECT DOWN SELECT UP SELECT SELECT");
		assertEquals(1, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
		// the whole stack on the top row of a list scrolled by one (解毒剂, the second entry): the
		// list steps back and the cursor stays on the top row
		Field offset = WarScreen.class.getDeclaredField("listOffset");
		Field cursor = WarScreen.class.getDeclaredField("listCursor");
		offset.setAccessible(true);
		cursor.setAccessible(true);
		offset.setInt(BeginMidlet.appFunc, 1);
		cursor.setInt(BeginMidlet.appFunc, 0);
		// 解毒剂 is a stack of one, so discarding it empties the top row; 0 0 afterwards shows the
		// scroll stepped back.
		keys("SELECT DOWN SELECT SELECT SELECT");
		assertEquals(0, stack(GameMap.effects, GameMap.effectCounts, "解毒剂"));
		assertEquals("0 0", offset.getInt(BeginMidlet.appFunc) + " " + cursor.getInt(BeginMidlet.appFunc));
	}

	@Test
	public void upgradePaysForEveryLevelBought() throws Exception {
		// 改造 opens on state 12, and SELECT on the first soldier enters the upgrade screen (state
		// 4).
		open(3, 12);
		key("SELECT");
		waitState(4);
		// RIGHT raises the target by one level before buying, and the charge covers both levels:
		// 50 for level 1 plus 100 for level 2 leaves 1000 - 150 = 850.
		keys("SELECT RIGHT SELECT SELECT");
		Equipment gun = Level.npcs[0].equips[0];
		assertEquals(2, gun.level);
		assertEquals(1000 - 50 - 100, GameMap.money);
		assertEquals(gun.getStatsAtLevel(2)[0], gun.getStats()[0]);
		// The soldier's attack has to be recomputed from the upgraded gun; 12 + 16 is the value
		// expected after the purchase.
		assertEquals(12 + 16, Level.npcs[0].attack);
	}

	@Test
	public void statusChangesAndTakesOffEquipment() throws Exception {
		open(4, 12);
		key("SELECT");
		waitState(5);
		// In 状态 (state 5) the third row is chosen, and the second SELECT leads to state 9, where
		// SELECT puts 钢盔 on.
		keys("DOWN DOWN SELECT SELECT");
		waitState(9);
		key("SELECT");
		waitState(5);
		assertEquals("钢盔", Level.npcs[0].equips[2].itemName);
		// With 钢盔 on, the leader's maximum rises from 140 to 150.
		assertEquals(150, Level.npcs[0].maxHp3);
		// UP and SELECT pick the body slot and DOWN SELECT takes it off: the slot becomes null, 皮衣
		// returns to the item stacks and the maximum falls by 20 to 130.
		keys("UP SELECT DOWN SELECT");
		assertNull(Level.npcs[0].equips[1]);
		assertEquals(130, Level.npcs[0].maxHp3);
		assertEquals(1, stack(GameMap.effects, GameMap.effectCounts, "皮衣"));
	}

	@Test
	public void missionsShowTheCards() throws Exception {
		// KEY_NUM7 on the map goes straight to the missions screen, state 6, without the bar.
		key("KEY_NUM7");
		waitState(6);
		assertEquals("拜访村长", WarScreen.messageTitles[0]);
		key("SOFT2");
		GameHarness.frames(10);
		assertTrue(onMap());
	}

	@Test
	public void settingsSetTheVolumeAndShowTheHelp() throws Exception {
		open(6, 7);
		// The save leaves MusicPlayer with no player at all; UP UP SELECT then changes the setting
		// again and saves, and music restarts at volume level 50.
		keys("RIGHT DOWN DOWN DOWN SELECT");
		assertEquals("设置已保存", toast());
		assertNull(field(MusicPlayer.class, null, "player"));
		keys("UP UP SELECT");
		toast();
		GameHarness.frames(10);
		Player player = (Player) field(MusicPlayer.class, null, "player");
		assertNotNull("music plays again", player);
		assertEquals(Player.STARTED, player.getState());
		assertEquals(new Integer(50), field(MusicPlayer.class, null, "volLevel"));
		key("RIGHT");
		// RIGHT moves to the third tab (index 2), where the help text is shown.
		assertEquals(2, BeginMidlet.appFunc.tabIndex);
		assertTrue(WarScreen.helpText.indexOf("操作说明") >= 0);
	}

	@Test
	public void quitNoKeepsTheBarAndYesGoesToTheTitle() throws Exception {
		bar(7);
		// SELECT opens the quit prompt and DOWN SELECT answers no, keeping the bar at state 0; the
		// later SELECT SELECT answers yes and returns to the title.
		keys("SELECT DOWN SELECT");
		assertEquals(0, WarScreen.screenState);
		assertSame(BeginMidlet.appFunc, GameView.currentScene());
		keys("SELECT SELECT");
		GameHarness.frames(5);
		assertNull(Level.player);
		assertTrue(GameView.currentScene() instanceof MainScreen);
	}

	@Test
	public void merchantSellsAndBuys() throws Exception {
		// Two steps right reach the merchant; three 急救包 at 30 each cost 90 and raise the stack
		// from 3 to 6.
		keys("RIGHT RIGHT");
		GameHarness.frames(10);
		key("SELECT");
		waitState(10);
		keys("RIGHT RIGHT SELECT SELECT");
		assertEquals("购买成功", toast());
		assertEquals(1000 - 3 * 30, GameMap.money);
		assertEquals(6, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
		keys("SOFT2");
		GameHarness.frames(10);
		assertTrue(onMap());
		keys("RIGHT");
		GameHarness.frames(10);
		// In sell mode the whole stack of six goes at 15 each, half the buying price, giving 910 +
		// 90 = 1000.
		keys("DOWN DOWN DOWN SELECT");
		waitState(10);
		keys("SELECT SELECT");
		assertEquals("出售成功", toast());
		assertEquals(1000 - 90 + 6 * 15, GameMap.money);
		assertEquals(0, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
	}

	@Test
	public void refusalsOfUseDiscardAndUnequip() throws Exception {
		open(2, 3);
		// Three refusals come in turn from the soldier list: an equipment item cannot be used,
		// 村长的信 can be neither used nor discarded, and the tank list has no tank to use it on.
		keys("DOWN DOWN SELECT SELECT");
		assertEquals("道具栏不可使用装备", toast());
		keys("SOFT2 DOWN SELECT SELECT");
		assertEquals("该道具不可使用", toast());
		keys("DOWN SELECT");
		assertEquals("该道具不可丢弃", toast());
		keys("SOFT2 RIGHT SELECT SELECT");
		assertEquals("暂时无战车", toast());
		keys("SOFT2 SOFT2");
		GameHarness.frames(5);
		key("SOFT2");
		GameHarness.frames(10);
		boardTank();
		// Without a main gun, 炮弹箱 is refused and both boxes stay in the stack.
		Level.tks[0].setWeapon(null, true);
		open(2, 3);
		keys("RIGHT DOWN SELECT SELECT");
		assertEquals("战车无主炮可用", toast());
		assertEquals(2, stack(GameMap.buffs, GameMap.buffCounts, "炮弹箱"));
		keys("SOFT2 SOFT2");
		GameHarness.frames(5);
		key("SOFT2");
		GameHarness.frames(10);
		open(4, 12);
		key("SELECT");
		waitState(5);
		// The engine row of the tank's equipment cannot be taken off, so equipment[3] stays in
		// place.
		keys("RIGHT DOWN DOWN SELECT DOWN SELECT");
		assertEquals("战车引擎不可卸载", toast());
		assertNotNull(Level.tks[0].equipment[3]);
	}

	@Test
	public void upgradeCostsEveryLevelAndNeedsMoreMoney() throws Exception {
		run("poor");
		open(3, 12);
		key("SELECT");
		waitState(4);
		keys("SELECT SELECT");
		assertEquals("金钱不够", toast());
		assertEquals(0, Level.npcs[0].equips[0].level);
		assertEquals(50, GameMap.money);
		keys("SOFT2 SELECT RIGHT RIGHT");
		int[] costs = (int[]) field(WarScreen.class, BeginMidlet.appFunc, "upgradedValues");
		// upgradedValues holds cumulative costs: two RIGHTs aim at level 3, and the last entry is
		// 50 + 100 + 150 = 300.
		assertEquals(50 + 100 + 150, costs[costs.length - 1]);
	}

	@Test
	public void shopPricesMoneyRoomAndStacks() throws Exception {
		// The discount applies while the shop opens: 30 × 80 / 100 = 24 a unit, two cost 48, and
		// the price still holds after the discount is reset to 100 before buying.
		Shop.discount = 80;
		run("propShop");
		waitState(10);
		Shop.discount = 100;
		keys("RIGHT SELECT SELECT");
		toast();
		assertEquals(1000 - 2 * 24, GameMap.money);
		assertEquals(5, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
		run("poor");
		keys("RIGHT SELECT SELECT");
		assertEquals("金钱不够", toast());
		assertEquals(50, GameMap.money);
		run("full");
		keys("SELECT SELECT");
		assertEquals("物品已满", toast());
		key("SOFT2");
		GameHarness.frames(10);
		run("setup");
		run("sell");
		waitState(10);
		// part of a stack (3 - 1), then the rest: the quantity starts again at the whole stack
		keys("LEFT SELECT SELECT");
		toast();
		assertEquals(1000 + 2 * 15, GameMap.money);
		assertEquals(1, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
		keys("SELECT SELECT");
		toast();
		assertEquals(1000 + 3 * 15, GameMap.money);
		assertEquals(0, stack(GameMap.effects, GameMap.effectCounts, "急救包"));
		key("SOFT2");
		GameHarness.frames(10);
		// shop row 5 is 修理包, an empty slot, 全体炮弹箱
		run("gapShop");
		waitState(10);
		// The empty shop slot is dropped from the list, so only two items remain and 全体炮弹箱 moves
		// up to index 1.
		Item[] items = (Item[]) field(WarScreen.class, BeginMidlet.appFunc, "items");
		assertEquals(2, items.length);
		assertEquals("全体炮弹箱", items[1].itemName);
	}

	/** A towed tank (defeated, no driver) ahead of a new member: his 乘降 row still reaches him. */
	@Test
	public void boardingRowsSkipTowedTanks() throws Exception {
		Level.tks[1].applyDamage(10000, false);
		run("besideTank1");
		key("LEFT");
		GameHarness.frames(10);
		key("SELECT");
		GameHarness.frames(5);
		assertEquals(3, Level.route.length);
		run("join");
		Level.npcs[2].setPosition(Level.tks[0].getX(), Level.tks[0].getY());
		open(1, 2);
		keys("UP SELECT");
		GameHarness.frames(5);
		assertEquals(2, Level.tks[0].driverIndex);
		assertEquals(0, Level.route[3][0]);
	}
}
