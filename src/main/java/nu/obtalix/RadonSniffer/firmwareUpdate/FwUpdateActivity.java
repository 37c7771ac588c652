/*
 * Runs one of two Bluetooth LE update flows, chosen by the shared AppGlobals status value. With
 * status 1, onResume asks the target for its image header through the identify characteristic. The
 * broadcast receiver then parses the reply, loads the bundled image asset, and starts an OadSender
 * thread that writes 18-byte blocks. With status 2, onCreate loads a text asset with placeholders
 * filled in, and a BasicSender thread streams it in 20-character pieces over the comm output
 * characteristic. The worker threads and the UI share the oadSending and basicSending flags, and
 * finisher runnables posted to the UI thread end the activity. Write failures tune the shared send
 * parameters in AppGlobals.
 */
package nu.obtalix.RadonSniffer.firmwareUpdate;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import app.globals.AppGlobals;
import app.core.main.data.ImageRegistry;
import app.firmware.ui.BasicUpdateFinisher;
import app.firmware.ui.ImageUpdateFinisher;
import nu.obtalix.RadonSniffer.R;
import nu.obtalix.bluetoothLE.BluetoothLeService;

public class FwUpdateActivity extends Activity {
    private final static String TAG = "FwUpdateActivity";
    /**
     * Process-wide settings object. Its status value picks the flow and receives the outcome. Its
     * send parameters are copied into this instance at construction, so changes made after a
     * failure do not alter this instance's copies.
     */
    public AppGlobals state;

    public static final int ZERO = 0;

    // UI elements
    public LinearLayout currentImageLayout;
    public LinearLayout newImageLayout;
    public TextView targetView;
    public TextView fileView;
    public TextView logView;
    public ProgressBar progressBar;
    public TextView infoView;

    // Components used for update process
    public BluetoothLeService bleService;
    /**
     * Taken from static fields of BluetoothLeService at construction; each stays null if the
     * service has not set it, which clears oadAvailable or commAvailable.
     */
    public BluetoothGattCharacteristic identifyCharacteristic = null;
    public BluetoothGattCharacteristic blockCharacteristic = null;
    public BluetoothGattCharacteristic commCharacteristic = null;
    public BluetoothGattCharacteristic commDataCharacteristic = null;

    // The firmware image data
    public final byte[] firmwareImage = new byte[128 * 1024 * 2];
    /**
     * Block write layout: bytes 0-1 hold the block number low byte first, and bytes 2-17 hold 16
     * image bytes.
     */
    public final byte[] blockBuffer = new byte[18];

    /**
     * Header fields as parsed from the target notification or the image file. The low bit of
     * version selects type 'A' (0) or 'B' (1), and length counts 4-byte words.
     */
    public class ImageHeader {
        public short version;
        public int length;
        public Character type;
        public byte[] uid;

        public ImageHeader() {
            uid = new byte[4];
        }
    }

    public ImageHeader fileImage = new ImageHeader();
    public ImageHeader deviceImage = new ImageHeader();

    /**
     * Milliseconds OadSender sleeps before each batch of blocksPerConnection writes.
     */
    public int oadSendInterval;
    public Timer sendTimer = null;
    /**
     * Counters shared between OadSender (offset, blocksSent), ElapsedTimer (elapsedMs) and the UI
     * progress display.
     */
    public class TransferProgress {
        public int offset = 0;
        public short blocksSent = 0;
        public short blockCount = 0;
        public int elapsedMs = 0;

        public void reset() {
            offset = 0;
            blocksSent = 0;
            elapsedMs = 0;
            // length is in 4-byte words and each block carries 16 bytes, so blocks equal length /
            // 4; e.g. length 12288 words is 49152 bytes, giving 3072 blocks. Must run after
            // fileImage is parsed.
            blockCount = (short)(fileImage.length / 4);
        }
    }
    public TransferProgress progress = new TransferProgress();

    /**
     * Adds a fixed 1000 ms per run, so elapsedMs is only accurate because it is scheduled with a
     * 1000 ms period.
     */
    public class ElapsedTimer extends TimerTask {
        @Override
        public void run() {
            progress.elapsedMs += 1000;
        }
    }
    public TimerTask sendTask = null;
    public int basicSendInterval; // ms between each BLE send

    private final static int BASIC_LINE_COUNT = 1000;
    /**
     * Holds the loaded text asset one line per slot; loadBasicFile fills it and sets
     * basicLineCount.
     */
    public String[] basicLines = new String[BASIC_LINE_COUNT];
    public int basicLineCount = 0;
    public int basicLineIndex = 0;
    /**
     * Carry-over between BasicSender iterations: pendingLine holds the unsent rest of the current
     * line, and lineComplete false means a line separator is still owed for it.
     */
    public String pendingLine = "";
    public boolean lineComplete = true;

