/**
 * Holds a track's size, Stats entries, a capacity of 15, a direction and a selection flag.
 */
public class Track {

    public int rows;
    public int columns;
    public Stats[] entries = null;
    public int capacity = 15;
    public byte direction = 0;
    public boolean selected;
}
