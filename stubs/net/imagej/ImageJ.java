/*
 * Stand-in for the ImageJ2 application (imagej, imagej-legacy, scifio, Swing UI; not served by
 * Maven Central): ui(), scifio() and datasetIO() are this object, on ImageJ 1.x; command() is
 * scijava-common's real CommandService. Its preprocessors do the host's work before a command runs.
 */
package net.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.scijava.Context;
import org.scijava.ItemVisibility;
import org.scijava.Priority;
import org.scijava.command.CommandService;
import org.scijava.module.Module;
import org.scijava.module.ModuleItem;
import org.scijava.module.ModuleService;
import org.scijava.module.process.AbstractPreprocessorPlugin;
import org.scijava.module.process.PreprocessorPlugin;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.PluginInfo;
import org.scijava.plugin.PluginService;
import org.scijava.widget.InputHarvester;

public class ImageJ {

	private final Context context = new Context();

	public ImageJ() {
		addPreprocessor(CurrentImagePreprocessor.class, Priority.VERY_HIGH);
	}

	public ImageJ ui() {
		return this;
	}

	public ImageJ scifio() {
		return this;
	}

	public ImageJ datasetIO() {
		return this;
	}

	public CommandService command() {
		return context.service(CommandService.class);
	}

	/** Opens ImageJ 1.x (quitting it ends the program); commands then get a dialog. */
	public void showUI() {
		new ij.ImageJ().exitWhenQuitting(true);
		addPreprocessor(DialogPreprocessor.class, InputHarvester.PRIORITY);
	}

	public File chooseFile(final File file, final String style) {
		// The file and style arguments are ignored here; in ImageJ2 they set the starting file and
		// the open or save style.
		final String path = new OpenDialog("Open").getPath();
		return path == null ? null : new File(path);
	}

	public Dataset open(final String source) {
		// A path that cannot be read gives a Dataset holding null here.
		return new Dataset(IJ.openImage(source));
	}

	public void show(final Dataset dataset) {
		dataset.imp.show();
	}

	private void addPreprocessor(final Class<? extends PreprocessorPlugin> type, final double priority) {
		final PluginInfo<PreprocessorPlugin> info = new PluginInfo<>(type, PreprocessorPlugin.class);
		info.setPriority(priority);
		context.service(PluginService.class).addPlugin(info);
	}

	/** Fills the ImagePlus input with the current image, before the initializer runs. */
	public static class CurrentImagePreprocessor extends AbstractPreprocessorPlugin {

		@Parameter
		private ModuleService moduleService;

		@Override
		public void process(final Module module) {
			final ModuleItem<ImagePlus> input = moduleService.getSingleInput(module, ImagePlus.class);
			final ImagePlus imp = WindowManager.getCurrentImage();
			if (input == null || imp == null) return;
			input.setValue(module, imp);
			module.resolveInput(input.getName());
		}
	}

	/** Asks for the visible numeric and boolean inputs, with preview; Cancel cancels. */
	public static class DialogPreprocessor extends AbstractPreprocessorPlugin {

		@Override
		public void process(final Module module) {
			final GenericDialog dialog = new GenericDialog(module.getInfo().getTitle());
			final List<ModuleItem<?>> items = new ArrayList<>();
			for (final ModuleItem<?> item : module.getInfo().inputs()) {
				if (module.isInputResolved(item.getName()) || item.getVisibility() == ItemVisibility.INVISIBLE) continue;
				final Object value = item.getValue(module);
				if (value instanceof Boolean) dialog.addCheckbox(item.getLabel(), (Boolean) value);
				else if (value instanceof Number) dialog.addNumericField(item.getLabel(), ((Number) value).doubleValue(), value instanceof Double ? 2 : 0);
				else continue;
				items.add(item);
			}
			// ImageJ 1.x calls the first listener on each change (event != null) and once more on OK
			dialog.addDialogListener((gd, event) -> {
				for (final ModuleItem<?> item : items) {
					final Class<?> type = item.getType();
					final Object value = type == boolean.class ? gd.getNextBoolean()
						: type == int.class ? (Object) (int) gd.getNextNumber() : gd.getNextNumber();
					module.setInput(item.getName(), value);
				}
				if (event != null) module.preview();
				return true;
			});
			module.preview();
			dialog.showDialog();
			if (dialog.wasCanceled()) cancel(null);
		}
	}
}