    public Timer basicTimer = null;
    /**
     * Runs every second but does nothing; basicTimer exists so finishBasicUpdate and onDestroy
     * have a timer to cancel.
     */
    public class BasicIdleTask extends TimerTask {
        @Override
        public void run() {
            // Do nothing.
        }
    }
    public TimerTask basicTask = null;
    public boolean basicSending = false;

    public boolean oadAvailable = false;
    /**
     * Written by both the UI thread and OadSender. Clearing it stops the sender loop and blocks
     * back navigation while true.
     */
    public boolean oadSending = false;
    public boolean identifyReceived = false; // Target image info received
    public boolean commAvailable = false;

    // This is set if waiting for target image info
    public boolean awaitingImageInfo = false;

    /**
     * Number of blocks OadSender writes back to back after each oadSendInterval sleep.
     */
    public int blocksPerConnection;
    public IntentFilter intentFilter;

    // Initialization
    public FwUpdateActivity() {
        state = AppGlobals.instance;
        oadSendInterval = state.oadSendInterval;
        basicSendInterval = state.basicSendInterval;
        blocksPerConnection = state.blocksPerConnection;

        bleService = BluetoothLeService.instance;
        identifyCharacteristic = BluetoothLeService.oadIdentifyCharacteristic;
        blockCharacteristic = BluetoothLeService.oadBlockCharacteristic;
        // In the image flow, block writes go out without a response, so pacing relies on waitIdle
        // and the send interval.
        if (state.status == 1 && blockCharacteristic != null) {
            blockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        commCharacteristic = BluetoothLeService.commInputCharacteristic;
        commDataCharacteristic = BluetoothLeService.commOutputCharacteristic;
        // The image flow needs both identify and block characteristics; the text flow needs both
        // comm characteristics.
        if (identifyCharacteristic == null || blockCharacteristic == null) {
            Log.d(TAG, "Test: OAD characteristics not found");
        } else {
            Log.d(TAG, "Test: OAD characteristics found");
            oadAvailable = true;
        }
        if (commCharacteristic == null || commDataCharacteristic == null) {
            Log.d(TAG, "Test: Comm characteristics not found");
        } else {
            Log.d(TAG, "Test: Comm characteristics found");
            commAvailable = true;
        }
    }

    // Activity methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fwupdate);

        setTitle(getString(R.string.fwupdate_title_oad));

        infoView = findViewById(R.id.tw_info);
        targetView = findViewById(R.id.tw_target);
        fileView = findViewById(R.id.tw_file);
        logView = findViewById(R.id.tw_log);
        progressBar = findViewById(R.id.pb_progress);
        currentImageLayout = findViewById(R.id.layoutCurrentImage);
        newImageLayout = findViewById(R.id.layoutNewImage);

        // Don't let the screen time out during updates
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "Test: Screen timeout disabled");

        // Set up the BLE data received broadcast receiver
        intentFilter = new IntentFilter();
        // Only data-notify and data-write broadcasts from the BLE service reach the receiver.
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY");
        intentFilter.addAction("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE");

        Log.d(TAG, "Test: Ready to start update");

