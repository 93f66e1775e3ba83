/*
 * Plays the map itself with keys and with functions of /worldtest.s: walking, NPC touches and
 * messages, map changes, boxes, team and tank routes, camera control, effects, and pause and
 * resume. The tests share one running game. newGame boots it with 200 frames only the first time,
 * and later returns to the title through the toTitle script before three SELECTs start a new game.
 * run starts a fresh script call for each function and waits until ScriptManager no longer lists
 * it, so assertions made after run see everything the script did. Positions are compared as "x,y"
 * tile strings, and drawing is checked by sampling pixel colours from the harness screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import basic.BeginMidlet;

/**
 * The world (issue 5) through the running MIDlet: every test starts a new game from the title
 * (map dawu: leader 100 at (10,14) with 101 behind it, tanks 120 at (6,15) and 121 at (8,15),
 * NPC 1 at (8,10), NPC 2 at (13,16), box 1 at (12,18), door to dawu2 at (10,1)) and plays it
 * with keys; /worldtest.s moves things through the game's own script APIs.
 */
public class WorldTest {

	/**
	 * Handler passed to every loaded script; onResult does nothing with the results it receives.
	 */
	private static final ApiHandler NONE = new ApiHandler() {
		public void onResult(ApiCall call, String api) {
		}
	};

	/**
	 * Static, so only the first test in a run pays for the 200-frame boot.
	 */
	private static boolean booted;

