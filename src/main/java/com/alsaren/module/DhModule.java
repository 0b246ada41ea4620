/*
 * Base module that frames outgoing command data and hands it to connected observer modules.
 * sendQuickCommand turns an AndroidObject into a version-prefixed, NUL-separated JSON header with
 * an optional compressed payload. SendMessageByteArrayWithLength then prefixes a 36-byte header
 * built from the task, stores the frame in task.data and calls NotifyObserver, which passes the
 * task to every module added through Connect. The context is set once by init and cleared by
 * destroy.
 */
package com.alsaren.module;

import android.content.Context;

import com.alsaren.AndroidObject;
import com.alsaren.AndroidTask;
import com.alsaren.util.CommandBytesStream;
import com.alsaren.util.ZipUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DhModule {

    protected Context context = null;

    public final int moduleVersion_ = 0;
    /**
     * Observers that receive every message this module broadcasts; the list allows duplicates, so
     * a module connected twice is notified twice.
     */
    protected ArrayList<DhModule> modules_ = new ArrayList<>();

    public DhModule() {}

    public Context getContext() { return context; }

    public void NotifyObserver(Object sender, DhModuleMessage msg) {
        for (DhModule module : modules_) {
            module.ReceiveMessage(sender, msg);
        }
    }

    public void ReceiveMessage(Object sender, DhModuleMessage msg) {}

    /**
     * Keeps only the first context: later calls are ignored until destroy resets it to null, and
     * DhModuleManager.AddModule relies on that null to decide whether to call init.
     */
    public void init(Context context) {
        if (this.context != null) return;
        this.context = context;
    }

    public void destroy() {
        modules_.clear();
        context = null;
    }

    /**
     * Returns this so calls can be chained, as in a.Connect(b).Connect(c).
     */
    public DhModule Connect(DhModule module) {
        modules_.add(module);

        return this;
    }

    public DhModule DisConnect(DhModule module) {
        modules_.remove(module);

        return this;
    }

    /**
     * Example: version 2, stage 1, code 5, uuid "u", type 0 and null info give 2, NUL,
     * {"stage":1,"code":5,"uuid":"u","type":0}, NUL. A null uuid is written as the text null
     * inside quotes, and info is appended without quotes, so it must already be valid JSON.
     */
    public boolean sendQuickCommand(AndroidTask task, AndroidObject object) {
        StringBuffer sbuff = new StringBuffer();

        sbuff.append(object.version);
        sbuff.append('\0');

        sbuff.append("{\"stage\":" + object.stage);
        sbuff.append(",\"code\":" + object.code);
        sbuff.append(",\"uuid\":\"" + object.uuid + "\"");
        sbuff.append(",\"type\":" + object.type);
        if (object.info != null) {
            sbuff.append(",\"info\":");
            if (object.info.length() > 0) {
                sbuff.append(object.info);
            } else {
                sbuff.append("\"\"");
            }
        }

        sbuff.append("}");

        sbuff.append('\0');

        // 大buff 数据直接compress
        if (object.type == AndroidObject.kIAUObjectContentTypeString &&
                object.dataStr != null && object.dataStr.length() > 0) {
            // Mutates the caller's object: data and data_length now hold the compressed form.
            object.data = ZipUtils.compressString(object.dataStr);
            object.data_length = object.data.length;

            // Clearing dataStr means a repeated send reuses the compressed data instead of
            // compressing again.
            object.dataStr = null;
        }

        String s = sbuff.toString();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            if (object.data != null && object.data.length > 0) {
                bytes = CommandBytesStream.combByteWithLength(bytes, object.data,
                        (int) object.data_length);
            }

            return SendMessageByteArrayWithLength(bytes, bytes.length, task);


        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }

    public boolean SendMessageByteArrayWithLength(byte[] bytes, int length, AndroidTask task) {

        boolean ret = false;
        try {
            byte[] buff = AddCommandDataToTaskStatus(task);
            byte[] bl = CommandBytesStream.longToBytes(length);
            // payload length goes into the 8 bytes after the header fields
            System.arraycopy(bl, 0, buff, 28, 8);
            buff = CommandBytesStream.combByteWithLength(buff, bytes, length);

            // Nothing is written to a socket here; the frame is left in task.data for the
            // observers notified next.
            task.dataLength = buff.length;
            task.data = buff;

            NotifyObserver(task, DhModuleMessage.kModuleMessageCommunicateSend);

            // True means the frame was built and every observer returned without throwing; an
            // observer exception is caught below and yields false.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public boolean SendMessageByteArray(byte[] bytes, AndroidTask task) {

        return SendMessageByteArrayWithLength(bytes, bytes.length, task);
    }

    public boolean SendMessage(String msg, AndroidTask task) {

        return SendMessageByteArray(msg.getBytes(StandardCharsets.UTF_8), task);
    }

    /**
     * Builds the fixed 36-byte header with "kCommand" at offsets 0 to 7 (ASCII, so 8 UTF-8 bytes),
     * the bytes 1 to 6 at 8 to 13, taskId at 14 to 21, commandType at 22 to 25 and status at 26 to
     * 27. Bytes 28 to 35 stay zero for the caller to fill with the payload length.
     */
    protected byte[] AddCommandDataToTaskStatus(AndroidTask task) {
        byte[] result = new byte[36];

        byte[] data = null;
        try {
            String header = "kCommand";
            data = header.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        int mark = 0;
        System.arraycopy(data, mark, result, mark, 8);
        mark += 8;

        byte[] type = new byte[6];
        type[0] = 0x1;
        type[1] = 0x2;
        type[2] = 0x3;
        type[3] = 0x4;
        type[4] = 0x5;
        type[5] = 0x6;
        System.arraycopy(type, 0, result, mark, type.length);
        mark += type.length;

        byte[] id = CommandBytesStream.longToBytes(task.taskId);
        System.arraycopy(id, 0, result, mark, 8);
        mark += 8;

        byte[] command = CommandBytesStream.intToBytes(task.commandType);
        System.arraycopy(command, 0, result, mark, 4);
        mark += 4;

        byte[] status = CommandBytesStream.shortToBytes(task.status);
        System.arraycopy(status, 0, result, mark, 2);


        return result;
    }

    /**
     * The base versions do nothing and report false.
     */
    public boolean DoCommand(AndroidTask task) { return false; }

    public boolean RecvCommand(AndroidTask task) { return false; }

    public boolean cancelTask(AndroidTask task) { return false; }
}