        // Only status 2 (text loading) starts here; the status 1 image flow starts in onResume
        // once the receiver is registered.
        switch (state.status) {
            case 2: // Loading basic code
                if (commAvailable) {
                    Log.d(TAG, "Test: FW update basic code");
                    currentImageLayout.setVisibility(View.GONE);
                    newImageLayout.setVisibility(View.GONE);
                    // Name and file come from the registry entry for detectorId, falling back to
                    // key 5 when detectorId has no entry.
                    String deviceName = ImageRegistry.entries.containsKey(state.detectorId) ?
                            ImageRegistry.entries.get(state.detectorId).name :
                            ImageRegistry.entries.get(5).name;
                    Log.d(TAG, "Test: Loading " + deviceName + " code");
                    logView.append(getString(R.string.fwupdate_loading) + " " + deviceName + " " + getString(R.string.fwupdate_code) + "\n");
                    String fileName = ImageRegistry.entries.containsKey(state.detectorId) ?
                            ImageRegistry.entries.get(state.detectorId).fileName :
                            ImageRegistry.entries.get(5).fileName;
                    // A missing or unreadable asset ends the activity with extendedDelay set,
                    // before anything is sent.
                    if (!loadBasicFile(fileName)) {
                        state.extendedDelay = true;
                        finish();
                        break;
                    }
                    logView.append(getString(R.string.fwupdate_detectorname) + ": " + state.detectorName + "\n");
                    logView.append(getString(R.string.fwupdate_basicversion) + ": " + state.basicVersion + "\n");

                    // If a send is already marked running, it is closed out instead of starting a
                    // second sender.
                    if (basicSending)
                        finishBasicUpdate();
                    else {
                        logView.append(getString(R.string.fwupdate_updatingbasicstarted) + "\n");
                        basicSending = true;

                        resetProgressIfIdle();

                        progress.reset();

                        // Lets pending BLE operations drain, then waits a further second before
                        // the sender's first write.
                        bleService.waitIdle(1000);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Sending runs off the UI thread; BasicSender loops until basicSending is
                        // cleared.
                        new Thread(new BasicSender()).start();

                        // Start a recurring idle task
                        basicTimer = new Timer();
                        basicTask = new BasicIdleTask();
                        // Fixed-rate 1 s schedule of the idle task; cancelled in finishBasicUpdate
                        // and onDestroy.
                        basicTimer.scheduleAtFixedRate(basicTask, 0, 1000);
                    }
                }
                else {
                    Log.d(TAG, "Testing: Can't load basic code");
                    state.extendedDelay = true;
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so notifications that arrive while
        // paused are not handled.
        registerReceiver(receiver, intentFilter);

        boolean status = true;
        if (state.status == 1) {
            if (oadAvailable) {
                // Enable target image information notifications
                bleService.waitIdle(500);
                // Notifications must be on before the identify writes, because the target's header
                // arrives as a notification handled in the receiver.
                status = bleService.setCharacteristicNotification(identifyCharacteristic, true);
                if (status) {
                    status = bleService.waitIdle(500);
                }
                Log.d(TAG, "Test: Enabled char identify notification " + status);

                try {
                    // Fixed one-second pause after enabling notifications, before the first
                    // identify write.
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }

                // Write 0 then 1 to the identify characteristic
                if (status) {
                    bleService.waitIdle(500);
                    // Writes 0 and then 1. Each step runs only if the previous one reported
                    // success, and each write waits up to 500 ms for idle inside
                    // writeByteCharacteristic.
                    status = writeByteCharacteristic(identifyCharacteristic, (byte) 0);
                    Log.d(TAG, "Test: Writing 0 to identify " + status);
                }
                if (status) {
                    bleService.waitIdle(500);
                    status = writeByteCharacteristic(identifyCharacteristic, (byte) 1);
                    Log.d(TAG, "Test: Writing 1 to identify " + status);
                }

                // Wait a while for image info
                if (status) {
                    logView.append(getString(R.string.fwupdate_waitingimage) + "\n");
                    // Set before the timeout thread starts, so the thread sees true unless the
                    // receiver clears it within 10 seconds.
                    awaitingImageInfo = true;

                    // Reset if timeout before image info received
                    new Thread(new ImageInfoTimeout()).start();
                }
                else {
                    Toast.makeText(this, getString(R.string.fwupdate_failedinfo), Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Test: Failed to get target info. Resetting update state and clearing BT cache.");

                    // Failure backs off the shared settings for the next attempt. For example,
                    // blocksPerConnection 4 becomes 3; once it is 1, an interval of 75 ms becomes
                    // 100 ms, after which neither value changes.
                    state.status = 1;

                    // Reduce blocks per connection. If it's already 1 then increase send interval up to 100ms
                    if (state.blocksPerConnection > 1)
                        state.blocksPerConnection--;
                    else if (state.oadSendInterval < 100) {
                        state.oadSendInterval += 25;
                    }
                    Log.d(TAG, "Test: Blocks per connection set to " + state.blocksPerConnection + " Send interval set to " + state.oadSendInterval);

                    state.extendedDelay = true;
                    // Final status on this failure path is 3, with extendedDelay set for the
                    // caller to read.
                    state.status = 3;
                    finish();
                }
            }
            else {
                // Couldn't initialize OAD
                Toast.makeText(this, getString(R.string.fwupdate_initfailed), Toast.LENGTH_LONG).show();
                Log.d(TAG, "Test: OAD service initialization failed. Finishing update activity.");
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered; that exception is
        // swallowed here.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            }
            catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Stops the elapsed-time and idle timers. The sender threads stop only through their own
        // flags.
        if (sendTask != null)
            sendTask.cancel();
        if (sendTimer != null)
            sendTimer.cancel();
        sendTimer = null;
        if (basicTask != null)
            basicTask.cancel();
        if (basicTimer != null)
            basicTimer.cancel();
        basicTimer = null;
    }

    @Override
    public void onBackPressed() {
        // Don't exit if an update is in progress
        Log.d(TAG, "onBackPressed");
        // Back navigation is ignored while either sender flag is set; the toast explains why.
        if (oadSending || basicSending) {
            Toast.makeText(FwUpdateActivity.this, getString(R.string.fwupdate_prog_ogoing),
                    Toast.LENGTH_LONG).show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Gives up on the update if no target image info arrives within 10 seconds
    public class ImageInfoTimeout extends TimerTask {
        @Override
        public void run() {
            // Runs on a plain Thread (started with new Thread), so this sleep blocks only that
            // thread, never the UI.
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Give up if image info hasn't been received
            if (awaitingImageInfo) {
                // Still waiting after 10 s means no identify notification was handled, so the
                // activity ends with status 3.
                Log.d(TAG, "Test: Waiting for image info timed out. Resetting update state and clearing BT cache.");
                state.extendedDelay = true;
                state.status = 3;
                finish();
            }
        }
    }

    // Thread to send basic code, 20 char per BLE send
    public class BasicSender implements Runnable {
        @Override
        public void run() {
            // isSuccess and message carry the last write outcome into the back-off and logging
            // step after each send.
            boolean isSuccess = true;
            String message = new String();
            String dataToSend = "";

            while (basicSending) {
                try {
                    Thread.sleep(basicSendInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (basicSending) {
                    dataToSend = "";

                    // Send data from existing incomplete line or read new line
                    if (pendingLine.length() > 0 || lineComplete == false) {
                        basicSending = true;
                        // Splits a line into 20-character sends. A 45-char line goes out as 20,
                        // 20, then 5 plus a separator. A 40-char line goes out as 20 and 20, and
                        // because exactly 20 leaves lineComplete false, a separator goes alone on
                        // the next pass.
                        int remaining = pendingLine.length();
                        if (remaining != 0) {
                            if (remaining < 20) {
                                dataToSend = pendingLine.substring(0, remaining) + System.getProperty("line.separator");
                                pendingLine = "";
                                lineComplete = true;
                            } else if (remaining == 20) {
                                dataToSend = pendingLine.substring(0, 20);
                                pendingLine = "";
                                lineComplete = false;
                            } else if (remaining > 20) {
                                dataToSend = pendingLine.substring(0, 20);
                                pendingLine = pendingLine.substring(20);
                                lineComplete = false;
                            }
                        } else {
                            // Reached when the previous piece was exactly 20 characters or the
                            // line was empty, so only the owed separator is sent.
                            dataToSend = System.getProperty("line.separator");
                            pendingLine = "";
                            lineComplete = true;
                        }
                    }
                    else if (basicLineIndex >= basicLineCount) {
                        // All lines and their separators are sent; the finisher is posted and the
                        // loop exits without posting a progress update.
                        basicSending = false;
                        runOnUiThread(new BasicUpdateFinisher(FwUpdateActivity.this));
                        break;
                    }
                    else {
                        basicSending = true;
                        // basicLineIndex is advanced as soon as a line is taken, so it counts
                        // lines started, not lines fully sent.
                        pendingLine = basicLines[basicLineIndex];
                        lineComplete = false;
                        basicLineIndex++;

                        int remaining = pendingLine.length();
                        if (remaining != 0) {
                            if (remaining < 20) {
                                dataToSend = pendingLine.substring(0, remaining) + System.getProperty("line.separator");
                                pendingLine = "";
                                lineComplete = true;
                            } else if (remaining == 20) {
                                dataToSend = pendingLine.substring(0, 20);
                                pendingLine = "";
                                lineComplete = false;
                            } else if (remaining > 20) {
                                dataToSend = pendingLine.substring(0, 20);
                                pendingLine = pendingLine.substring(20);
                                lineComplete = false;
                            }
                        }
                        else {
                            dataToSend = System.getProperty("line.separator");
                            pendingLine = "";
                            lineComplete = true;
                        }
                    }

                    // Converted with the platform default charset; one BLE write carries at most
                    // 20 characters plus a separator.
                    byte[] bytesToSend = dataToSend.getBytes();
                    commDataCharacteristic.setValue(bytesToSend);

                    isSuccess = bleService.writeCharacteristic(commDataCharacteristic);
                    if (isSuccess) {
                        // Percent uses the already advanced index plus one. For example, index 49
                        // of 200 lines gives (50 * 100) / 200 = 25.
                        progressBar.setProgress(((basicLineIndex + 1) * 100) / basicLineCount);

                        // A write not acknowledged within a second stops sending and marks this
                        // pass as failed.
                        if (!bleService.waitIdle(1000)) {
                            basicSending = false;
                            message = getString(R.string.fwupdate_writetimeout) + "\n";
                            isSuccess = false;
                        }

                        // Pause if command processes data for a longer time.
                        if (dataToSend.length() > 2) {
                            // The length guard keeps substring(0, 3) in range. A piece that begins
                            // with "new" in any case gets an extra 2 s pause before the next send.
                            if (dataToSend.substring(0, 3).toLowerCase().equals("new")) {
                                Log.d(TAG, "Test: Delay for new command");
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException ignore) {
                                }
                            }
                        }

                    }
                    else {
                        basicSending = false;
                        message = getString(R.string.fwupdate_writefailed) + "\n";
                    }

                    // Back-off applies to the shared setting only, in 25 ms steps while below 200;
                    // for example, 175 becomes 200 and then stops.
                    if (!isSuccess) {
                        // The write failed. Increase the send interval up to 200ms.
                        if (state.basicSendInterval < 200)
                            state.basicSendInterval += 25;
                        Log.d(TAG, "Test: " + message);
                        Log.d(TAG, "Test: Basic send interval set to " + state.basicSendInterval);
                    }

                    // BasicUpdateFinisher is posted once, because the while loop exits after
                    // basicSending turns false.
                    if (!basicSending) {
                        // Posted when a write fails or times out. Since basicSending is now false,
                        // the while loop ends after this pass.
                        runOnUiThread(new BasicUpdateFinisher(FwUpdateActivity.this));
                    }
                }
                // Line counter display is refreshed after every pass, including the one that posts
                // the finisher.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBasicProgress(FwUpdateActivity.this);
                    }
                });
            }
        }
    }

    // Thread to send the firmware image, 16 bytes per block
    public class OadSender implements Runnable {
        @Override
        public void run() {
            // message and isSuccess describe the latest block write and feed the back-off step
            // below.
            String message = "";
            boolean isSuccess = true;

            while (oadSending) {
                try {
                    Thread.sleep(oadSendInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Writes up to blocksPerConnection blocks per wake-up, leaving early once
                // oadSending is cleared.
                for (int i = 0; i < blocksPerConnection && oadSending; i++) {
                    if (oadSending && (progress.blocksSent < progress.blockCount)) {
                        oadSending = true;

                        // Block number is sent low byte first, followed by 16 image bytes taken
                        // from offset = blocksSent * 16.
                        blockBuffer[0] = (byte) (progress.blocksSent & 0xff);
                        blockBuffer[1] = (byte) (progress.blocksSent >> 8);
                        System.arraycopy(firmwareImage, progress.offset, blockBuffer, 2, 16);
                        blockCharacteristic.setValue(blockBuffer);
                        isSuccess = bleService.writeCharacteristic(blockCharacteristic);

                        if (isSuccess) {
                            progress.blocksSent++;
                            progress.offset += 16;
                            // Percent of blocks written; for example, 1536 of 3072 blocks gives
                            // 50.
                            progressBar.setProgress(((progress.blocksSent * 100) / progress.blockCount));

                            if (!bleService.waitIdle(500)) {
                                oadSending = false;
                                message = getString(R.string.fwupdate_writetimeout) + "\n";
                                isSuccess = false;
                            }
                        }
                        else {
                            oadSending = false;
                            message = getString(R.string.fwupdate_writefailed) + "\n";
                        }

                        // Each failed block write steps the shared back-off once.
                        // blocksPerConnection is reduced first, then the interval grows by 25 ms
                        // while below 100.
                        if (!isSuccess) {
                            // The write failed. Reduce blocks per connection or increase the send interval.
                            if (state.blocksPerConnection > 1)
                                state.blocksPerConnection--;
                            else if (state.oadSendInterval < 100)
                                state.oadSendInterval += 25;

                            Log.d(TAG, "Test: " + message);
                            Log.d(TAG, "Test: Blocks per connection set to " + state.blocksPerConnection + " Send interval set to " + state.oadSendInterval);
                        }
                    }
                    else {
                        // Reached when blocksSent equals blockCount, so a complete transfer also
                        // ends the loop and posts the finisher.
                        oadSending = false;
                    }

                    // The finisher is posted from this iteration; the for and while conditions
                    // both fail on the next check, so it is posted once per stop.
                    if (!oadSending) {
                        runOnUiThread(new ImageUpdateFinisher(FwUpdateActivity.this));
                    }
                }

                // Update progress every 100 blocks
                if ((progress.blocksSent % 100) == 0) {
                    // The timing line refreshes whenever blocksSent is a multiple of 100, which
                    // also holds at 0 before the first block.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTransferProgress();
                        }
                    });
                }
            }
        }
    }

    public final void showImageInfo(TextView view, ImageHeader header) {
        // The low bit holds the A/B type, so the shown version is the rest. For example, version 3
        // shows type B, version 1. Size is words times 4 bytes.
        int version = header.version >> 1;
        int size = header.length * 4;
        view.setText(Html.fromHtml(String.format(
                getString(R.string.fwupdate_type) + ": %c " +
                getString(R.string.fwupdate_version) + ": %d " +
                getString(R.string.fwupdate_size) + ": %d",
                header.type, version, size)));
    }

    public final void showTransferProgress() {
        // Nothing is shown during the first second. Example: after 12 s with offset 24576 of a
        // 49152-byte image, it shows 2048 bytes/sec and an estimate of 49152 / 24576 * 12 = 24 s.
        int sec = progress.elapsedMs / 1000;
        if (sec > 0) {
            int bytesPerSec = progress.offset / sec;
            int imageSize = (fileImage.length * 4);
            float secondsEst = ((float) imageSize / (float) progress.offset) * (float) sec;
            String text = String.format(getString(R.string.fwupdate_time) + ": %d" + " / %d sec", sec, (int) secondsEst) +
                    String.format("    " + getString(R.string.fwupdate_bytes) + ": %d (%d/sec)", progress.offset, bytesPerSec);
            infoView.setText(text);
        }
    }

    // Loads the basic file into memory, replacing placeholders
    public final boolean loadBasicFile(String fileName) {
        // index counts the lines read and becomes basicLineCount only after the whole asset has
        // been read.
        int index = 0;
        try {
            Log.d(TAG, "Test: Opening file " + fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
            String line;
            while ((line = br.readLine()) != null) {
                // Only the first occurrence of each token on a line is replaced; the 15 and 13 are
                // the token lengths.
                int startToken = line.indexOf("%DETECTOR-NAME%");
                if (startToken != -1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(line);
                    stringBuilder.replace(startToken, startToken + 15, state.detectorName);
                    Log.d(TAG, "Test: Replacing: " + line);
                    line = stringBuilder.toString();
                    Log.d(TAG, "Test: With: " + line);
                }

                startToken = line.indexOf("%MAC-ADDRESS%");
                if (startToken != -1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(line);
                    stringBuilder.replace(startToken, startToken + 13, state.macAddress);
                    Log.d(TAG, "Test: Replacing: " + line);
                    line = stringBuilder.toString();
                    Log.d(TAG, "Test: With: " + line);
                }

                // Replace the T(4) value if one is set and not overridden
                startToken = line.indexOf(" T(4) = ");
                // The 8-character marker " T(4) = " and everything after it on the line are
                // replaced by detectorUnit. For example, " T(4) = 2" becomes " T(4) = 1" when
                // detectorUnit is 1.
                if (startToken != -1) {
                    if (state.detectorUnit > -1 && state.resetDefaults == false) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(line);
                        // Replacement happens only when detectorUnit is 0 or more and
                        // resetDefaults is off; otherwise the asset's value stays.
                        stringBuilder.replace(startToken + 8, line.length(), String.valueOf(state.detectorUnit));
                        Log.d(TAG, "Test: Replacing: " + line);
                        line = stringBuilder.toString();
                        Log.d(TAG, "Test: With: " + line);
                    }
                }

                // The asset must have at most BASIC_LINE_COUNT lines, because an extra line
                // indexes past basicLines and that error is not caught here.
                basicLines[index] = line;
                index++;
            }
            br.close();
            // resetDefaults is cleared only after a full successful read, so it affects just this
            // load.
            state.resetDefaults = false;
            basicLineCount = index;
        } catch (IOException e) {
            // On a read failure, basicLineCount keeps its earlier value and the caller ends the
            // activity.
            logView.setText(getString(R.string.fwupdate_fileopenfailed) + ": " + fileName + "\n");
            return false;
        }
        logView.append(getString(R.string.fwupdate_readytoupdatebasic) + "\n");

        resetProgressIfIdle();

        return true;
    }

    public final void finishBasicUpdate() {
        // basicTimer must be non-null here; it is set only when sending starts in onCreate.
        basicTimer.cancel();
        basicTimer.purge();
        if (basicTask != null)
            basicTask.cancel();
        basicTask = null;
        basicSending = false;

        infoView.setText("");
        progressBar.setProgress(0);

        resetProgressIfIdle();

        Log.d(TAG, "Test: Basic lines: " + basicLineCount + " Basic index: " + basicLineIndex);
        // Success means every line was started. Status becomes 3 and basicLoaded is set; otherwise
        // only a cancel note is logged and status is left unchanged.
        if (basicLineIndex == basicLineCount) {
            logView.setText(getString(R.string.fwupdate_updatingbasiccomplete) + "\n");
            Log.d(TAG, "Test: Finished updating basic.");
            state.status = 3;
            state.extendedDelay = true;
            state.basicLoaded = true;
        } else {
            logView.append(getString(R.string.fwupdate_updatingcancelled) + "\n");
        }

        finish();
    }

    public final void resetProgressIfIdle() {
        // The bar is left alone while an image transfer is running, so text-flow resets do not
        // erase block progress.
        if (!oadSending) {
            progressBar.setProgress(0);
        }
    }

    // Handles various broadcasts from the service
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first notification while status is 1 is handled. identifyReceived is set
            // before the UUID check, so any first notification uses up that one slot.
            final String action = intent.getAction();

            if ("nu.obtalix.bluetoothLE.ACTION_DATA_NOTIFY".equals(action)) {
                boolean isSuccess = true;
                final byte[] bytes = intent.getByteArrayExtra("nu.obtalix.bluetoothLE.EXTRA_DATA");
                final String uuid = intent.getStringExtra("nu.obtalix.bluetoothLE.EXTRA_UUID");

                // Only 1 notification expected
                if (state.status == 1 && !identifyReceived) {
                    identifyReceived = true;
                    if (uuid.equals(identifyCharacteristic.getUuid().toString())) {
                        awaitingImageInfo = false;
                        Log.d(TAG, "Test: Received target image info notification");

                        // Header bytes are low byte first. For example, bytes 03 00 00 30 give
                        // version 3 (type B), length 0x3000 words, which is 49152 bytes.
                        deviceImage.version = (short) (((bytes[1] << 8) + (bytes[0] & 0xff)) & 0xffff);
                        deviceImage.type = ((deviceImage.version & 1) == 1) ? 'B' : 'A';
                        deviceImage.length = ((bytes[3] << 8) & 0xffff) + (bytes[2] & 0xff);
                        showImageInfo(targetView, deviceImage);

                        Log.d(TAG, "Test: FW update image");
                        // Only a target running type A continues; any other type ends the activity
                        // at once.
                        if (deviceImage.type != 'A') {
                            Log.d(TAG, "Test: Wrong image type to flash");
                            finish();
                            return;
                        }

                        if (oadAvailable) {
                            // Read in the file firmwareImage for later transfer
                            try {
                                // Reads until read returns 0 or less, which happens at end of file
                                // or once the 256 KiB buffer is full.
                                InputStream inputStream = getAssets().open("Botspine.bin");
                                int read = 0, n;
                                while ((n = inputStream.read(firmwareImage, read, firmwareImage.length - read)) > 0)
                                    read += n;
                                inputStream.close();
                            } catch (IOException e) {
                                logView.setText(getString(R.string.fwupdate_fileopenfailed) + ": Botspine.bin" + "\n");
                                isSuccess = false;
                            }
                        }
                        else {
                            return;
                        }

                        if (isSuccess) {
                            // Image file header: version at bytes 4-5 and length at 6-7, both low
                            // byte first, and the 4-byte uid at 8-11.
                            fileImage.version = (short) (((firmwareImage[4 + 1] << 8) + (firmwareImage[4 + 0] & 0xff)) & 0xffff);
                            Log.d(TAG, "Test: Version " + fileImage.version);

                            fileImage.length = ((firmwareImage[6 + 1] << 8) & 0xffff) + (firmwareImage[6 + 0] & 0xff);
                            Log.d(TAG, "Test: Length " + fileImage.length);

                            fileImage.type = ((fileImage.version & 1) == 1) ? 'B' : 'A';
                            Log.d(TAG, "Test: Type " + fileImage.type);

                            System.arraycopy(firmwareImage, 8, fileImage.uid, 0, 4);
                            Log.d(TAG, "Test: UID " + fileImage.uid);

                            showImageInfo(fileView, fileImage);
                            // An image is sent only when its type differs from the running one;
                            // with the target at A, the file must be type B.
                            boolean readyToUpdate = (fileImage.type != deviceImage.type);
                            showTransferProgress();

                            logView.setText(getString(R.string.fwupdate_imageloaded) + "\n");
                            logView.append(getString((readyToUpdate) ? R.string.fwupdate_readytoupdate : R.string.fwupdate_incompatibleimage) + "\n");
                            isSuccess = readyToUpdate;

                            resetProgressIfIdle();
                        }

                        resetProgressIfIdle();

                        // An image that failed to load or fits the running slot is not sent.
                        if (!isSuccess) {
                            finish();
                            return;
                        }

                        // If a transfer is already marked running, it is closed out through
                        // completeUpdate instead of a new one starting.
                        if (oadSending)
                            completeUpdate(FwUpdateActivity.this);
                        else {
                            logView.append(getString(R.string.fwupdate_updatingimagestarted) + "\n");
                            oadSending = true;

                            resetProgressIfIdle();

                            // Send image information
                            byte[] imageInfo = new byte[12];
                            // 12-byte header sent to the identify characteristic: version and
                            // length low byte first, uid at 4-7, and bytes 8-11 left zero.
                            imageInfo[0] = (byte) (fileImage.version & 0xff);
                            imageInfo[1] = (byte) (fileImage.version >> 8);
                            imageInfo[2] = (byte) (fileImage.length & 0xff);
                            imageInfo[3] = (byte) ((fileImage.length >> 8) & 0xff);
                            System.arraycopy(fileImage.uid, 0, imageInfo, 4, 4);
                            identifyCharacteristic.setValue(imageInfo);
                            bleService.writeCharacteristic(identifyCharacteristic);

                            // Must follow parsing of fileImage, since reset derives blockCount
                            // from fileImage.length.
                            progress.reset();

                            // Block sending runs on its own thread, paced by oadSendInterval and
                            // waitIdle.
                            new Thread(new OadSender()).start();

                            // Start a recurring task to count elapsed time
                            sendTimer = new Timer();
                            sendTask = new ElapsedTimer();
                            // Starts elapsed time at zero; the 1000 ms period must match
                            // ElapsedTimer's fixed increment.
                            sendTimer.scheduleAtFixedRate(sendTask, 0, 1000);
                        }
                    }
                }
            }
            else if ("nu.obtalix.bluetoothLE.ACTION_DATA_WRITE".equals(action)) {
                // A missing status extra counts as success, so only a reported GATT error produces
                // the toast.
                int status = intent.getIntExtra("nu.obtalix.bluetoothLE.EXTRA_STATUS", BluetoothGatt.GATT_SUCCESS);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Toast.makeText(context, "GATT error: status=" + status, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public final boolean writeByteCharacteristic(BluetoothGattCharacteristic characteristic, byte byteValue) {
        boolean status = false;
        // No write happens when the GATT check fails, and the method then returns false.
        if (bleService.checkGatt()) {
            final byte[] commandData = new byte[]{byteValue};
            characteristic.setValue(commandData);
            // Sets the service busy flag before writing directly on the GATT object; success then
            // also requires waitIdle within 500 ms.
            bleService.busy = true;
            status = bleService.bluetoothGatt.writeCharacteristic(characteristic);
            Log.d("BluetoothLeService", "Test: BLE write status: " + status);
        }
        if (status) {
            status = bleService.waitIdle(500);
        }

        return status;
    }

    /**
     * Called on the UI thread via the receiver, and sendTimer must be non-null, as it is once a
     * transfer has started.
     */
    public static void completeUpdate(FwUpdateActivity activity) {
        activity.sendTimer.cancel();
        activity.sendTimer.purge();
        if (activity.sendTask != null)
            activity.sendTask.cancel();
        activity.sendTask = null;

        activity.oadSending = false;

        activity.infoView.setText("");
        activity.progressBar.setProgress(0);

        activity.resetProgressIfIdle();

        // Only a complete transfer (blocksSent equal to blockCount) counts as done; otherwise the
        // log shows a cancel and status is left unchanged.
        if (activity.progress.blocksSent == activity.progress.blockCount) {
            activity.logView.setText(activity.getString(R.string.fwupdate_updatingimagecomplete) + "\n");
            Log.d(TAG, "Test: Finished updating image.");
            // Status 2 is the value onCreate treats as loading the text code, so a finished image
            // hands over to that flow.
            activity.state.status = 2;
            activity.state.extendedDelay = true;
        } else {
            activity.logView.append(activity.getString(R.string.fwupdate_updatingcancelled) + "\n");
            Log.d(TAG, "Test: Image update cancelled");
        }

        activity.finish();
    }

    public static void showBasicProgress(FwUpdateActivity activity) {
        // Shows lines started against total lines; the index is advanced as each line is taken.
        String progressString = String.format(activity.getString(R.string.fwupdate_lines) +  ": %d / %d", activity.basicLineIndex, activity.basicLineCount);
        activity.infoView.setText(progressString);
    }
}
