/*
 * Plays sounds through three MMAPI Player slots chosen by type: 0 loads name.mid into midiPlayer,
 * while 1 and 2 load name.wav into wavPlayer and ambiencePlayer. play checks ZombieCanvas.soundOn,
 * then startPlayback stops the slot, loads it if empty and realizes, prefetches and starts it.
 * Only type 0 closes and clears its player on stop, so a later play there loads the new file.
 * Slots 1 and 2 keep their first player and restart it whatever file is named.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public Player midiPlayer;
    public Player wavPlayer;
    public Player ambiencePlayer;
    /**
     * Indexed by kind, separately from type, so the caller must pair each file with the matching
     * content type.
     */
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};

    /**
     * A filled slot is left as it is, so file, loop and kind matter only when a player is created.
     * A missing resource leaves the slot null, and startPlayback then skips starting it.
     */
    private void load(String file, boolean loop, int kind, int type) {
        try {
            if (type == 0) {
                if (this.midiPlayer != null) return;
                InputStream in = this.getClass().getResourceAsStream("/" + file + ".mid");
                if (in != null) {
                    this.midiPlayer = Manager.createPlayer(in, mimeTypes[kind]);
                    this.midiPlayer.realize();
                    if (loop) {
                        // A loop count of -1 repeats playback until the player is stopped.
                        this.midiPlayer.setLoopCount(-1);
                    }
                }

                System.gc();
            } else if (type == 1) {
                if (this.wavPlayer != null) return;
                InputStream in = this.getClass().getResourceAsStream("/" + file + ".wav");
                if (in != null) {
                    this.wavPlayer = Manager.createPlayer(in, mimeTypes[kind]);
                    this.wavPlayer.realize();
                    if (loop) {
                        this.wavPlayer.setLoopCount(-1);
                    }
                }

                System.gc();
            } else if (type == 2) {
                if (this.ambiencePlayer != null) return;
                InputStream in = this.getClass().getResourceAsStream("/" + file + ".wav");
                if (in != null) {
                    this.ambiencePlayer = Manager.createPlayer(in, mimeTypes[kind]);
                    this.ambiencePlayer.realize();
                    if (loop) {
                        this.ambiencePlayer.setLoopCount(-1);
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startPlayback(String file, boolean loop, int kind, int type) {
        if (type == 0) {
            this.stop(type);
            this.load(file, loop, kind, type);

            try {
                if (this.midiPlayer != null) {
                    // Realizing a player that load already realized does nothing more; prefetch
                    // then acquires its resources so start can begin at once.
                    this.midiPlayer.realize();
                    this.midiPlayer.prefetch();
                    this.midiPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 1) {
            this.stop(type);
            this.load(file, loop, kind, type);

            try {
                if (this.wavPlayer != null) {
                    this.wavPlayer.realize();
                    this.wavPlayer.prefetch();
                    this.wavPlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == 2) {
            this.stop(type);
            this.load(file, loop, kind, type);

            try {
                if (this.ambiencePlayer != null) {
                    this.ambiencePlayer.realize();
                    this.ambiencePlayer.prefetch();
                    this.ambiencePlayer.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Only playback is gated by soundOn; stop always runs.
     */
    public final void play(String file, boolean loop, int kind, int type) {
        if (ZombieCanvas.soundOn) {
            startPlayback(file, loop, kind, type);
        }
    }

    /**
     * Player errors are swallowed here, whereas load and startPlayback print the stack trace.
     */
    public final void stop(int type) {
        try {
            if (type == 0) {
                if (this.midiPlayer == null) return;
                this.midiPlayer.stop();
                this.midiPlayer.deallocate();
                this.midiPlayer.close();
                this.midiPlayer = null;
                System.gc();
            } else if (type == 1) {
                // wavPlayer and ambiencePlayer are only stopped, keeping their resources, and stay
                // non-null.
                if (this.wavPlayer == null) return;
                this.wavPlayer.stop();
                System.gc();
            } else if (type == 2) {
                if (this.ambiencePlayer == null) return;
                this.ambiencePlayer.stop();
                System.gc();
            }
        } catch (Exception ignored) {
        }

    }
}
