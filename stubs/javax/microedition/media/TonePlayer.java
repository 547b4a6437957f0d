/*
 * Stand-in for the phone's tone device: a Player with a ToneControl. No sound card is needed:
 * on start it says on standard output what it plays, each note with its length.
 */
package javax.microedition.media;

import javax.microedition.media.control.ToneControl;

final class TonePlayer extends DevicePlayer implements ToneControl {
    private byte[] sequence;
    private int tempo;
    private int resolution;
    private StringBuffer played;

    public String getContentType() {
        return "audio/x-tone-seq";
    }

    public Control getControl(String type) {
        if (type.equals("ToneControl") || type.equals(ToneControl.class.getName())) {
            return this;
        }
        return null;
    }

    public void setSequence(byte[] sequence) {
        checkOpen();
        if (getState() == PREFETCHED || getState() == STARTED) {
            throw new IllegalStateException("Player is prefetched");
        }
        // Only the header is checked here; the JSR-135 tone player rejects any invalid sequence in
        // setSequence with IllegalArgumentException, while this stub may fail on one later, in
        // play.
        if (sequence == null || sequence.length < 2 || sequence[0] != VERSION || sequence[1] != 1) {
            throw new IllegalArgumentException("Not a tone sequence");
        }
        this.sequence = sequence;
    }

    void play() {
        if (sequence != null) {
            tempo = 120;
            resolution = 64;
            played = new StringBuffer();
            int i = 2;
            if (i < sequence.length && sequence[i] == TEMPO) {
                tempo = sequence[i + 1] * 4;
                i += 2;
            }
            if (i < sequence.length && sequence[i] == RESOLUTION) {
                resolution = sequence[i + 1];
                i += 2;
            }
            playFrom(i, -1);
            System.out.println("Tone device plays:" + played);
        }
        // END_OF_MEDIA is sent as soon as the notes are listed, not after their total length as on
        // a real tone device.
        ended();
    }

    /* plays the events from start up to the end of the block, or of the sequence when block is -1 */
    private void playFrom(int start, int block) {
        int i = start;
        while (i + 1 < sequence.length) {
            byte event = sequence[i];
            byte value = sequence[i + 1];
            if (event == BLOCK_END && value == block) {
                return;
            }
            if (event == BLOCK_START) {
                i += 2;
                while (i + 1 < sequence.length && !(sequence[i] == BLOCK_END && sequence[i + 1] == value)) {
                    i += 2;
                }
            } else if (event == PLAY_BLOCK) {
                playFrom(findBlock(value), value);
            } else if (event == REPEAT) {
                for (int n = 0; n < value; n++) {
                    note(sequence[i + 2], sequence[i + 3]);
                }
                i += 2;
            } else if (event != SET_VOLUME) {
                note(event, value);
            }
            i += 2;
        }
    }

    private int findBlock(byte block) {
        for (int i = 2; i + 1 < sequence.length; i += 2) {
            if (sequence[i] == BLOCK_START && sequence[i + 1] == block) {
                return i + 2;
            }
        }
        throw new IllegalArgumentException("No block " + block);
    }

    private void note(byte note, byte duration) {
        played.append(note == SILENCE ? " silence" : " " + note);
        played.append(" (").append(duration * 60000 * 4 / (tempo * resolution)).append(" ms)");
    }
}
