/**
 * Plain holder of counters and offsets that start at zero, with index and group starting at -1.
 */
public class Stats
{
    public boolean active = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int count = 0;
    public int delay = 0;
    public int total = 0;
    public int index = -1;
    public byte group = -1;

    public Stats()
    {

    }
}
