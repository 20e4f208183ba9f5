/**
 * Base for components with an owner, a position, state bytes and a 12-entry coefficients array
 * that subclasses fill in onEvent.
 */
public abstract class Accumulator extends Component {

    public Component owner;
    public int[] coefficients;
    public int position;
    public byte state;
    public byte phase;
    public byte mode;

    public Accumulator() {
        this.coefficients = Engine.newIntArray(12);
    }

    public abstract void onEvent(int frame, int extra);
}
