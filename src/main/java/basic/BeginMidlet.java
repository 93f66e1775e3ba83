/*
 * Boots the game and switches between its scenes. The constructor reads key codes, help text and
 * cue text from ini files. It creates the script manager and registers this object as "main" and a
 * fresh ScriptContext as "temp", then builds the map and event registries, the canvas and the
 * menus, and starts the logo script. handleEvent takes a scene id with an option and a payload and
 * builds or tears down scenes; its branches use the frame ids set on scenes here. Scripts reach
 * onResult by API name, and some of those calls suspend the script in a static field until a later
 * handleEvent resumes it.
 */
package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Tank;
import unnamed.MessageBox;
import unnamed.IniFile;
import unnamed.ScriptContext;
import unnamed.ScriptManager;
import unnamed.ApiCall;
import unnamed.Actor;
import unnamed.WarScreen;
import unnamed.GameScreen;
import unnamed.ActorRegistry;
import unnamed.Equipment;
import unnamed.BuyData;
import unnamed.TileMap;
import unnamed.GameScreen2;
import unnamed.ApiHandler;
import unnamed.BattleScene;
import unnamed.EffectScreen;
import unnamed.GameMap;
import unnamed.NormalNpc;
import unnamed.Soldier;
import unnamed.Level;
import unnamed.Flags;
import unnamed.ImageLoader;
import unnamed.SaveManager;
import unnamed.Item;
import unnamed.GameUtil;
import unnamed.OptionMenu;
import unnamed.MainScreen;
import unnamed.NullScriptListener;
import unnamed.Sprite;
import unnamed.GameView;
import unnamed.DebugLog;
import unnamed.MusicPlayer;
import unnamed.RecordStore;
import unnamed.KeyState;

/**
 * 主MIDlet类
 * 游戏的入口，管理场景切换和生命周期
 */
public class BeginMidlet extends MIDlet implements ApiHandler {
	/**
	 * Set by the constructor and returned by getInstance; advanceLoad uses it to reach the
	 * instance method showMap.
	 */
	public static BeginMidlet instance;
	/**
	 * Created and its thread started only when still null, so a second construction reuses the
	 * running canvas.
	 */
	public static GameView mainCanvas;

	/**
	 * Starts at 1 and pauseApp sets it to 2. startApp makes the canvas current only in state 1,
	 * and quit yields the canvas thread only in state 1.
	 */
	public static int appState = 1;
	public static boolean gameStarted = false;
	/**
	 * pauseApp sets this to true; startApp does not clear it.
	 */
	public static volatile boolean paused = false;

	/**
	 * Created on the first showMessage with frame 1301 and then reused.
	 */
	private static MessageBox msgbox;
	/**
	 * The logo scene, created once in the constructor. The 1002 branch drops it after freeing its
	 * images, and nothing here recreates it.
	 */
	private static GameScreen loading;
	private static MainScreen mainMenu;
	/**
	 * The map scene, registered with the script engine as "map". Each place that replaces it
	 * registers the new Level again.
	 */
	public static Level world;
	private static OptionMenu selectForm;
	/**
	 * Unlike selectForm, this is set to null when its dialog closes (2001), so each frameId 1
	 * dialog gets a new OptionMenu.
	 */
	public OptionMenu selectForm2;
	private static ScriptManager scriptEngine;
	public static BattleScene battleScene;

	private static EffectScreen effectScene;
	public static WarScreen appFunc;
	private static ScriptContext scriptEnvs;
	/**
	 * The script suspended by adviceAt. The 1301 branch resumes it, and nothing here clears it.
	 */
	public static ApiCall scriptBegin;
	private static ActorRegistry eventMgr;
	/**
	 * Holds the payload of the last 1401 event; scripts read it through getSelect.
	 */
	public static int selectChoice;
	/**
	 * Kept from toSelect until the 1401 branch resumes it and sets it to null, so a second close
	 * does not resume it again.
	 */
	private static ApiCall scriptSelect;
	private static ApiCall scriptEffect;
	/**
	 * The scene id of the previous handleEvent call. The 2001 and 1201 branches use it to decide
	 * how to restore the map.
	 */
	public int lastSceneId;
	/**
	 * Set by enterBattleBy and resumed when the battle scene reports 1201; a new game stops it.
	 */
	private ApiCall scriptBattle;
	private boolean battleWon = false;
	/**
	 * The name prompt for a new game. It is built at most once until the new game starts and
	 * clears it.
	 */
	private static Flags newGameTips;
	private static byte curGameModel = 0;
	/**
	 * A new game starts only when curCount equals this value exactly; curCount then goes back to
	 * 0.
	 */
	public static byte maxCount = 3;
	public static int curCount = 0;
	public static String leaderName;
	/**
	 * The shared step counter for advanceLoad and advanceStep.
	 */
	public static short loadStep = 0;

	public static void startScripts() {
		ScriptManager.startAll();
	}

