/*
 * Runs the game's fixed-rate loop on its own thread and paints a stack of scenes on this canvas.
 * Each frame, run either lets the open dialog (BeginMidlet's selectForm2) take input and update
 * alone, or updates the scenes from the back of the scenes vector to the front, then repaints and
 * sleeps to keep about 63 ms per frame. paint mirrors that split: with a dialog open it draws the
 * dialog, plus the scenes only when resume asked for one full redraw; otherwise it applies shake,
 * flash, the loading bar and the scenes. playMusic and requestMusicStop only set flags, which the
 * loop acts on after the frame's sleep while music is enabled. hideNotify pauses the loop and
 * resume restarts it, the first time through a continue-game dialog.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements Runnable {
	public static GameScreen2 title;
	public static String musicPath = null;
	/**
	 * 切到后台时保存的音乐，回到前台时重新播放。
	 */
	public static String savedMusicPath;
	/**
	 * 开始播放音乐前等待的帧数。
	 */
	private static byte retryLimit = 2;
	/**
	 * Milliseconds the last frame's work took; run subtracts it from the 63 ms frame budget.
	 */
	private static long frameTime;
	private static long sleepTime;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	private static Thread gameThread;
	/**
	 * While set, paint fills the screen white instead of drawing scenes, for flashDuration frames
	 * counted by flashTick.
	 */
	public static boolean flashing = false;
	public static short flashTick;
	public static short flashDuration;
	/**
	 * Number of frames a shake lasts; paint counts shakeTick up to it.
	 */
	public static short shakeDuration;
	public static int screenWidth = 240;
	public static int screenHeight = 320;

	/**
	 * 是否正在屏幕抖动。
	 */
	public static boolean shaking;
	/**
	 * 屏幕抖动已进行的帧数。
	 */
	private static short shakeTick;

	/**
	 * 游戏中的场景集合，新场景插入到队首；绘制和更新时从队尾向队首依次处理。
	 */
	private static Vector scenes;
	public static long frameCount;
	public static long lastTick;
	/**
	 * When set as the loop ends, run opens MainScreen.moreText through platformRequest before
	 * quitting.
	 */
	public static boolean exitRequested = false;
	/**
	 * Set by resume so the next paint clears the screen and draws every scene once beneath the
	 * continue-game dialog.
	 */
	private boolean redrawPending = false;
	public static boolean loading = false;
	/**
	 * Set by playMusic; the loop stops the old track and starts musicPath once messageDelay
	 * reaches retryLimit.
	 */
	private static boolean messagePending = false;
	/**
	 * 回到前台时已弹出继续游戏对话框的次数。
	 */
	public static int resumeCount = 0;

	/**
	 * Moves the scene to the front (index 0) and removes any earlier copy, so it appears once; the
	 * front scene is drawn last and is the only one given input.
	 */
	public static void pushScene(GameScreen2 scene) {
		if (scenes.contains(scene)) {
			scenes.removeElement(scene);
		}
		scenes.insertElementAt(scene, 0);
	}

	/**
	 * 返回队首的场景，没有场景时返回 null。
	 */
	public static GameScreen2 currentScene() {
		GameScreen2 scene = null;
		if (scenes.size() > 0) {

			scene = (GameScreen2) scenes.elementAt(0);
		}
		return scene;
	}

	public static void removeScene(GameScreen2 scene) {
		scenes.removeElement(scene);
	}

	/**
	 * Replaces the vector and drops every scene; the loop and paint read the new vector from the
	 * next frame on.
	 */
	public static void clearScenes() {
		scenes = null;
		scenes = new Vector();
	}

	public static int musicTrack;

	public static boolean musicEnabled = false;

	public final void show() {
		setFullScreenMode(true);
	}

	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public GameView() {
		setFullScreenMode(true);
		scenes = new Vector();
	}

	protected final void paint(Graphics g) {
		int i;
		g.setFont(GameView.font);
		g.setFont(font);

		// With a dialog open, the scenes are drawn only during a requested redraw, and the dialog
		// always goes on top.
		GameScreen2 infoDialog = BeginMidlet.getInstance().selectForm2;
		if (infoDialog != null) {
			if (this.redrawPending) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				boolean ch = false;
				// Except in scene 1601, the redraw makes the level drawable while its map images
				// are still loaded and asks appFunc to redraw; the level's flag is restored after
				// the scenes are drawn.
				if (BeginMidlet.getInstance().lastSceneId != 1601) {
					if (Level.instance != null) {
						// Remembers the current drawable flag so it can be restored after this
						// forced redraw.
						ch = Level.instance.drawable;
						if (Level.mapView != null && !Level.mapView.imagesReleased) {
							Level.instance.drawable = true;
						}
					}
					if (BeginMidlet.appFunc != null) {
						BeginMidlet.appFunc.needsRedraw = true;
					}
				}
				i = scenes.size() - 1;

				while (true) {
					if (i < 0) {
						if (Level.instance != null) {
							Level.instance.drawable = ch;
						}
						this.redrawPending = false;
						break;
					}

					GameScreen2 scene;
					if ((scene = (GameScreen2) scenes.elementAt(i--)).drawable) {
						byte bkpState = GameScreen2.nextState;
						// The battle scene is drawn with nextState temporarily equal to state,
						// which resume copied from nextState before opening the dialog; nextState
						// is restored after each scene.
						if (scene == BeginMidlet.battleScene) {
							bkpState = GameScreen2.nextState;
							GameScreen2.nextState = GameScreen2.state;
						}
						scene.drawState(g);
						GameScreen2.nextState = bkpState;
					}
				}
			}

			infoDialog.drawState(g);
		} else {
			if (shaking) {
				// Offsets the frame by (2, -2) on even ticks and (-2, 2) on odd ones, ending after
				// shakeDuration frames.
				i = shakeTick % 2 == 0 ? 2 : -2;
				g.translate(i, -i);
				if (++shakeTick >= shakeDuration) {
					shakeTick = 0;
					shaking = false;
				}
			}

			// The flash replaces the whole frame, so no scene is drawn until it ends;
			// flashDuration is zeroed with it.
			if (flashing) {
				g.setColor(16777215);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (++flashTick >= flashDuration) {
					flashTick = 0;
					flashDuration = 0;
					flashing = false;
				}
			} else {
				if (GameScreen2.nextState == 3) {
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(13041663);
					g.fillRect(0, 98, screenWidth, 10);
					g.setColor(5550042);
					// Progress bar width scales BeginMidlet.loadStep over 10 steps; at 5 and width
					// 240 it is 5*236/10 = 118 pixels.
					g.fillRect(0, 100, BeginMidlet.loadStep
							* (screenWidth - 4) / 10, 6);
				}
				// Drawn from the back of the vector to index 0, so the front scene ends up on top.
				i = scenes.size() - 1;

				while (true) {
					if (i < 0) {
						break;
					}

					GameScreen2 scene;
					if ((scene = (GameScreen2) scenes.elementAt(i--)).drawable) {
						scene.drawState(g);
					}
				}
			}
		}

		// Centres a box 20 pixels wider than the text: with width 240 and text 60 wide, x = (240 -
		// 60 - 20) >> 1 = 80 and the box spans 80 to 160; y = 320 * 8 / 10 - 5 = 251, and the text
		// hangs from 256 with anchor 17 (TOP | HCENTER).
		if (loading) {
			WarScreen.fillRoundBox(
					g,
					screenWidth
							- GameView.font.stringWidth("加载中...")
							- 20 >> 1, screenHeight * 8 / 10 - 5, GameView.font
							.stringWidth("加载中...") + 20, GameView.font
							.getHeight() + 10);
			g.setColor(16247817);
			g.drawString("加载中...", screenWidth >> 1, screenHeight * 8 / 10,
					17);
		}
	}

	/**
	 * Only records the path; the run loop does the switch.
	 */
	public static void playMusic(String path) {
		musicPath = path;
		messagePending = true;
	}

	private static boolean stopMusicPending = false;

	public static void requestMusicStop() {
		stopMusicPending = true;
	}

	public final void run() {
		// Runs until BeginMidlet.gameStarted becomes true; the inner loop runs frames only while
		// the game is not paused.
		while (!BeginMidlet.gameStarted) {
			while (!BeginMidlet.paused) {
				long startTime = System.currentTimeMillis();
				GameScreen2 infoDialog = BeginMidlet.getInstance().selectForm2;
				if (infoDialog != null) {
					infoDialog.handleInput();
					infoDialog.runState();
				} else {
					int i;
					BeginMidlet.startScripts();
					// While nextState is 3, each frame advances loading: pendingState 2 calls
					// advanceLoad with musicTrack, 1 calls advanceStep.
					if (GameScreen2.nextState == 3) {
						if (GameScreen2.pendingState == 2) {
							BeginMidlet.advanceLoad(musicTrack);
						} else if (GameScreen2.pendingState == 1) {
							BeginMidlet.advanceStep();
						}
					}

					// Scenes update from back to front; an exception in one scene is printed and
					// the rest still run.
					i = scenes.size() - 1;

					while (i >= 0) {
						GameScreen2 scene = (GameScreen2) scenes.elementAt(i);
						// Only the front scene gets handleInput, and only when it takes input and
						// nextState is 1.
						if (i == 0 && scene.inputEnabled
								&& GameScreen2.nextState == 1) {
							try {
								scene.handleInput();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (scene.updatable) {
							try {
								scene.runState();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						i--;
					}


				}

				this.repaint();
				this.serviceRepaints();
				// Forces a garbage collection every 1000 frames.
				if (++frameCount % 1000L == 0L) {
					System.gc();
				}

				frameTime = System.currentTimeMillis() - startTime;
				// Example: 20 ms of work gives a sleep of 63 - 20 - 2 = 41 ms; frames of 63 ms or
				// more don't sleep.
				if (frameTime < 63L) {
					try {
						sleepTime = 63L - frameTime - 2L;
						if (sleepTime < 0L) {
							sleepTime = 0L;
						}

						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// With retryLimit 2, the first frame after a request stops the old player (delay
				// 0) and the new track starts on the third frame, when the delay reaches 2; after
				// enableMusic sets retryLimit to 0, stop and play happen in the same frame.
				// retryLimit goes back to 2 after each start.
				if (musicEnabled) {
					if (messagePending) {
						if (messageDelay == 0) {
							MusicPlayer.stop();
						}

						if (messageDelay++ >= retryLimit) {
							MusicPlayer.play(musicPath, -1);
							messagePending = false;
							messageDelay = 0;
							retryLimit = 2;
						}
					}

					if (stopMusicPending) {
						MusicPlayer.stop();
						stopMusicPending = false;
					}
				}
			}
		}

		// A failed platform request is printed and the MIDlet still quits.
		if (exitRequested) {
			try {
				BeginMidlet.getInstance().platformRequest(MainScreen.moreText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		BeginMidlet.instance.quit();
	}

	/**
	 * Frames waited so far for the pending music request.
	 */
	private int messageDelay = 0;

	/**
	 * 清除第 0 位，并置上与按键对应的位。
	 */
	public final void keyPressed(int x) {
		// Bit 0 is cleared on every press and set on every release, and index 0 of keyCodes is
		// never matched. Matching compares both the game action and the raw key code, top index
		// first, and stops at the first hit.
		KeyState.pressedKeys &= -2;
		for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
			if ((KeyState.keyCodes[i] == this.getGameAction(x))
					|| (KeyState.keyCodes[i] == x)) {
				KeyState.pressedKeys |= (1 << i);
				break;
			}
		}
	}

	protected final void keyReleased(int x) {
		KeyState.pressedKeys |= 1;
		for (int i = KeyState.keyCodes.length - 1; i > 0; i--) {
			if ((KeyState.keyCodes[i] == x)
					|| (KeyState.keyCodes[i] == this.getGameAction(x))) {
				// -1 - (1 << i) equals ~(1 << i); for i = 3 it is -9, which clears only bit 3.
				KeyState.pressedKeys &= -1 - (1 << i);
				break;
			}
		}

	}

	/**
	 * Pauses the loop, stops playback and saves the track for resume; appState 2 lets resume tell
	 * a return from the background.
	 */
	protected final void hideNotify() {
		KeyState.pressedKeys = 0;
		savedMusicPath = musicPath;
		BeginMidlet.paused = true;
		MusicPlayer.stop();
		BeginMidlet.appState = 2;
	}

	protected final void showNotify() {
		resume();
	}

	public final void resume() {
		int e = BeginMidlet.getInstance().lastSceneId;
		Display d = Display.getDisplay(BeginMidlet.getInstance());
		// If there was no background mark, the scene id is 1901, another displayable is current or
		// Flags.isActive is set, the saved music restarts unless a dialog is open.
		if (BeginMidlet.appState != 2
				|| e == 1901
				|| d.getCurrent() != BeginMidlet.mainCanvas || Flags.isActive) {

			if (BeginMidlet.getInstance().selectForm2 == null) {
				playMusic(savedMusicPath);
			}
		} else if (resumeCount < 1) {
			++resumeCount;
			GameScreen2.state = GameScreen2.nextState;
			BeginMidlet.appState = 1;
			BeginMidlet.getInstance().showSelectDialog("继续游戏", false, 1);
			this.redrawPending = true;
			this.repaint();
			this.serviceRepaints();
		}
		// Both branches unpause the loop and clear the keys.
		BeginMidlet.paused = false;
		KeyState.pressedKeys = 0;
	}

	public static void yieldThread() {
		Thread.yield();
	}

	/**
	 * Turns music on with no wait for the next request and drops any request made while music was
	 * off.
	 */
	public static void enableMusic() {
		musicEnabled = true;
		retryLimit = 0;
		messagePending = false;
	}

}
