/*
 * Stand-in for the desktop program, the other end of the phone-to-desktop link. It connects to the
 * phone's USB server (host:port), or listens on a port for the phone's Wi-Fi link (listen:port),
 * sends one framed command, and prints every frame that comes back until the link has been quiet
 * for a few seconds or the phone closes it. Run it with: java stubs/desktop/Desktop.java (see README.md).
 */
package desktop;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Desktop implements Closeable {
    public static final int HEADER_LENGTH = 36;
    public static final int APP_HEADER_LENGTH = 128;

    /** One frame: 36-byte header ("kCommand", bytes 1..6, taskId, command, status, length), then the payload. */
    public static class Frame {
        public long taskId;
        public int command;
        public short status;
        public byte[] payload;
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    public Desktop(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public Socket getSocket() {
        return socket;
    }

    public static byte[] frame(long taskId, int command, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("kCommand".getBytes(StandardCharsets.US_ASCII)).put(new byte[]{1, 2, 3, 4, 5, 6});
        frame.putLong(taskId).putInt(command).putShort((short) 0).putLong(payload.length).put(payload);
        return frame.array();
    }

    public void send(long taskId, int command, byte[] payload) throws IOException {
        out.write(frame(taskId, command, payload));
        out.flush();
    }

    /** The next frame; a read time-out set on the socket applies before its first byte. */
    public Frame read() throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        in.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (!new String(header, 0, 8, StandardCharsets.US_ASCII).equals("kCommand")) {
            throw new IOException("not a frame");
        }
        Frame frame = new Frame();
        frame.taskId = buffer.getLong(14);
        frame.command = buffer.getInt(22);
        frame.status = buffer.getShort(26);
        frame.payload = new byte[(int) buffer.getLong(28)];
        in.readFully(frame.payload);
        return frame;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** A version payload: "version\0json\0", then text deflated (zlib) where text is given. */
    public static byte[] payload(int version, String json, String text) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes((version + "\0" + json + "\0").getBytes(StandardCharsets.UTF_8));
        if (text != null) {
            Deflater deflater = new Deflater();
            deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                body.write(buf, 0, deflater.deflate(buf));
            }
            deflater.end();
        }
        return body.toByteArray();
    }

    /** Text of the inflated bytes, or null where they are not zlib data. */
    public static String inflate(byte[] data, int offset) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, data.length - offset);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                if (count == 0 && inflater.needsInput()) {
                    return null;
                }
                text.write(buf, 0, count);
            }
            return text.toString(StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    /**
     * A version header's JSON and its inflated rest apart, an app frame's 128-byte header and its body apart,
     * plain text as text, binary as a byte count.
     */
    public static String describe(byte[] payload) {
        int versionEnd = indexOf(payload, 0);
        if (versionEnd > 0 && text(payload, 0, versionEnd).matches("[0-9]+")
                && versionEnd + 1 < payload.length && payload[versionEnd + 1] == '{') {
            int jsonEnd = indexOf(payload, versionEnd + 1);
            if (jsonEnd > 0) {
                String result = "version " + text(payload, 0, versionEnd) + " json " + text(payload, versionEnd + 1, jsonEnd);
                if (jsonEnd + 1 < payload.length) {
                    String rest = inflate(payload, jsonEnd + 1);
                    result += rest != null ? "\n  inflated " + rest : "\n  binary " + (payload.length - jsonEnd - 1) + " bytes";
                }
                return result;
            }
        }
        int headerEnd = indexOf(payload, 0);
        if (payload.length >= APP_HEADER_LENGTH && payload[0] == '{' && headerEnd > 0 && headerEnd < APP_HEADER_LENGTH) {
            String body = text(payload, APP_HEADER_LENGTH, payload.length);
            return "header " + text(payload, 0, headerEnd) + "\n  "
                    + (body != null ? "text " + body : "binary " + (payload.length - APP_HEADER_LENGTH) + " bytes");
        }
        String text = text(payload, 0, payload.length);
        return text != null ? "text " + text : "binary " + payload.length + " bytes";
    }

    private static int indexOf(byte[] data, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /** The UTF-8 text of data[from, to), or null where it is not printable text. */
    private static String text(byte[] data, int from, int to) {
        try {
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, from, to - from));
            for (int i = 0; i < chars.length(); i++) {
                char c = chars.charAt(i);
                if (c < ' ' && c != '\n' && c != '\r' && c != '\t') {
                    return null;
                }
            }
            return chars.toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static void usage() {
        System.err.println("usage: java stubs/desktop/Desktop.java <host:port | listen:port> <command code>"
                + " [--task N] [--version V --json JSON [--text TEXT]] [--raw TEXT] [--file PATH] [--quiet SECONDS]");
        System.exit(2);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            usage();
        }
        int command = Integer.parseInt(args[1]);
        long taskId = 1;
        int version = 1;
        int quiet = 5;
        String json = null;
        String text = null;
        byte[] payload = new byte[0];
        for (int i = 2; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--task": taskId = Long.parseLong(args[i + 1]); break;
                case "--version": version = Integer.parseInt(args[i + 1]); break;
                case "--json": json = args[i + 1]; break;
                case "--text": text = args[i + 1]; break;
                case "--raw": payload = args[i + 1].getBytes(StandardCharsets.UTF_8); break;
                case "--file": payload = Files.readAllBytes(Paths.get(args[i + 1])); break;
                case "--quiet": quiet = Integer.parseInt(args[i + 1]); break;
                default: usage();
            }
        }
        if (json != null) {
            payload = payload(version, json, text);
        }

        String[] address = args[0].split(":");
        Socket socket;
        if (address[0].equals("listen")) {
            try (ServerSocket server = new ServerSocket(Integer.parseInt(address[1]), 1, InetAddress.getLoopbackAddress())) {
                System.out.println("listening on port " + server.getLocalPort());
                socket = server.accept();
            }
        } else {
            socket = new Socket(address[0], Integer.parseInt(address[1]));
        }
        try (Desktop desktop = new Desktop(socket)) {
            socket.setSoTimeout(quiet * 1000);
            desktop.send(taskId, command, payload);
            while (true) {
                Frame frame = desktop.read();
                System.out.println("task " + frame.taskId + " command " + frame.command + " status " + frame.status
                        + "\n  " + describe(frame.payload));
            }
        } catch (SocketTimeoutException e) {
            System.out.println("quiet for " + quiet + " s");
        } catch (EOFException e) {
            System.out.println("link closed by the phone");
        }
    }
}
