package unnamed;

public final class Dimension {

    public int width,height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension() {
        width = 0;
        height = 0;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final String toString() {
        // Formats as width, a colon, then height, so a 3 by 4 size gives "3:4".
        return new StringBuffer(String.valueOf(width)).append(":").append(height).toString();
    }

    public final int hashCode() {
        // The hash is the area, so 2x6 and 3x4 both hash to 12, and any zero side gives 0.
        return width * height;
    }

}
