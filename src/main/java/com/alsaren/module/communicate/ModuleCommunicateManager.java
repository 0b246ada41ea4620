package com.alsaren.module.communicate;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alsaren.AndroidCommand;
import com.alsaren.AndroidTask;
import com.alsaren.common.MyAssistId;
import com.alsaren.module.DhModule;
import com.alsaren.module.DhModuleManager;
import com.alsaren.module.DhModuleMessage;
import com.alsaren.util.ByteUtils;
import com.alsaren.util.CommandBytesStream;
import com.alsaren.util.PairUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ModuleCommunicateManager extends DhModule {
    public final int kCommandMinLength = 36;
    public final int kCommandMinLengthOffset = 28;


    public static class KMP{
        public static int indexOf(byte[] data, byte[] pattern) {
            int[] failure = computeFailure(pattern);

            int j = 0;

            for (int i = 0; i < data.length; i++) {
                while (j > 0 && pattern[j] != data[i]) {
                    j = failure[j - 1];
                }
                if (pattern[j] == data[i]) {
                    j++;
                }
                if (j == pattern.length) {
                    return i - pattern.length + 1;
                }
            }
            return -1;
        }

        private static int[] computeFailure(byte[] pattern) {
            int[] failure = new int[pattern.length];

            int j = 0;
            for (int i = 1; i < pattern.length; i++) {
                while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
                }
                if (pattern[j] == pattern[i]) {
                    j++;
                }
                failure[i] = j;
                }

            return failure;
        }

    }

    public boolean startWithkCommand(byte[] buffer){
        if (buffer.length < kCommandMinLength)
            return false;

        boolean ret = buffer[0] == 'k' && buffer[1] == 'C' &&
                buffer[2] == 'o' && buffer[3] == 'm' &&
                buffer[4] == 'm' && buffer[5] == 'a' &&
                buffer[6] == 'n' && buffer[7] == 'd';

        ret = ret && buffer[8] == 1 && buffer[9] == 2 && buffer[10] == 3   && buffer[11] == 4 &&  buffer[12] == 5 &&  buffer[13] == 6;

        return ret;
    }

    public ThreadPoolExecutor executor = null;

    private WifiThread wifiThread = null;
    private WifiSendThread wifiSendThread = null;
    private WorkThread workThread = null;
    private WifiWorkThread wifiWorkThread = null;
    private SendThread sendThread = null;
    private RecvThread recvThread = null;


    public static class SendShareData{
        public LinkedList<AndroidTask> queue = new LinkedList<AndroidTask>();

        public synchronized void wakeUpAll()
        {
            notifyAll();
        }

        public void tryAddTask(AndroidTask task){
            if (queue.size()>0)
                return;

            synchronized (this){
                queue.add(task);
                notify();
            }
        }


        public synchronized void addTask(AndroidTask task)
        {
            if (queue.size() > 0)
            {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            queue.add(task);
            this.notify();
        }

        public void doTask(SendWork work)
        {

            synchronized (this){
                if (queue.size() == 0) {
                    try {
                        this.wait();
                        if (queue.size() ==0){
                            this.notify();
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            boolean popcheck = work.doSendWork(queue.getFirst());
            synchronized (this){
                if (popcheck)
                    this.notify();
                else
                    this.notifyAll();

                queue.remove();
            }

        }
    }


    public SendShareData ssdUsb = new SendShareData();
    public SendShareData ssdWifi = new SendShareData();



    public Object recvQueueObj = new Object();
    public Stack<AndroidTask> recvTasks = new Stack<AndroidTask>();

    public Object wifiRecvQueueObj = new Object();
    public Stack<AndroidTask> wifiRecvTasks = new Stack<AndroidTask>();


    public static class WifiWorkThread  extends Thread{
        ModuleCommunicateManager m = null;
        public WifiWorkThread(ModuleCommunicateManager mm){
            m = mm;
        }

        @Override
        public void run(){
            while (true){
                AndroidTask at = null;
                synchronized (m.wifiRecvQueueObj){

                    if (m.wifiRecvTasks.size() == 0){
                        try {
                            m.wifiRecvQueueObj.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    at = m.wifiRecvTasks.remove(0);
                }
                if (at == null)
                    continue;

                final AndroidCommand type = AndroidCommand.valueOf(at.commandType);
                Log.i("at.commandType: ", "" + at.commandType);

                DhModuleManager moduleManager = DhModuleManager.getInstance();
                DhModule module = moduleManager.getModule(type);
                if (module == null)
                    continue;

                at.setModule(module);
                at.status = (short) AndroidTask.TaskStatus.kTaskStatusDoing.ordinal(); //key point

                at.connectObject = at.channel;
                moduleManager.addTask(at);

                final DhModule finalModule = module;
                final AndroidTask finalAt = at;

                m.executor.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        long taskId = finalAt.taskId;
                        int commandType = finalAt.commandType;
                        try {
                            synchronized (finalAt)
                            {
                                if (finalAt.status == AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
                                    return;
                            }

                            finalModule.RecvCommand(finalAt);
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                            m.errorReport(e1, taskId, commandType);
                        }
                    }

                });

            }
        }
    }



    public static class WorkThread  extends Thread{
        ModuleCommunicateManager m = null;
        public WorkThread(ModuleCommunicateManager mm){
            m = mm;
        }

        @Override
        public void run(){
            while (true){
                AndroidTask at = null;
                synchronized (m.recvQueueObj){

                    if (m.recvTasks.size() == 0){
                        try {
                            m.recvQueueObj.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    at = m.recvTasks.remove(0);
                }
                if (at == null)
                    continue;

                final AndroidCommand type = AndroidCommand.valueOf(at.commandType);

                DhModuleManager moduleManager = DhModuleManager.getInstance();
                DhModule module = moduleManager.getModule(type);
                if (module == null)
                    continue;

                at.setModule(module);
                at.status = (short) AndroidTask.TaskStatus.kTaskStatusDoing.ordinal(); //key point

                at.connectObject = at.socket;
                moduleManager.addTask(at);

                final DhModule finalModule = module;
                final AndroidTask finalAt = at;

                m.executor.execute(new Runnable()
                {
                    @Override
                    public void run() {
                        long taskId = finalAt.taskId;
                        int commandType = finalAt.commandType;
                        try {
                            synchronized (finalAt)
                            {
                                if (finalAt.status == AndroidTask.TaskStatus.kTaskStatusAbort.ordinal())
                                    return;
                            }

                            finalModule.RecvCommand(finalAt);
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                            m.errorReport(e1, taskId, commandType);
                        }
                    }

                });

            }
        }
    }

    private void pushTaskToQueue(AndroidTask at){
        if (at.channel != null)
            ssdWifi.addTask(at);
        else if (at.socket != null)
            ssdUsb.addTask(at);
    }

    @Override
    public void ReceiveMessage(Object obj, DhModuleMessage msg) {

        switch (msg) {
            case kModuleMessageCommunicateSend:{
                AndroidTask parentTask = (AndroidTask)obj;
                final AndroidTask at = new AndroidTask();
                at.taskId = parentTask.taskId;
                at.data = parentTask.data;
                at.dataLength = parentTask.dataLength;
                at.socket = parentTask.socket;
                at.channel = parentTask.channel;
                at.connectObject = parentTask.connectObject; // target if not null

                if (parentTask.dataOwner == false)
                    parentTask.data = null;

                if (parentTask.connectObject == null){
                    DhModuleManager moduleManager = DhModuleManager.getInstance();
                    for (Object o : moduleManager.getAllConnectObject())
                    {
                        // each connection gets its own task, as the send threads clear the data they sent
                        final AndroidTask each = new AndroidTask();
                        each.taskId = at.taskId;
                        each.data = at.data;
                        each.dataLength = at.dataLength;
                        each.connectObject = o;
                        if (o instanceof SocketChannel){
                            each.channel = (SocketChannel) o;
                            pushTaskToQueue(each);
                        }
                        else if (o instanceof Socket){
                            each.socket = (Socket) o;
                            pushTaskToQueue(each);
                        }
                    }
                }else
                {
                    pushTaskToQueue(at);
                }
                break;
            }
            case kModuleMessageFileCreate:{
                AndroidTask task = (AndroidTask)obj;
                String[] nameAndDir = (String[]) task.data;
                File file = new File(nameAndDir[1], nameAndDir[0]);
                try {
                    file.getParentFile().mkdirs();
                    synchronized (uploadFiles) {
                        uploadFiles.put(task.taskId, PairUtil.create(file.getPath(), new FileOutputStream(file)));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case kModuleMessageFileWrite:{
                AndroidTask task = (AndroidTask)obj;
                byte[] data = (byte[]) task.data;
                PairUtil<String, OutputStream> upload;
                synchronized (uploadFiles) {
                    upload = uploadFiles.get(task.taskId);
                }
                try {
                    if (upload != null)
                        upload.second.write(data, task.dataLength, data.length - task.dataLength);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case kModuleMessageFileComplete:{
                AndroidTask task = (AndroidTask)obj;
                PairUtil<String, OutputStream> upload;
                synchronized (uploadFiles) {
                    upload = uploadFiles.remove(task.taskId);
                }
                if (upload == null) {
                    task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
                    break;
                }
                try {
                    upload.second.close();
                    task.data = upload.first;
                } catch (IOException e) {
                    e.printStackTrace();
                    task.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();
                }
                break;
            }
            default:
                break;
        }
    }

    // files being uploaded, by taskId: path and open stream
    private final HashMap<Long, PairUtil<String, OutputStream>> uploadFiles = new HashMap<>();


    @Override
    public boolean RecvCommand(AndroidTask at) {

        final AndroidCommand command = AndroidCommand.valueOf(at.commandType);

        switch (command){
            case kCommandTypeCommunicate:{
                if (recvThread.isAlive() == false){
                    recvThread.startWithID(at.taskId);
                }else
                    if (at.taskId != 0)
                recvThread.writeToTempFile(at.taskId);

                if (workThread.isAlive() == false)
                    workThread.start();

                if (wifiWorkThread.isAlive() == false)
                    wifiWorkThread.start();

                if (wifiThread.isAlive() == false)
                    wifiThread.start();

                if (sendThread.isAlive() == false)
                    sendThread.start();

                if (wifiSendThread.isAlive() == false)
                    wifiSendThread.start();
                break;
            }

            case kCommandTypeCommunicateStartWifiConnect: {
                synchronized (wifiThread.objLock){
                    wifiThread.closeSocket();
                    wifiThread.setData((String)at.data);

                    wifiThread.objLock.notify();
                }
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean DoCommand(AndroidTask at) {
        return true;
    }



    public static class RecvThread extends Thread{

        ModuleCommunicateManager m = null;
        public RecvThread(ModuleCommunicateManager mm){
            m = mm;
        }

        private long id = 0;
        private int port = 0;
        public void startWithID(long taskId){
            id = taskId;
            start();
        }



        /**
         * 搜索可用的端口
         */
        public ServerSocket createServerSocket() {
            int port = m.getFreePort();

            try {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                Log.e(m.context.getPackageName(), e.getMessage());
                return null;
            }
        }

        public synchronized boolean writeToTempFile(long id)
        {
            this.id = id; // the accept loop records it again for each client
            String content = "";
            String packageName = m.context.getPackageName();

            PackageManager pm = m.context.getPackageManager();
            int verCode = 0;
            try {
                verCode = pm.getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("port=").append(port).append("\n");
            stringBuffer.append("version=").append(verCode).append("\n");
            stringBuffer.append("id=").append(id);
            content = stringBuffer.toString();

            Intent i = new Intent();
            i.putExtra("content", content);

            DhModuleManager moduleManager = DhModuleManager.getInstance();
            moduleManager.notifyListener(MyAssistId.PLATFORM_COMMAND_REQUEST_RECORD_SERVER_INFO, i);

            return false;
        }

        /**
         * server主体
         */
        public void runServer() {
            int retryCount = 0;
            boolean stop = false;
            ServerSocket serverSocket = null;

            while (true) {

                if (stop)
                    break;

                if (retryCount >= 50) {
                    stop = true;
                    continue;
                }
                retryCount++;

                if (serverSocket == null) {
                    serverSocket = createServerSocket();
                    if (serverSocket == null)
                        continue;

                    port = serverSocket.getLocalPort();
                } else if (serverSocket.isClosed()) {
                    serverSocket = null;
                    continue;
                }

                writeToTempFile(id);

                try {
                    Socket socket = serverSocket.accept();

                    m.acceptOneClient(socket);

                } catch (IOException e) {
                    Log.e(m.getContext().getPackageName(), e.getMessage());
                }

                retryCount = 0;
            }

        }

        @Override
        public void run() {

            while (true) {
                try {
                    runServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


    }

    public int getFreePort(){
        for(int i = 0; i < 1; i++){
            try {
                ServerSocket server = new ServerSocket(0);
                int port = server.getLocalPort();
                server.close();
                return port;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }



    long ParseBufData(ByteUtils buf, long size, Socket socket, SelectableChannel channel){
        Log.i("ParseBufData", "..");
        if (size % kCommandMinLength == 0){
            byte [] data = buf.getBuffer();

            for (int i=22; i<buf.getSize(); i+=kCommandMinLength)
            {
                int commandType = CommandBytesStream.bytesToInt(data, i, 4);
                Log.i("--------commandType: ", commandType + "");
                if ( commandType < 0)
                    break;
            }
        }

        if (size != 0 && buf.getSize() != 0){
            if (buf.getSize() >= size) {

                if (!startWithkCommand(buf.getBuffer())){
                    buf.clear();
                    return 0;
                }

                if (buf.getSize() >= size) {

                    byte[] newbuf = buf.getBuffer();
                    ParsePacketData(newbuf, size, socket, channel);

                    buf.erase(0, (int) size);
                    Log.i("buf: ", "" + buf.getSize());
                    size = 0;
                }

                if (buf.getSize() == 0 && size == 0)
                    return size;

                if (startWithkCommand(buf.getBuffer())&& buf.getSize() >= kCommandMinLength) {
                    byte[] bb = buf.getBuffer();
                    long datal = CommandBytesStream.bytesToLong(bb, kCommandMinLengthOffset, 8);

                    size = kCommandMinLength + datal;
                    return ParseBufData(buf, size, socket, channel);
                }
                else {
                    Log.i("in complete ", buf.getSize() + ":" + size);
                }
            }
        }
        return size;
    }

    void ParsePacketData(byte[] newbuf, long size, Socket socket, SelectableChannel channel){

        AndroidTask at = new AndroidTask();

        at.channel = channel;
        at.socket = socket;
        at.taskId = CommandBytesStream.bytesToLong(newbuf, 14, 8);
        at.commandType = CommandBytesStream.bytesToInt(newbuf, 22, 4);
        at.status = CommandBytesStream.bytesToShort(newbuf, 26, 2);
        at.dataLength = (int)CommandBytesStream.bytesToLong(newbuf, kCommandMinLengthOffset, 8);
        if (at.dataLength > 0)
            at.data = ByteUtils.copyOfRange(newbuf, kCommandMinLength, at.dataLength + kCommandMinLength);
        Log.i("at: ", at.commandType + "");

        if (at.socket != null && at.socket.isConnected()) {

            synchronized (recvQueueObj) {
                recvTasks.push(at);
                recvQueueObj.notify();
            }
        }
        else if (at.channel != null && at.channel.isOpen()) {
            synchronized (wifiRecvQueueObj) {
                wifiRecvTasks.push(at);
                wifiRecvQueueObj.notify();
            }
        }
    }

    private byte [] heartbeatFrame = null;

    public long ReadBufData(int len, byte[] bytes, ByteUtils buf,
                            long size, Socket socket, SelectableChannel channel){

        try {
            if (!startWithkCommand(bytes)) {
                Log.i("in complete packet", ".."); // continuation of a packet split across reads
                buf.append(bytes, len);

                if (buf.getSize() >= kCommandMinLength) {
                    if (startWithkCommand(buf.getBuffer())) {

                        long datal = CommandBytesStream.bytesToLong(buf.getBuffer(),
                                kCommandMinLengthOffset, 8);

                        size = kCommandMinLength + datal;
                        ParseBufData(buf, size, socket, channel);
                        return size;
                    }
                    else {
                        Log.i("drop packet", ".."); // drop packet

                        if (bytes.length >= 8){
                            boolean isWifiSend = true;
                            for (int i=0; i<8; i++){
                                if (bytes[i] != 22){
                                    isWifiSend = false;
                                    break;
                                }
                            }

                            if (isWifiSend){
                                if (channel != null) // the wifi channel is non-blocking, so it has no stream
                                    ((SocketChannel) channel).write(ByteBuffer.wrap(bytes, 0, 8));
                                else
                                    socket.getOutputStream().write(bytes, 0, 8); // echo the 8-byte probe back
                            }
                        }

                        return size;
                    }
                }
                return size;
            }

            if (size != 0 && buf.getSize() >= size) {
                ParsePacketData(buf.getBuffer(), size, socket, channel);
            }

        } catch (Exception e) {
            e.printStackTrace();
            errorReport(e, 0, AndroidCommand.kCommandTypeCommunicate.code);
            return size;
        }

        try {
            buf.clear();
            buf.append(bytes, len);
            if (len < kCommandMinLength)
                return 0;

            long datal = CommandBytesStream.bytesToLong(buf.getBuffer(), kCommandMinLengthOffset, 8);
            size = kCommandMinLength + datal;
        } catch (Exception e) {
            e.printStackTrace();
            errorReport(e, 0, AndroidCommand.kCommandTypeCommunicate.code);
            return 0;
        }

        try {
            return ParseBufData(buf, size, socket, channel);
        } catch (Exception e) {
            e.printStackTrace();
            errorReport(e, 0, AndroidCommand.kCommandTypeCommunicate.code);
        }

        return size;
    }

    public AtomicLong lastTrafficTime = new AtomicLong();

    // heartbeat task queued on the wifi link when it has been idle
    private AndroidTask heartbeatTask = new AndroidTask();

    public ModuleCommunicateManager() {
        executor = new ThreadPoolExecutor(4, 6, 3600, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        heartbeatTask.commandType = AndroidCommand.kCommandTypeUnknow.code;
        heartbeatTask.taskId = 0;
        heartbeatTask.socket = null;
        byte[] heartbeat = {15};
        byte[] abData = AddCommandDataToTaskStatus(heartbeatTask);
        System.arraycopy(CommandBytesStream.longToBytes(1), 0, abData, kCommandMinLengthOffset, 8);
        heartbeatFrame = CommandBytesStream.combByteWithLength(abData, heartbeat, 1);
        heartbeatTask.dataLength = heartbeatFrame.length;
        heartbeatTask.data = heartbeatFrame;

        recvThread = new RecvThread(this);
        workThread = new WorkThread(this);
        wifiWorkThread = new WifiWorkThread(this);
        wifiThread = new WifiThread(this);
        sendThread = new SendThread(this);
        wifiSendThread = new WifiSendThread(this);
    }

    public boolean runClient(String host, int port, ByteBuffer buf,
                             SocketChannel socketChannel, Selector selector)
    {
        boolean retvalue = false;

        final Timer timer = new Timer();
        try {

            socketChannel.configureBlocking(false);

            socketChannel.connect(new InetSocketAddress(host, port));

            heartbeatTask.channel = socketChannel;

            socketChannel.register(selector, SelectionKey.OP_CONNECT);
            ByteUtils buffer = new ByteUtils();
            long size = 0;

            while (true) {
                if (selector.select(5000) == 0) {
                    if (socketChannel.isConnected() == false)
                        break;
                    continue;
                }

                Set<SelectionKey> readyKeys = selector.selectedKeys();

                Iterator<SelectionKey> it = readyKeys.iterator();

                while (it.hasNext()) {
                    SelectionKey key = it.next();

                    if (key.isConnectable() && socketChannel.finishConnect()) {
                        Log.i("is Connected", ".............");
                        socketChannel.register(selector, SelectionKey.OP_READ);
                        retvalue = true;

                        Intent i = new Intent();
                        i.putExtra("type", MyAssistId.AppConnectTypeWifi);
                        i.putExtra("isConnected", true);

                        DhModuleManager moduleManager = DhModuleManager.getInstance();
                        moduleManager.notifyListener(MyAssistId.PLATFORM_COMMAND_NOTIFY_CLIENT_CONNECTED, i);

                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    if (socketChannel.finishConnect() && socketChannel.isConnected()){
                                        if (0 == ssdWifi.queue.size()){
                                            if (false == wifiSendThread.writing){
                                                if (System.currentTimeMillis() - lastTrafficTime.get() > 20000){
                                                    heartbeatTask.data = heartbeatFrame;
                                                    ssdWifi.tryAddTask(heartbeatTask);
                                                }
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 10 * 1000, 20 * 1000);

                    } else if (key.isReadable()) {
                        while (true) {
                            int len = socketChannel.read(buf);
                            if (len > 0) {
                                buf.flip();
                                Log.i("len: ", len + "");

                                byte[] bytes = buf.array();

                                lastTrafficTime.set(System.currentTimeMillis());

                                size = ReadBufData(len, bytes, buffer, size, socketChannel.socket(), socketChannel);

                                buf.clear();
                                continue;
                            } else if (len == -1) {
                                selector.close();
                            }
                            break;
                        }

                        key.interestOps(SelectionKey.OP_READ);
                    }

                    it.remove();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (socketChannel != null)
                    DhModuleManager.getInstance().removeConnectObject(socketChannel);
                socketChannel.close();
                selector.close();
                timer.cancel();
                ssdWifi.wakeUpAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retvalue;
    }


    public static class WifiThread extends Thread{

        ModuleCommunicateManager m = null;
        public WifiThread(ModuleCommunicateManager mm){
            m = mm;
            objLock = new Object();
        }

        public String info = null;
        public SocketChannel socketChannel = null;
        Selector selector = null;

        public void setData(String addresses) {
            if (count <= 0)
                count = 1;
            info = addresses;
        }

        public void closeSocket() {

            if (selector != null && selector.isOpen()){
                try {
                    selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        int count = 0;
        public Object objLock;
        @Override
        public void run() {

            ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);

            while (true) {
                try {

                    synchronized (objLock){
                        if (count <= 0)
                            objLock.wait();
                    }

                    count--;

                    if (info != null) {

                        String[] addrs = info.split(";");
                        for (int i = 0; i < addrs.length; i++) {
                            String addr = addrs[i];
                            if (!addr.trim().isEmpty()) {

                                String[] hostAndPort = addr.split(":");

                                socketChannel = SocketChannel.open();
                                selector = Selector.open();

                                if (m.runClient(hostAndPort[0], Integer.parseInt(hostAndPort[1]), buf, socketChannel, selector)) {

                                    break;
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    public void acceptOneClient(final Socket socket) {

        executor.execute(new Runnable() {

            @Override
            public void run() {


                try {

                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

                    ByteUtils buffer = new ByteUtils();

                    AndroidTask at = new AndroidTask();
                    at.connectObject = socket;
                    at.socket = socket;
                    at.commandType = AndroidCommand.kCommandTypeAppConnectAccept.code;
                    SendMessage("1", at);


                    byte[] bytes = new byte[1024*1024*1];
                    int len;
                    long size = 0;
                    while ((len = in.read(bytes)) != -1) {

                        Log.i("len: ", len + "");
                        if (len == 0) {
                            continue;
                        }
                        size = ReadBufData(len, bytes, buffer, size, socket, null);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally{
                    try {
                        if (socket != null) {
                            DhModuleManager.getInstance().removeConnectObject(socket);
                            socket.close();
                        }
                        ssdUsb.wakeUpAll();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }


    @Override
    public boolean SendMessageByteArrayWithLength(byte[] bytes, int len, AndroidTask task) {
        try {
            byte[] abData = AddCommandDataToTaskStatus(task);
            System.arraycopy(CommandBytesStream.longToBytes(len), 0, abData, kCommandMinLengthOffset, 8);
            byte[] commandData = CommandBytesStream.combByteWithLength(abData, bytes, len);

            task.dataLength = commandData.length;
            task.data = commandData;
            ReceiveMessage(task, DhModuleMessage.kModuleMessageCommunicateSend);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static interface SendWork{
        boolean doSendWork(AndroidTask task);
    }

    public static class SendThread extends Thread implements SendWork{
        ModuleCommunicateManager m = null;
        public SendThread(ModuleCommunicateManager mm){
            m = mm;
        }

        @Override
        public boolean doSendWork(AndroidTask task) {

            boolean popcheck = false;
            OutputStream out = null;
            try {

                if (task.socket != null && !task.socket.isClosed())
                {
                    out = task.socket.getOutputStream();
                    out.write((byte[]) task.data);
                    popcheck = true;
                }
                else if (task.taskId > 0)
                {
                    AndroidTask at = DhModuleManager.getInstance().getAndroidTask(task.connectObject, task.taskId);
                    if (at != null)
                    at.status = (short) AndroidTask.TaskStatus.kTaskStatusAbort.ordinal();
                }

            } catch (IOException e) {
                try {
                    if (task.socket != null && !task.socket.isClosed())
                    {
                        DhModuleManager.getInstance().removeConnectObject(task.socket);
                        task.socket.close();
                    }
                } catch (IOException e1) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                task.data = null;
            }

            return popcheck;
        }

        @Override
        public void run(){
            while (true){
                m.ssdUsb.doTask(this);
            }
        }
    }

    public static class WifiSendThread extends Thread implements SendWork{
        public boolean writing = false;

        ModuleCommunicateManager m = null;
        public WifiSendThread(ModuleCommunicateManager mm){
            m = mm;
        }

        @Override
        public boolean doSendWork(AndroidTask task) {

            boolean popcheck = false;
            Selector selector = null;
            try {

                if (task.channel != null && task.channel.isOpen() &&
                        ((SocketChannel) task.channel).isConnected()) {

                    if (task.data != null) {
                        byte[] buf = (byte[]) task.data;
                        Log.i("wifi buf size: ", "" + buf.length);
                        ByteBuffer bb = ByteBuffer.wrap(buf);
                        writing = true;
                        selector = Selector.open();
                        task.channel.register(selector, SelectionKey.OP_WRITE);
                        while (bb.hasRemaining()) {

                            if (selector.select(50 * 1000) == 0) {
                                continue;
                            }

                            Set<SelectionKey> readyKeys = selector.selectedKeys();

                            Iterator<SelectionKey> it = readyKeys.iterator();

                            while (it.hasNext()) {
                                SelectionKey key = it.next();

                                if (key.isWritable()) {
                                    ((SocketChannel) task.channel).write(bb);
                                }

                                it.remove();
                            }

                        }

                        m.lastTrafficTime.set(System.currentTimeMillis());
                    }
                    popcheck = true;
                }else {

                    if (task.taskId > 0)
                    {
                        AndroidTask at = DhModuleManager.getInstance().getAndroidTask(task.connectObject, task.taskId);
                        if (at != null)
                            at.status = (short) AndroidTask.TaskStatus.kTaskStatusAbort.ordinal();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                task.data = null;
                // a failed write must not keep the heartbeat off
                writing = false;
                try {
                    if (selector != null)
                        selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return popcheck;
        }

        @Override
        public void run(){
            while (true){
                m.ssdWifi.doTask(this);
            }
        }
    }


    public void errorReport(Exception e, long taskId, int commandType){

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        AndroidTask at = new AndroidTask();
        at.taskId = taskId;
        at.commandType = commandType;
        at.status = (short) AndroidTask.TaskStatus.kTaskStatusFail.ordinal();

        SendMessage(sw.toString(), at);
    }

}
