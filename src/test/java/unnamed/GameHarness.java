package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import basic.BeginMidlet;

/**
 * Test helper: starts basic.BeginMidlet in MicroEmulator's headless host inside the test JVM (once per
 * JVM; surefire forks a JVM per test class), presses device keys and reads the screen.
 */
public final class GameHarness {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "240", "320", "basic.BeginMidlet" });
		started = true;
		waitUntil(new Condition() {
			public boolean holds() {
				return BeginMidlet.mainCanvas != null && BeginMidlet.mainCanvas.isShown();
			}
		}, 10000);
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Waits until the condition holds; fails after the timeout. The condition reads game state from
	 * the test thread, so a read that meets it mid-change (GameView.clearScenes sets scenes to null
	 * before the new Vector) counts as not holding yet.
	 */
	public static void waitUntil(Condition condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!holds(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	private static boolean holds(Condition condition) {
		try {
			return condition.holds();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/** Presses and releases a device key by MicroEmulator's name: UP DOWN LEFT RIGHT SELECT SOFT1 SOFT2 KEY_NUM0..9 KEY_STAR KEY_POUND. */
	public static void press(String name) throws InterruptedException {
		J2SEButton button = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button, '\0');
		Thread.sleep(150);
		input.buttonReleased(button, '\0');
		Thread.sleep(150);
	}

	/** Waits a number of game frames (63 ms each). */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(63L * n);
	}

	public static void screenshot(String path) throws Exception {
		ImageIO.write(screen(), "png", new File(path));
	}

	public static BufferedImage screen() {
		javax.microedition.lcdui.Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		shot.setRGB(0, 0, w, h, rgb, 0, w);
		return shot;
	}

	/**
	 * Runs r once on the game thread, from the update of a scene pushed for one frame, so it
	 * never races the frame loop (ScriptManager.startAll walks the running scripts).
	 */
	public static void onGameThread(final Runnable r) throws Exception {
		final boolean[] done = new boolean[1];
		final GameScreen2 step = new GameScreen2() {
			public void update() {
				if (!done[0]) {
					GameView.removeScene(this);
					r.run();
					done[0] = true;
				}
			}

			public void updateLoading() {
				update();
			}

			public void paint(javax.microedition.lcdui.Graphics g) {
			}

			public void handleInput() {
			}
		};
		step.drawable = false;
		step.inputEnabled = false;
		GameView.pushScene(step);
		waitUntil(new Condition() {
			public boolean holds() {
				return done[0];
			}
		}, 20000);
	}
}
