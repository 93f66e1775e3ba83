package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Battles (scene 1601). The rules on their own first (they set Level's team directly), then, in
 * name order, the three ways into a battle through the running MIDlet, each from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	private static final int OK = 131072, DOWN = 16384;

	@BeforeClass
	public static void tables() throws Exception {
		Fighter.unitDatabase = Database.open("/data/fighter.db");
		Fighter.skillDatabase = Database.open("/data/skill.db");
	}

	private static Soldier soldier() {
		Soldier s = new Soldier(100);
		s.setExp(100);
		s.loadAttributes();
		return s;
	}

	/** A scripted battle of one soldier against the given units, as enterBattleBy sets it up. */
	private static BattleScene battle(Soldier s, int[] enemyIds, int flags) {
		Level.npcs = new Soldier[] { s };
		Level.route = new int[][] { { 1, 0 } };
		BattleScene.randomMode = false;
		BattleScene.canEscape = false;
		BattleScene.stageFlags = flags;
		BattleScene.defaultEnemyIds = enemyIds;
		BattleScene b = new BattleScene();
		b.resetBattle();
		return b;
	}

	private static void key(BattleScene b, int mask) {
		KeyState.pressedKeys = mask;
		b.handleInput();
	}

	@Test
	public void packedAttackCarriesDamageAndStatus() {
		Fighter turret = new Fighter(3);
		turret.activeSkill = -1;
		// plain attack 30, status from the row's column 10
		assertEquals(0x0100001E, turret.getAttackValue());
		turret.activeSkill = 0;
		turret.skillTable[0][6] = 1;
		// skill 2 (200 percent) on attack 30, ready flag packed as status 1
		assertEquals(0x0100003C, turret.getAttackValue());

		Fighter bandit = new Fighter(2);
		assertTrue(bandit.tryAttack(turret.getAttackValue(), 0, false));
		assertEquals(150 - (60 - 10), bandit.hp);
		assertEquals(1 << 1, bandit.statusFlags);
		// defence above the damage leaves a 1-9 graze
		bandit.tryAttack(5, 0, false);
		assertTrue(bandit.lastDamage <= -1 && bandit.lastDamage >= -9);

		Tank tank = new Tank(1);
		tank.setExp(120);
		tank.loadAttributes();
		int hp = tank.hp2;
		assertTrue(tank.receiveAttack(0x00000050));
		assertEquals(hp - (0x50 - tank.getDefense()), tank.hp2);
	}

	@Test
	public void hitAndMiss() {
		Fighter dog = new Fighter(1);
		// a dodge chance of accuracy / divisor = 100 percent always misses, 0 always hits
		assertFalse(dog.tryAttack(40, 200, false));
		assertEquals(60, dog.hp);
		assertEquals(0, dog.lastDamage);
		assertTrue(dog.tryAttack(40, 0, false));
		assertEquals(60 - 35, dog.hp);

		Soldier s = soldier();
		int hp = s.hp3;
		s.agility = 200;
		assertFalse(s.receiveAttack(dog.getAttackValue(), dog));
		assertEquals(hp, s.hp3);
		s.agility = -200;
		assertTrue(s.receiveAttack(dog.getAttackValue(), dog));
		assertTrue(s.hp3 < hp);
	}

	@Test
	public void battleEndsWhenOneSideIsAllDead() {
		// the soldier picks "attack", then the only target, and fells the dog: won
		Soldier s = soldier();
		BattleScene b = battle(s, new int[] { 1 }, 1);
		b.enemies[0].speed = 0;
		s.attack = 999;
		key(b, OK);
		assertEquals(1, b.state3);
		key(b, OK);
		assertTrue(b.enemies[0].dead);
		assertEquals(6, b.state3);

		// two bandits: felling one goes on, the enemies strike back and kill the soldier: lost
		s = soldier();
		s.hp3 = 1;
		s.agility = -200;
		b = battle(s, new int[] { 2, 2 }, 1);
		b.enemies[0].speed = 0;
		s.attack = 999;
		key(b, OK);
		key(b, OK);
		assertTrue(b.enemies[0].dead);
		assertTrue(s.dead);
		assertEquals(4, b.state3);
		// a loss on a stage flagged 1 is final (option 0); on other stages it returns to the map
		assertEquals(0, b.option);
		s = soldier();
		s.hp3 = 1;
		s.agility = -200;
		b = battle(s, new int[] { 2 }, 0);
		key(b, OK);
		key(b, DOWN);
		key(b, OK);
		assertEquals(4, b.state3);
		assertEquals(1, b.option);
	}

	// ---- through the running MIDlet ----

	private static boolean booted;

	private static void newGame() throws Exception {
		GameHarness.start();
		if (!booted) {
			GameHarness.frames(200);
			booted = true;
		} else {
			if (!(GameView.currentScene() instanceof MainScreen)) {
				start("toTitle");
			}
			GameHarness.frames(40);
		}
		keys("SELECT SELECT SELECT");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Level.player != null && onMap();
			}
		});
	}

	static boolean onMap() {
		return GameView.currentScene() == Level.instance && Level.instance.drawable && Level.instance.inputEnabled
				&& GameScreen2.nextState == 1 && Level.mapView != null && !Level.mapView.imagesReleased;
	}

	private static void keys(String names) throws Exception {
		String[] list = names.split(" ");
		for (int i = 0; i < list.length; i++) {
			GameHarness.press(list[i]);
			GameHarness.frames(8);
		}
	}

	private static void waitFor(GameHarness.Condition c) throws Exception {
		GameHarness.waitUntil(c, 20000);
	}

	/** Starts a function of /battletest.s on the game thread (from a scene pushed for one frame). */
	private static ApiCall start(final String function) throws Exception {
		final ApiCall call = BeginMidlet.loadScript("/battletest.s", new ApiHandler() {
			public void onResult(ApiCall c, String api) {
			}
		});
		final GameScreen2 step = new GameScreen2() {
			public void update() {
				if (GameView.currentScene() == this) {
					GameView.removeScene(this);
					call.start(function);
				}
			}

			public void updateLoading() {
			}

			public void paint(javax.microedition.lcdui.Graphics g) {
			}

			public void handleInput() {
			}
		};
		step.drawable = false;
		GameView.pushScene(step);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() != step;
			}
		});
		return call;
	}

	private static void ended(final ApiCall call) throws Exception {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !ScriptManager.running.contains(call);
			}
		});
	}

	/** Through the door of dawu to dawu2, then walks until a random encounter opens the battle. */
	private static BattleScene encounter() throws Exception {
		ended(start("belowDoor"));
		keys("UP");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Level.mapView != null && "dawu2".equals(Level.mapView.name) && onMap();
			}
		});
		// an encounter is due at step 36 at the latest
		Level.stepCount = 35;
		for (int i = 0; i < 6 && GameView.currentScene() != BeginMidlet.battleScene; i++) {
			keys(i % 2 == 0 ? "UP" : "DOWN");
		}
		assertSame(BeginMidlet.battleScene, GameView.currentScene());
		assertTrue(BattleScene.randomMode);
		assertTrue(BattleScene.canEscape);
		BattleScene b = BeginMidlet.battleScene;
		// the team is the route: two soldiers; the enemies come from dawu2's row of EnemyLayout.db
		assertSame(Level.npcs[1], b.men[1]);
		for (int i = 0; i < b.enemies.length; i++) {
			assertTrue(b.enemies[i].index == 1 || b.enemies[i].index == 2);
		}
		return b;
	}

	/** OK on every choice (attack, the first living target) until the battle is over. */
	private static void fight(BattleScene b) throws Exception {
		for (int i = 0; i < 40 && b.state3 < 4; i++) {
			keys("SELECT");
		}
	}

	@Test
	public void randomEncounterLostEndsTheGame() throws Exception {
		newGame();
		BattleScene b = encounter();
		for (int i = 0; i < 2; i++) {
			Level.npcs[i].hp3 = 1;
			Level.npcs[i].agility = -200;
			Level.npcs[i].attack = 0;
		}
		fight(b);
		assertEquals(4, b.state3);
		keys("SELECT");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() instanceof MainScreen;
			}
		});
		assertNull(Level.player);
	}

	@Test
	public void randomEncounterWonReturnsToTheMap() throws Exception {
		newGame();
		BattleScene b = encounter();
		for (int i = 0; i < b.enemies.length; i++) {
			b.enemies[i].speed = 0;
		}
		Level.npcs[0].attack = 999;
		Level.npcs[1].attack = 999;
		fight(b);
		assertEquals(6, b.state3);
		keys("SELECT");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return onMap();
			}
		});
		assertEquals("dawu2", Level.mapView.name);
		int money = GameMap.money;
		ended(start("won"));
		assertEquals(money + 100, GameMap.money);
	}

	@Test
	public void scriptedBattleTellsTheScriptItsOutcome() throws Exception {
		newGame();
		int money = GameMap.money;
		ApiCall call = start("turret");
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameView.currentScene() == BeginMidlet.battleScene;
			}
		});
		BattleScene b = BeginMidlet.battleScene;
		assertFalse(BattleScene.randomMode);
		assertFalse(BattleScene.canEscape);
		assertEquals(3, b.enemies[0].index);
		// the leader fights in tank 121, the other soldier on foot
		assertSame(Level.tks[1], b.tanks[0]);
		assertSame(Level.npcs[0], b.men[0]);
		b.tanks[0].hp2 = 1;
		for (int i = 0; i < 2; i++) {
			Level.npcs[i].hp3 = 1;
			Level.npcs[i].agility = -200;
		}
		// the turret strikes everyone: the tank is wrecked and its crew fights on foot, then falls
		fight(b);
		assertEquals(4, b.state3);
		assertTrue(Level.tks[1].defeated);
		// stage flags 0: the loss returns to the map, where the script learns it lost
		keys("SELECT");
		ended(call);
		assertEquals(money + 10, GameMap.money);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return onMap();
			}
		});
		// the wreck stays on the map; its crew is the leader again
		assertFalse(Level.tks[1].inTeam);
		assertEquals(1, Level.route[0][0]);
		assertSame(Level.npcs[0], Level.player);
	}
}
