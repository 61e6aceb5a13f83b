/*
 * Stand-in for imglib2-ij's ImageJFunctions (not served by Maven Central), for single 2D planes:
 * wrapByte views an 8-bit image's pixels as an Img; wrapUnsignedByte copies an image into a
 * new 8-bit ImagePlus.
 */
package net.imglib2.img.display.imagej;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import net.imglib2.Cursor;
import net.imglib2.RandomAccessibleInterval;
import net.imglib2.img.Img;
import net.imglib2.img.array.ArrayImgs;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedByteType;
import net.imglib2.view.Views;

public class ImageJFunctions {

	public static Img<UnsignedByteType> wrapByte(final ImagePlus imp) {
		// Only the current plane is wrapped, unlike imglib2-ij, which wraps every slice of a
		// stack.
		return ArrayImgs.unsignedBytes((byte[]) imp.getProcessor().getPixels(), imp.getWidth(), imp.getHeight());
	}

	public static <T extends RealType<T>> ImagePlus wrapUnsignedByte(final RandomAccessibleInterval<T> img, final String title) {
		final ByteProcessor ip = new ByteProcessor((int) img.dimension(0), (int) img.dimension(1));
		final Cursor<T> cursor = Views.flatIterable(img).cursor();
		for (int i = 0; cursor.hasNext(); i++)
			ip.setf(i, cursor.next().getRealFloat());
		return new ImagePlus(title, ip);
	}
}
