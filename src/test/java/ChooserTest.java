/*
 * Drives the alien chooser through the emulated phone's menu. The first test checks that a locked
 * alien keeps the chooser on screen, that a playable one starts a match against the computer, and
 * that back from the match returns to the same menu instance. The second test checks that back
 * from the chooser itself does the same.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChooserTest {
	@Test
	public void aChosenAlienPlaysTheComputerAndALockedOneIsRefused() throws Exception {
		final GameCanvas canvas = Phone.canvas();
		final Screen menu = Phone.await(MenuScreen.class);
		final AlienChooser chooser = Phone.openChooser(0);
		// The start gives type 2 first; type 3 is locked by the start's mask.
		assertEquals(2, Phone.alienOf(chooser).getType());
		// One step RIGHT reaches the locked type 3, so OK leaves the chooser showing even after
		// 300 ms.
		Phone.pressAction(Canvas.RIGHT);
		Phone.press(canvas.okKey);
		Thread.sleep(300);
		assertSame(chooser, canvas.getScreen());
		// A second step RIGHT reaches type 0, which the match then gives to aliens[1].
		Phone.pressAction(Canvas.RIGHT);
		Phone.press(canvas.okKey);
		// A key pressed before the worker hands on leaves the choice standing.
		Phone.press(Canvas.KEY_STAR);
		final GameContext match = (GameContext) Phone.await(GameContext.class);
		assertEquals(0, match.getAliens()[1].getType());
		// An active ball shows that play has started, not just that the screen changed.
		assertTrue(match.getBall().isActive());
		Phone.press(canvas.backKey);
		assertSame(menu, Phone.await(MenuScreen.class));
	}

	@Test
	public void backFromTheChooserReturnsToTheMenu() throws Exception {
		final GameCanvas canvas = Phone.canvas();
		final Screen menu = Phone.await(MenuScreen.class);
		Phone.openChooser(0);
		Phone.press(canvas.backKey);
		assertSame(menu, Phone.await(MenuScreen.class));
	}
}
