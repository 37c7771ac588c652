package app.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Stand-in for the classic-Bluetooth (serial port) detector (test scope, not app code). It is a
 * bonded device of the shadow adapter and connects to the app's listening server socket through
 * Robolectric's socket shadows: it reads the app's 15-byte frames (FF FF op seq p0..p7 EE EE EE,
 * payload little-endian) from the socket's output sink and answers each request with opcode + 1
 * and the same sequence byte, from its own state; what it does not take gets opcode 19 with the
 * request's opcode. It sends pings (12) and counts the app's echoes (13), and while surveying
 * (mode 3) it sends its new counts (107) each second. Per link one thread writes all frames and one
 * drains the app's output. Going to low power (8 with 9, then 14) it drops the link and connects
 * again after its alarm window; when the app closes the link it connects again after a pause.
 */
public final class SerialDetector {
    /** Device modes the detector reports in reply to 72. */
    public static final int PAIRING = 13, NORMAL = 11;
    private static final byte[] DROP = new byte[0];

    public final BluetoothDevice device;
    public final String address;

    // What it is and measures
    public volatile long deviceType = 1;
    public volatile String version = "CT7-2.14";
    public volatile int deviceMode;
    /** Mode the app put it in with opcode 8: 0 off, 3 survey, 9 low power. */
    public volatile int runMode;
    public volatile long batteryAdc = 900;
    /** Reply to 74, and how long it sleeps in low power before it checks in again. */
    public volatile long alarmWindowMillis = 5500;
    public volatile long countsPerSecond = 7;
    public volatile long pingMillis = 1500;
    public volatile long reconnectMillis = 5000;
    public volatile boolean reconnects = true;
    /** Opcodes it does not take (answered with 19) and opcodes it never answers. */
    public final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    public final Set<Integer> silent = ConcurrentHashMap.newKeySet();

    // What the app set on it
    public final Map<Long, Long> settings = new ConcurrentHashMap<>();
    public final Map<Long, Long> saved = new ConcurrentHashMap<>();
    public volatile long phoneAddress;
    public volatile long accumulatedCounts;
    public volatile int alarmAcks, pingsSent, pingsAnswered;

    /** Every frame the app sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private volatile Link link;
    private volatile Supplier<BluetoothServerSocket> server;
    private volatile long reconnectAt;
    private volatile boolean stopped;
    private long selectedSetting;
    private long newCounts;
    private byte sequence;
    private byte[] lastPing;

    /** A detector fresh from pairing mode (never set up by the app). */
    public static SerialDetector inPairingMode(String address) {
        return new SerialDetector(address, PAIRING, 0);
    }

    /** A set-up detector that is surveying. */
    public static SerialDetector inSurveyMode(String address) {
        return new SerialDetector(address, NORMAL, 3);
    }

    private SerialDetector(String address, int deviceMode, int runMode) {
        this.address = address;
        this.deviceMode = deviceMode;
        this.runMode = runMode;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("CT007-" + address.substring(address.length() - 2));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Thread clock = new Thread(this::clock, "detector-clock " + address);
        clock.setDaemon(true);
        clock.start();
    }

    /** Connects to the server socket the app listens on now (and later, to connect again). */
    public void connect(Supplier<BluetoothServerSocket> server) {
        this.server = server;
        reconnectAt = 0;
        BluetoothSocket socket = shadowOf(server.get()).deviceConnected(device);
        try {
            socket.connect();
        } catch (IOException e) {
            end(null, true);
            return;
        }
        attach(socket, server);
    }

    /** Takes the link on a socket the app connected to it; connects to the server later. */
    public void attach(BluetoothSocket socket, Supplier<BluetoothServerSocket> server) {
        this.server = server;
        outgoing.clear();
        Link l = new Link(socket);
        link = l;
        l.writer.start();
        l.reader.start();
    }

    /** The detector loses the link by itself (out of range, switched off). */
    public void drop() {
        outgoing.add(DROP);
    }

    /** Switched off: the link goes as in drop(), and it does not connect again. */
    public void stop() {
        stopped = true;
        Link l = link;
        if (l != null) {
            end(l, false);
        }
    }

    public boolean linked() {
        return link != null;
    }

    /**
     * Opcodes of the requests the app sent, in order: its ping echoes, its resends (the same frame
     * again) and the given opcodes left out.
     */
    public List<Integer> requests(int... leftOut) {
        List<Integer> ops = new ArrayList<>();
        byte[] previous = null;
        for (byte[] frame : received) {
            int op = frame[2] & 0xFF;
            if (op != 13 && !Arrays.equals(frame, previous) && Arrays.stream(leftOut).noneMatch(x -> x == op)) {
                ops.add(op);
            }
            previous = op != 13 ? frame : previous;
        }
        return ops;
    }

    /** Requests with this opcode, resends left out. */
    public int count(int opcode) {
        return (int) requests().stream().filter(op -> op == opcode).count();
    }

    /** Frames with this opcode, resends included. */
    public int frames(int opcode) {
        return (int) received.stream().filter(f -> (f[2] & 0xFF) == opcode).count();
    }

    private static long payload(byte[] frame) {
        long value = 0;
        for (int i = 11; i >= 4; i--) {
            value = (value << 8) | (frame[i] & 0xFF);
        }
        return value;
    }

