/*
 * Drives a new game through the title's "no" choice to the name form, then checks that an empty
 * name keeps the form up with no leader name, while a typed name starts the map and hands the
 * display back to the game canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * New game without the default name: the name form (Flags, an LCDUI Form), driven through its
 * CommandListener with its own commands, as the device's soft keys would.
 */
public class TitleNameFormTest {

	@Test
	public void noOpensTheNameFormWhichRefusesAnEmptyNameAndTakesTheTypedOne() throws Exception {
		TitleTest.startToMenu();
		TitleTest.choose("newGameIndex");
		final MainScreen title = TitleTest.waitForView(1);
		// DOWN moves the confirm choice from its default 0 to 1, and SELECT on 1 opens the name
		// form.
		GameHarness.press("DOWN");
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return TitleTest.intOf(title, "confirmIndex") == 1;
			}
		}, TitleTest.WAIT);
		GameHarness.press("SELECT");
		final Display display = Display.getDisplay(BeginMidlet.instance);
		GameHarness.waitUntil(new GameHarness.Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof Flags;
			}
		}, TitleTest.WAIT);
		Flags form = (Flags) display.getCurrent();
		// The form's first item is the name TextField.
		TextField name = (TextField) form.get(0);
		Command ok = (Command) TitleTest.fieldOf(form, "confirmCommand");

		name.setString("");
		// commandAction is called directly on the test thread, as the soft key would deliver the
		// command.
		form.commandAction(ok, form);
		assertSame(form, display.getCurrent());
		assertNull(BeginMidlet.leaderName);

		name.setString("阿强");
		form.commandAction(ok, form);
		TitleTest.waitForMap();
		assertEquals("阿强", BeginMidlet.leaderName);
		assertSame(BeginMidlet.mainCanvas, display.getCurrent());
	}
}
