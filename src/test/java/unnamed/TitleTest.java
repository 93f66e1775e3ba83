package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import basic.BeginMidlet;

/**
 * The title screen through the running MIDlet (one JVM for this class). The tests run in name
 * order, each from the title menu back to it; the last one ends the MIDlet. Jobs that leave the
 * title for good (new game, name form, exit) have classes of their own, so each gets a fresh game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	static final long WAIT = 20000;

	/** A private field of the screen under test (MainScreen keeps its view state private). */
	static int intOf(final Object o, final String name) {
		return ((Number) fieldOf(o, name)).intValue();
	}

	static Object fieldOf(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static MainScreen titleScreen() {
		GameScreen2 scene = GameView.currentScene();
		return scene instanceof MainScreen ? (MainScreen) scene : null;
	}

	/** Waits until the title menu is up and takes keys; view is MainScreen.state4. */
	static MainScreen waitForView(final int view) throws InterruptedException {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				MainScreen title = titleScreen();
				return title != null && fieldOf(title, "initialized").equals(Boolean.TRUE)
						&& intOf(title, "view") == view;
			}
		}, WAIT);
		return titleScreen();
	}

	/** Starts the game if needed, skips the logo with keys and opens the menu from "press 5". */
	static MainScreen startToMenu() throws Exception {
		GameHarness.start();
		while (GameView.currentScene() instanceof GameScreen) {
			GameHarness.press("SELECT");
		}
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				MainScreen title = titleScreen();
				// the "press 5" prompt takes keys after its fifth blink tick
				return title != null && fieldOf(title, "initialized").equals(Boolean.TRUE)
						&& (intOf(title, "view") == 0 || intOf(title, "tickCounter") >= 5);
			}
		}, WAIT);
		if (intOf(titleScreen(), "view") == 2) {
			GameHarness.press("KEY_NUM5");
		}
		return waitForView(0);
	}

	/** Moves the menu to the item the script registered under indexField and chooses it. */
	static void choose(final String indexField) throws InterruptedException {
		final MainScreen title = waitForView(0);
		final int item = intOf(title, indexField);
		for (int i = 0; title.selectedOption != item && i < 10; i++) {
			final int was = title.selectedOption;
			GameHarness.press("RIGHT");
			GameHarness.waitUntil(new GameHarness.Condition() {
				public boolean holds() {
					return title.selectedOption != was;
				}
			}, WAIT);
		}
		assertEquals(item, title.selectedOption);
		GameHarness.press("SELECT");
	}

	/**
	 * Waits until the new game has run /begin.s: its main.showMap gives the new map scene frame
	 * 1201 and pushes it, and the game loop keeps running.
	 */
	static void waitForMap() throws InterruptedException {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() == BeginMidlet.world && BeginMidlet.world.frame == 1201
						&& Level.player != null;
			}
		}, WAIT);
		afterFrames(5);
	}

	@Test
	public void a_logoShowsThenEndsInTitle() throws Exception {
		GameHarness.start();
		assertTrue(GameView.currentScene() instanceof GameScreen);
		assertTrue(GameScreen.logo1 != null && GameScreen.logo2 != null && GameScreen.splashImage != null);
		// no key: the logo script runs out by itself and pushes the title (1002)
		MainScreen title = waitForView(2);
		assertNull(GameScreen.logo1);
		assertEquals(7, ((String[]) fieldOf(title, "options")).length);
	}

	@Test
	public void b_loadOpensRecordTabAndBackReturns() throws Exception {
		startToMenu();
		choose("readMsIndex");
		assertWarTab(7, 0);
	}

	@Test
	public void c_volumeOpensVolumeTabAndBackReturns() throws Exception {
		startToMenu();
		choose("volumeIndex");
		assertWarTab(7, 1);
	}

	/** The in-game menu is in front and its slide-in (state 11) has ended in state. */
	private static void assertWarTab(final int state, int tab) throws InterruptedException {
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() == BeginMidlet.appFunc && WarScreen.screenState == state;
			}
		}, WAIT);
		assertEquals(tab, BeginMidlet.appFunc.tabIndex);
		GameHarness.press("SOFT2");
		waitForView(0);
	}

	@Test
	public void d_aboutAndHelpShowTextAndBackReturns() throws Exception {
		String[] items = {"aboutIndex", "helpIndex"};
		String[] heads = {"【关于】", "【帮助】"};
		for (int i = 0; i < 2; i++) {
			startToMenu();
			choose(items[i]);
			MainScreen title = waitForView(3);
			assertTrue(((String) fieldOf(title, "synopsis")).startsWith(heads[i]));
			GameHarness.press("SOFT2");
			waitForView(0);
		}
	}

	@Test
	public void e_synopsisScrollsWithinItsLines() throws Exception {
		final MainScreen title = startToMenu();
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				BeginMidlet.loadScript("/titletest.s", title).start("longText");
			}
		});
		waitForView(3);
		int hidden = intOf(title, "textTotal") - intOf(title, "textHeight");
		assertTrue(hidden > 0);
		pressAndSettle("UP");
		assertEquals(0, intOf(title, "scrollOffset"));
		for (int i = 0; i < hidden + 2; i++) {
			pressAndSettle("DOWN");
		}
		assertEquals(hidden, intOf(title, "scrollOffset"));
		pressAndSettle("UP");
		assertEquals(hidden - 1, intOf(title, "scrollOffset"));
		GameHarness.press("SOFT2");
		waitForView(0);
	}

	/** Presses a key and waits two more game frames, so the press has surely been handled. */
	static void pressAndSettle(String key) throws InterruptedException {
		GameHarness.press(key);
		afterFrames(2);
	}

	/** Waits until the game loop has run n more frames. */
	static void afterFrames(int n) throws InterruptedException {
		final long then = GameView.frameCount + n;
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.frameCount >= then;
			}
		}, WAIT);
	}

	@Test
	public void f_moreGoesBackOrOpensTheUrlAndEnds() throws Exception {
		final Vector requested = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requested.addElement(text);
			}
		});
		startToMenu();
		choose("moreIndex");
		waitForView(4);
		GameHarness.press("SOFT2");
		waitForView(0);
		choose("moreIndex");
		waitForView(4);
		assertSame(BeginMidlet.instance, MIDletBridge.getCurrentMIDlet());
		GameHarness.press("SOFT1");
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != BeginMidlet.instance && requested.size() > 0;
			}
		}, WAIT);
		assertTrue(requested.toString(), ((String) requested.elementAt(0)).endsWith("http://localhost/"));
	}
}
