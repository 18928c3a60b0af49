// Stand-in for a radio station's stream server (the real ones can't be had here). It serves
// /<name>_<bitrate>.mp3 as an endless stream of silent MPEG-1 Layer III frames, 44100 Hz stereo,
// at <bitrate> kbps, and with "Icy-MetaData: 1" interleaves StreamTitle blocks that change over time.
package radiostream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamServer {

    public static final int DEFAULT_PORT = 8000; // the port the bundled station data names
    public static final int METAINT = 8192; // audio bytes between two metadata blocks
    public static final long TITLE_MILLIS = 5000; // how long each title lasts
    static final int BURST = 65536; // bytes sent at once on connect, as stream servers do
    static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final Pattern PATH = Pattern.compile("/(\\w+)_(\\d+)\\.mp3");

    private ServerSocket serverSocket;
    private Thread thread;
    private final List<Socket> clients = new ArrayList<>();

    // Port 0 takes any free port; returns the bound port.
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        synchronized (clients) {
                            clients.add(socket);
                        }
                        Thread client = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        client.setDaemon(true);
                        client.start();
                    } catch (IOException e) {
                        return; // stopped
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return getPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    // Returns once the port is free again: a socket closed while accept() waits on it is let go by that thread.
    public void stop() {
        try {
            serverSocket.close();
            thread.join();
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean meta = false;
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Icy-MetaData")) {
                    meta = line.substring(colon + 1).trim().equals("1");
                }
            }
            OutputStream out = socket.getOutputStream();
            Matcher m = PATH.matcher(request.length > 1 ? request[1].split("\\?")[0] : "");
            int index = m.matches() ? indexOf(Integer.parseInt(m.group(2))) : 0;
            if (index == 0) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nNot found\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            String name = m.group(1);
            int bitrate = BITRATES[index];
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\nicy-br: " + bitrate + "\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "Cache-Control: no-cache\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long start = System.currentTimeMillis();
            long sent = 0;
            int remainder = 0;
            int toMeta = METAINT;
            while (true) {
                // Padding keeps the average frame at 144 * bitrate / 44100 bytes.
                remainder += 144000 * bitrate % 44100;
                boolean padding = remainder >= 44100;
                if (padding) {
                    remainder -= 44100;
                }
                byte[] frame = frame(index, padding);
                for (int off = 0; off < frame.length; ) {
                    int n = meta ? Math.min(toMeta, frame.length - off) : frame.length - off;
                    out.write(frame, off, n);
                    off += n;
                    toMeta -= n;
                    if (meta && toMeta == 0) {
                        out.write(metaBlock("StreamTitle='" + name + " - Song " + ((System.currentTimeMillis() - start) / TITLE_MILLIS + 1) + "';"));
                        toMeta = METAINT;
                    }
                }
                sent += frame.length;
                // After the burst, audio goes out at the bitrate: bitrate / 8 bytes per ms.
                long ahead = sent - BURST - (System.currentTimeMillis() - start) * bitrate / 8;
                if (ahead > 0) {
                    Thread.sleep(ahead * 8 / bitrate);
                }
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (clients) {
                clients.remove(socket);
            }
        }
    }

    static int indexOf(int bitrate) {
        for (int i = 1; i < BITRATES.length; i++) {
            if (BITRATES[i] == bitrate) {
                return i;
            }
        }
        return 0;
    }

    // A silent frame: header, then zero side info and main data.
    static byte[] frame(int bitrateIndex, boolean padding) {
        byte[] frame = new byte[144000 * BITRATES[bitrateIndex] / 44100 + (padding ? 1 : 0)];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) (bitrateIndex << 4 | (padding ? 2 : 0)); // 44100 Hz
        frame[3] = (byte) 0x00; // stereo
        return frame;
    }

    // A length byte in 16-byte units, then the text padded with zeros.
    static byte[] metaBlock(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (b.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(b, 0, block, 1, b.length);
        return block;
    }
}
