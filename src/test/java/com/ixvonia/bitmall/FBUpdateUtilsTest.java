/*
 * Runs the update check end to end against a local UpdateServer that serves a temporary folder
 * holding a bundle and an image. Each case points the updateUrl preference at the server, launches
 * the activity, waits for its update thread and then inspects the storage folder and preferences.
 * Subclassed servers send a checksum that does not match or an entry path that leaves the folder.
 */
package com.ixvonia.bitmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FBUpdateUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    private File launchAgainst(UpdateServer server) throws Exception {
        // Served content: main.jsbundle holding "version 2" plus images/logo.txt, zipped anew by
        // the server on each request.
        Files.write(folder.newFile("main.jsbundle").toPath(), "version 2".getBytes());
        new File(folder.newFolder("images"), "logo.txt").createNewFile();
        server.start();
        SharedPreferencesUtils.putString(app, "updateUrl", server.getUrl());
        // join returns after 20 seconds even if the thread is still running.
        StartApp.launch().updateThread.join(20000);
        server.stop();
        return new File(FBUpdateUtils.getStoragePath(app));
    }

    @Test
    public void newVersionIsDownloadedAndInstalled() throws Exception {
        // Version 2 is offered and no version is stored, so the bundle, its image and a stored
        // version of 2 are all expected.
        File storage = launchAgainst(new UpdateServer(0, "2", folder.getRoot()));
        assertEquals("version 2", new String(Files.readAllBytes(new File(FBUpdateUtils.newBundlePath(app)).toPath())));
        assertTrue(new File(storage, "images/logo.txt").exists());
        assertEquals("2", SharedPreferencesUtils.getString(app, MainActivity.DEFAULT_FILE_VERSION_NAME, null));
    }

    @Test
    public void storedVersionDownloadsNothing() throws Exception {
        // The stored version equals the offered one, so the server answers isUpdate 0 and storage
        // is expected to stay empty.
        SharedPreferencesUtils.putString(app, MainActivity.DEFAULT_FILE_VERSION_NAME, "2");
        assertEquals(0, launchAgainst(new UpdateServer(0, "2", folder.getRoot())).list().length);
    }

    @Test
    public void wrongMd5InstallsNothing() throws Exception {
        launchAgainst(new UpdateServer(0, "2", folder.getRoot()) {
            @Override
            protected String fileMd5(byte[] file) {
                // A fixed checksum in place of the file's: neither a bundle nor a stored version
                // is expected.
                return "00000000000000000000000000000000";
            }
        });
        assertFalse(FBUpdateUtils.isNewBundleExsit(app));
        assertNull(SharedPreferencesUtils.getString(app, MainActivity.DEFAULT_FILE_VERSION_NAME, null));
    }

    @Test
    public void entriesOutsideTheStorageFolderAreSkipped() throws Exception {
        File storage = launchAgainst(new UpdateServer(0, "2", folder.getRoot()) {
            @Override
            protected String entryName(String path) {
                // Renaming images/ to ../ would put logo.txt beside the storage folder; that entry
                // is expected to be skipped while the bundle still installs.
                return path.replace("images/", "../");
            }
        });
        assertFalse(new File(storage.getParentFile(), "logo.txt").exists());
        assertTrue(FBUpdateUtils.isNewBundleExsit(app));
    }

    @Test
    public void bundlesLiveInDownloadsWhenStorageIsMountedElseInFiles() {
        // Mounted external storage selects the app's external Downloads folder; unmounted storage
        // selects the internal files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), FBUpdateUtils.getStoragePath(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(app.getFilesDir().getPath(), FBUpdateUtils.getStoragePath(app));
    }
}
