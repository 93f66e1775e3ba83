package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/** Exit asks first, then ends the MIDlet (a game of its own: the MIDlet ends). */
public class TitleExitTest {

	@Test
	public void exitAsksThenTheMidletEnds() throws Exception {
		TitleTest.startToMenu();
		TitleTest.choose("exitIndex");
		TitleTest.waitForView(5);
		GameHarness.press("SOFT1");
		TitleTest.waitForView(0);
		TitleTest.choose("exitIndex");
		TitleTest.waitForView(5);
		assertSame(BeginMidlet.instance, MIDletBridge.getCurrentMIDlet());
		GameHarness.press("SOFT2");
		// notifyDestroyed hands the device to MicroEmulator's launcher
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != BeginMidlet.instance;
			}
		}, TitleTest.WAIT);
	}
}
