/**
 * Holds a column's x-range, type, index, flags and Track frames; a new column starts visible.
 */
public class Column {

    public int minX;
    public int maxX;
    public byte type;
    public int index;
    public boolean visible;
    public boolean enabled;
    public boolean active;
    public int count;
    public Track[] frames = null;
    public Action[] actions;
    public int world;

    public Column() {
        this.visible = true;
    }
}
