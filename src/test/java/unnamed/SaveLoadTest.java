package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Saving (Level.saveMap) and loading (event 1801, BeginMidlet.advanceLoad) in the running MIDlet;
 * the state is changed by /saveload.s through the game's own script APIs. The tests run in name
 * order in one game: the empty slot from the title, a new game saved and loaded back, a short
 * record loaded over it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

	private static boolean finished;

	/** The scripts' own handler: "hold" parks the script, "done" marks its end. */
	private static final ApiHandler HANDLER = new ApiHandler() {
		public void onResult(ApiCall call, String api) {
			if (api.equals("hold")) {
				call.setWaiting(false);
			} else if (api.equals("done")) {
				finished = true;
			}
		}
	};

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
	}

	/** Runs a function of /saveload.s on the game's thread: it parks at once and the frames go on with it. */
	private static void run(final String function) throws Exception {
		finished = false;
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				ApiCall call = BeginMidlet.loadScript("/saveload.s", HANDLER);
				call.start(function);
				call.setWaiting(true);
			}
		});
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return finished;
			}
		}, 10000);
	}

	private static void keys(String[] names, int framesEach) throws Exception {
		for (int i = 0; i < names.length; i++) {
			GameHarness.press(names[i]);
			GameHarness.frames(framesEach);
		}
	}

	/** Waits for the title screen ("请按5键开始"). */
	private static void title() throws Exception {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() instanceof MainScreen && titleReady();
			}
		}, 20000);
		GameHarness.frames(30);
	}

	/** The title's load item opens the slot list; the cursor moves down to the slot, confirm. */
	private static void loadFromTitle(int slot) throws Exception {
		title();
		keys(new String[] { "SELECT", "RIGHT", "SELECT" }, 30);
		for (int i = 0; i < slot; i++) {
			keys(new String[] { "DOWN" }, 5);
		}
		GameHarness.press("SELECT");
	}

	private static boolean titleReady() {
		try {
			return field(GameView.currentScene(), "initialized").equals(Boolean.TRUE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitForMap() throws Exception {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen2.nextState == 1 && Level.player != null && Level.instance.updatable
						&& GameView.currentScene() == Level.instance;
			}
		}, 20000);
		GameHarness.frames(10);
	}

	/**
	 * What a player can see of the world, field by field. A follower walks up to the leader after a
	 * load (linkActors), so of the soldiers only the leader's place is compared.
	 */
	private static String world() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(Level.mapName).append(' ').append(ScriptContext.loadMapScriptName);
		sb.append(" camera ").append(Level.mapView.cameraX).append(',').append(Level.mapView.cameraY);
		sb.append(" player ").append(Level.player.getExp()).append('@').append(Level.player.tileX)
				.append(',').append(Level.player.tileY);
		sb.append(" money ").append(GameMap.money).append(" route");
		for (int i = 0; i < Level.route.length; i++) {
			sb.append(' ').append(Level.route[i][0]).append(':').append(Level.route[i][1]);
		}
		for (int i = 0; i < Level.npcs.length; i++) {
			Soldier s = Level.npcs[i];
			sb.append(" | ").append(s.getExp()).append(' ').append(s.title).append(" hp ").append(s.hp3)
					.append('/').append(s.maxHp3).append(" in ").append(s.actionIndex);
			appendGear(sb, s.equips);
		}
		for (int i = 0; i < Level.tks.length; i++) {
			Tank t = Level.tks[i];
			sb.append(" | ").append(t.getExp()).append(" hp ").append(t.hp2).append('/').append(t.maxHp2)
					.append(" driver ").append(t.driverIndex).append(" at ").append(t.getX()).append(',').append(t.getY());
			appendGear(sb, t.equipment);
		}
		sb.append(" | goods");
		for (int i = 0; i < GameMap.effectTotal; i++) {
			sb.append(' ').append(GameMap.effects[i].itemName).append('x').append(GameMap.effectCounts[i]);
		}
		for (int i = 0; i < GameMap.buffTotal; i++) {
			sb.append(' ').append(GameMap.buffs[i].itemName).append('x').append(GameMap.buffCounts[i]);
		}
		sb.append(" | npcs");
		java.util.Vector npcs = (java.util.Vector) field(Level.class, null, "npcList");
		for (int i = 0; i < npcs.size(); i++) {
			NormalNpc n = (NormalNpc) npcs.elementAt(i);
			sb.append(' ').append(n.kind).append('@').append(n.getTileX()).append(',').append(n.getTileY());
		}
		sb.append(" | box1 ").append(ActorRegistry.isOpened(1)).append(" missions");
		for (int i = 0; i < WarScreen.messageIds.length; i++) {
			sb.append(' ').append(WarScreen.messageIds[i]).append(WarScreen.messageTitles[i]);
		}
		return sb.toString();
	}

	private static void appendGear(StringBuffer sb, Equipment[] gear) {
		for (int i = 0; i < gear.length; i++) {
			sb.append(' ').append(gear[i] == null ? "-" : gear[i].itemName + gear[i].level);
		}
	}

	@Test
	public void savedWorldComesBackFromTheTitle() throws Exception {
		title();
		keys(new String[] { "SELECT", "SELECT", "SELECT" }, 30);
		waitForMap();
		GameView.lastTick = 57200;
		run("play");
		GameHarness.frames(40);
		run("save");
		String saved = world();
		long time = SaveManager.loadTime((byte) 0);
		assertEquals("主角名       " + Level.npcs[0].title, SaveManager.loadInfo(0)[0]);
		assertEquals("1小时0分钟", SaveManager.loadInfo(0)[1]);

		run("spoil");
		assertNull(Level.player);
		loadFromTitle(0);
		waitForMap();
		assertEquals(saved, world());
		assertEquals(time, GameView.lastTick);
		// the map's script ran again (the NPCs above are back) and gave control back
		int x = Level.player.getX();
		keys(new String[] { "LEFT", "LEFT" }, 5);
		assertTrue(Level.player.getX() < x);
		// soldier 101 goes on with his walk and ends it
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return Level.npcs[1].mode == 0;
			}
		}, 5000);
	}

	@Test
	public void buyRecordOutlivesARestart() throws Exception {
		run("buy");
		// BuyData as it starts in a new program: its class is loaded again, over the same stores
		ClassLoader fresh = new ClassLoader(SaveLoadTest.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("unnamed.BuyData")) {
					return super.loadClass(name, resolve);
				}
				try {
					InputStream in = getParent().getResourceAsStream("unnamed/BuyData.class");
					byte[] code = new byte[in.available()];
					in.read(code);
					return defineClass(name, code, 0, code.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name);
				}
			}
		};
		Class restarted = fresh.loadClass("unnamed.BuyData");
		assertTrue(restarted != BuyData.class);
		assertEquals(new Byte((byte) 3), restarted.getField("buyPlay").get(null));
	}

	@Test
	public void emptySlotSaysNoRecord() throws Exception {
		assertNull(SaveManager.loadInfo(2)[0]);
		assertEquals(0, SaveManager.loadTime((byte) 2));
		loadFromTitle(2);
		GameHarness.frames(2);
		assertEquals("没有存档", field(BeginMidlet.appFunc, "messageText"));
		assertEquals(Boolean.TRUE, field(BeginMidlet.appFunc, "messageShown"));
		GameHarness.frames(30);
		assertTrue(GameScreen2.nextState != 3);
		// back to the title
		GameHarness.press("SOFT2");
		GameHarness.frames(30);
	}

	/** A record that ends inside the header: what was read stays, the map is shown, the game goes on. */
	@Test
	public void shortRecordEndsTheLoadNotTheGame() throws Exception {
		RecordStore store = new RecordStore();
		store.open("jb2_game1", 6);
		store.writeInt(0);
		store.writeString("/map/dawu2/dawu2.ini");
		store.writeString("/map/dawu2/load.s");
		store.writeInt(0);
		store.close();
		javax.microedition.rms.RecordStore time = javax.microedition.rms.RecordStore.openRecordStore("jb2_time1", true);
		time.addRecord(new byte[4], 0, 4);
		time.closeRecordStore();
		assertEquals(0, SaveManager.loadTime((byte) 1));
		assertTrue(ActorRegistry.isOpened(1));

		// as the record tab loads a slot
		BeginMidlet.loadStep = 0;
		BeginMidlet.getInstance().handleEvent(1801, 1, 0);
		GameScreen2.nextState = 3;
		waitForMap();
		assertEquals("/map/dawu2/dawu2.ini", Level.mapName);
		assertFalse(ActorRegistry.isOpened(1));
		long frame = GameView.frameCount;
		GameHarness.frames(10);
		assertTrue(GameView.frameCount > frame);
	}

	private static Object field(Object o, String name) throws Exception {
		return field(o.getClass(), o, name);
	}

	private static Object field(Class c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
