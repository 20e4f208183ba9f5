/**
 * One piece of a track: where it starts, how long and high it is, its ground type (0 to 9), the
 * layer and tile it belongs to, and whether its tile is shown.
 */
public class Segment {

    public int startX;
    public int length;
    public int startY;
    public int height;
    public int slope;
    public byte type;
    public int layer;
    public int tile;
    public boolean visible;
}
