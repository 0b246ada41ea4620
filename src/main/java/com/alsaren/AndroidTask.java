/*
 * Holds the state of one command exchange: its id, command type, status and connection handles. It
 * also holds the framed bytes that DhModule.SendMessageByteArrayWithLength stores in data and
 * dataLength.
 */
package com.alsaren;

import com.alsaren.module.DhModule;

import java.io.Serializable;
import java.net.Socket;
import java.nio.channels.SelectableChannel;

public class AndroidTask implements Serializable {
    public long taskId;

    public static class ProgressData {
        public int step;
        public int total;
    }

    public boolean dataOwner;

    public int commandType;

    public enum TaskStatus {
        kTaskStatusUnDo,
        kTaskStatusFinish,
        kTaskStatusDoing,
        kTaskStatusClientParseError,
        kTaskStatusServerParseError,
        kTaskStatusAbort,
        kTaskStatusFail,

    };
    /**
     * Kept as a short because DhModule writes it into two bytes of the frame header.
     */
    public short status;
    public Socket socket = null;
    public SelectableChannel channel = null;
    public Object connectObject = null;
    private DhModule module = null;
    public void setModule(DhModule m) {
        module = m;
    }

    public AndroidTask() {
        socket = null;
        channel = null;
        dataOwner = false;
    }
    public Object data = null;
    public int dataLength = 0;

    public String deviceId = null;

    public ProgressData pd = null;

    /**
     * Delegates to the module given to setModule, so setModule must be called before cancel; the
     * boolean from cancelTask is discarded.
     */
    public void cancel() {
        module.cancelTask(this);
    }
}
