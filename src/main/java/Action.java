/**
 * One step of a goal column: its type and the segments it acts on.
 */
public class Action {

    public byte type;
    public int value;
    public Segment[] segments;
}
