import java.util.Vector;

public class Ticker extends Component {
    public int speed;
    public int position; // sum of the whole steps applied so far
    public int subPixel; // fractional remainder of scaled steps, 16.16 fixed-point
    public boolean paused;
    public boolean flushPending;
    public Vector listeners; // components notified on every step

    public Ticker() {
        this.speed = 65536; // 1.0 in 16.16 fixed-point
        this.listeners = new Vector(0, 32);
        this.subPixel = 0;
    }

    public void onEvent(int total, int delta) {
        if (!this.paused && this.speed != 0) {
            if (this.speed != 65536) {
                int scaled = (int) (((long) delta << 16) * this.speed >> 16) + this.subPixel;
                delta = scaled >> 16;
                this.subPixel = scaled - (delta << 16);
            }
            this.position += delta;
            int nextPosition = this.position;
            int nextDelta = delta;
            for (int i = 0; i < this.listeners.size(); i++) {
                Component element = (Component) this.listeners.elementAt(i);
                if (element != null) {
                    element.onEvent(nextPosition, nextDelta);
                }
            }
        }
        if (this.flushPending) {
            // Removed listeners are null; fill each gap with the last element
            Vector vector = this.listeners;
            while (true) {
                int index = vector.indexOf(null);
                if (index != -1) {
                    vector.setElementAt(vector.elementAt(vector.size() - 1), index);
                    vector.removeElementAt(vector.size() - 1);
                } else {
                    return;
                }
            }
        }
    }
}
