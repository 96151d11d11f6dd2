/*
 * Gets a match the way a player would, then presses back so the program goes to the menu. It then
 * calls setup(1) on that match and drives it with direct tick calls, so each test advances the
 * game by exact counts. Positions are fixed point, with the pixel value in the bits above the
 * lowest 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
	/**
	 * The match the program joins to the chooser, stopped and then ticked by the test.
	 */
	static GameContext match() throws Exception {
		final GameCanvas canvas = Phone.canvas();
		Phone.choose(0);
		final GameContext match = (GameContext) Phone.await(GameContext.class);
		Phone.press(canvas.backKey);
		Phone.await(MenuScreen.class);
		match.setup(1);
		return match;
	}

	/**
	 * Sends the ball from (x, y) along (dx, dy), which is also its speed.
	 */
	static void throwBall(final Ball ball, final int x, final int y, final int dx, final int dy) {
		ball.setPosition(x, y);
		ball.deflect(dx, dy);
		// The value passed is the vector's length minus the current power: (0, -2000) with power
		// 500 passes 2000 - 500 = 1500.
		ball.changeSpeed(Assets.sqrt(dx * dx + dy * dy) - ball.getPower(), 0);
	}

	static void ticks(final GameContext match, final int count) throws Exception {
		for (int i = 0; i < count; i++)
			match.tick();
	}

	@Test
	public void goalsCountUntilFiveThenTheMatchEndsAndReturnsToTheMenu() throws Exception {
		final GameContext match = match();
		final AlienSprite[] aliens = match.getAliens();
		final Ball ball = match.getBall();
		ticks(match, 30);
		// Moving aliens[0] to x 30 clears the ball's path at x 130, so the upward throw reaches
		// that end's goal.
		aliens[0].targetX = 30 << 8;
		throwBall(ball, 130, 60, 0, -2000);
		ticks(match, 15);
		// A goal conceded shows as stress on the alien whose end the ball entered.
		assertEquals(1, aliens[0].getStress());
		assertEquals(0, aliens[1].getStress());
		assertTrue(ball.isOnScreen());
		ticks(match, 60);
		assertTrue("play restarts after the marker", ball.isInPlay());
		assertFalse(match.isOver());

		// Four added to the one stress point leaves aliens[1] one goal short of five.
		for (int i = 0; i < 4; i++)
			aliens[1].addStress();
		aliens[1].targetX = 30 << 8;
		throwBall(ball, 130, 230, 0, 2000);
		ticks(match, 15);
		assertEquals(5, aliens[1].getStress());
		ticks(match, 60);
		assertFalse("no restart at five", ball.isInPlay());
		assertTrue(match.isOver());

		final Screen menu = Phone.canvas().getScreen();
		// With the match over, run is expected to go back to the menu and clear running rather
		// than loop.
		match.running = true;
		match.run();
		assertSame(menu, Phone.await(MenuScreen.class));
		assertFalse(match.running);
	}

	@Test
	public void theComputerWalksToTheBall() throws Exception {
		final GameContext match = match();
		final AlienSprite computer = match.getAliens()[0];
		computer.targetX = 40 << 8;
		// The ball is thrown from x 160 and the computer starts at x 40, so passing x 60 within 20
		// ticks shows it moved toward the ball.
		throwBall(match.getBall(), 160, 120, 0, -300);
		ticks(match, 20);
		assertTrue(computer.targetX >> 8 > 60);
	}
}
