/*
 * Stand-in for imglib2-algorithm's Closing (not served by Maven Central), in one thread: the
 * maximum over the neighbourhood (dilation), then the minimum (erosion). Pixels outside the
 * image take no part, so regions neither grow nor shrink at the border.
 */
package net.imglib2.algorithm.morphology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.imglib2.Cursor;
import net.imglib2.Point;
import net.imglib2.RandomAccess;
import net.imglib2.algorithm.neighborhood.HyperSphereShape;
import net.imglib2.algorithm.neighborhood.Shape;
import net.imglib2.img.Img;
import net.imglib2.iterator.LocalizingIntervalIterator;
import net.imglib2.type.numeric.RealType;
import net.imglib2.util.Intervals;

public class Closing {

	public static <T extends RealType<T>> Img<T> close(final Img<T> source, final Shape strel, final int numThreads) {
		// Any Shape other than HyperSphereShape throws here, and numThreads is ignored, unlike
		// imglib2, which takes any Shape and can use several threads.
		final long radius = ((HyperSphereShape) strel).getRadius();
		final long[] min = new long[source.numDimensions()], max = new long[min.length];
		Arrays.fill(min, -radius);
		Arrays.fill(max, radius);
		final List<long[]> offsets = new ArrayList<>();
		final LocalizingIntervalIterator box = new LocalizingIntervalIterator(min, max);
		while (box.hasNext()) {
			box.fwd();
			final long[] offset = box.positionAsLongArray();
			if (Arrays.stream(offset).map(d -> d * d).sum() <= radius * radius) offsets.add(offset);
		}
		return filter(filter(source, offsets, 1), offsets, -1);
	}

	/** Each pixel takes the largest (sign 1) or smallest (sign -1) value around it. */
	private static <T extends RealType<T>> Img<T> filter(final Img<T> source, final List<long[]> offsets, final int sign) {
		final Img<T> target = source.factory().create(source);
		final RandomAccess<T> in = source.randomAccess();
		final Point position = new Point(source.numDimensions());
		final Cursor<T> out = target.localizingCursor();
		while (out.hasNext()) {
			out.fwd();
			double best = -sign * Double.MAX_VALUE;
			for (final long[] offset : offsets) {
				position.setPosition(out);
				position.move(offset);
				if (!Intervals.contains(source, position)) continue;
				final double value = in.setPositionAndGet(position).getRealDouble();
				if (sign * value > sign * best) best = value;
			}
			out.get().setReal(best);
		}
		return target;
	}
}
