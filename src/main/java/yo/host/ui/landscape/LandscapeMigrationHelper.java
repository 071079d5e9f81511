/*
 * Moves landscape files whose names end in "yla" from one edition's landscape folder into the
 * other's, and records the old and new file URIs. The constructor picks the direction: from
 * "YoWindow" to "YoWindowWeather" by default, and the reverse for the free edition.
 * hasLandscapesToMigrate is a quick check that the source folder holds such files. migrate copies
 * each file, deletes the source on success, and stores the URI pairs that getMigratedFiles later
 * returns.
 */
package yo.host.ui.landscape;

import android.content.Context;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.util.FileUtil;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.lib.YoSession;
import yo.lib.skyeraser.core.LandscapeFileHelper;

public class LandscapeMigrationHelper {
    private String targetFolder = "YoWindowWeather";
    private String sourceFolder = "YoWindow";
    private Map<String, String> migratedFiles = new HashMap();

    public LandscapeMigrationHelper() {
        Host.getInstance().getModel();
        if (HostConfig.isFreeEdition()) {
            this.targetFolder = "YoWindow";
            this.sourceFolder = "YoWindowWeather";
        }

    }

    /**
     * Does disk I/O and so is marked for a worker thread. Returns true when there is nothing to
     * move or every copy succeeded, and false when listing fails or any copy throws.
     */
    @WorkerThread
    public boolean migrate(Context context) {
        Logger.logTagged("LandscapeMigrationHelper", "migrate");
        // Cleared first so that an early return leaves no pairs from an earlier run.
        this.migratedFiles.clear();
        File sourceDir = new File(YoSession.getLandscapeDir(this.sourceFolder));
        if (!sourceDir.exists()) {
            Logger.logTagged("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            return true;
        } else {
            File[] files = sourceDir.listFiles(new FilenameFilter() {
                public boolean accept(File file, String s) {
                    return s.endsWith("yla");
                }
            });
            if (files == null) {
                Logger.logTagged("LandscapeMigrationHelper", "migrate: problem listing files");
                return false;
            } else {
                Logger.logFormatted("LandscapeMigrationHelper", "migrate: source files count %d", files.length);
                if (files.length == 0) {
                    return true;
                } else {
                    Logger.logFormatted("LandscapeMigrationHelper", "migrate: from %s to %s", this.sourceFolder, this.targetFolder);
                    File targetDir = new File(YoSession.getLandscapeDir(this.targetFolder));
                    targetDir.mkdirs();
                    LandscapeFileHelper fileHelper = new LandscapeFileHelper(context);
                    Map<String, String> migratedFiles = new HashMap();
                    boolean result = true;

                    for(int i = 0; i < files.length; ++i) {
                        File sourceFile = files[i];
                        // The target file comes from LandscapeFileHelper, given the source name
                        // with ".yla" removed.
                        File targetFile = fileHelper.uniqueFile(sourceFile.getName().replace(".yla", ""), 1);
                        boolean copied = true;

                        try {
                            FileUtil.copyFile(sourceFile, targetFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logTagged("LandscapeMigrationHelper", "migrate: error " + e);
                            // A failed copy marks the whole run failed, but the loop goes on with
                            // the remaining files.
                            result = false;
                            copied = false;
                        }

                        Logger.logFormatted("LandscapeMigrationHelper", "migrate: %s - copied=%b", sourceFile.getName(), copied);
                        // The source is deleted only after a successful copy, so a file that
                        // failed stays where it is for a later run.
                        if (copied) {
                            sourceFile.delete();
                            migratedFiles.put("file://" + sourceFile.getAbsolutePath(), "file://" + targetFile.getAbsolutePath());
                        }
                    }

                    // The field is swapped only at the end, so getMigratedFiles sees the complete
                    // set of pairs from this run.
                    this.migratedFiles = migratedFiles;
                    return result;
                }
            }
        }
    }

    public boolean hasLandscapesToMigrate() {
        File sourceDir = new File(YoSession.getLandscapeDir(this.sourceFolder));
        if (!sourceDir.exists()) {
            return false;
        } else {
            String[] files = sourceDir.list(new FilenameFilter() {
                public boolean accept(File file, String name) {
                    return name.endsWith("yla");
                }
            });
            // A null listing, which happens on an I/O error, counts as nothing to migrate.
            return files == null ? false : files.length > 0;
        }
    }

    public Map<String, String> getMigratedFiles() {
        return this.migratedFiles;
    }
}