    private static byte[] frame(int opcode, byte seq, long value) {
        byte[] f = new byte[15];
        f[0] = f[1] = (byte) 0xFF;
        f[2] = (byte) opcode;
        f[3] = seq;
        for (int i = 0; i < 8; i++) {
            f[4 + i] = (byte) (value >>> (8 * i));
        }
        f[12] = f[13] = f[14] = (byte) 0xEE;
        return f;
    }

    private void clock() {
        long nextSecond = System.currentTimeMillis() + 1000;
        long nextPing = System.currentTimeMillis() + pingMillis;
        while (!stopped) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (now >= nextSecond) {
                    nextSecond += 1000;
                    accumulatedCounts += countsPerSecond;
                    if (runMode == 3) {
                        newCounts += countsPerSecond;
                        if (link != null) {
                            outgoing.add(frame(107, sequence++, newCounts));
                            newCounts = 0;
                        }
                    }
                }
                if (now >= nextPing) {
                    nextPing = now + pingMillis;
                    if (link != null && pingMillis > 0) {
                        lastPing = frame(12, sequence++, ++pingsSent);
                        outgoing.add(lastPing);
                    }
                }
            }
            if (link == null && reconnectAt != 0 && now >= reconnectAt && !stopped) {
                connect(server);
            }
        }
    }

    private synchronized void handle(byte[] f) {
        received.add(f);
        int op = f[2] & 0xFF;
        long value = payload(f);
        long reply = 0;
        if (op == 13) {
            byte[] ping = lastPing == null ? null : lastPing.clone();
            if (ping != null) {
                ping[2] = 13;
                pingsAnswered += Arrays.equals(ping, f) ? 1 : 0;
            }
            return;
        }
        if (silent.contains(op)) {
            return;
        }
        switch (refused.contains(op) ? -1 : op) {
            case 4: reply = deviceType; break;
            case 16:
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                for (int i = Math.min(8, text.length) - 1; i >= 0; i--) {
                    reply = (reply << 8) | (text[i] & 0xFF);
                }
                break;
            case 72: reply = deviceMode; break;
            case 8: runMode = (int) value; reply = value; break;
            case 14: break;
            case 48: phoneAddress = value; break;
            case 54: selectedSetting = value; break;
            case 52: settings.put(selectedSetting, value); break;
            case 60: saved.putAll(settings); deviceMode = NORMAL; break;
            case 62: accumulatedCounts = 0; newCounts = 0; break;
            case 106: reply = accumulatedCounts; break;
            case 74: reply = alarmWindowMillis; break;
            case 116: alarmAcks++; break;
            case 80: reply = batteryAdc; break;
            default:
                outgoing.add(frame(19, f[3], op));
                return;
        }
        outgoing.add(frame(op + 1, f[3], reply));
        if (op == 14 && runMode == 9) {
            outgoing.add(DROP);
        }
    }

    private void end(Link l, boolean appClosed) {
        synchronized (this) {
            if (l != null) {
                if (l.ended) {
                    return;
                }
                l.ended = true;
                if (appClosed) {
                    try {
                        l.toApp.close();
                    } catch (IOException ignored) {
                    }
                }
                l.reader.interrupt();
            }
            if (link == l) {
                link = null;
            }
        }
        if (reconnects && !stopped && server != null) {
            reconnectAt = System.currentTimeMillis() + (runMode == 9 ? alarmWindowMillis : reconnectMillis);
        }
    }

    /** One connection: its writer is the only thread that writes to the app. */
    private final class Link {
        final BluetoothSocket socket;
        final OutputStream toApp;
        final InputStream fromApp;
        final Thread writer, reader;
        volatile boolean ended;

        Link(BluetoothSocket socket) {
            this.socket = socket;
            toApp = shadowOf(socket).getInputStreamFeeder();
            fromApp = shadowOf(socket).getOutputStreamSink();
            writer = new Thread(this::write, "detector-writer " + address);
            reader = new Thread(this::read, "detector-reader " + address);
            writer.setDaemon(true);
            reader.setDaemon(true);
        }

        private void write() {
            try {
                while (!ended) {
                    if (!socket.isConnected()) {
                        end(this, true);
                        return;
                    }
                    byte[] f = outgoing.poll(50, TimeUnit.MILLISECONDS);
                    if (f == DROP) {
                        // Ending this thread without closing the pipe is how the app sees a lost link
                        end(this, false);
                        return;
                    }
                    if (f != null) {
                        toApp.write(f);
                        toApp.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                end(this, true);
            }
        }

        private void read() {
            byte[] f = new byte[15];
            int index = 0;
            try {
                while (!ended) {
                    int b = fromApp.read();
                    if (b < 0) {
                        end(this, true);
                        return;
                    }
                    if (index < 2 && b != 0xFF) {
                        index = 0;
                        continue;
                    }
                    f[index++] = (byte) b;
                    if (index == 15) {
                        index = 0;
                        if (f[12] == (byte) 0xEE && f[13] == (byte) 0xEE && f[14] == (byte) 0xEE) {
                            handle(f.clone());
                        }
                    }
                }
            } catch (IOException e) {
                if (!ended) {
                    end(this, true);
                }
            }
        }
    }
}
