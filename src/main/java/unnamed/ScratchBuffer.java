/*
 * Mutable holder of a 128-byte array with length, type and flag fields.
 */
package unnamed;

public final class ScratchBuffer
{
    public byte[] data;
    public int dataLength;
    public int type;
    public int markerFlags;

    public ScratchBuffer() {
        this.data = new byte[128];
    }
}
