/*
 * Uses MatchTest's stopped, hand-ticked match to check ball bounces, the nudge at an end wall and
 * the column state. Each throw first moves an alien off the ball's path, so only the walls act on
 * the ball.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The table's rules: walls send the ball back, the goal mouth lets it through, a slow ball at an
 * end wall is nudged off it, and the columns rise only while play runs.
 */
public class TableTest {
	@Test
	public void sideAndEndWallsSendTheBallBack() throws Exception {
		final GameContext match = MatchTest.match();
		final Ball ball = match.getBall();
		match.getAliens()[0].targetX = 170 << 8;
		// The ball starts with a negative horizontal speed, so a positive originX afterwards means
		// the side wall turned it.
		MatchTest.throwBall(ball, 60, 150, -1500, 0);
		MatchTest.ticks(match, 12);
		assertTrue(ball.originX > 0);
		// The ball's pixel x stays at least one radius from the left edge, so it never sinks into
		// the wall.
		assertTrue(ball.targetX >> 8 >= ball.getMaxRadius());

		// At x 30 the ball meets the end wall beside the goal mouth, not the mouth that let the
		// ball through at x 130, so no stress is added.
		MatchTest.throwBall(ball, 30, 60, 0, -1500);
		MatchTest.ticks(match, 12);
		assertTrue("the end wall beside the goal", ball.originY > 0);
		assertEquals(0, match.getAliens()[0].getStress());
	}

	@Test
	public void aSlowBallAtAnEndWallIsNudgedOff() throws Exception {
		final GameContext match = MatchTest.match();
		final Ball ball = match.getBall();
		match.getAliens()[1].targetX = 170 << 8;
		// A ball with no speed at y 280, near aliens[1]'s end, gets a negative originY after one
		// tick: it is pushed back toward the middle.
		MatchTest.throwBall(ball, 30, 280, 0, 0);
		MatchTest.ticks(match, 1);
		assertTrue(ball.originY < 0);
	}

	@Test
	public void columnsRiseWhilePlayRunsAndDropAtAGoal() throws Exception {
		final GameContext match = MatchTest.match();
		final Ball ball = match.getBall();
		MatchTest.ticks(match, 30);
		final ColumnWidget column = (ColumnWidget) findColumn(match);
		assertTrue(column.isActive());
		match.getAliens()[0].targetX = 30 << 8;
		MatchTest.throwBall(ball, 130, 60, 0, -2000);
		MatchTest.ticks(match, 15);
		assertEquals(1, match.getAliens()[0].getStress());
		// The same goal that raises stress to 1 also turns the column off.
		assertTrue(!column.isActive());
	}

	private static Object findColumn(final GameContext match) throws Exception {
		final java.lang.reflect.Field field = GameContext.class.getDeclaredField("columns");
		field.setAccessible(true);
		// Reads the private columns array by reflection and takes its second element.
		return ((Object[]) field.get(match))[1];
	}
}
