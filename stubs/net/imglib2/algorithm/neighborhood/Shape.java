/*
 * Stand-in for imglib2-algorithm's Shape (not served by Maven Central): a neighbourhood shape.
 */
package net.imglib2.algorithm.neighborhood;

/**
 * Declares no methods, unlike imglib2's Shape.
 */
public interface Shape {
}
