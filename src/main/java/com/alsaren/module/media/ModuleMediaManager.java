/*
 * Deletes media store items for the image and video modules and reports the outcome through a
 * TypeIdCallbackListener. The listener first gets the list of ids. It then gets RESULT_OK at once
 * or, when some items needed consent, the result that the platform later hands back under the
 * request id registered with ModuleUtil.
 */
package com.alsaren.module.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alsaren.AndroidTask;
import com.alsaren.common.MyAssistId;
import com.alsaren.common.TypeIdCallbackListener;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.util.CursorUtil;
import com.alsaren.util.ModuleUtil;
import com.alsaren.util.MyAssistIdUtils;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Media store work shared by the image and video modules.
 */
public class ModuleMediaManager extends DhModule {

    public static final String EXTRA_INTENT_SENDER = "intentSender";

    /**
     * Deletes each id's row under uri and its file. The listener gets the deleted ids, then
     * RESULT_OK; where Android wants the user's consent, the ids it refused are asked for through
     * the platform and the user's result code reaches the listener instead.
     */
    public boolean deleteMedia(AndroidTask task, JSONArray ids, Uri uri, TypeIdCallbackListener listener) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<Long> modifyIds = new ArrayList<>();
        ArrayList<Uri> refused = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            long id = ids.optLong(i);
            Uri itemUri = ContentUris.withAppendedId(uri, id);
            try {
                String path = null;
                // The file path is read before the row is deleted, because the row can no longer
                // be queried afterwards.
                Cursor cursor = resolver.query(itemUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // CursorUtil returns "" rather than null for a NULL DATA column, so the
                        // file step below still runs and simply deletes nothing.
                        path = CursorUtil.getStringValue(cursor, 0).first;
                    }
                    cursor.close();
                }
                if (resolver.delete(itemUri, null, null) > 0) {
                    if (path != null) {
                        // The file is removed only after the row delete succeeded, and the result
                        // of the file delete is not checked.
                        new File(path).delete();
                    }
                    modifyIds.add(id);
                }
            } catch (RecoverableSecurityException e) {
                refused.add(itemUri);
                // A refused id is counted as modified before the user answers, so modifyIds holds
                // both the deleted ids and the pending ones.
                modifyIds.add(id);
            }
        }
        listener.setModifyIds(modifyIds);

        if (!refused.isEmpty()) {
            // One system request covers all refused items, so the user confirms them together.
            // createDeleteRequest exists from API 30.
            PendingIntent request = MediaStore.createDeleteRequest(resolver, refused);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_INTENT_SENDER, request.getIntentSender());
            // The listener is kept under a fresh request id that the intent carries, so the
            // platform's result can be routed back through ModuleUtil.notifyCallback.
            ModuleUtil.setCallbackData(intent, MyAssistIdUtils.GetAssistRequestId(), listener);
            DhModuleManager.getInstance().notifyListener(MyAssistId.PLATFORM_COMMAND_REQUEST_USER_DELETE_FILE, intent);
            return true;
        }
        listener.propertyChange(new PropertyChangeEvent(this, "deleteMedia", null, Activity.RESULT_OK));
        return true;
    }
}
