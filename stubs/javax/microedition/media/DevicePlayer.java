/*
 * Stand-in base of the phone's players (camera and tone device): the Player states as the
 * JSR-135 specification has them, and listener events sent from a thread of their own.
 */
package javax.microedition.media;

import java.util.Vector;

abstract class DevicePlayer implements Player {
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;

    /* what the device does when it starts */
    abstract void play();

    /* how long the device takes to start */
    long startDelay() {
        return 0;
    }

    public final int getState() {
        return state;
    }

    public final void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public final void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public final void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            send(PlayerListener.STARTED, startDelay());
            play();
        }
    }

    public final void stop() {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            send(PlayerListener.STOPPED, 0);
        }
    }

    /* the device has played to its end */
    final void ended() {
        if (state == STARTED) {
            state = PREFETCHED;
            send(PlayerListener.END_OF_MEDIA, 0);
        }
    }

    public final void deallocate() {
        checkOpen();
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public final void close() {
        if (state != CLOSED) {
            state = CLOSED;
            send(PlayerListener.CLOSED, 0);
        }
    }

    final void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    public final void addPlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.addElement(listener);
    }

    public final void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /* the event reaches the listeners after the given delay (a camera takes its time to start);
       a start is not told once the player has stopped again */
    private void send(final String event, final long delay) {
        final Player source = this;
        final Object[] targets = new Object[listeners.size()];
        listeners.copyInto(targets);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // deliver at once
                }
                if (event == PlayerListener.STARTED && state != STARTED) {
                    return;
                }
                for (int i = 0; i < targets.length; i++) {
                    ((PlayerListener) targets[i]).playerUpdate(source, event, null);
                }
            }
        }.start();
    }

    public final Control[] getControls() {
        return new Control[] {(Control) this};
    }

    public final long setMediaTime(long now) throws MediaException {
        throw new MediaException("Not seekable");
    }

    public final long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public final long getDuration() {
        return TIME_UNKNOWN;
    }

    public final void setLoopCount(int count) {
    }
}
