/*
 * Loads the options JSON from disk and hands it to the Options object created in the constructor.
 * The constructor picks the source, onParsed stores the parsed JSON, and doFinish marks Options as
 * loaded and applies it. doFinish also handles the unsuccessful case and reports the error to
 * analytics.
 */
package yo.host.build.settings;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import rs.lib.json.JsonDiskLoadTask;
import rs.lib.task.TaskEvent;
import yo.host.Host;

public class OptionsLoadTask extends JsonDiskLoadTask {
	public OptionsLoadTask() {
        // Options.create must run here, because onParsed and doFinish fetch the same instance
        // through Options.peek.
        Options options = Options.create(Host.getInstance().getFilesDir().getAbsolutePath() + "/options.json");
        // When Options.enabled is already set, the test options asset is loaded instead of the file
        // on disk.
        if (Options.enabled) {
            setAssetsPath("test_options.js");
            return;
        }
		String path = options.getPath();
		File file = new File(path);
		// When options.json is absent, a file with the .oldFile suffix is used if it exists. With
		// neither present, setSkipIfMissing(true) lets the task skip the missing file.
		if (!file.exists()) {
			// look for old file
			File oldFile = new File(path + ".oldFile");
			if (oldFile.exists()) {
				file = oldFile;
			}
		}
		setFile(file);
		setSkipIfMissing(true);
	}

	@Override
	protected void onParsed() {
		Options options = Options.peek();
		if (options == null) throw new IllegalStateException("options is null");
		// A null result leaves the current Options JSON untouched and is reported to Crashlytics
		// together with the task error.
		if (json == null) {
			Crashlytics.setString("error", getError() + "");
			Crashlytics.logException(new IllegalStateException("OptionsLoadTask, myJson is null, skipped"));
			return;
		}
		options.setJson(json);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		Options options = Options.peek();
		options.markLoaded(true);
        options.apply();
		if (!isSuccess()) {
			rs.lib.Logger.analyticsAssertLabeled("Options read, error", "error...\n" + getError().toString());
		}
	}

}
