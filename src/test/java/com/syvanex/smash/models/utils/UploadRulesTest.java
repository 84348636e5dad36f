package com.syvanex.smash.models.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvanex.smash.controllers.UploadService;
import com.syvanex.smash.models.helpers.FileUploadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filesWithTheSameNameEachGetTheirOwnName() {
        // as TransferUploadHelper.startTransfer names the files of a transfer
        ArrayList<FileUploadHelper> helpers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"a.txt", "a.txt", "a.txt", "readme", "readme"}) {
            String finalName = FileNameUtils.checkFilesNameDuplicateFor(helpers, name);
            helpers.add(new FileUploadHelper(new File(name), finalName, null, null, null, null));
            names.add(finalName);
        }
        assertEquals(Arrays.asList("a.txt", "a*.txt", "a**.txt", "readme", "readme*"), names);
    }

    @Test
    public void anEmptyOrMissingFileMakesTheSelectionInvalid() throws Exception {
        File full = File.createTempFile("full", ".bin");
        Files.write(full.toPath(), new byte[]{1});
        File empty = File.createTempFile("empty", ".bin");
        UploadService service = new UploadService();

        assertTrue(service.checkAllFilesValidity(new File[]{full, full}));
        assertFalse(service.checkAllFilesValidity(new File[]{full, empty}));
        assertFalse(service.checkAllFilesValidity(new File[]{new File("/missing")}));
    }

    @Test
    public void progressSizeUsesDecimalUnits() {
        assertEquals("150 kB of 1.5 MB", TextFormatterUtils.formatToSizeProgressText(context, 150_000, 1_500_000));
        assertEquals("2.5 GB", TextFormatterUtils.formatSize(context, 2_500_000_000.0));
    }
}
