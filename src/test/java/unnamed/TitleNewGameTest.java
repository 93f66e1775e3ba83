package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** New game with the default name (a game of its own: it leaves the title). */
public class TitleNewGameTest {

	@Test
	public void yesStartsTheGameWithTheDefaultName() throws Exception {
		TitleTest.startToMenu();
		TitleTest.choose("newGameIndex");
		MainScreen title = TitleTest.waitForView(1);
		assertEquals(0, TitleTest.intOf(title, "confirmIndex"));
		GameHarness.press("SELECT");
		TitleTest.waitForMap();
		assertEquals("汤姆", BeginMidlet.leaderName);
		assertEquals(0, BeginMidlet.curCount);
	}
}
