/*
 * A debug screen that shows log text broadcast by the protocol, Bluetooth and timer services, and
 * lets the user send test requests to the protocol service. While the activity is resumed,
 * logReceiver is registered for three broadcast actions and posts each message through the handler
 * as a DebugLogAppender. Buttons open a debug-option dialog handled by DebugActionListener, flip
 * autoScroll, clear the log, or queue two request packets when connected. Two keys send a
 * connection packet or a debug command. Every request reaches ProtocolService as a service intent
 * carrying a command under "commandKey" and, for SEND_PACKET, the QueuedCommand under "msg".
 */
package nu.obtalix.RadonSniffer.debugging;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.globals.AppGlobals;
import app.debug.ui.DebugActionListener;
import app.debug.ui.DebugLogAppender;
import app.packet.Packet;
import app.packet.QueuedCommand;

import nu.obtalix.RadonSniffer.ProtocolService;
import nu.obtalix.RadonSniffer.R;

public class DebugPage extends Activity{

    public static final int DEFAULT_KEY = 0;
    public TextView debugTextView;
    public Button debugOptionsButton;
    public Button scrollToggleButton;
    public Button clearLogButton;
    public Button versionInfoButton;

    /**
     * Only its connected flag is read here, to decide whether the version button sends anything;
     * this class never reassigns it.
     */
    public AppGlobals connectionState = AppGlobals.DEFAULT_STATE;
    /**
     * Built during field initialisation on the main thread, so posted DebugLogAppenders run on the
     * UI thread.
     */
    public Handler handler = new Handler();
    /**
     * Starts false, but onCreate calls toggleAutoScroll once, so the screen opens with auto-scroll
     * on and the label "Auto Scroll".
     */
    public boolean autoScroll = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_layout);

        debugTextView = findViewById(R.id.debug_textview);
        debugOptionsButton = findViewById(R.id.button_1);
        scrollToggleButton = findViewById(R.id.button_2);
        clearLogButton = findViewById(R.id.button_3);
        versionInfoButton = findViewById(R.id.button_4);

        debugTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        debugOptionsButton.setText("Debug Options");
        // Left blank because the toggleAutoScroll call at the end of onCreate sets this label.
        scrollToggleButton.setText("");
        clearLogButton.setText("Clear Log");
        versionInfoButton.setText("Get Version Info");

        debugOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] items =
                        {"Kill Listen Thread",
                         "BlueToothService Debug",
                         "ProtocolService Debug",
                         "TimerService Debug",
                         "Nothing"};

                AlertDialog.Builder builder = new AlertDialog.Builder(DebugPage.this);
                builder.setTitle("Choose Debug Option");

                // The listener gets the index of the chosen item, 0 to 4, in the order of the
                // array above.
                builder.setItems(items, new DebugActionListener(DebugPage.this));

                builder.show();
            }
        });

        scrollToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoScroll();
            }
        });

        clearLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugTextView.setText("");
            }
        });

        versionInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                if (!connectionState.connected) {
                    // Without a connection, nothing is sent; only a note is added to the log view.
                    handler.post(new DebugLogAppender(DebugPage.this, "No connection to send data"));
                } else {
                    // Each QueuedCommand pairs the packet to send with a second byte one above its
                    // command byte: 16 with 17 here, 4 with 5 below, and 48 with 49 for the search
                    // key.
                    QueuedCommand versionRequestCommand = new QueuedCommand(new Packet((byte) 16), (byte) 17);
                    Intent versionRequestIntent = new Intent("nu.obtalix.RadonSniffer.protocolService");
                    // Naming this app's package makes the service intent explicit, which
                    // startService requires on current Android versions.
                    versionRequestIntent.setPackage(getPackageName());
                    Bundle versionRequestBundle = new Bundle();
                    versionRequestBundle.putSerializable("commandKey", ProtocolService.Command.SEND_PACKET);
                    versionRequestBundle.putSerializable("msg", versionRequestCommand);
                    versionRequestIntent.putExtras(versionRequestBundle);
                    startService(versionRequestIntent);

                    QueuedCommand deviceTypeCommand = new QueuedCommand(new Packet((byte) 4), (byte) 5);
                    Intent deviceTypeIntent = new Intent("nu.obtalix.RadonSniffer.protocolService");
                    deviceTypeIntent.setPackage(getPackageName());
                    Bundle deviceTypeBundle = new Bundle();
                    deviceTypeBundle.putSerializable("commandKey", ProtocolService.Command.SEND_PACKET);
                    deviceTypeBundle.putSerializable("msg", deviceTypeCommand);
                    deviceTypeIntent.putExtras(deviceTypeBundle);
                    startService(deviceTypeIntent);

                }
            }
        });
        // Flips the initial false to true and writes the first button label.
        toggleAutoScroll();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH: {
                // The colons are removed and the MAC is parsed as hex, so 01:02:03:04:05:06
                // becomes 0x010203040506. A null or non-hex address is caught and falls back to ID
                // 1.
                String macAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
                long connectedDeviceID;
                try {
                    connectedDeviceID = Long.parseLong(macAddress.replace(":", ""), 16);
                } catch (Exception e) {
                    connectedDeviceID = 1;
                }
                Packet connectionPacket = new Packet((byte) 48, connectedDeviceID);
                QueuedCommand connectionPacketCommand = new QueuedCommand(connectionPacket, (byte) 49);

                Intent intent = new Intent("nu.obtalix.RadonSniffer.protocolService");
                intent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putSerializable("commandKey", ProtocolService.Command.SEND_PACKET);
                bundle.putSerializable("msg", connectionPacketCommand);
                intent.putExtras(bundle);
                startService(intent);
                // Returning true consumes the key so the system does not also handle it.
                return true;
            }
            // Volume-up is consumed here, so it stops changing the volume on this screen. Instead
            // it sends the DEBUG command with no "msg" extra.
            case KeyEvent.KEYCODE_VOLUME_UP: {
                Intent intent = new Intent("nu.obtalix.RadonSniffer.protocolService");
                intent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putSerializable("commandKey", ProtocolService.Command.DEBUG);
                intent.putExtras(bundle);
                startService(intent);
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only flips the flag and the label; scrolling itself is left to whatever reads autoScroll.
     */
    public void toggleAutoScroll(){
        if(autoScroll){
            autoScroll = false;
            scrollToggleButton.setText("No Scroll");
        } else {
            autoScroll = true;
            scrollToggleButton.setText("Auto Scroll");
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no log messages are received while the
        // screen is paused.
        if(logReceiver != null){
            try {
                unregisterReceiver(logReceiver);
            } catch (Exception e) { /* Receiver was not registered */ }
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        // Registered on every resume and removed on every pause, so messages broadcast while the
        // screen is hidden never appear.
        IntentFilter filter = new IntentFilter();
        filter.addAction("PROTOCOL_SERVICE_LOG_MESSAGE_gammaGuard");
        filter.addAction("BLUETOOTH_SERVICE_DATA_TO_DEBUG_gammaGuard");
        filter.addAction("TIMER_SERVICE_DATA_TO_DEBUG");

        registerReceiver(logReceiver, filter);
        super.onResume();
    }

    public BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "msg" extra yields null, which is still posted.
            final String msg = intent.getStringExtra("msg");
            handler.post(new DebugLogAppender(DebugPage.this, msg));
        }
    };
}
