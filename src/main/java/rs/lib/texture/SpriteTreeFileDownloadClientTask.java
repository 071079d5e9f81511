/*
 * Downloads a zipped sprite tree through the CacheTask machinery and unpacks it into a png and bin
 * pair named after the tree and version. createMasterTask() hands CacheTask an inner UnzipTask,
 * which reads the outer task's url, localDir, treeName and version. When the download succeeds,
 * UnzipTask unzips the file behind getLocalUri() and checks that both outputs exist. It then
 * deletes the zip, purges other versions and calls done(). Every error it catches goes through
 * fail(), which deletes the zip and both outputs and ends the task with errorFinish().
 */
package rs.lib.texture;

import android.support.annotation.MainThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.download.CacheTask;
import rs.lib.download.FileDownloadMasterTask;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;

/**
 * Downloads a zipped sprite tree and unpacks it into localDir as "<treeName>_<version>.png" and
 * "<treeName>_<version>.bin"; other versions of the same tree are then deleted.
 */
public class SpriteTreeFileDownloadClientTask extends CacheTask {
    /**
     * Version number written into both output names; purgeOldVersions() deletes files whose parsed
     * version differs from it.
     */
    private final int version;
    /**
     * Prefix of both output names and of the files purgeOldVersions() considers.
     */
    private String treeName;

    /**
     * url and localDir go to CacheTask; the inner UnzipTask reads them back through the outer
     * instance.
     */
    public SpriteTreeFileDownloadClientTask(String treeName, int version, String url, File localDir) {
        super(url, localDir);
        this.treeName = treeName;
        this.version = version;
        this.setName("SpriteTreeFileDownloadClientTask()");
    }

    /**
     * CacheTask gets the task that does the download. As an inner class it sees this instance's
     * treeName and version, so each UnzipTask belongs to one outer task.
     */
    @Override
    protected FileDownloadMasterTask createMasterTask() {
        return new SpriteTreeFileDownloadClientTask.UnzipTask();
    }

    /**
     * Adds an unpack step to the download, along with its cleanup and finishing; success is
     * reported from notifyDone() and failure from fail().
     */
    private class UnzipTask extends FileDownloadMasterTask {
        /**
         * Set in fail() and reset in retryDownload().
         */
        private boolean failed = false;

        /**
         * Takes the outer task's url and localDir, so both tasks work on the same download target.
         */
        public UnzipTask() {
            super(SpriteTreeFileDownloadClientTask.this.url, SpriteTreeFileDownloadClientTask.this.localDir);
        }

        @Override
        protected boolean isAlreadyDownloaded() {
            // Only the .bin file is checked, so a lone .bin counts as downloaded even if the .png
            // is absent.
            return (new File(this.localDir, SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".bin")).exists();
        }

