package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, one MIDI player per entry of resourceNames. playLooped plays a sound looped
 * (the music), playOnce plays it once; only one sound plays at a time.
 */
public final class SoundManager {
    public static final String[] resourceNames = { "/snd0.mid", "/snd1.mid", "/snd2.mid", "/snd3.mid",
            "/snd4.mid", "/snd5.mid", "/snd6.mid", "/snd7.mid", "/snd8.mid", "/snd9.mid", "/snd10.mid",
            "/snd11.mid", "/snd12.mid", "/snd13.mid", "/snd14.mid", "/snd15.mid", "/snd16.mid",
            "/snd17.mid" };
    private Player[] players;
    private boolean loaded;
    private int musicId = -1;
    /**
     * The id of the sound started last; -1 for none.
     */
    public int playingId = -1;
    /**
     * True while looped music plays, so callers do not restart it.
     */
    public boolean looping;

    public SoundManager(boolean loaded) {
        this.loaded = loaded;
    }

    public void allocate(int count) {
        players = new Player[count];
    }

    /**
     * Creates the players for ids first to last that are missing or were closed; a sound that
     * fails to load stays silent.
     */
    public void loadResources(int first, int last) {
        for (int id = first; id <= last; ++id) {
            if (players[id] == null || players[id].getState() == Player.CLOSED) {
                try {
                    // A missing resource makes createPlayer throw. The catch leaves that slot
                    // null, so the sound stays silent.
                    players[id] = Manager.createPlayer(getClass().getResourceAsStream(resourceNames[id]), "audio/midi");
                    // Realizing and prefetching now keeps loading work out of start.
                    players[id].realize();
                    players[id].prefetch();
                } catch (Exception e) {
                    players[id] = null;
                }
            }
        }
    }

    /**
     * Nothing plays until the sounds are loaded; once they are, the music that a state change
     * stopped starts again.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        // stopSound clears looping, so music stopped since it began is started again from musicId.
        if (musicId >= 0 && !looping) {
            playLooped(musicId);
        }
    }

    public void playLooped(int id) {
        // A loop count of -1 repeats the sound until it is stopped.
        play(id, -1);
    }

    public void playOnce(int id) {
        play(id, 1);
    }

    private void play(int id, int loops) {
        if (!loaded || !MahjongCanvas.soundEnabled) {
            return;
        }
        // This clears looping. It is only set again after start succeeds, so a failed start leaves
        // it false.
        stopSound();
        loadResources(id, id);
        if (players[id] != null) {
            try {
                players[id].setLoopCount(loops);
                // This rewinds the player, so a sound that played before starts from its
                // beginning.
                players[id].setMediaTime(0);
                players[id].start();
                playingId = id;
                looping = loops < 0;
                if (looping) {
                    // A one-shot sound leaves musicId unchanged, so setLoaded can bring the music
                    // back after it.
                    musicId = id;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every sound and frees the players.
     */
    public void reset() {
        stopSound();
        // allocate must run before this method, stopSound and pauseSound, because players is null
        // until then.
        for (int id = 0; id < players.length; ++id) {
            unload(id);
        }
        playingId = -1;
        musicId = -1;
    }

    /**
     * Stops every sound; the players stay loaded.
     */
    public void stopSound() {
        for (int id = 0; id < players.length; ++id) {
            if (players[id] != null) {
                try {
                    players[id].stop();
                } catch (Exception e) {
                }
            }
        }
        looping = false;
    }

    /**
     * Remembers the sound only if it is still playing, so resumeSound does not replay a finished
     * one.
     */
    public void pauseSound() {
        if (playingId >= 0 && (players[playingId] == null || players[playingId].getState() != Player.STARTED)) {
            playingId = -1;
        }
        stopSound();
    }

    public void resumeSound() {
        if (playingId >= 0 && players[playingId] != null) {
            try {
                // stop keeps the media position, so start continues from where pauseSound stopped
                // it.
                players[playingId].start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Frees the player of a sound the game screen does not use; state 1 loads it again.
     */
    public void unload(int id) {
        if (players[id] != null) {
            players[id].close();
            // Clearing the slot makes loadResources create a new player for it.
            players[id] = null;
        }
    }
}
