package unnamed;

public final class ScratchBuffer
{
    public byte[] data;
    public int offset;
    public int length;
    public int capacity;

    public ScratchBuffer() {
        this.data = new byte[128];
    }
}
