/*
 * Segments dark staining particles in an 8- or 16-bit grayscale image into connected regions, as a
 * SciJava command with a live preview. For each slice, segmentSlice copies the slice and passes it
 * to doSegmentation. That method thresholds the darkest pixels and can optionally close them
 * morphologically. It then blurs them, thresholds again and drops small regions, so nearby specks
 * merge into one region. Preview segments the chosen slice and shows its outline as a translucent
 * red overlay on the source image. Run segments every slice into a new stack, then shows it either
 * as a gray mask or merged with the source as a composite.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.RGBStackMerge;
import ij.plugin.filter.ThresholdToSelection;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.File;

import net.imagej.Dataset;
import net.imagej.ImageJ;
import net.imglib2.algorithm.morphology.Closing;
import net.imglib2.algorithm.neighborhood.HyperSphereShape;
import net.imglib2.algorithm.neighborhood.Shape;
import net.imglib2.img.Img;
import net.imglib2.img.display.imagej.ImageJFunctions;
import net.imglib2.type.NativeType;
import net.imglib2.type.numeric.RealType;
import net.imglib2.type.numeric.integer.UnsignedByteType;

import org.scijava.ItemIO;
import org.scijava.ItemVisibility;
import org.scijava.command.Command;
import org.scijava.command.Previewable;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>Golgi Stain", initializer = "initializer")
public class GolgiStain<T extends RealType<T> & NativeType<T>> implements Command, Previewable {
	 @Parameter(type = ItemIO.BOTH)
	 private ImagePlus origImp;
	 
	 @Parameter(label="Max Staining Particles Intensity", min = "0.0", persist = false,
				description = "<html>The staining particles are very dark, with pixel intensities close to 0.<br>"
						+ "Set this parameter to approximately the upper boundary of intensities still assumed to be staining particles.</html>")
	 private double maxStainingIntensity = 20;
	 
	 @Parameter(label="Close Radius (pixels):", min = "0", max = "100", persist = false,
				description = "<html>The staining particles are merged into connected regions by dilating and eroding them.<br>"
						+ "This parameter determines how far to dilate the particles in order to connect them.<br>"
						+ "Large values are computationally intensive. Set radius to 0 to skip this step.</html>")
	 private int closeRadius = 0;

	 @Parameter(label="Blur Distance (pixels):", min = "1.0", max = "100.0", persist = false,
				description = "<html>The staining particles are merged into connected regions by blurring them.<br>"
						+ "This parameter determines how far to smear out the particles in order to connect them.</html>")
	 private double blurSigma = 10;
	 
	 @Parameter(label="Min Segment Intensity", min = "1.0", persist = false,
				description =  "<html>To obtain a segmentation the blurred particle regions are thresholded.<br>"
						+ "This parameter indicates the minimum pixel intensity for a pixel to belong to the segmentation.<br>"
						+ "Small values will yield a larger boundary around the staining particles, larger values yield tighter segmentations.<br>"
						+ "You may want to start by setting this value to 1 initially and then gradually increase it.<br>"
						+ "Larger blur distances may require larger minimum segment intensity values, and vice versa.</html>")
	 private double minSegmentIntensity = 1;
	 
	 @Parameter(label = "Min Segment Size (pixels):", min = "0",  stepSize="500", persist = false, 
				description = "<html>This parameter allows to reject overly small segmentation regions.<br>"
						+ "When in doubt, start with for example 0 and increase this parameter to observe the effect.</html>")
	 private double minimumParticleSize = 1000;

	 @Parameter(label = "Segmentation Mask Only:", persist = false,
				description = "<html>Generate a Binary Mask Only.<br>Otherwise output an overlay.</html>")
	 private boolean maskResultOnly = false;
	 
	 @Parameter(label = "Preview Opacity:", min = "0", max = "100", persist = false, 
				description = "<html>The percentage of opacity for the preview.<br>0 is fully transparent, 100 is fully opaque</html>")
	 private int previewTransparency = 20;
	 	 
	 @Parameter(label = "Slice # for Preview:", min = "0", max = "1000", persist = false, 
				description = "<html>The slice number to take for the preview.</html>")
	 private int sliceNumberPreview = 1;
	 
	 @Parameter(label = "Preview:", visibility=ItemVisibility.INVISIBLE, persist=false,
			    description = "<html>Check the Preview checkbox to get (almost) instant feedback on the segmentation result.<br>" 
	 		    +"If the performance is too slow and multiple parameters need to be changed, this checkbox may be unchecked.</html>")
	 private boolean previewEnabled = true;
	 	 
	 public void initializer() {
		 // The default intensity limit is the ImageJ auto-threshold of the slice currently shown,
		 // so origImp must already be filled in when this initializer is called.
		 maxStainingIntensity = origImp.getProcessor().getAutoThreshold();
	 }
	 
	 public void run() {
		 ImagePlus result = null;
		 ImagePlus segmentedImp = segmentStack();
		 // Passed to mergeChannels so that the source image and the segmentation stack are kept
		 // open after merging.
		 boolean keepSourceImages = true;
		 
		 if(maskResultOnly) {
			 result = segmentedImp;
			 IJ.run(result, "Grays", "");
		 }
		 else { 
			 result = overlaySegmentation(origImp, segmentedImp, keepSourceImages);
		 }
		 
		 result.show();
		 // Hides the overlay that preview() may have left on the source image.
		 origImp.setHideOverlay(true);
	 }
	 
	 public void preview() {
		 // Preview is the place where unsupported bit depths are rejected, with both an error
		 // dialog and an exception.
		 if(origImp.getType() != ImagePlus.GRAY8 && origImp.getType() != ImagePlus.GRAY16) {
			 IJ.error("Only 8 and 16-bit grayscale images are supported.");
			 throw new IllegalArgumentException("Only 8 and 16-bit grayscale images are supported.");
		 }

		 if (!previewEnabled) {
			 origImp.setHideOverlay(true);
			 return;
		 }
		 
		 origImp.setHideOverlay(true);
		 origImp.setSlice(sliceNumberPreview);
		 // The current slice is read back instead of using the parameter directly, so the slice
		 // that is segmented is the one ImageJ actually displays.
		 int slice = origImp.getCurrentSlice();
		 ImagePlus segmentedImp = segmentSlice(slice, true);
		 Overlay overlay = segmentedImp.getOverlay();
		 // Converts the percentage to an alpha value, for example 20 becomes 0.2, giving a red
		 // fill that is 20 percent opaque.
		 float opacity = previewTransparency/100f;

		 if(overlay != null) {
			 overlay.setFillColor(new Color(1f, 0, 0, opacity));
			 overlay.drawLabels(false);
			 overlay.drawNames(false);
			 origImp.setOverlay(overlay);
			 origImp.setHideOverlay(false);
		 }
	 }
	 
	 public void cancel() {
		 if(origImp != null)
			 origImp.setHideOverlay(true);
	 }
	 
	 private ImagePlus sliceCopy(ImagePlus sourceImp, int slice) {
		 // The processor is duplicated because doSegmentation rewrites pixels in place, and the
		 // source stack must stay unchanged.
		 ImageProcessor ip = sourceImp.getStack().getProcessor(slice).duplicate();
		 String title = sourceImp.getTitle() + " slice " + slice;
		 ImagePlus newImp = new ImagePlus(title, ip);
		 assert(newImp.getNSlices() == 1);
		 return newImp;
	 }
	
	 private void doSegmentation(ImagePlus imp, boolean doOverlay) {
		 assert imp.getNSlices() == 1;
		 assert imp.getNChannels() == 1;
		 assert imp.getType() == ImagePlus.GRAY8 || imp.getType() == ImagePlus.GRAY16;
		 // Pixels from 0 up to maxStainingIntensity become foreground. Convert to Mask then yields
		 // an 8-bit binary image whose foreground is 255, which is why wrapByte below can be used
		 // for 16-bit input as well.
		 IJ.setRawThreshold(imp, 0, maxStainingIntensity, null);
		 IJ.run(imp, "Convert to Mask", "");

		 if(closeRadius > 0) {
			 // The closing dilates and then erodes with a sphere of closeRadius pixels. This joins
			 // particles whose gaps are narrower than the sphere, and the closed result replaces
			 // the image's processor.
			 Img<UnsignedByteType> img = ImageJFunctions.wrapByte(imp); 
			 Shape shape = new HyperSphereShape(closeRadius);
			 int numThreads = Prefs.getThreads();
			 Img<UnsignedByteType> closed = Closing.close(img, shape, numThreads);
			 ImagePlus tmp = ImageJFunctions.wrapUnsignedByte(closed, "");
			 imp.setProcessor(tmp.getProcessor());
		 }
		 // Blurring spreads each 255 particle into its neighbours, so the halos of nearby
		 // particles overlap and add up.
		 IJ.run(imp, "Gaussian Blur...", "sigma=" + blurSigma);
		 double maxIntensity = imp.getBitDepth() == 16 ? 65535 : 255;
		 // The upper bound spans the full range, so only minSegmentIntensity decides membership;
		 // with 1, any pixel the blur raised above 0 stays in the segment.
		 IJ.setRawThreshold(imp, minSegmentIntensity, maxIntensity, null);
		 IJ.run(imp, "Convert to Mask", "");
		 // With show=Masks in_situ the image is replaced by a mask holding only regions of at
		 // least minimumParticleSize pixels; with 1000, a 999-pixel region is dropped.
		 IJ.run(imp, "Analyze Particles...", "size=" + minimumParticleSize + "-Infinity pixel show=Masks in_situ");
		 
		 if(doOverlay) {
			 // Thresholding at exactly 255 selects the mask foreground, which ThresholdToSelection
			 // turns into one ROI. The threshold is reset afterwards so it does not stay attached
			 // to the slice.
			 imp.getProcessor().setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
			 ThresholdToSelection tts = new ThresholdToSelection();
			 Roi roi = tts.convert(imp.getProcessor());
			 Overlay overlay = new Overlay(roi);
			 imp.getProcessor().resetThreshold();
			 imp.setOverlay(overlay);
		 }
	 }
	 
	 private ImagePlus segmentStack() {		 
		 // The empty stack has the source's width and height, which each segmented slice keeps.
		 ImageStack segmentedStack = origImp.createEmptyStack();
		 
		 for(int slice = 1; slice <= origImp.getStackSize(); slice++) {
			 ImagePlus sliceImp = segmentSlice(slice, false);			 
			 ImageProcessor sliceIp = sliceImp.getProcessor(); 
			 segmentedStack.addSlice(sliceIp);
		 }
		 
		 ImagePlus segmentedImp = new ImagePlus(origImp.getTitle() + " segmentation", segmentedStack);
		 // Restores the channel, slice and frame layout and the calibration, so the segmentation
		 // lines up with the source hyperstack.
		 segmentedImp.setDimensions(origImp.getNChannels(), origImp.getNSlices(), origImp.getNFrames());
		 segmentedImp.copyScale(origImp);
		 return segmentedImp;
	 }
	 

	 private ImagePlus segmentSlice(int slice, boolean doOverlay) {
		 ImagePlus sliceImp = sliceCopy(origImp, slice);
		 doSegmentation(sliceImp, doOverlay);
		 return sliceImp;
	 }
	 
	 private ImagePlus overlaySegmentation(ImagePlus original, ImagePlus segmentation, boolean keepSourceImages) {
		 assert(original.getNSlices() == segmentation.getNSlices());
		 ImagePlus[] images = new ImagePlus[2];
		 images[0] = original;
		 images[1] = segmentation;
		 // The original becomes the first channel and the segmentation the second, so a segmented
		 // region appears as a second colour on top of the image.
		 ImagePlus result = RGBStackMerge.mergeChannels(images, keepSourceImages);
		 result.setTitle("Result " + original.getTitle());
		 return result;
	 }

	 public static void main(final String... args) throws Exception {
		// Starts ImageJ with its UI, asks for a file, and opens and shows it. It then runs this
		// command with its dialog, returning early if no file is chosen.
		final ImageJ ij = new ImageJ();
		ij.ui().showUI();
		final File file = ij.ui().chooseFile(null, "open");
		if (file == null) return;
		final Dataset dataset = ij.scifio().datasetIO().open(file.getPath());
		ij.ui().show(dataset);
		ij.command().run(GolgiStain.class, true);
	 }
}
