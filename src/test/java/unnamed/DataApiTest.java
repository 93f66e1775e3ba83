package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import basic.BeginMidlet;

/**
 * The script APIs on the game data, run from /dataapi.s in the running MIDlet through the handlers
 * the program registers ("main" = BeginMidlet, "map" = Level).
 */
public class DataApiTest {

	private static final Vector log = new Vector();

	/** The scripts' own handler: keeps what "log" is given. */
	private static final ApiHandler RECORDER = new ApiHandler() {
		public void onResult(ApiCall call, String api) {
			if (api.equals("log")) {
				log.addElement(call.readString());
			}
		}
	};

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	/** A fresh team for every test, as a new game starts it (Level.clearAll), built by "setup". */
	@Before
	public void newTeam() throws Exception {
		Level.clearAll();
		run("setup");
	}

	/** Runs one function of /dataapi.s and returns what it logged, space separated. */
	private static String run(final String function) throws Exception {
		log.removeAllElements();
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				BeginMidlet.loadScript("/dataapi.s", RECORDER).start(function);
			}
		});
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < log.size(); i++) {
			sb.append(i == 0 ? "" : " ").append(log.elementAt(i));
		}
		return sb.toString();
	}

	@Test
	public void moneyJob() throws Exception {
		assertEquals("257", run("money"));
		assertEquals(257, GameMap.money);
	}

	@Test
	public void moneyIsClampedTo0And9999999() throws Exception {
		assertEquals("max max zero", run("clamps"));
	}

	@Test
	public void goodsJob() throws Exception {
		assertEquals("2 2 have space 0", run("goods"));
	}

	@Test
	public void inventoryHolds45StacksOf99() throws Exception {
		assertEquals("full tank side free not added full stacks not counted", run("limits"));
		assertEquals("new stack of 1", run("fullRemove"));
	}

	@Test
	public void missionsJob() throws Exception {
		run("missions");
		assertEquals(1, WarScreen.messageIds.length);
		assertEquals(7, WarScreen.messageIds[0]);
		assertEquals("支线完成", WarScreen.messageTitles[0]);
		assertEquals("零件已够", WarScreen.messageBodies[0]);
		run("missionsAgain");
		assertEquals(1, WarScreen.messageCount);
		assertEquals(9, WarScreen.messageIds[0]);
		assertEquals("找到工厂", WarScreen.messageBodies[0]);
	}

	@Test
	public void buyFlagIsStoredInTheBuyRecord() throws Exception {
		assertEquals("0 1", run("buy"));
		assertEquals(1, SaveManager.loadBuyRecord()[5]);
	}

	@Test
	public void teamJob() throws Exception {
		// appendTkActor gives each new tank its own index as id.
		assertEquals(0, Level.tks[0].kind);
		assertEquals(1, Level.tks[1].kind);
		Tank tank = Level.tks[1];
		// What a lost battle leaves: armour down, defeated, burning, a broken engine.
		tank.hp2 = 90;
		tank.defeated = true;
		tank.flags = 1 << 2;
		tank.equipment[3].status = 2;
		assertEquals("drive tank dead repair 70 repaired 101 dead heal 16 all killed revived", run("team"));
		assertEquals(300, tank.hp2);
		assertEquals(0, tank.flags);
		assertEquals(0, tank.equipment[3].status);
	}

	@Test
	public void equipmentJob() throws Exception {
		assertEquals("helmet on missile on a tank has a missile can upgrade lv 2 helmet off helmet back all off guns off engine off engine back", run("equip"));
		// refitted on a tank with no armour left, the engine gives full armour
		assertEquals(Level.tks[1].maxHp2, Level.tks[1].hp2);
	}

	@Test
	public void eachPartGoesToItsSlotAndTheOldOneBackToTheInventory() throws Exception {
		run("slots");
		Soldier s = Level.npcs[1];
		Tank t = Level.tks[1];
		assertEquals(2, s.equips[0].index);
		assertEquals(5, s.equips[1].index);
		assertEquals(null, s.equips[2]);
		assertEquals(2, t.equipment[0].index);
		assertEquals(11, t.equipment[3].index);
		// The replaced rifle, jacket and engine and the goggles taken off are back, the worn ones gone.
		assertEquals(1, GameMap.getEffectCount(1));
		assertEquals(1, GameMap.getEffectCount(4));
		assertEquals(1, GameMap.getEffectCount(8));
		assertEquals(0, GameMap.getEffectCount(2));
		assertEquals(1, GameMap.getBuffCount(1));
		assertEquals(1, GameMap.getBuffCount(10));
		assertEquals(0, GameMap.getBuffCount(11));
		// The V12 raised the tank's armour from 300 to 450.
		assertEquals(450, t.maxHp2);
		// the attack total holds the first gun, swapped for the 105, and the other weapon slots
		int attack = 0;
		for (int i = 0; i < 3; i++) {
			attack += t.equipment[i] == null ? 0 : t.equipment[i].getBaseStats()[1];
		}
		Field total = Tank.class.getDeclaredField("totalAttack");
		total.setAccessible(true);
		assertEquals(attack, total.getInt(t));
	}

	@Test
	public void mainGunComparisonFillsEveryRow() throws Exception {
		WarScreen menu = BeginMidlet.appFunc;
		Equipment gun = Level.tks[1].equipment[0];
		set(menu, "selectedPart", gun);
		set(menu, "partValues", null);
		set(menu, "partLabels", null);
		Method prepare = WarScreen.class.getDeclaredMethod("prepareParts", new Class[] { Equipment.class });
		prepare.setAccessible(true);
		prepare.invoke(menu, new Object[] { gun });
		String[] equipped = (String[]) get(menu, "partValues");
		String[] candidate = (String[]) get(menu, "partLabels");
		for (int i = 0; i < 4; i++) {
			assertEquals(candidate[i], equipped[i]);
		}
	}

	@Test
	public void upgradeCostsTheSumOfTheLevelsBoughtAndUpdateLvIsFree() throws Exception {
		WarScreen menu = BeginMidlet.appFunc;
		set(menu, "partSlots", Level.tks[1].equipment);
		set(menu, "partCursor", new Integer(0));
		set(menu, "repairLevel", new Byte((byte) 3));
		Method build = WarScreen.class.getDeclaredMethod("buildSlotArrays", new Class[0]);
		build.setAccessible(true);
		build.invoke(menu, new Object[0]);
		int[] upgraded = (int[]) get(menu, "upgradedValues");
		// 75 gun, levels 1 to 3: 200 + 400 + 600.
		assertEquals(1200, upgraded[upgraded.length - 1]);
		GameMap.money = 1000;
		run("upgrade");
		assertEquals(3, Level.tks[1].equipment[0].level);
		assertEquals(1000, GameMap.money);
	}

	private static Field field(String name) throws Exception {
		Field f = WarScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void set(Object o, String name, Object value) throws Exception {
		field(name).set(o, value);
	}

	private static Object get(Object o, String name) throws Exception {
		return field(name).get(o);
	}
}