	/**
	 * The order matters: the script engine must exist before initMapAndEvents, which registers
	 * "map" and "event" on it, and WarScreen must exist before the logo script starts.
	 */
	public BeginMidlet() {
		instance = this;

		// Fills all 20 entries, indexes 19 down to 0. A missing key gives 0, and a value that is
		// not a number makes parseInt throw out of the constructor.
		KeyState.keyCodes = new int[20];
		IniFile mobilePhone = ImageLoader.loadConfig("/phone/keyset.ini");
		int i = 19;
		while (i > -1) {
			KeyState.keyCodes[i] = Integer.parseInt(mobilePhone.properties.get("" + i) == null ? "0" : (String) mobilePhone.properties.get("" + i));
			i--;
		}
		mobilePhone = ImageLoader.loadConfig("/phone/help.ini");
		WarScreen.helpText = mobilePhone.joinValues();
		mobilePhone = ImageLoader.loadConfig("/phone/cue.ini");
		IniFile cue = mobilePhone;
		// The array is sized by the number of properties in cue.ini before fillValues copies the
		// values into it.
		GameScreen2.messages = new String[mobilePhone.properties.size()];
		cue.fillValues(GameScreen2.messages);

		// The image cache is switched on for the setup loads, then releaseCache is called after
		// the map, event and canvas setup.
		ImageLoader.cacheEnabled = true;
		ImageLoader.cacheReady = true;
		scriptEngine = ScriptManager.create();
		scriptEngine.register(this, "main");
		scriptEnvs = new ScriptContext();
		scriptEngine.register(scriptEnvs, "temp");

		initMapAndEvents();
		if (mainCanvas == null) {
			mainCanvas = new GameView();
			mainCanvas.startThread();
		}
		ImageLoader.releaseCache();
		appFunc = new WarScreen();
		appFunc.setMidlet(this);

		initMainMenu();

		WarScreen.loadResources();

		if (loading == null) {
			loading = new GameScreen();
			loading.setMidlet(this);
		}

		// The logo script runs with the loading screen as its API handler, starting at its "main"
		// entry.
		String path = "/logo.s";
		loading.listener = ImageLoader.loadScript(path, loading);
		loading.listener.start("main");
	}

	/**
	 * The frame id 1101 is the one the main-menu branch of handleEvent handles.
	 */
	private void initMainMenu() {
		if (mainMenu == null) {
			mainMenu = new MainScreen();
			mainMenu.setFrame(1101);
			mainMenu.setMidlet(this);
		}
	}

	/**
	 * Clears the registered actors and reruns /regActor.s. The Level is created only when world is
	 * null. The event registry is replaced on every call, but resetState runs only when an older
	 * registry exists, so the first call skips it.
	 */
	private static void initMapAndEvents() {
		ActorRegistry.clearActors();
		ActorRegistry.runScript("/regActor.s");

		if (world == null) {
			world = new Level();
			scriptEngine.register(world, "map");
		}
		if (eventMgr != null) {
			ActorRegistry.resetState();
		}
		eventMgr = new ActorRegistry();
		scriptEngine.register(eventMgr, "event");
	}

	/**
	 * answers is split on commas. frameId 0 uses the reusable selectForm (1401) and frameId 1 uses
	 * selectForm2 (2001); any other frameId shows nothing. Item width is fontHeight times
	 * (GameUtil.maxLength of the items plus one), and item height is 4/3 of fontHeight. For
	 * example, with fontHeight 12 and maxLength 4 on a 240x320 screen, the item size is 60x16 and
	 * three items are centred at (90,136).
	 */
	public final void showSelectDialog(String answers, boolean type, int frameId) {
		String[] items = GameUtil.split(answers, ',');
		if (frameId == 0) {
			if (selectForm == null) {
				selectForm = new OptionMenu();
				selectForm.setFrame(1401);
				selectForm.setMidlet(this);
			}
			selectForm.notifyOnSelect = type;
			selectForm.setItemSize(GameView.fontHeight * GameUtil.maxLength(items) + GameView.fontHeight, (GameView.fontHeight << 2) / 3);
			selectForm.setOrigin((GameView.screenWidth - selectForm.itemWidth) / 2, (GameView.screenHeight - selectForm.itemHeight * items.length) / 2);
			selectForm.setOptions(items);
			selectForm.cooldown = 8;
			GameView.pushScene(selectForm);
		} else if (frameId == 1) {
			if (selectForm2 == null) {
				selectForm2 = new OptionMenu();
				selectForm2.setFrame(2001);
				selectForm2.setMidlet(this);
			}
			selectForm2.notifyOnSelect = type;
			selectForm2.setItemSize(GameView.fontHeight * GameUtil.maxLength(items) + GameView.fontHeight, (GameView.fontHeight << 2) / 3);
			selectForm2.setOrigin((GameView.screenWidth - selectForm2.itemWidth) / 2, (GameView.screenHeight - selectForm2.itemHeight * items.length) / 2);
			selectForm2.setOptions(items);
			selectForm2.cooldown = 8;
			GameView.pushScene(selectForm2);
		}
	}

	/**
	 * The map is pushed hidden. Callers such as the 1501 branch and advanceLoad set drawable to
	 * true afterwards, and rebuildSprites runs before the push.
	 */
	private void showMap() {
		world.setFrame(1201);
		world.setMidlet(this);
		world.drawable = false;
		Level.rebuildSprites();
		GameView.pushScene(world);
	}

	public final void showMessage(String text) {
		if (msgbox == null) {
			msgbox = new MessageBox();
			msgbox.setFrame(1301);
			msgbox.setMidlet(this);
		}
		// The box is sized for three text lines of font height plus 3. With font height 12 on a
		// 240x320 screen, the arguments are 263, 220 and 52.
		msgbox.setBounds(GameView.screenHeight - (GameView.font.getHeight() + 3) * 3 - 4 - 8, GameView.screenWidth - 20, (GameView.font.getHeight() + 3) * 3 + 7);
		msgbox.setText(text);

		msgbox.waitFrames = 8;
		GameView.pushScene(msgbox);
	}

	/**
	 * After a pause appState is 2, so a resume skips setCurrent and only calls mainCanvas.resume.
	 */
	protected void startApp() {
		if (appState == 1) {
			Display.getDisplay(this).setCurrent(mainCanvas);
		}
		mainCanvas.resume();
	}

