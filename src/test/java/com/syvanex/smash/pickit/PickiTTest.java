package com.syvanex.smash.pickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import com.syvanex.smash.FilesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickiTTest {

    private final List<String> paths = new ArrayList<>();
    private final List<Boolean> successes = new ArrayList<>();

    private final PickiT pickiT = new PickiT(RuntimeEnvironment.getApplication(), new PickiTCallbacks() {
        @Override
        public void PickiTonStartListener() {
        }

        @Override
        public void PickiTonProgressUpdate(int progress) {
        }

        @Override
        public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason) {
            paths.add(path);
            successes.add(wasSuccessful);
        }
    });

    @Test
    public void contentUriIsCopiedIntoTheCacheUnderItsDisplayName() throws Exception {
        Robolectric.setupContentProvider(FilesProvider.class, FilesProvider.AUTHORITY);
        File source = File.createTempFile("holiday", ".jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4, 5});

        pickiT.getPath(FilesProvider.uriOf(source), Build.VERSION.SDK_INT);

        File copy = new File(paths.get(0));
        assertEquals(true, successes.get(0));
        assertEquals(source.getName(), copy.getName());
        assertTrue(copy.getPath().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));

        pickiT.deleteTemporaryFile();
        assertTrue(!copy.exists());
    }

    @Test
    public void fileUriGivesItsOwnPath() {
        pickiT.getPath(Uri.fromFile(new File("/data/local/notes.txt")), Build.VERSION.SDK_INT);
        assertEquals("/data/local/notes.txt", paths.get(0));
        assertEquals(true, successes.get(0));
    }
}
