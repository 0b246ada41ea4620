/*
 * Unit tests of the helpers behind the app's link and screens, run under Robolectric without the
 * app running. They cover the little-endian frame header a DhModule sends and reads back, and zlib
 * text that can start at an offset inside a framed payload. Other tests cover byte search, the
 * append/erase receive buffer and choosing a module class by SDK version. The rest check numbered
 * free file names, media times from a cursor, and size and duration formatting.
 */
package com.pelsaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;
import android.provider.MediaStore;

import com.alsaren.AndroidTask;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleMessage;
import com.alsaren.module.basicinfo.ModuleStorageInfo;
import com.alsaren.module.basicinfo.jelly_bean_mr2.ModuleStorageInfoJellyBeanMr2;
import com.alsaren.module.basicinfo.lollipop.ModuleStorageInfoLollipop;
import com.alsaren.util.AndroidUtils;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.CommandBytesStream;
import com.alsaren.util.CursorUtil;
import com.alsaren.util.FileUtil;
import com.alsaren.util.StringUtils;
import com.alsaren.util.ZipUtils;
import com.pelsaza.data.FileSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Gives the file-name test an empty folder, so only the files it creates are taken.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();


    @Test
    public void frameHeaderIsLittleEndianBothWays() {
        byte[][] sent = new byte[1][];
        DhModule module = new DhModule();
        // The connected module captures the framed bytes the sender hands it through SendMessage.
        module.Connect(new DhModule() {
            @Override
            public void ReceiveMessage(Object sender, DhModuleMessage msg) {
                sent[0] = (byte[]) ((AndroidTask) sender).data;
            }
        });
        AndroidTask task = new AndroidTask();
        task.taskId = 0x0102030405060708L;
        task.commandType = 0x0a0b0c0d;
        task.status = -2;
        module.SendMessage("ab", task);

        byte[] frame = sent[0];
        // Layout of the 38-byte frame: 8 ASCII bytes, six fixed bytes, then the task id (8),
        // command type (4), status (2) and body length (8), each least significant byte first,
        // then the body. Example: 0x0102030405060708 is sent as 08 07 … 01. The status -2 is FE
        // FF, and the length is 2 for "ab".
        assertEquals("kCommand", new String(frame, 0, 8, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, Arrays.copyOfRange(frame, 8, 14));
        assertArrayEquals(new byte[]{8, 7, 6, 5, 4, 3, 2, 1}, Arrays.copyOfRange(frame, 14, 22));
        assertArrayEquals(new byte[]{0x0d, 0x0c, 0x0b, 0x0a}, Arrays.copyOfRange(frame, 22, 26));
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xff}, Arrays.copyOfRange(frame, 26, 28));
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(frame, 28, 36));
        assertEquals("ab", new String(frame, 36, 2, StandardCharsets.UTF_8));

        assertEquals(task.taskId, CommandBytesStream.bytesToLong(frame, 14, 8));
        assertEquals(task.commandType, CommandBytesStream.bytesToInt(frame, 22, 4));
        assertEquals(-2, CommandBytesStream.bytesToShort(frame, 26, 2));
        // Sign survives the round trip: -1 is all 0xff bytes and reads back as -1.
        assertEquals(-1L, CommandBytesStream.bytesToLong(CommandBytesStream.longToBytes(-1L), 0, 8));
    }

    @Test
    public void textDeflatesAsZlibAndInflatesFromAnOffset() throws Exception {
        // The accented text checks that UTF-8 survives compression, and a default Inflater reads
        // the zlib stream compressString writes.
        String text = "{\"album\":\"Été\"}";
        byte[] deflated = ZipUtils.compressString(text);
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        byte[] out = new byte[100];
        assertEquals(text, new String(out, 0, inflater.inflate(out), StandardCharsets.UTF_8));

        // "1\0{}\0" is 5 bytes, so the compressed text starts at offset 5, the way a version reply
        // places it.
        byte[] framed = CommandBytesStream.combByte("1\0{}\0".getBytes(StandardCharsets.UTF_8), deflated);
        assertEquals(text, ZipUtils.deCompressString(framed, 5, deflated.length));
    }

    @Test
    public void searchByteGivesTheFirstIndexFromAStartOrMinusOne() {
        // NULs sit at indexes 1 and 4. Searching from 2 finds 4, and a start equal to the length,
        // or a byte not present, gives -1.
        byte[] data = {'1', 0, '{', '}', 0};
        assertEquals(1, ByteUtils.searchByte(data, (byte) 0));
        assertEquals(4, ByteUtils.searchByte(data, (byte) 0, 2));
        assertEquals(-1, ByteUtils.searchByte(data, (byte) 7));
        assertEquals(-1, ByteUtils.searchByte(data, (byte) 0, 5));
    }

    @Test
    public void receiveBufferAppendsAndErasesExactly() {
        ByteUtils buffer = new ByteUtils();
        // Only the given count is appended (3 of 5 bytes), giving 1,2,3. After 4,5 the buffer is
        // 1,2,3,4,5, and erasing 2 bytes at index 1 leaves 1,4,5.
        buffer.append(new byte[]{1, 2, 3, 9, 9}, 3);
        buffer.append(new byte[]{4, 5}, 2);
        buffer.erase(1, 2);
        assertArrayEquals(new byte[]{1, 4, 5}, buffer.getBuffer());
        buffer.erase(0, 3);
        assertEquals(0, buffer.getSize());
    }

    @Test
    public void adaptiveModuleIsTheGreatestVersionNotAboveTheSdk() {
        HashMap<Integer, Class> modules = new HashMap<>();
        modules.put(ModuleStorageInfo.moduleVersion_, ModuleStorageInfo.class);
        modules.put(ModuleStorageInfoJellyBeanMr2.moduleVersion_, ModuleStorageInfoJellyBeanMr2.class);
        modules.put(ModuleStorageInfoLollipop.moduleVersion_, ModuleStorageInfoLollipop.class);
        assertEquals(ModuleStorageInfoLollipop.class, AndroidUtils.getAdaptiveClass(modules, 35));
        assertEquals(ModuleStorageInfoJellyBeanMr2.class, AndroidUtils.getAdaptiveClass(modules, 20));
        assertEquals(ModuleStorageInfoJellyBeanMr2.class, AndroidUtils.getAdaptiveClass(modules, 18));
        assertNull(AndroidUtils.getAdaptiveClass(modules, 8));
    }

    @Test
    public void takenFileNamesGetTheNextFreeNumber() throws Exception {
        File dir = temp.getRoot();
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "a(1).jpg").createNewFile();
        new File(dir, "notes").createNewFile();
        assertEquals(new File(dir, "a(2).jpg").getPath(), FileUtil.getIncrementFileName(new File(dir, "a.jpg").getPath()));
        assertEquals(new File(dir, "notes(1)").getPath(), FileUtil.getIncrementFileName(new File(dir, "notes").getPath()));
        assertEquals(new File(dir, "b.jpg").getPath(), FileUtil.getIncrementFileName(new File(dir, "b.jpg").getPath()));
    }

    @Test
    public void mediaTimeIsDateTakenOrElseDateModifiedInSeconds() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED});
        cursor.addRow(new Object[]{1500L, 7L});
        cursor.addRow(new Object[]{null, 7L});
        cursor.moveToFirst();
        assertEquals(1500L, CursorUtil.queryMediaDateTimeMilliseconds(cursor));
        cursor.moveToNext();
        assertEquals(7000L, CursorUtil.queryMediaDateTimeMilliseconds(cursor));
        assertEquals("", CursorUtil.getStringValue(cursor, "missing").first);
    }

    @Test
    public void sizesAndDurationsReadAsText() {
        assertEquals("0.00B", FileSize.FormatFileSize(0));
        assertEquals("1.50KB", FileSize.FormatFileSize(1536));
        assertEquals("3.00GB", FileSize.FormatFileSize(3L << 30));
        assertEquals("01:02:05", StringUtils.formatDuration(3725));
    }
}
