/*
 * Deletes a landscape's local folder as a background task. The stored id is reduced to its short
 * form by PhotoLandscape.parseShortId and resolved under "landscape/" by LandscapeServer. A failed
 * delete is reported to Crashlytics with the folder path but does not fail the task.
 */
package yo.lib.yogl.stage.landscape;

import java.io.File;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.model.server.LandscapeServer;
import yo.lib.skyeraser.util.FileDeleter;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends Task<Object> {
    private final String myLandscapeId;

    public RemoveLandscapeFilesTask(String landscapeId) {
        myLandscapeId = landscapeId;
    }

    @Override
    protected void doRun() {
        String id = PhotoLandscape.parseShortId(myLandscapeId);
        File dir = LandscapeServer.resolveFile("landscape/" + id);
        if(!FileDeleter.delete(dir)) {
            Crashlytics.setString("downloadDir", dir.getAbsolutePath());
            Crashlytics.logException(new IllegalStateException("landscape delete failed"));
        }
    }

    @Override
    protected void doFinish(TaskEvent e) {

    }

    @Override
    protected void log(String message, Object... args) {
        // Log lines also go to the app Logger under the tag "Task", prefixed with the task's
        // toString, before the base class logs them.
        Logger.logFormatted("Task", super.toString() + "::" + message, args);
        super.log(message, args);
    }
}