	/**
	 * Clears the held-key bits so no key stays pressed across the pause. It saves the music path,
	 * which the 2001 branch replays, before stopping the music.
	 */
	protected void pauseApp() {
		KeyState.pressedKeys = 0;
		GameView.savedMusicPath = GameView.musicPath;
		paused = true;
		MusicPlayer.stop();
		appState = 2;
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static final BeginMidlet getInstance() {
		return instance;
	}

	/**
	 * An exception from destroyApp is logged and quit returns normally.
	 */
	public final void quit() {
		if (appState == 1) {
			GameView.yieldThread();
		}
		try {
			destroyApp(true);
			return;
		} catch (Exception ex) {
			DebugLog.print("BeginMidlet destroyApp wrong");
			ex.printStackTrace();
		}
	}

	/**
	 * Branches on the scene id. Some branches call handleEvent again to reach the main menu (1002)
	 * or the status screen (1701).
	 */
	public final void handleEvent(int sceneId, int option, int payload) {
		// Returns to the main menu. It removes the scenes, frees the logo images, clears the level
		// and the player, drops the map and effect scenes, clears the scene stack and pushes the
		// menu with option preselected; appFunc is kept.
		if (sceneId == 1002) {

			if (appFunc != null) {
				GameView.removeScene(appFunc);
			}
			if (loading != null) {
				GameView.removeScene(loading);
				// The sprite's image is removed from Level before the static references are set to
				// null.
				if (GameScreen.sprite != null) {
					Level.removeImage(GameScreen.sprite.getImage());
				}
				GameScreen.splashImage = null;
				GameScreen.sprite = null;
				GameScreen.logo1 = null;
				GameScreen.logo2 = null;
				GameScreen.logo3 = null;
				loading = null;
			}

			Level.clearMap();
			Level.clearAll();
			Level.player = null;

			if (world != null) {
				GameView.removeScene(world);
				GameView.loading = false;
				world = null;
			}
			if (effectScene != null) {
				GameView.removeScene(effectScene);
				effectScene = null;
			}
			GameView.clearScenes();

			// mainMenu is null after a new game or a load has released it.
			if (mainMenu == null) {
				initMainMenu();
			}
			mainMenu.selectedOption = option;
			mainMenu.needsRedraw = true;

			GameView.pushScene(mainMenu);

		} else if (sceneId == 1101) {
			switch (option) {
				case 0 :
					// Without the required count this only shows the name prompt; the null check
					// stops a second prompt.
					if (curCount == maxCount) {
						stopScript(scriptBattle);

						GameView.removeScene(mainMenu);
						mainMenu.releaseResources();
						mainMenu = null;
						String path = "/begin.s";
						GameView.frameCount = 0;
						GameView.lastTick = 0;

						// The order here is: reset actors and events, clear the level, activate
						// "map", then replace world with a fresh Level that has reset map state
						// and register it again as "map".
						initMapAndEvents();
						Level.clearAll();
						scriptEngine.activate("map");
						world = null;
						world = new Level();
						world.resetMapState(false);
						scriptEngine.register(world, "map");
						GameView.pushScene(world);

						// begin.s runs with this object as handler, so its API calls arrive in
						// onResult; a null result is skipped.
						ApiCall eventScript = ImageLoader.loadScript(new StringBuffer().append("").append(path).toString(), this);
						if (eventScript != null) {
							eventScript.start("main");
						}

						Flags.isActive = false;
						newGameTips = null;
						curCount = 0;

						if (appFunc != null) {
							appFunc.autoFight = false;
						}
					} else {
						if (newGameTips == null) {
							newGameTips = new Flags("请输入3个字主角名称:", "汤姆", 4);
							newGameTips.show();
						}
					}
					break;
				default :
					// Option 1 opens the status screen in sub-state 7 with autoMode on and tab 0.
					// Option 2 opens it with autoFight on and tab 1. Any other option only removes
					// the menu.
					GameView.removeScene(mainMenu);
					WarScreen.loadResources();
					if (option == 1) {
						handleEvent(1701, 7, 1);
					} else if (option == 2) {
						handleEvent(1701, 7, 2);
					}

					if (world != null) {
						world.drawable = false;
					}
					break;
			}

		} else if (sceneId == 1301) {

			// Closing the message box resumes the script that called adviceAt.
			if (scriptBegin != null) {
				scriptBegin.setWaiting(true);
			}
			GameView.removeScene(msgbox);

			System.out.println(MessageBox.messageCode);

			// When auto scroll is on without auto play, only autoScroll is cleared. Otherwise
			// messageCode picks the unit whose lookSprite is cleared: 1 to 99 is an NPC found by
			// code, 100 to 119 a soldier through soldierIndex, 120 and above a tank through
			// tankIndex. A code of 0 or less clears nothing.
			if ((MessageBox.autoScroll) && (!MessageBox.autoPlay)) {
				MessageBox.autoScroll = false;
			} else {
				if ((MessageBox.messageCode > 0)) {
					if (MessageBox.messageCode < 100) {
						NormalNpc unit = Level.findNpc(MessageBox.messageCode);
						unit.lookSprite = null;
					} else if (MessageBox.messageCode < 120) {
						System.out.println(Actor.soldierIndex(MessageBox.messageCode));
						Soldier s = Level.npcs[Actor.soldierIndex(MessageBox.messageCode)];
						s.lookSprite = null;
					} else {
						Tank tk = Level.tks[Actor.tankIndex(MessageBox.messageCode)];
						tk.lookSprite = null;
					}
				}
				MessageBox.autoPlay = false;
				MessageBox.autoScroll = false;
			}

		} else if (sceneId == 1401) {

			// Stores the chosen index for getSelect, then resumes the waiting toSelect script
			// once.
			GameView.removeScene(selectForm);
			BeginMidlet.selectChoice = payload;
			if (scriptSelect != null) {
				scriptSelect.setWaiting(true);
				scriptSelect = null;
			}
		} else if (sceneId == 2001) {

			GameView.removeScene(selectForm2);
			selectForm2 = null;
			// If the previous event was 1701, the level is made drawable again.
			if (lastSceneId == 1701) {
				Level.instance.drawable = true;
			}
			if (appFunc != null) {
				appFunc.requestRedraw();
			}
			// A payload of 1 leaves the game for the main menu. Any other value restores the
			// music saved in pauseApp.
			if (payload == 1) {

				GameView.removeScene(GameView.title);
				handleEvent(1002, 0, 0);
			} else {

				GameView.playMusic(GameView.savedMusicPath);
			}
			GameView.resumeCount = 0;
			GameScreen2.nextState = GameScreen2.state;
			return;
		} else if (sceneId == 1501) {

			// Resumes the toEffect script. Options 2 and 4 also swap the effect scene for the map,
			// which is pushed again because toEffect cleared the scene stack.
			if (scriptEffect != null) {
				scriptEffect.setWaiting(true);
				scriptEffect = null;
			}
			if ((option == 2) || (option == 4)) {
				GameView.removeScene(effectScene);
				showMap();
				world.drawable = true;

			}
			effectScene = null;
			// 记录效果结束后回到的场景
			GameScreen2 s = (GameScreen2) GameView.currentScene();
			// This makes lastSceneId name the scene now on top instead of 1501.
			sceneId = s.frame;
		} else if (sceneId == 1601) {

			// The tile renderer and the map images are released before the battle starts.
			// battleScene is created once and reset for each battle, and the map is frozen but
			// kept.
			TileMap.mapRenderer = null;
			Level.mapView.releaseImages();

			if (battleScene == null) {
				battleScene = new BattleScene();
				battleScene.setMidlet(this);
			}
			battleScene.resetBattle();

			if (world != null) {
				world.updatable = false;
				world.drawable = false;
				world.inputEnabled = false;

			}
			GameView.pushScene(battleScene);

		} else if (sceneId == 1801) {

			// Schedules state 2 and takes option as the music track.
			GameScreen2.pendingState = 2;
			GameView.musicTrack = option;
		} else if (sceneId == 1201) {

			// Coming back from a battle. A battle lost with stageFlags 1 and option 0 goes to the
			// main menu. A win or option 1 schedules state 3 and resets loadStep for the step
			// loaders. In both cases the waiting enterBattleBy script is resumed.
			if (lastSceneId == 1601) {
				// battleWon holds whether the battle ended in state 6. The script reads it back
				// through "isWin".
				battleWon = battleScene.state3 == 6;
				GameView.removeScene(battleScene);
				battleScene.release();
				BattleScene.syncSprites();

				if (!battleWon && BattleScene.stageFlags == 1 && option == 0) {
					GameView.removeScene(GameView.title);
					handleEvent(1002, 0, 0);
				} else if (battleWon || option == 1) {
					GameScreen2.pendingState = 1;
					GameScreen2.nextState = 3;
					loadStep = 0;
				}
				if (scriptBattle != null) {
					scriptBattle.setWaiting(true);
				}
			} else if (lastSceneId == 1701) {
				// Coming back from the status screen, the map is shown, updated and given input
				// again.
				GameView.removeScene(appFunc);
				world.drawable = true;
				world.updatable = true;
				world.inputEnabled = true;
			}
		} else if (sceneId == 1701) {

			// Opens the status screen, reusing appFunc if it exists. option becomes
			// WarScreen.screenState, and options 7 and 6 also reset the archive and enter that
			// sub-state. The map stops updating and taking input but stays drawable.
			if (appFunc == null) {
				appFunc = new WarScreen();
				appFunc.setMidlet(this);
			}
			WarScreen.loadResources();
			appFunc.resetGame();

			if (world != null) {
				world.updatable = false;
				world.inputEnabled = false;
			}
			GameView.pushScene(appFunc);
			WarScreen.screenState = option;

			if (option == 7) {
				appFunc.resetArchive();
				appFunc.enterSubState(7, true);

			} else if (option == 6) {
				appFunc.resetArchive();
				appFunc.enterSubState(6, false);
			}
			if (payload == 1) {
				appFunc.autoMode = true;
				appFunc.tabIndex = 0;
			} else if (payload == 2) {

				appFunc.autoFight = true;
				appFunc.tabIndex = 1;
			}
		}
		// A nested handleEvent call sets this first, so the outer call's id is the one kept. The
		// 2001 branch returns before reaching here, so it leaves the previous value.
		lastSceneId = sceneId;
	}

	/**
	 * Returns null after logging if the engine throws, so callers must allow for null; startScript
	 * and stopScript do.
	 */
	public static ApiCall loadScript(String path, ApiHandler apiHandler) {
		ApiCall script = null;
		try {
			script = scriptEngine.load(path, apiHandler);
		} catch (Exception e) {
			DebugLog.print(new StringBuffer().append("载入脚本错误:").append(path).toString());
			e.printStackTrace();
		}
		return script;
	}

	// ---- 脚本调用的原生方法 ----

	public final void onResult(ApiCall caller, String api) {
		// Each API name reads its arguments from caller in a fixed order and answers through
		// returnInt or returnBoolean. Names not listed do nothing. Calls that call
		// setWaiting(false) keep the caller in a field so a later handleEvent can resume it.
		System.out.println(new StringBuffer().append("main callApi:").append(api).toString());
		String string;
		int userid;

		// Reads two strings and then an id. They are passed to addMessage as (id, second string,
		// first string).
		if (api.equals("appendMission")) {
			string = caller.readString();
			api = caller.readString();
			userid = caller.readInt();
			WarScreen.addMessage(userid, api, string);
		} else if (api.equals("updataMission")) {
			string = caller.readString();
			api = caller.readString();
			userid = caller.readInt();
			WarScreen.updateMessage(userid, api, string);
		} else if (api.equals("delMission")) {
			userid = caller.readInt();
			WarScreen.removeMessage(userid);
		} else if (api.equals("addMoney")) {
			// Money is capped at 9999999; for example, 9999990 plus 20 leaves 9999999.
			userid = caller.readInt();
			GameMap.money += userid;

			if (GameMap.money > 9999999) {
				GameMap.money = 9999999;
			}
		} else if (api.equals("addMoneyStr")) {
			api = caller.readString();
			// trim tolerates surrounding spaces. Any other non-numeric text makes parseInt throw
			// out of onResult.
			GameMap.money += Integer.parseInt(api.trim());
			if (GameMap.money > 9999999) {
				GameMap.money = 9999999;
			}
		} else if (api.equals("minusMoney")) {
			// Money is floored at 0; for example, 50 minus 80 leaves 0.
			userid = caller.readInt();
			GameMap.money -= userid;
			if (GameMap.money < 0) {
				GameMap.money = 0;
			}
		} else if (api.equals("getMoneyNum")) {
			caller.returnInt(GameMap.money);
		} else if (api.equals("adviceAt")) {
			// The arguments are read as an int, a string and an int. They become the timeout, the
			// text and the delay passed to showTimedMessage, and the script stays suspended until
			// the box closes (1301).
			scriptBegin = caller;
			caller.setWaiting(false);
			userid = caller.readInt();
			string = caller.readString();
			showTimedMessage(userid, caller.readInt(), string);
		} else if (api.equals("return")) {
			if (world != null) {
				Level.restoreMoveState();
			}
		} else if (api.equals("showMap")) {
			showMap();
		} else if (api.equals("toSelect")) {
			// The script waits until the 1401 branch stores the choice and resumes it.
			scriptSelect = caller;
			caller.setWaiting(false);
			showSelectDialog(caller.readString(), false, 0);
		} else if (api.equals("getSelect")) {
			caller.returnInt(selectChoice);
		} else if (api.equals("toEffect")) {
			// The effect number picks the transition. Numbers outside 1 to 10 keep the previous
			// type, and the speed is fixed at 16000. The scene stack is cleared before the effect
			// is pushed.
			userid = caller.readInt();
			scriptEffect = caller;
			caller.setWaiting(false);
			if ((world != null) && (world.mapNameTimer > 0)) {
				world.mapNameTimer = 0;
			}

			EffectScreen.nextEffect = world;
			GameView.loading = false;

			if (effectScene == null) {
				effectScene = new EffectScreen();
				effectScene.setFrame(1501);
				effectScene.setMidlet(this);
			}
			EffectScreen effect = effectScene;
			// 奇数效果从左上角开始，偶数效果从右下角开始
			if (userid % 2 != 0) {
				effect.state5 = 1;
				effect.curtainWidth = 0;
				effect.curtainHeight = 0;
			} else if (userid % 2 == 0) {
				effect.state5 = 2;
				effect.curtainWidth = GameView.screenWidth;
				effect.curtainHeight = GameView.screenHeight;
			}
			switch (userid) {
				case 1 :
				case 2 :
					effect.type = 0;
					break;
				case 3 :
				case 4 :
					effect.type = 1;
					break;
				case 5 :
				case 6 :
					effect.type = 2;
					break;
				case 7 :
				case 8 :
					effect.type = 3;
					effect.tileWidth = 20;
					effect.tileHeight = 20;
					// The grid uses 20-pixel tiles and counts one cell per 40 pixels, rounded up.
					// The rows also divide by tileWidth. For example, 240x320 gives 6 by 8 and
					// 176x208 gives 5 by 6.
					effect.tileCols = (short) (GameView.screenWidth / effect.tileWidth / 2);
					if (GameView.screenWidth % (effect.tileWidth << 1) != 0) {
						effect.tileCols++;
					}
					effect.tileRows = (short) (GameView.screenHeight / effect.tileWidth / 2);
					if (GameView.screenHeight % (effect.tileWidth << 1) != 0) {
						effect.tileRows++;
					}
					effect.tiles = new short[effect.tileCols][effect.tileRows];
					// Effect 8 starts with every tile at 24 and the wave at the far corner. Effect
					// 7 starts them at -4 with the wave at 0.
					if (userid == 8) {
						effect.state5 = 4;
						effect.wave = effect.tileCols;
						effect.waveRow = effect.tileRows;
						for (int x = 0; x < effect.tiles.length; x++) {
							for (int y = 0; y < effect.tiles[x].length; y++) {
								effect.tiles[x][y] = (short) (effect.tileWidth + 4);
							}
						}
						break;
					}
					if (userid == 7) {
						effect.state5 = 3;
						effect.wave = 0;
						effect.waveRow = 0;
						for (int x = 0; x < effect.tiles.length; x++) {
							for (int y = 0; y < effect.tiles[x].length; y++) {
								effect.tiles[x][y] = -4;
							}
						}
					}
					break;
				case 9 :
				case 10 :
					effect.type = 4;
					// Effects 9 and 10 override the state that the odd/even check set.
					effect.state5 = 5;
					break;
				default :
					break;
			}
			effect.speed = 16000;
			GameView.clearScenes();
			GameView.pushScene(effectScene);
		} else if (api.equals("toBlack")) {
			// The boolean is read and ignored so the argument is used up.
			caller.readBoolean();
		} else if (api.equals("saveRMS")) {
			userid = caller.readInt();
			Level.saveMap(null, userid);
		} else if (api.equals("enterBattleBy")) {
			// The arguments are read in this order: stage flags, random mode, background id, board
			// flag, an ignored boolean, the enemy count, then the enemy ids. canEscape is forced
			// to false and the stage number to 1.
			BattleScene.stageFlags = caller.readInt();
			BattleScene.randomMode = caller.readInt() != 0;

			userid = caller.readInt();
			BattleScene.backgroundId = String.valueOf(userid);

			BattleScene.canBoard = caller.readBoolean();
			caller.readBoolean();
			BattleScene.canEscape = false;

			userid = caller.readInt();
			BattleScene.stageNumber = 1;
			BattleScene.defaultEnemyIds = null;
			BattleScene.defaultEnemyIds = new int[userid];
			// Ids are stored from the last slot back, so ids a, b, c read in that order give the
			// array [c, b, a].
			int i = userid - 1;
			while (i >= 0) {
				BattleScene.defaultEnemyIds[i] = caller.readInt();
				i--;
			}
			// The battle scene is built before the caller is suspended and stored for the 1201
			// branch.
			handleEvent(1601, 0, 0);
			caller.setWaiting(false);
			scriptBattle = caller;
		} else if (api.equals("isWin")) {
			caller.returnBoolean(this.battleWon);
		} else if (api.equals("reLivePlayer")) {
			// Revives each dead soldier in the route, resetting its state and reloading its sprite
			// by soldier index, with its spawn hp.
			for (int i = 0; i < Level.route.length; i++) {
				// In Level.route, column 0 is the unit kind (1 is a soldier, 0 is a tank) and column
				// 1 is the index into the matching array.
				if (Level.route[i][0] == 1) {
					Soldier s = Level.npcs[Level.route[i][1]];
					if (s.dead) {

						userid = Level.route[i][1];
						s.resetState();
						Sprite sprite = ImageLoader.loadSprite(Actor.soldierSprites[userid], Actor.soldierPngs[userid]);
						s.frames = sprite;
						s.revive(s.spawnHp);
					}
				}
			}
		} else if (api.equals("reLiveSinglePlayer")) {
			// The argument is a position in Level.route, and column 1 of that entry gives the
			// soldier index.
			userid = caller.readInt();
			Soldier s = Level.npcs[Level.route[userid][1]];
			if (s.dead) {

				int index = Level.route[userid][1];
				s.resetState();
				Sprite sprite = ImageLoader.loadSprite(Actor.soldierSprites[index], Actor.soldierPngs[index]);
				s.frames = sprite;
				s.revive(s.spawnHp);
			}
		} else if (api.equals("killSoldier")) {
			// Matches soldiers by getExp against the id; only living soldiers with hp3 above 0 are
			// marked dead.
			userid = caller.readInt();
			for (int i = 0; i < Level.route.length; i++) {
				if ((Level.route[i][0] == 1) && (Level.npcs[Level.route[i][1]].getExp() == userid)) {
					Soldier s = Level.npcs[Level.route[i][1]];
					if ((s.hp3 > 0) && (!s.dead)) {
						s.dead = true;
						s.hp3 = 0;
					}
				}
			}
		} else if (api.equals("isDriveTK")) {
			// Answers true as soon as any route entry is a tank.
			int i = 0;
			while (i < Level.route.length) {
				if (Level.route[i][0] == 0) {
					caller.returnBoolean(true);
					return;
				}
				i++;
			}
			caller.returnBoolean(false);
		} else if (api.equals("repairAllTK")) {
			// Restores each route tank to full hp and clears its defeated flag before
			// Level.repairAll.
			for (int i = 0; i < Level.route.length; i++) {
				if (Level.route[i][0] == 0) {
					Tank s = Level.tks[Level.route[i][1]];
					s.hp2 = s.maxHp2;
					s.defeated = false;
				}
			}
			Level.repairAll();
		} else if (api.equals("operateHP")) {
			// Mode 0 damages each route soldier by amount and leaves tanks alone. Any other mode
			// kills each route soldier and the driver of each route tank, if the tank has one.
			userid = caller.readInt();

			int amount = caller.readInt();
			for (int j = 0; j < Level.route.length; j++) {
				if (Level.route[j][0] == 1) {
					if (userid == 0) {
						Level.npcs[Level.route[j][1]].damage(amount);
					} else {
						Level.npcs[Level.route[j][1]].kill();
					}
				} else {
					if ((Level.route[j][0] == 0) && (userid != 0)) {
						Tank t = Level.tks[Level.route[j][1]];
						int soldier = t.driverIndex;
						if (soldier != -1) {
							Level.npcs[soldier].kill();
						}
					}
				}
			}
		} else if (api.equals("getCostMoney")) {
			// Mode 1 sums the repairCost of route soldiers and tank drivers. Mode 0 sums a third
			// of each tank's missing hp, rounded down per tank; for example, maxHp2 100 with hp2
			// 40 adds 20. Other modes return 0.
			userid = caller.readInt();
			int money = 0;
			for (int i = 0; i < Level.route.length; i++) {
				if (userid == 1) {
					if (Level.route[i][0] == 1) {
						money += Level.npcs[Level.route[i][1]].repairCost();

					} else if (Level.route[i][0] == 0) {
						Tank k = Level.tks[Level.route[i][1]];
						int soldier = k.driverIndex;
						if (soldier != -1) {
							money += Level.npcs[soldier].repairCost();
						}
					}
				} else if (userid == 0) {
					if (Level.route[i][0] == 0) {
						Tank k = Level.tks[Level.route[i][1]];
						money += (k.maxHp2 - k.hp2) / 3;
					}
				}
			}

			caller.returnInt(money);
		} else if (api.equals("getTeamDeadNum")) {
			// Counts defeated tanks and dead soldiers in the route.
			byte num = 0;
			for (int i = 0; i < Level.route.length; i++) {
				switch (Level.route[i][0]) {
					case 0 :
						if (Level.tks[Level.route[i][1]].defeated) {
							num++;
						}
						break;
					case 1 :
						if (Level.npcs[Level.route[i][1]].dead) {
							num++;
						}
						break;
				}
			}
			caller.returnInt(num);
		} else if (api.equals("getTeamNum")) {
		} else if (api.equals("whiteScreen")) {
			GameView.flashing = true;
			GameView.flashTick = 0;
			// The duration is cut to a short.
			GameView.flashDuration = (short) caller.readInt();
		} else if (api.equals("bIsScreenVibrate")) {
			GameView.shaking = true;
			GameView.shakeDuration = (short) caller.readInt();
		} else if (api.equals("playMusic")) {
			api = caller.readString();
			// A request for the track already playing does nothing, so the music does not restart.
			if (!api.equals(GameView.musicPath)) {
				GameView.playMusic(api);
			}
		} else if (api.equals("stopMusic")) {
			GameView.requestMusicStop();
		} else if (api.equals("wearEquipment")) {
			// The arguments are the unit kind, the equipment index and the unit id. Kind 1 takes
			// soldiers with GameMap.effects, and kind 3 takes tanks with GameMap.buffs. Any other
			// kind, or a unit id not found, returns without change; otherwise only the first
			// matching equipment is applied.
			int kind = caller.readInt();
			userid = caller.readInt();
			int id = caller.readInt();

			Item[] list = null;
			boolean flag = false;
			if (kind == 1) {
				list = GameMap.effects;
				flag = true;
			} else if (kind == 3) {
				list = GameMap.buffs;
				flag = false;
			}

			GameMap map = findUnit(kind, id);

			if ((list == null) || (map == null)) {
				return;
			}
			for (int i = 0; i < list.length; i++) {
				if ((list[i] != null) && (list[i].kind == kind)) {
					Equipment equip = (Equipment) list[i];
					if (equip.index == userid) {
						GameMap.applyEffect(equip, true, flag, map, -1);

						break;
					}
				}
			}
		} else if (api.equals("uninstallEquipment")) {
			// Type 0 reads a slot, a unit kind and a unit id for a single unit. Type 1 applies to
			// each route unit and to the drivers of route tanks.
			int type = caller.readInt();
			boolean flag = false;
			switch (type) {
				case 0 :
					userid = caller.readInt();
					int b = caller.readInt();
					int id = caller.readInt();
					if (b == 1) {
						flag = true;
					} else if (b == 3) {
						flag = false;
					}
					GameMap.applyEffect(null, true, flag, findUnit(b, id), userid);
					break;
				case 1 :
					for (int i = 0; i < Level.route.length; i++) {
						switch (Level.route[i][0]) {
							case 0 :

								GameMap.applyEffect(null, true, false, Level.tks[Level.route[i][1]], -1);
								Tank s = Level.tks[Level.route[i][1]];
								userid = s.driverIndex;
								if (userid != -1) {
									GameMap.applyEffect(null, true, true, Level.npcs[userid], -1);
								}
								break;
							case 1 :
								GameMap.applyEffect(null, true, true, Level.npcs[Level.route[i][1]], -1);
								break;
						}
					}
					break;
			}
		} else if (api.equals("toGameMenu")) {
			// Follows the same path as choosing the exit in the 2001 dialog.
			GameView.removeScene(GameView.title);
			handleEvent(1002, 0, 0);
		} else if (api.equals("getModel")) {
			caller.returnInt(20);
		} else if (api.equals("getBuyPlay")) {
			caller.returnInt(BuyData.buyPlay);
		} else if (api.equals("setBuyPlay")) {
			userid = caller.readInt();
			// The value is stored as a byte, copied into slot 5 of the buy records and saved at
			// once.
			BuyData.buyPlay = (byte) userid;
			BuyData.records[5] = BuyData.buyPlay;
			SaveManager.saveBuyRecord(BuyData.records);
		} else if (api.equals("getChannel")) {
			caller.returnInt(1);
		}
	}

	/**
	 * Kind 1 searches soldiers and kind 3 searches tanks; any other kind gives null.
	 */
	private static GameMap findUnit(int kind, int id) {
		GameMap unit = null;
		if (kind == 1) {
			// Returns the first unit whose id (getExp) matches, or null if there is none or the
			// array is not yet set.
			for (int j = 0; (Level.npcs != null) && (j < Level.npcs.length); j++) {
				if (Level.npcs[j].getExp() == id) {
					unit = Level.npcs[j];
					break;
				}
			}
		} else if (kind == 3) {
			for (int j = 0; (Level.tks != null) && (j < Level.tks.length); j++) {
				if (Level.tks[j].getExp() == id) {
					unit = Level.tks[j];
					break;
				}
			}
		}
		return unit;
	}

	public static void startScript(ApiCall script) {
		// The pending list is emptied even when script is null.
		ScriptContext.pending.removeAllElements();
		if (script == null) {
			return;
		}
		ScriptManager.run(script);
	}

	public static void stopScript(ApiCall script) {
		if (script == null) {
			return;
		}
		ScriptManager.stop(script);
	}

	/**
	 * Called repeatedly with loadStep as a step counter. Work happens only on counts 0, 4, 8 and
	 * 12, and every call adds one, so a load sequence takes at least 13 calls. The counter must be
	 * reset to 0 before a new load, as the battle-loss path in handleEvent does.
	 */
	public static void advanceLoad(int slot) {
		switch (loadStep) {
			case 0 :
				// Only when the status screen exists is it removed, "map" activated and the map
				// cleared.
				if (appFunc != null) {
					GameView.removeScene(appFunc);
					scriptEngine.activate("map");
					Level.clearMap();
				}
				break;
			case 4 :
				// The loaded world replaces the old map scene (from the title there is none).
				GameView.removeScene(world);
				world = null;
				world = new Level();
				scriptEngine.register(world, "map");
				instance.showMap();
				break;
			case 8 :
				Level.rebuildSprites();
				world.linkActors();
				break;
			case 12 :
				SaveManager sl = new SaveManager();

				SaveManager.recordStore = new RecordStore();
				// Each slot has its own store; for example, slot 2 opens "jb2_game2". The values
				// below are read in a fixed sequence, so changing their order breaks loading.
				String storeName = new StringBuffer().append("jb2_game").append(slot).toString();
				// With no save, reading is skipped but the time, the map flags and the state below
				// are still set.
				if (!SaveManager.recordStore.open(storeName, 1)) {
					DebugLog.print("没有存档");
				} else {
					try {
						ActorRegistry.loadState(SaveManager.recordStore);
						Level.mapName = SaveManager.recordStore.readString();
						ScriptContext.loadMapScriptName = SaveManager.recordStore.readString();
						System.out.println(new StringBuffer().append("loadMapScriptName =").append(ScriptContext.loadMapScriptName).toString());
						Level.instance.initMap(new StringBuffer().append("").append(Level.mapName).toString());
						SaveManager.callback = loadScript(new StringBuffer().append("").append(ScriptContext.loadMapScriptName).toString(), sl);

						NullScriptListener listener = new NullScriptListener();
						new ScriptContext();
						if (ScriptContext.current() != null) {
							listener.primary = ScriptContext.current().secondary;
						}
						listener.secondary = SaveManager.callback;
						ScriptContext.pending.addElement(listener);
						listener.secondary.start("main");

						startScript(SaveManager.callback);

						Level.mapView.cameraX = SaveManager.recordStore.readInt();
						Level.mapView.cameraY = SaveManager.recordStore.readInt();
						Level.cameraSpeedX = SaveManager.recordStore.readInt();
						Level.cameraSpeedY = SaveManager.recordStore.readInt();
						TileMap.mapRenderer.offsetX = SaveManager.recordStore.readInt();
						TileMap.mapRenderer.offsetY = SaveManager.recordStore.readInt();
						NormalNpc.playerDir = SaveManager.recordStore.readInt();
						GameMap.money = SaveManager.recordStore.readInt();
						Level.npcCount = SaveManager.recordStore.readInt();
						Level.tkCount = SaveManager.recordStore.readInt();
						Level.touchEnabled = SaveManager.recordStore.readBoolean();

						SaveManager.loadActors(SaveManager.recordStore);
						SaveManager.loadTanks(SaveManager.recordStore);
						SaveManager.loadItems(SaveManager.recordStore);
						// This runs right after the items are loaded and before the speed and
						// shield, so the name is taken from soldier 0 once its data is back.
						leaderName = Level.npcs[0].title;
						SaveManager.loadSpeed(SaveManager.recordStore);
						SaveManager.loadShield(SaveManager.recordStore);
						SaveManager.loadMessages(SaveManager.recordStore);

						// The first route entry decides whether the player is a soldier or a tank.
						Level.player = (Level.route[0][0] == 1) ? Level.npcs[Level.route[0][1]] : (GameMap) Level.tks[Level.route[0][1]];
						Level.instance.linkActors();
						Level.rebuildSprites();
					} catch (Exception e) {
						DebugLog.print("loadGame wrong");
						e.printStackTrace();
					}
					// The store is closed even after a read error.
					SaveManager.recordStore.close();
					SaveManager.recordStore = null;
				}
				GameView.lastTick = SaveManager.loadTime((byte) slot);
				world.drawable = true;
				world.updatable = true;
				world.inputEnabled = true;

				GameScreen2.nextState = 1;
				appFunc.autoMode = false;
				appFunc.autoFight = false;
				if (mainMenu != null) {
					mainMenu.releaseResources();
					mainMenu = null;
				}
				Level.refreshRoute = true;
				GameView.frameCount = 0;
				break;
		}
		loadStep++;
	}

	/**
	 * This uses the same loadStep counter as advanceLoad. Interleaving the two would skip steps,
	 * because each call advances the shared count.
	 */
	public static void advanceStep() {
		switch (loadStep) {
			// Count 1 runs the garbage collector and count 8 reloads the map images. Count 12
			// shows the map, updates it, gives it input and sets state 1.
			case 1 :
				System.gc();
				break;
			case 8 :
				Level.mapView.reloadImages();
				break;
			case 12 :
				world.updatable = true;
				world.inputEnabled = true;
				world.drawable = true;
				GameScreen2.nextState = 1;
				break;
		}
		loadStep++;
	}

	/**
	 * Sets the auto-scroll statics before the box opens; with autoScroll on, the 1301 branch may
	 * clear only that flag.
	 */
	public final void showTimedMessage(int timeout, int delay, String text) {
		MessageBox.autoDelay = timeout;
		MessageBox.autoFrameCounter = 0;

		MessageBox.autoScroll = true;
		MessageBox.alignMode = delay;
		showMessage(text);
	}
}
