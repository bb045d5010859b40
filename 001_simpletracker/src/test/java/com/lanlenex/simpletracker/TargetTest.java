/*
 * Checks where a new Target stands after one update, and that after 100 more updates its x has
 * reached 10.
 */
package com.lanlenex.simpletracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The target's moves along decreasing x.
 */
public class TargetTest {

	@Test
	public void movesLeftUntilTheBorder() {
		Target target = new Target();
		target.update();
		assertEquals(197, target.getX(), 1e-9);
		assertEquals(200, target.getY(), 1e-9);
		for (int i = 0; i < 100; i++) {
			target.update();
		}
		assertEquals(10, target.getX(), 1e-9);
	}
}
