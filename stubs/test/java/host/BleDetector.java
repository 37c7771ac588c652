package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a radon detector on Bluetooth LE (test scope, not app code), built on Robolectric's
 * Bluetooth shadows. It advertises under its address and name; each connection the app opens to it
 * is accepted (unless it is out of range) and offers its GATT services: the counts, the console in
 * (notify) and out (write), battery level, firmware revision and the image identify and block
 * characteristics. It plays the radio between the app's GATT callback and itself, so it sees each
 * write, read and notification switch. The console is a small BASIC: it collects the bytes the app
 * writes into lines and answers each line with one notification ending in "\n", from its own state:
 * PRINT of variables and strings, LIST of its program lines, MEM, NEW, assignments, program lines,
 * TIMER n, ms REPEAT GOSUB l and TIMER n STOP ("OK" for all but PRINT, LIST and MEM), REBOOT (and
 * REBOOT UP) which drops the link and runs the program's assignments. While its timer 0 runs it
 * notifies the counts of its count rate at that timer's period.
 */
public final class BleDetector {
    public static final UUID DETECTOR_SERVICE = UUID.fromString("f100ffd0-0451-4100-b100-000000000000");
    public static final UUID COUNTS = UUID.fromString("f100ffd1-0451-4100-b100-000000000000");
    public static final UUID COMM_IN = UUID.fromString("c3fbc9e2-676b-9fb5-3749-2f471dcf07b2");
    public static final UUID COMM_OUT = UUID.fromString("d6af9b3c-fe92-1cb2-f74b-7afb7de57e6d");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Program memory; MEM answers what the stored lines leave of it. */
    static final int MEMORY = 4096;

    private static final Pattern PROGRAM_LINE = Pattern.compile("(\\d+)\\s*(.*)");
    private static final Pattern ASSIGNMENT = Pattern.compile("([A-Za-z][A-Za-z0-9]*\\$?(\\(\\d+\\))?)\\s*=\\s*(.*)");
    private static final Pattern TIMER = Pattern.compile("TIMER\\s+(\\d+)\\s*(?:,\\s*(\\d+).*|STOP)", Pattern.CASE_INSENSITIVE);

    public final String address;
    public final BluetoothDevice device;
    /** Variables by name in capitals, e.g. T(3), D, N$; unset ones print as 0. */
    public final Map<String, String> variables = new ConcurrentHashMap<>();
    /** Stored program lines by number. */
    public final TreeMap<Integer, String> program = new TreeMap<>();
    /** Each console line received, without its line end. */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    /** Each write to the console characteristic, as text. */
    public final List<String> pieces = new CopyOnWriteArrayList<>();
    /** The characteristics the app has read, in order. */
    public final List<UUID> reads = new CopyOnWriteArrayList<>();
    /** Counts per second notified while timer 0 runs. */
    public volatile double countRate = 0;
    /** Out of range: each connection the app opens fails at once (status 133). */
    public volatile boolean outOfRange = false;
    /** Set by REBOOT UP: the detector restarts to take a firmware image. */
    public volatile boolean updateMode = false;
    /** Connections accepted so far. */
    public volatile int connections = 0;

