/**
 * A saved on/off slot of the game model.
 */
public class TileSlot {

    public boolean enabled;
}