        @Override
        protected void onDownloadSucceeded() {
            // The zip's location comes from the outer task's getLocalUri(), the same URI that
            // fail() deletes.
            String zipUri = SpriteTreeFileDownloadClientTask.this.getLocalUri().toString();
            Logger.log("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + zipUri);
            // Unzipping runs right after the download, and the zip file is deleted only once both
            // files have been checked.
            this.unzip(zipUri);
        }

        @Override
        protected void retryDownload(boolean itDeletingFirst) {
            // Clears the failure mark before a new attempt so that a later fail() sets it again.
            if (this.failed) {
                this.failed = false;
            }
            // The flag is passed on unchanged to the inherited download.
            this.downloadFile(itDeletingFirst);
        }

        /**
         * Turns the local URI into a File and streams the archive's entries into localDir one by
         * one. It then checks that a bin and a png were written before deleting the zip and
         * calling onUnzipped(); any error caught on the way goes to fail().
         */
        @MainThread
        private void unzip(String urlString) {
            File file;
            try {
                // The File is kept so the zip can be deleted after a complete unpack.
                file = new File(new URI(urlString));
            } catch (URISyntaxException e) {
                this.fail("URISyntaxException", "e...\n" + CoreUtil.getStackTraceString(e));
                return;
            }

            ZipInputStream zis;
            try {
                // A missing zip fails here, before any output is created.
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            } catch (FileNotFoundException e) {
                this.fail("FileNotFoundException", "zipFile=" + file);
                return;
            }

            // Stays false whenever the loop ends through fail(), so the checks after the finally
            // block are skipped and fail() is not followed by done().
            boolean allEntriesRead = false;
            // Counts opened outputs across the loop; it is read afterwards to tell an empty
            // archive from one that had content.
            int count = 0;
            try {
                try {
                    // One 8192-byte buffer is reused to copy every entry.
                    byte[] buffer = new byte[8192];
                    // Each extension may appear once, so a second png or bin entry fails here even
                    // before the exists check.
                    boolean pngSeen = false;
                    boolean binSeen = false;

                    while (true) {
                        // null means the archive is exhausted; otherwise zis now reads only this
                        // entry's data.
                        ZipEntry entry = zis.getNextEntry();
                        if (entry == null) {
                            allEntriesRead = true;
                            break;
                        }

                        String inFileName = entry.getName();
                        // The extension is taken after the last dot, so "a.b.png" gives "png".
                        int dotPosition = inFileName.lastIndexOf(".");
                        // For example, an entry named README has no dot and fails here.
                        if (dotPosition == -1) {
                            this.fail("File extension not found", "inFileName=" + inFileName);
                            break;
                        }

                        // Steps past the dot, so for tiles.png the extension is png without the
                        // dot.
                        ++dotPosition;
                        String extension = inFileName.substring(dotPosition);
                        // The comparison is case-sensitive, so an entry ending in .PNG sets
                        // neither flag and its output is named with PNG.
                        if ("png".equals(extension)) {
                            if (pngSeen) {
                                this.fail("png already seen", "");
                                break;
                            }

                            pngSeen = true;
                        }

                        if ("bin".equals(extension)) {
                            if (binSeen) {
                                this.fail("bin already seen", "");
                                break;
                            }

                            binSeen = true;
                        }

                        // The output name drops the entry's own base name and keeps only the
                        // extension; two entries with the same extension would map to one file,
                        // which the seen flags and the exists check block.
                        String outFileName = SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + "." + extension;
                        File outFile = new File(this.localDir, outFileName);
                        // Since fail() deletes both target files, a file still present here comes
                        // from this same archive or an earlier run, and overwriting it is refused.
                        if (outFile.exists()) {
                            this.fail("file already exists", "outFileName=" + outFileName);
                            break;
                        }

                        Logger.log("inFileName=" + inFileName + ", outFileName=" + outFileName);
                        // The stream is opened, creating the file, before the count check, so a
                        // third entry leaves an unclosed stream and an empty file; fail() then
                        // deletes only the .bin and .png names.
                        FileOutputStream fos = new FileOutputStream(outFile);
                        ++count;
                        // At most two entries are allowed, one png and one bin; for example, png,
                        // bin and txt fail on the txt.
                        if (count > 2) {
                            this.fail("too many files", "outFileName=" + outFileName);
                            break;
                        }

                        try {
                            while (true) {
                                // -1 marks the end of the current entry, not of the archive, so
                                // the outer loop moves on to the next entry.
                                int read = zis.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                fos.write(buffer, 0, read);
                            }
                        } finally {
                            // Closing in finally releases the output even when a read or write
                            // throws.
                            fos.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Reached when FileOutputStream cannot create an output. It must come before
                    // IOException, its superclass, or Java rejects it as unreachable.
                    this.fail("FileNotFoundException2", "zipFile=" + file);
                } catch (IOException e) {
                    // Read errors of the archive land here, including a ZipException for a corrupt
                    // zip.
                    this.fail("ioException", "e...\n" + CoreUtil.getStackTraceString(e));
                }
            } finally {
                try {
                    // Closes the archive on every path out of the loop, including after fail() has
                    // run.
                    zis.close();
                } catch (IOException e) {
                    // a failed close ends with an error and drops any pending exception
                    this.fail("zis.close()", "e...\n" + CoreUtil.getStackTraceString(e));
                    return;
                }
            }

            if (!allEntriesRead) {
                return;
            }

            // An empty archive would otherwise reach the checks below and throw instead of failing
            // normally.
            if (count == 0) {
                this.fail("No files found", "");
                return;
            }

            // The bin is checked before the png, so an archive holding only a png fails on the
            // bin.
            File binFile = new File(this.localDir, SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".bin");
            // Having two entries does not guarantee one of each, for example png and txt, so the
            // files are checked by name; a missing one calls fail().
            if (!binFile.exists()) {
                this.fail("onFilesReady(), binFile missing", "file=" + binFile);
                return;
            }

            File pngFile = new File(this.localDir, SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".png");
            if (!pngFile.exists()) {
                this.fail("onFilesReady(), pngFile missing", "file=" + pngFile);
                return;
            }

            // The zip is removed only after a complete unpack; on failure fail() removes it.
            file.delete();
            // Reached only when both files exist and the zip has been deleted.
            this.onUnzipped();
        }

        private void fail(String error, String details) {
            // Deletes the zip and any partly written outputs, so a retry starts from nothing and
            // isAlreadyDownloaded() does not report a broken .bin as present.
            String urlString = SpriteTreeFileDownloadClientTask.this.getLocalUri().toString();
            // Set before the cleanup, so a later retryDownload() sees the failure.
            this.failed = true;

            try {
                // Uses the same URI conversion as unzip(). If it throws, no file is deleted, but
                // errorFinish() still runs.
                File file = new File(new URI(urlString));
                file.delete();
                file = new File(this.localDir, SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".bin");
                if (file.exists()) {
                    file.delete();
                }

                file = new File(this.localDir, SpriteTreeFileDownloadClientTask.this.treeName + "_" + SpriteTreeFileDownloadClientTask.this.version + ".png");
                if (file.exists()) {
                    file.delete();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Every cause ends in the same localized LoadError.
            this.errorFinish(new LoadError("error", RsLocale.localize("Landscape load error")));
        }

        private void onUnzipped() {
            // Old versions are purged only after the new pair is in place, so the previous files
            // survive a failed update.
            this.purgeOldVersions();
            this.notifyDone();
        }

        /**
         * Reached only through onUnzipped(), after the purge.
         */
        @MainThread
        private void notifyDone() {
            this.done();
        }

        /**
         * Scans localDir for files starting with treeName and deletes those whose version differs.
         * For treeName trees and version 3, trees_2.png gives the suffix 2.png, then 2, which
         * differs, so the file is deleted; trees_3.bin is kept.
         */
        private void purgeOldVersions() {
            String treeName = SpriteTreeFileDownloadClientTask.this.treeName;
            // listFiles() returns null when localDir is not a directory or cannot be listed, and
            // then nothing is purged.
            File[] list = this.localDir.listFiles();
            if (list == null) {
                return;
            }

            for (File file : list) {
                String name = file.getName();
                Logger.log("file: " + file.getName());
                // The prefix match also catches other trees whose names start with this treeName;
                // their suffix usually fails to parse and is skipped.
                if (name.indexOf(treeName) == 0) {
                    // Skips treeName and one separator character. With treeName trees, another
                    // tree's file treesnow_1.png yields ow_1.png, then ow_1, which fails to parse.
                    String versionIndexString = name.substring(treeName.length() + 1);
                    int dotPosition = versionIndexString.lastIndexOf(".");
                    // With no dot, dotPosition stays -1 and substring(0, -1) throws
                    // StringIndexOutOfBoundsException; the warning does not stop this.
                    if (dotPosition == -1) {
                        Logger.logWarning("Dot missing, name=" + name);
                    }

                    versionIndexString = versionIndexString.substring(0, dotPosition);

                    int versionIndex;
                    try {
                        versionIndex = Integer.parseInt(versionIndexString);
                    } catch (NumberFormatException e) {
                        Logger.logWarning("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString);
                        continue;
                    }

                    // Any parsed version other than the current one is deleted, including newer
                    // ones.
                    if (SpriteTreeFileDownloadClientTask.this.version != versionIndex) {
                        Logger.log("old version file detected, name=" + name + ", purging...");
                        // The result of delete() is not checked, and the loop goes on either way.
                        file.delete();
                    }
                }
            }

        }
    }
}