    private final BluetoothGattCharacteristic counts = characteristic(COUNTS, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic commIn = characteristic(COMM_IN, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic battery = characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic firmware = characteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ);
    private final List<BluetoothGattService> services = Arrays.asList(
            service(DETECTOR_SERVICE, counts, commIn, characteristic(COMM_OUT, BluetoothGattCharacteristic.PROPERTY_WRITE)),
            service(BATTERY_SERVICE, battery), service(INFO_SERVICE, firmware),
            service(OAD_SERVICE, characteristic(OAD_IDENTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                    characteristic(OAD_BLOCK, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)));
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private final Map<Integer, TimerTask> timers = new HashMap<>();
    private final Timer clock;
    private final StringBuilder input = new StringBuilder();
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback app;

    /** A detector with an empty program, the firmware revision of the app's image and a full battery. */
    public BleDetector(String address, String name) throws IOException {
        this.address = address;
        clock = new Timer("detector " + address, true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        firmware(asset("Botspine.version").get(0));
        battery(100);
    }

    /** A detector that holds the app's own detector script with its name and address put in, and has run it. */
    public static BleDetector programmed(String address, String name) throws IOException {
        BleDetector detector = new BleDetector(address, name);
        for (String line : asset("CT007.bas")) {
            detector.execute(line.replace("%DETECTOR-NAME%", name).replace("%MAC-ADDRESS%", address.substring(15)));
        }
        detector.run();
        return detector;
    }

    static List<String> asset(String name) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(name), StandardCharsets.UTF_8))) {
            return reader.lines().collect(Collectors.toList());
        }
    }

    public BleDetector set(String variable, Object value) {
        variables.put(variable.toUpperCase(Locale.ROOT), String.valueOf(value));
        return this;
    }

    public BleDetector firmware(String revision) {
        firmware.setValue(revision);
        return this;
    }

    public BleDetector battery(int percent) {
        battery.setValue(new byte[] {(byte) percent});
        return this;
    }

    /** Shows the detector to the scans running now and to those started later. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -60, System.nanoTime());
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The link is lost (the detector went away or restarted). */
    public void dropLink() {
        BluetoothGatt gatt = link;
        link = null;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    // The shadow hands each new connection here, with the app's callback already set
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        if (outOfRange) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        shadow.setGattCallback(new Radio());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        notifying.clear();
        synchronized (input) {
            input.setLength(0);
        }
        link = gatt;
        connections++;
        shadow.notifyConnection(address);
    }

    /** Between the app's callback and the shadow: what the app writes and reads reaches the detector. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == link) {
                link = null;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            reads.add(characteristic.getUuid());
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (COMM_OUT.equals(characteristic.getUuid())) {
                received(new String(value, StandardCharsets.UTF_8));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    private void received(String piece) {
        pieces.add(piece);
        String line;
        synchronized (input) {
            input.append(piece);
            int end = input.indexOf("\n");
            if (end < 0) {
                return;
            }
            line = input.substring(0, end).replace("\r", "");
            input.delete(0, end + 1);
        }
        lines.add(line);
        String reply = execute(line);
        send(commIn, (reply + "\n").getBytes(StandardCharsets.UTF_8));
        if (line.trim().toUpperCase(Locale.ROOT).startsWith("REBOOT")) {
            updateMode = line.trim().toUpperCase(Locale.ROOT).endsWith("UP");
            dropLink();
            run();
        }
    }

    /** Executes one console line and gives its answer. */
    synchronized String execute(String line) {
        String text = line.trim();
        String command = text.toUpperCase(Locale.ROOT);
        Matcher m;
        if ((m = PROGRAM_LINE.matcher(text)).matches()) {
            if (m.group(2).isEmpty()) {
                program.remove(Integer.parseInt(m.group(1)));
            } else {
                program.put(Integer.parseInt(m.group(1)), m.group(2));
            }
        } else if (command.startsWith("PRINT")) {
            StringBuilder out = new StringBuilder();
            for (String item : text.substring(5).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
                out.append(value(item));
            }
            return out.toString();
        } else if (command.startsWith("LIST")) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<Integer, String> e : program.entrySet()) {
                if (command.length() == 4 || command.substring(4).trim().equals(e.getKey().toString())) {
                    out.append(out.length() > 0 ? "\n" : "").append(e.getKey()).append(' ').append(e.getValue());
                }
            }
            return out.toString();
        } else if (command.equals("MEM")) {
            int used = 0;
            for (Map.Entry<Integer, String> e : program.entrySet()) {
                used += e.getKey().toString().length() + e.getValue().length() + 2;
            }
            return (MEMORY - used) + " bytes free";
        } else if (command.equals("NEW")) {
            program.clear();
        } else if ((m = TIMER.matcher(text)).matches()) {
            timer(Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        } else if ((m = ASSIGNMENT.matcher(text)).matches()) {
            set(m.group(1).replace(" ", ""), value(m.group(3)));
        }
        return "OK";
    }

    /** Restarts: the timers stop and the program's assignments run. */
    synchronized void run() {
        for (Integer n : timers.keySet().toArray(new Integer[0])) {
            timer(n, 0);
        }
        for (String statement : program.values()) {
            Matcher m = ASSIGNMENT.matcher(statement.trim());
            if (m.matches()) {
                set(m.group(1).replace(" ", ""), value(m.group(3)));
            }
        }
        if (variables.containsKey("N$")) {
            shadowOf(device).setName(variables.get("N$"));
        }
    }

    private String value(String expression) {
        String e = expression.trim();
        if (e.startsWith("\"") && e.endsWith("\"") && e.length() >= 2) {
            return e.substring(1, e.length() - 1);
        }
        if (e.matches("-?\\d+(\\.\\d+)?")) {
            return e;
        }
        return variables.getOrDefault(e.replace(" ", "").toUpperCase(Locale.ROOT), "0");
    }

    // Starts timer n with the period in ms, or stops it for 0; timer 0 notifies the counts
    private void timer(int n, int period) {
        TimerTask old = timers.remove(n);
        if (old != null) {
            old.cancel();
        }
        if (period <= 0) {
            return;
        }
        TimerTask task = new TimerTask() {
            double due = 0;

            @Override
            public void run() {
                if (n != 0) {
                    return;
                }
                due += countRate * period / 1000.0;
                long whole = (long) due;
                due -= whole;
                send(counts, new byte[] {(byte) whole, (byte) (whole >> 8), (byte) (whole >> 16), (byte) (whole >> 24)});
            }
        };
        timers.put(n, task);
        clock.scheduleAtFixedRate(task, period, period);
    }

    // A notification reaches the app only over a link on which the app switched it on
    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = link;
        if (gatt != null && notifying.contains(characteristic.getUuid())) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }
}
