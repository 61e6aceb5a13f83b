/*
 * Stand-in for imglib2-algorithm's HyperSphereShape (not served by Maven Central): the
 * neighbourhood of all pixels within a radius.
 */
package net.imglib2.algorithm.neighborhood;

public class HyperSphereShape implements Shape {

	private final long radius;

	public HyperSphereShape(final long radius) {
		this.radius = radius;
	}

	public long getRadius() {
		return radius;
	}
}
