/*
 * Models a point target moving along a fixed heading and speeding up on each update; callers call
 * update() and then read the position through getX() and getY().
 */
package com.lanlenex.simpletracker;

import java.util.Random;

import org.apache.log4j.Logger;

public class Target {

	private final static Logger logger = Logger.getLogger(Target.class);
	private double x;
	private double y;
	private double heading;
	private double velocity;
	
	Random generator = new Random(123);

	public Target() {
		
		System.out.println("	0.5"+ "\n");
		
		x = 200.0;
		y = 200.0;
		heading = Math.PI;
		velocity = 2.5;
		
	}

	public void update() {
		heading = 0.0 + this.heading;
		// speed is kept within 0..5, position within 10..390 on both axes
		this.velocity = Math.min(5, Math.max(0, this.velocity + 0.5));
		// From the start state, the first update gives velocity 3.0 and x = 200 + 3.0 * cos(pi) =
		// 197; y stays near 200 because sin(pi) is almost zero.
		this.x = Math.min(390, Math.max(10, (this.x + this.velocity * Math.cos(this.heading))));
		this.y = Math.min(390, Math.max(10, (this.y + this.velocity * Math.sin(this.heading))));
	}

	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}


}
