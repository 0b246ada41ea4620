/*
 * Checks, under Robolectric, that the storage-info command is served by ModuleStorageInfoLollipop
 * and that its reply reports the figures registered for the shadowed volume. The test fakes StatFs
 * block counts for phone.volume and sends the command with an empty payload through Phone. It then
 * reads the first reply frame, whose text is a JSON array whose first entry must describe that
 * volume.
 */
package com.pelsaza;

import static com.pelsaza.Phone.assertStatus;
import static com.pelsaza.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask.TaskStatus;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.basicinfo.lollipop.ModuleStorageInfoLollipop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import desktop.Desktop;

@RunWith(RobolectricTestRunner.class)
public class StorageModuleTest {

    @Test
    public void storageInfoComesFromTheModuleForThisSdk() throws Exception {
        Phone phone = new Phone();
        phone.next();
        assertEquals(ModuleStorageInfoLollipop.class,
                DhModuleManager.getInstance().getModule(AndroidCommand.kCommandTypeGetStorageInfo).getClass());
        // registerStats takes total, free and available block counts, so the reply must show each
        // one times ShadowStatFs.BLOCK_SIZE; for example, total is 1000 × BLOCK_SIZE bytes. The
        // three counts differ, so a swapped field fails.
        ShadowStatFs.registerStats(phone.volume, 1000, 400, 300);

        Desktop.Frame reply = phone.call(AndroidCommand.kCommandTypeGetStorageInfo.code, new byte[0]).get(0);
        assertStatus(TaskStatus.kTaskStatusFinish.ordinal(), reply);
        JSONObject info = new JSONArray(text(reply)).getJSONObject(0);
        assertEquals(phone.volume.getPath(), info.getString("path"));
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, info.getLong("total"));
        assertEquals(400L * ShadowStatFs.BLOCK_SIZE, info.getLong("free"));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, info.getLong("available"));
        assertFalse(info.getBoolean("readonly"));
    }
}
