package com.syvanex.smash.models.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.syvanex.smash.models.data.SMPart;
import com.syvanex.smash.models.utils.collections.ConstrainedInputStream;
import com.syvanex.smash.models.utils.collections.StreamRequestBody;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import okio.Buffer;

public class PartBodyTest {

    @Test
    public void partBodyCarriesExactlyItsRangeOfTheFileAndItsCrc32() throws Exception {
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File file = File.createTempFile("part", ".bin");
        Files.write(file.toPath(), content);
        SMPart part = new Gson().fromJson("{id:2, startIndex:1500, lengthToRead:2500}", SMPart.class);

        // as PartUploadHelper.prepareUploadRequest builds it
        InputStream inputStream = new FileInputStream(file);
        inputStream.skip(part.getStartIndex());
        StreamRequestBody body = new StreamRequestBody(RequestBodyUtil.create(
                new ConstrainedInputStream(inputStream, (int) part.getLengthToRead()), part));
        long[] reported = {0};
        body.setListener(bytes -> reported[0] += bytes);
        Buffer sent = new Buffer();
        body.writeTo(sent);

        byte[] expected = Arrays.copyOfRange(content, 1500, 4000);
        CRC32 crc32 = new CRC32();
        crc32.update(expected);
        assertEquals(2500, body.contentLength());
        assertArrayEquals(expected, sent.readByteArray());
        assertEquals(crc32.getValue(), part.getCrc32());
        assertEquals(2500, reported[0]);
    }
}
