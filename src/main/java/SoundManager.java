import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
    private boolean       enabled = true;
    private Vector     players = new Vector();

    /**
     *
     * @param soundsOn Not used.
     */
    public SoundManager(boolean soundsOn)
    {
    }

    /**
     * Gets a handle for a new sound to play later on.
     */
    public final int load(String name, String type) {
        // Handle is the index the player will get; every failure returns -1 and adds nothing, so
        // handles stay dense.
        int handle = this.players.size();
        try {
            InputStream is = this.getClass().getResourceAsStream(name);
            if (is == null)
                return -1;
            Player p = Manager.createPlayer(is, type);
            // Realized at load time so play() only has to start it.
            p.realize();
            this.players.addElement(p);
            return handle;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Stops all sounds, then plays the given one.
     * @param handle  A handle to the sound clip to play
     * @param loop    The loop count given to the player.
     */
    public final void play(int handle, int loop)
    {
        // Only one sound plays at a time: every player is stopped before the new one starts.
        this.stopAll();
        // Out-of-range handles, including -1 from a failed load, are ignored silently.
        if ((!this.enabled) || handle < 0 || handle >= this.players.size())
            return;
        try {
            Player p = (Player)this.players.elementAt(handle);
            if (p != null) {
                p.setLoopCount(loop);
                p.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Stops all currently playing sounds.
     */
    public final void stopAll()
    {
        for (int i = 0; i < this.players.size(); i++) {
            try {
                Player p = (Player)this.players.elementAt(i);
                if (p != null) {
                    p.stop();
                    // Deallocating frees the media resources, so the next start has to prefetch
                    // again.
                    p.deallocate();
                }
            } catch (Exception e) {}
        }
    }
}
