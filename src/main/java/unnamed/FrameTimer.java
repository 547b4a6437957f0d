/*
 * Plays tone sequences on the MMAPI tone device through one Player realized in the constructor;
 * each play swaps in a new sequence, and stop closes the Player, after which plays do nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class FrameTimer {
    private final Player player;

    public FrameTimer() throws IOException, MediaException {
        player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
        player.realize();
    }

    public final void play(byte[] sequence) {
        try {
            // Dropping back to REALIZED is needed first, since ToneControl refuses a new sequence
            // while the Player is prefetched or started.
            player.deallocate();
            ((ToneControl) player.getControl("ToneControl")).setSequence(sequence);
            player.start();
        } catch (Exception e) {
            // ignore
        }
    }

    public final void stop() {
        player.close();
    }
}
