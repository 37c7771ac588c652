/*
 * Plays a short burst of tones for each batch of counts broadcast by the protocol or timer
 * service. The first start command registers the receiver. Each counts broadcast calls startBeeps,
 * which caps the number of beeps to fit the burst length, spaces them evenly and posts
 * beepRunnable on the handler. Each run plays one sound and reposts itself until beepsRemaining
 * reaches zero, and a new burst drops any pending beep of the last one. onDestroy unregisters the
 * receiver and removes pending beeps.
 */
package nu.obtalix.RadonSniffer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.export.SoundManager;

// Service that plays tones for received counts
public class ToneService extends Service {

    public Handler handler;
    public long beepInterval;
    public long beepsRemaining;
    public boolean receiverRegistered = false;

    public ToneService() {
        // The Handler binds to the looper of the thread that constructs the service, so beeps run
        // there, one at a time.
        handler = new Handler();
        beepInterval = 200; // Default beep interval
        beepsRemaining = 0;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registration happens on the first start command only; a repeat start keeps the one
        // registration that onDestroy undoes.
        if (receiverRegistered)
            return START_STICKY;
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("PROTOCOL_SERVICE_COUNTS_gammaGuard");
        filter.addAction("TIMER_SERVICE_COUNTS_gammaGuard");
        filter.addAction("BLUETOOTH_SERVICE_CONNECTION_CHANGED_gammaGuard");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(toneReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(toneReceiver, filter);
        }
        return START_STICKY;
    }

    public BroadcastReceiver toneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
                long monitorCts = 0;
                // from protocol service
                if (action.equals("PROTOCOL_SERVICE_COUNTS_gammaGuard")) {
                    monitorCts = intent.getLongExtra("msg", 0);
                    Log.d("ToneService","tone service ps count received");
                    startBeeps(monitorCts, 200);

                // from timer service
                } else if (action.equals("TIMER_SERVICE_COUNTS_gammaGuard")) {
                    monitorCts = intent.getLongExtra("msg", 0);
                    startBeeps(monitorCts, 1000);

            } else {
                return;
                }
            }
        };

    public Runnable beepRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Volume follows the music stream as a fraction of its maximum, e.g. level 5 of 15
                // plays at 0.33. Any exception while playing is only logged, and the countdown
                // below still runs, so one failed tone does not end the burst.
                float actualVolume = SoundManager.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = SoundManager.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float volume = actualVolume / maxVolume;

                int soundId = SoundManager.soundIds.get(1);
                SoundManager.soundPool.play(soundId, volume, volume, 1, 0, 1f);
            } catch (Exception exception) {
                Log.d("ToneService","Failed to play tone");
            }

            // Reduce the number of beeps remaining
            beepsRemaining--;

            // Check if there are more beeps to play
            if (beepsRemaining > 0) {
                // Schedule the next beep
                handler.postDelayed(this, beepInterval);
            }
        }
    };

    /**
     * Allows at most one beep per 30 ms: 200 ms allows 6 beeps and 1000 ms allows 33. For example,
     * 10 counts over 200 ms are capped to 6 beeps spaced 33 ms apart, and 3 counts over 1000 ms
     * play 333 ms apart. Zero or negative counts play nothing and leave a running burst alone.
     */
    private void startBeeps(long numBeeps, long duration) {
        long maxBeeps = duration / 30;

        // cap number of beeps
        if (numBeeps > maxBeeps)
            numBeeps = maxBeeps;

        if (numBeeps > 0) {
            // Set the number of beeps remaining
            beepsRemaining = numBeeps;

            // Calculate the beep interval based on numBeeps and duration
            beepInterval = duration / numBeeps;

            // Remove any existing callbacks
            handler.removeCallbacks(beepRunnable);

            // Start the beeps
            handler.post(beepRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (toneReceiver != null) {
            try {
                unregisterReceiver(toneReceiver);
                // Nulling the field makes a later onDestroy skip unregistering.
                toneReceiver = null;
            } catch (Exception e) {
            }
        }
        handler.removeCallbacks(beepRunnable);
    }
}
