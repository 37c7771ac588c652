package app.export;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Holds the shared sound pool, sound ids and audio manager.
 */
public class SoundManager {

    /**
     * Static shared state with no initialization here; every field is null until another class
     * assigns it.
     */
    public static SoundManager instance;

    public static Context context;

    public static AudioManager audioManager;
    public static SoundPool soundPool;
    public static HashMap<Integer, Integer> soundIds;
}
