/*
 * Stand-in for ImageJ2's Dataset (imagej-common, not served by Maven Central):
 * an image read by ImageJ 1.x.
 */
package net.imagej;

import ij.ImagePlus;

public class Dataset {

	final ImagePlus imp;

	Dataset(final ImagePlus imp) {
		this.imp = imp;
	}
}
