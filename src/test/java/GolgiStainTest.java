/*
 * Runs the GolgiStain command through a shared SciJava context on synthetic images and checks
 * pixels of what it shows. Most tests pass inputs by name to CommandService, wait for the run to
 * finish, then fetch the shown result from WindowManager by its title. The preview tests instead
 * build a Module by hand, so they choose when initialize, preview and cancel happen and can
 * inspect the input image's overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.Test;
import org.scijava.Context;
import org.scijava.command.CommandService;
import org.scijava.module.Module;
import org.scijava.module.ModuleService;

/** Runs GolgiStain through SciJava as the start does; needs a display (xvfb-run). */
public class GolgiStainTest {

	/**
	 * A single static context is shared by every test, so services and the command's metadata are
	 * set up once per class.
	 */
	private static final Context context = new Context();
	private static final CommandService commands = context.service(CommandService.class);

	/** Two bright 160x160 slices: a cluster of dark dots around (64,64), a lone dot at (140,140). */
	private static ImagePlus stack(final String title, final int scale) {
		final ImageStack stack = new ImageStack(160, 160);
		for (int slice = 0; slice < 2; slice++) {
			final ImageProcessor ip = new ShortProcessor(160, 160);
			// Scale 1 keeps background 200 and dots 10, which survive convertToByte(false)
			// unchanged; scale 100 gives 20000 and 1000, which only fit the 16-bit processor.
			ip.setColor(200 * scale);
			ip.fill();
			ip.setColor(10 * scale);
			// x and y each step through 40, 46, ..., 82, giving an 8x8 grid of 2x2 dots; 64 = 40 +
			// 4*6, so (64,64) is a dot pixel.
			for (int x = 40; x < 88; x += 6)
				for (int y = 40; y < 88; y += 6)
					ip.fillRect(x, y, 2, 2);
			// This 2x2 dot covers (141,141), the pixel the size-limit assertions read.
			ip.fillRect(140, 140, 2, 2);
			stack.addSlice(scale == 1 ? ip.convertToByte(false) : ip);
		}
		return new ImagePlus(title, stack);
	}

	/** Runs the command with the inputs and returns the image it shows under resultTitle. */
	private static ImagePlus run(final String resultTitle, final Object... inputs) throws Exception {
		// Passing true runs the preprocessors; get() blocks until the command ends, so the window
		// lookup sees its output or null.
		commands.run(GolgiStain.class, true, inputs).get();
		return WindowManager.getImage(resultTitle);
	}

	private static Module module(final ImagePlus imp) {
		final Module module = context.service(ModuleService.class).createModule(commands.getCommand(GolgiStain.class));
		module.setInput("origImp", imp);
		return module;
	}

	@Test
	public void defaultRunGivesCompositeWithSegmentationOfClusters() throws Exception {
		final ImagePlus result = run("Result cells", "origImp", stack("cells", 1));
		assertEquals(2, result.getNChannels());
		for (int slice = 1; slice <= 2; slice++) {
			// Channel 2, this slice, frame 1: the segmentation plane of the composite.
			final ImageProcessor segmentation = result.getStack().getProcessor(result.getStackIndex(2, slice, 1));
			assertEquals(255, segmentation.get(64, 64));
			assertEquals(0, segmentation.get(150, 10));
			assertEquals("under Min Segment Size", 0, segmentation.get(141, 141));
		}
	}

	@Test
	public void maskOnlyGivesBinaryStackKeepingSmallRegionsWithoutSizeLimit() throws Exception {
		final ImagePlus mask = run("mask segmentation", "origImp", stack("mask", 1), "maskResultOnly", true, "minimumParticleSize", 0);
		assertEquals(2, mask.getStackSize());
		for (int slice = 1; slice <= 2; slice++) {
			final int[] histogram = mask.getStack().getProcessor(slice).getHistogram();
			// Counts at 0 and 255 adding up to all 25600 pixels proves the mask holds no other
			// value.
			assertEquals(160 * 160, histogram[0] + histogram[255]);
			assertEquals(255, mask.getStack().getProcessor(slice).get(141, 141));
		}
	}

	@Test
	public void closingJoinsNearbyParticlesAndKeepsThemAtTheBorder() throws Exception {
		final ImageProcessor ip = new ByteProcessor(60, 40);
		ip.setColor(200);
		ip.fill();
		ip.setColor(0);
		// Both squares span rows 15 to 24 with a gap over columns 10 to 15, so (13,20) lies in the
		// gap and (0,20) on the left border.
		ip.fillRect(0, 15, 10, 10);
		ip.fillRect(16, 15, 10, 10);
		// The first run gets a copy so its processing cannot change the pixels the second run
		// reads.
		final ImageProcessor apart = run("apart segmentation", "origImp", new ImagePlus("apart", ip.duplicate()),
			"maskResultOnly", true, "blurSigma", 1.0, "minSegmentIntensity", 128.0, "minimumParticleSize", 0).getProcessor();
		assertEquals(0, apart.get(13, 20));
		final ImageProcessor joined = run("joined segmentation", "origImp", new ImagePlus("joined", ip),
			"maskResultOnly", true, "blurSigma", 1.0, "minSegmentIntensity", 128.0, "minimumParticleSize", 0, "closeRadius", 5).getProcessor();
		assertEquals(255, joined.get(13, 20));
		assertEquals("kept at the border", 255, joined.get(0, 20));
		assertEquals("no growth from the border", 0, joined.get(59, 0));
	}

	@Test
	public void sixteenBitStackIsSegmented() throws Exception {
		final ImagePlus result = run("Result deep", "origImp", stack("deep", 100));
		assertEquals(255, result.getStack().getProcessor(result.getStackIndex(2, 2, 1)).get(64, 64));
	}

	@Test
	public void previewOverlaysSegmentationAndCancelHidesIt() throws Exception {
		final ImagePlus imp = stack("preview", 1);
		final Module module = module(imp);
		module.initialize();
		module.preview();
		// The preview's segmentation is expected as the first overlay element.
		final Roi roi = imp.getOverlay().get(0);
		assertTrue(roi.contains(64, 64));
		assertFalse(roi.contains(150, 10));
		assertFalse(imp.getHideOverlay());
		module.cancel();
		assertTrue(imp.getHideOverlay());
	}

	@Test(expected = IllegalArgumentException.class)
	public void previewRefusesRgbImages() {
		IJ.redirectErrorMessages();
		module(new ImagePlus("rgb", new ColorProcessor(16, 16))).preview();
	}

	@Test
	public void contextFindsCommandInPluginsMenu() {
		assertEquals("Plugins > Golgi Stain", commands.getCommand(GolgiStain.class).getMenuPath().getMenuString());
	}
}