	@Before
	public void newGame() throws Exception {
		GameHarness.start();
		if (!booted) {
			GameHarness.frames(200);
			booted = true;
		} else {
			// a test that failed may have left an effect running, which drops every scene
			waitFor(scene(Level.class));
			run("toTitle");
			// Forty frames let the title appear before the three SELECTs, each given thirty
			// frames.
			GameHarness.frames(40);
		}
		keys("SELECT SELECT SELECT", 30);
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				// The wait needs a player, a loaded map, a drawable level and that level in front,
				// so each test begins with the keys going to the map.
				return Level.player != null && Level.mapView != null && Level.instance.drawable
						&& GameView.currentScene() == Level.instance;
			}
		}, 20000);
		GameHarness.frames(5);
	}

	/** Runs a function of /worldtest.s on the game thread and waits until it has ended. */
	private static void run(final String function) throws Exception {
		// A new ApiCall for each run; the wait below looks for this very object in
		// ScriptManager.running.
		final ApiCall call = BeginMidlet.loadScript("/worldtest.s", NONE);
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				call.start(function);
			}
		});
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				// The call leaving the running set marks the script's end, including any waits
				// inside it.
				return !ScriptManager.running.contains(call);
			}
		}, 20000);
		GameHarness.frames(3);
	}

	private static void keys(String names, int framesEach) throws Exception {
		// String.split takes a regular expression; a single space splits "KEY_NUM2 KEY_NUM4" into
		// two presses.
		String[] list = names.split(" ");
		for (int i = 0; i < list.length; i++) {
			GameHarness.press(list[i]);
			GameHarness.frames(framesEach);
		}
	}

	private static void waitFor(GameHarness.Condition c) throws Exception {
		try {
			GameHarness.waitUntil(c, 20000);
		} catch (AssertionError e) {
			// If waitUntil throws an AssertionError, a new one is thrown that names the front
			// scene, the map and GameScreen2.nextState, showing where the game stopped.
			throw new AssertionError("timed out; front scene " + GameView.currentScene() + ", map "
					+ (Level.mapView == null ? null : Level.mapView.name) + ", state " + GameScreen2.nextState);
		}
	}

	private static GameHarness.Condition scene(final Class type) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return type.isInstance(GameView.currentScene());
			}
		};
	}

	private static String tile(Entity e) {
		return e.getTileX() + "," + e.getTileY();
	}

	/** Colour of the screen at the middle of a unit's body. */
	private static int colourAt(Entity e) {
		// World position minus camera gives the screen pixel, 12 pixels up from the unit's
		// position; masking with 0xffffff drops alpha so the result compares with 0xRRGGBB
		// constants.
		return GameHarness.screen().getRGB(e.getX() - Level.mapView.cameraX,
				e.getY() - Level.mapView.cameraY - 12) & 0xffffff;
	}

	@Test
	public void newGameShowsTheTeamOnTheFirstMap() throws Exception {
		assertEquals("dawu", Level.mapView.name);
		assertSame(Level.npcs[0], Level.player);
		assertEquals("10,14", tile(Level.player));
		assertEquals(2, Level.route.length);
		assertEquals(101, Level.npcs[1].getExp());
		assertEquals(2, Level.tks.length);
		// the follower (orange) stands on the leader, the NPC (magenta) and ground are drawn
		assertEquals(0xff9000, colourAt(Level.npcs[1]));
		assertEquals(0xd040d0, colourAt(Level.findNpc(1)));
		// Pixel (1,120) samples the ground.
		assertEquals(0x3a9a3a, GameHarness.screen().getRGB(1, 120) & 0xffffff);
		assertEquals("拜访村长", WarScreen.messageTitles[0]);
	}

	@Test
	public void arrowsAndDigitsWalkTheTeamAndTheCameraFollows() throws Exception {
		keys("DOWN", 10);
		int y = Level.player.getTileY();
		assertTrue(y > 14);
		// With the camera following, the leader's own sprite colour is drawn at his screen
		// position.
		assertEquals(0xd02020, colourAt(Level.player));
		keys("KEY_NUM6", 10);
		assertTrue(Level.player.getTileX() > 10);
		keys("KEY_NUM2 KEY_NUM4", 10);
		// the follower walks the leader's tiles
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !tile(Level.npcs[1]).equals("10,14");
			}
		});
		run("placeNearWall");
		keys("LEFT UP KEY_NUM4 KEY_NUM2", 8);
		// From the spot placeNearWall sets, these moves end on tile 1,1.
		assertEquals("1,1", tile(Level.player));
		run("placeFarCorner");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Level.mapView.cameraX == 80 && Level.mapView.cameraY == 80;
			}
		});
	}

	@Test
	public void bumpingAnNpcRunsItsTouchWithIconAndChoice() throws Exception {
		run("placeRightOfElder");
		// Bumping NPC 1 runs its touch: a message with a look icon, then a choice, then a second
		// message; after that the icon is cleared and the first mission's body text has changed.
		keys("LEFT", 10);
		waitFor(scene(MessageBox.class));
		assertNotNull(Level.findNpc(1).lookSprite);
		keys("SELECT", 15);
		waitFor(scene(OptionMenu.class));
		keys("SELECT", 15);
		waitFor(scene(MessageBox.class));
		keys("SELECT", 15);
		waitFor(scene(Level.class));
		assertNull(Level.findNpc(1).lookSprite);
		assertEquals("去北边的空地看看。", WarScreen.messageBodies[0]);
		keys("RIGHT", 8);
		assertTrue(Level.player.getTileX() > 9);
		// a look icon steps one frame per game frame
		final int[] steps = new int[1];
		Level.npcs[1].lookSprite = new Sprite(0, 0) {
			public void nextFrame() {
				steps[0]++;
			}
		};
		// frameCount brackets the twenty frames; one extra step is allowed for a step that lands
		// on the window's edge.
		long frame = GameView.frameCount;
		GameHarness.frames(20);
		Level.npcs[1].lookSprite = null;
		long frames = GameView.frameCount - frame;
		assertTrue(steps[0] + " steps in " + frames + " frames", steps[0] <= frames + 1);
		// a text with eleven colour tags
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				StringBuffer text = new StringBuffer();
				for (int i = 0; i < 11; i++) {
					text.append("<red>").append(i).append("</red>,");
				}
				// If the box opens and closes again, the eleven tags were handled.
				BeginMidlet.getInstance().showMessage(text.toString());
			}
		});
		waitFor(scene(MessageBox.class));
		GameHarness.frames(10);
		keys("SELECT", 15);
		waitFor(scene(Level.class));
	}

	@Test
	public void deletedMembersLeaveTheTeamOrder() throws Exception {
		// Deleting members shrinks npcs and route together and leaves unit 0 as the player.
		run("soloAgain");
		assertEquals(1, Level.npcs.length);
		assertEquals(1, Level.route.length);
		assertSame(Level.npcs[0], Level.player);
		run("threeAgain");
		// The third member is put on tank 121's position so lastBoards can board him.
		Level.npcs[2].setPosition(Level.tks[1].getX(), Level.tks[1].getY());
		run("lastBoards");
		assertEquals(2, Level.tks[1].driverIndex);
		run("drop101AndTank120");
		assertEquals(102, Level.npcs[1].getExp());
		assertEquals(1, Level.tks.length);
		// After member 101 and tank 120 are dropped, 102 moves to npcs[1] and tank 121 to tks[0];
		// the route reads 1:0 0:0 and the driver index follows to 1.
		assertEquals("1:0 0:0", Level.route[0][0] + ":" + Level.route[0][1] + " " + Level.route[1][0] + ":" + Level.route[1][1]);
		assertEquals(1, Level.tks[0].driverIndex);
		assertEquals(0, Level.npcs[1].actionIndex);
		keys("DOWN", 10);
		assertTrue(Level.player.getTileY() > 14);
	}

	@Test
	public void eventTileChangesMapAndScriptTileRunsMain() throws Exception {
		// the sign tile (10,20) shows a timed message (adviceAt), which closes by itself
		run("placeAboveSign");
		keys("DOWN", 5);
		waitFor(scene(MessageBox.class));
		// autoScroll marks the timed message, and the wait below proves it closes with no key
		// pressed.
		assertTrue(MessageBox.autoScroll);
		waitFor(scene(Level.class));
		keys("UP", 8);
		assertTrue(Level.player.getTileY() < 20);
		// tileOnDoor is run before placeBelowDoor, so the first step UP lands on a working door.
		run("tileOnDoor");
		run("placeBelowDoor");
		keys("UP", 10);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				TileMap map = Level.mapView;
				// mapNameTimer above zero shows the new map's name banner has started.
				return map != null && "dawu2".equals(map.name) && GameView.currentScene() == Level.instance
						&& Level.instance.drawable && Level.instance.mapNameTimer > 0;
			}
		});
		assertEquals("8,19", tile(Level.player));
		assertEquals("8,19", tile(Level.npcs[1]));
		assertEquals("/map/dawu2/load.s", ScriptContext.loadMapScriptName);
		// the guard comes from the object file and talks when bumped
		for (int i = 0; i < 12 && !(GameView.currentScene() instanceof MessageBox); i++) {
			keys("UP", 6);
		}
		// SELECT closes the guard's message; the step DOWN afterwards proves the team can walk
		// again.
		keys("SELECT", 15);
		waitFor(scene(Level.class));
		keys("DOWN", 8);
		assertTrue(Level.player.getTileY() > 11);
	}

	@Test
	public void boxOpensOnceAndGivesItsGoods() throws Exception {
		run("placeLeftOfBox");
		keys("RIGHT", 15);
		waitFor(scene(OptionMenu.class));
		keys("SELECT", 10);
		waitFor(scene(Level.class));
		// Box 1 is marked opened and effect 1 reaches 2; a second bump shows no menu and the count
		// stays the same.
		assertTrue(ActorRegistry.isOpened(1));
		assertEquals(2, GameMap.getEffectCount(1));
		keys("RIGHT", 15);
		assertSame(Level.instance, GameView.currentScene());
		assertEquals(2, GameMap.getEffectCount(1));
	}

	private static GameHarness.Condition camera(final int x, final int y) {
		return new GameHarness.Condition() {
			public boolean holds() {
				return Level.mapView.cameraX == x && Level.mapView.cameraY == y;
			}
		};
	}

	/** The camera stops following once the unit is this near the screen centre (Level.update). */
	private static boolean inDeadZone(Entity e) {
		// The screen centre is (128,160), and the zone is 16 pixels either side horizontally and
		// 24 vertically.
		return Math.abs(e.getX() - Level.mapView.cameraX - 128) < 16
				&& Math.abs(e.getY() - Level.mapView.cameraY - 160) < 24;
	}

	private static Object staticField(Class c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void npcAndCameraApis() throws Exception {
		run("npcs");
		// npcs sets money to 1111, adds NPC 7 at 5,5 with a look icon and speed 6000, moves NPC 1
		// to 8,12 and hides NPC 2; npcsGone removes 7 and shows 2 again.
		assertEquals(1111, GameMap.money);
		NormalNpc added = Level.findNpc(7);
		assertEquals("5,5", tile(added));
		assertNotNull(added.lookSprite);
		assertEquals(6000, added.speedX);
		assertEquals("8,12", tile(Level.findNpc(1)));
		assertFalse(Level.findNpc(2).visible);
		run("npcsGone");
		assertNull(Level.findNpc(7));
		assertTrue(Level.findNpc(2).visible);

		// the camera scrolls until tile (12,12) is centred; scripts wait meanwhile
		run("focus");
		assertTrue(camera(80, 32).holds());
		// The camera lock is released once the focus script has ended.
		assertFalse(ApiCall.lockCamera);
		run("npcView");
		assertTrue(camera(16, 48).holds());
		run("siteView");
		assertTrue(camera(0, 0).holds());
		run("playerView");
		assertTrue(inDeadZone(Level.player));
		run("window");
		assertTrue(camera(30, 40).holds());
		run("actorView");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return inDeadZone(Level.npcs[1]);
			}
		});
		// actorView follows member 1 until he is inside the dead zone, at camera speed 16000.
		assertEquals(16000, Level.cameraSpeedX);
	}

	@Test
	public void routeStringsWalkPlayerTeamAndTanks() throws Exception {
		run("teamRoute");
		// the follower gets the leader's route less one step: "U2" -> "U1"
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return tile(Level.npcs[1]).equals("10,13");
			}
		});
		// The leader's route "U2" takes him from 10,14 to 10,12.
		assertEquals("10,12", tile(Level.player));
		run("actors");
		assertEquals("10,13", tile(Level.player));
		// actors places the leader on 10,13 facing 1 with player speed 8000, moves member 1 to
		// 13,14 and gives him a look icon.
		assertEquals(1, Level.player.facing);
		assertEquals(8000, Level.playerSpeedX);
		assertEquals("13,14", tile(Level.npcs[1]));
		assertNotNull(Level.npcs[1].lookSprite);
		run("dispose");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return tile(Level.npcs[1]).equals("14,14") && Level.npcs[1].facing == 3;
			}
		});
		// "R2U0" walks two tiles and then only turns up; "R" (odd length) is refused
		run("tankRoute");
		// Tank 121 goes from 8,15 two tiles right to 10,15 and turns to facing 2, while tank 120
		// stays on 6,15.
		assertEquals("10,15", tile(Level.tks[1]));
		assertEquals(2, Level.tks[1].facing);
		assertEquals("6,15", tile(Level.tks[0]));
		// the leader in a third tank: route [[0,2],[1,1]], index 2 is into tks
		run("thirdTankLook");
		// The player is now tks[2], and the look icon is put on that tank and removed from it by
		// the two scripts.
		assertSame(Level.tks[2], Level.player);
		assertNotNull(Level.tks[2].lookSprite);
		run("thirdTankLookOff");
		assertNull(Level.tks[2].lookSprite);
	}

	@Test
	public void effectsFlashShakeAndMusic() throws Exception {
		run("flash");
		// flash starts both flashing and shaking, paints the top-left corner white and sets the
		// music path, which MusicPlayer takes up within ten frames.
		assertTrue(GameView.flashing);
		assertTrue(GameView.shaking);
		assertEquals(0xffffff, GameHarness.screen().getRGB(5, 5) & 0xffffff);
		assertEquals("/music/town.mid", GameView.musicPath);
		GameHarness.frames(10);
		assertEquals("/music/town.mid", staticField(MusicPlayer.class, "musicName"));
		run("effects");
		// after the ten transitions (odd ones close, even ones open) the map is back
		waitFor(scene(Level.class));
		assertTrue(Level.instance.drawable);
		assertFalse(GameView.flashing);
		GameHarness.frames(5);
		// After the effects no music name is left in MusicPlayer.
		assertNull(staticField(MusicPlayer.class, "musicName"));
		keys("DOWN", 8);
		assertTrue(Level.player.getTileY() > 14);
	}

	@Test
	public void mapKeysOpenMenuMissionsAndBoard() throws Exception {
		// SOFT1 opens the menu bar (state 0) and KEY_NUM7 the missions (state 6); SOFT2 returns to
		// the map from each.
		keys("SOFT1", 15);
		waitFor(scene(WarScreen.class));
		assertEquals(0, WarScreen.screenState);
		keys("SOFT2", 20);
		waitFor(scene(Level.class));
		keys("KEY_NUM7", 15);
		waitFor(scene(WarScreen.class));
		assertEquals(6, WarScreen.screenState);
		keys("SOFT2", 20);
		waitFor(scene(Level.class));
		run("placeOnTank121");
		// KEY_NUM1 next to tank 121 boards it and hides the leader; after driving UP, KEY_NUM1
		// again sets him down on x 8 in the tank's new row.
		keys("KEY_NUM1", 8);
		assertSame(Level.tks[1], Level.player);
		assertFalse(Level.npcs[0].visible);
		keys("UP", 10);
		final int y = Level.tks[1].getTileY();
		assertTrue(y < 15);
		keys("KEY_NUM1", 8);
		assertSame(Level.npcs[0], Level.player);
		assertEquals("8," + y, tile(Level.npcs[0]));
	}

	@Test
	public void boardingAlightingAndTowing() throws Exception {
		run("board");
		assertEquals(1, GameMap.money);
		assertSame(Level.tks[1], Level.player);
		assertEquals(0, Level.tks[1].driverIndex);
		run("alight");
		assertEquals(11, GameMap.money);
		assertSame(Level.npcs[0], Level.player);
		run("boardAndAllOff");
		assertSame(Level.npcs[0], Level.player);
		assertEquals(-1, Level.tks[1].driverIndex);
		// a wrecked, empty tank under the leader offers a tow
		Level.tks[0].defeated = true;
		run("placeRightOfTank120");
		keys("LEFT", 10);
		waitFor(scene(OptionMenu.class));
		GameHarness.screenshot("/tmp/world-tow.png");
		keys("SELECT", 10);
		waitFor(scene(Level.class));
		assertEquals(3, Level.route.length);
		assertEquals(0, Level.route[2][0]);
		assertTrue(Level.tks[0].inTeam);
		keys("RIGHT", 10);
		// Walking right must drag the towed tank off 6,15; cut then removes it, and the route goes
		// back to two entries.
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !tile(Level.tks[0]).equals("6,15");
			}
		});
		run("cut");
		assertEquals(2, Level.route.length);
		assertFalse(Level.tks[0].inTeam);
	}

	@Test
	public void gameGoesOnAfterAnInterruption() throws Exception {
		// pauseApp and startApp are reached by reflection with access forced on, then called the
		// way a device would call them.
		Method pause = BeginMidlet.class.getDeclaredMethod("pauseApp", new Class[0]);
		Method start = BeginMidlet.class.getDeclaredMethod("startApp", new Class[0]);
		pause.setAccessible(true);
		start.setAccessible(true);
		pause.invoke(BeginMidlet.instance, new Object[0]);
		assertTrue(BeginMidlet.paused);
		start.invoke(BeginMidlet.instance, new Object[0]);
		assertNotNull(BeginMidlet.instance.selectForm2);
		// On resume a selectForm2 with frame 2001 is shown; SELECT dismisses it, and walking DOWN
		// proves the map takes keys again.
		assertEquals(2001, BeginMidlet.instance.selectForm2.frame);
		GameHarness.frames(12);
		GameHarness.screenshot("/tmp/world-continue.png");
		keys("SELECT", 10);
		assertNull(BeginMidlet.instance.selectForm2);
		keys("DOWN", 10);
		assertTrue(Level.player.getTileY() > 14);
	}

	@Test
	public void walkabilityFollowsTileFlagsAndPassTypes() throws Exception {
		final boolean[] seen = new boolean[9];
		// canWalk is called on the game thread; nine slots hold eight probes before boarding and
		// one after.
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				seen[0] = Level.canWalk(10, 14); // road
				seen[1] = Level.canWalk(0, 5); // wall (layer 1)
				seen[2] = Level.canWalk(4, 5); // water (layer 0)
				seen[3] = Level.canWalk(15, 12); // bridge, pass type 1: soldiers on foot
				seen[4] = Level.canWalk(2, 22); // rough, pass type 2: tanks only
				seen[5] = Level.canWalk(8, 10); // NPC 1
				seen[6] = Level.canWalk(12, 18); // box 1
				seen[7] = Level.canWalk(-1, 3); // off the map
			}
		});
		assertEquals("true false false true false false false false",
				seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[3] + " " + seen[4] + " " + seen[5] + " "
						+ seen[6] + " " + seen[7]);
		// board puts the leader in a tank, so the same bridge tile is probed again for a team with
		// a tank.
		run("board");
		GameHarness.onGameThread(new Runnable() {
			public void run() {
				seen[8] = Level.canWalk(15, 12);
			}
		});
		// a tank in the team may not cross the bridge; the player is told why
		assertFalse(seen[8]);
		waitFor(scene(MessageBox.class));
	}
}
