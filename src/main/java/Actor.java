/**
 * Computes channel values for a frame and passes them to owner. levels holds the channel count at
 * [2], the loop period at [6] (0 means no wrapping, and -3 with period 10 becomes 7), a
 * linear-interpolation switch at [5], a shift at [4], and key positions from [7]. The key row and
 * the next row go into Engine.keyValues slots 0–3 and 4–7. They are blended with rounding half away
 * from zero: keys at 10 and 20 holding 100 and 200 give (1500 + 5) / 10 = 150 at frame 15. Results
 * are shifted by 16 - levels[4] into coefficients. Owner gets handleKey(false) once, then
 * handleKey(true) while phase is 0 or slots 0–3 differ from 8–11.
 */
public class Actor extends Accumulator {

    public short[] levels;
    public byte scale;

    public void onEvent(int frame, int extra) {
        if (owner == null) {
            return;
        }

        short[] levels = this.levels;
        int[] coefficients = this.coefficients;
        short scale = this.scale;
        int pos = frame;
        short channels = levels[2];
        short period = levels[6];
        int[] values = Engine.keyValues;
        if (period != 0) {
            int wrapped = frame % period;
            if (wrapped < 0) {
                wrapped += period;
            }

            pos = wrapped;
        }

        int index = Engine.findIndex(pos, levels);
        Engine.readKeyRow(index, values, 0, scale, levels);
        if (levels[5] == 1) {
            // Interpolate between this key and the next one
            Engine.readKeyRow(index + 1, values, 4, scale, levels);
            int key = Engine.clampIndex(index, levels);
            int nextKey = Engine.clampIndex(index + 1, levels);
            short start = levels[7 + key];
            int end = levels[7 + nextKey];
            if (key > nextKey) {
                if (pos < end) {
                    pos += period;
                }

                end += period;
            }

            int span = end - start;
            if (span != 0) {
                int half = span >> 1;
                if (half < 0) {
                    half = -half;
                }

                for (int channel = 0; channel < channels; channel++) {
                    int sum = (end - pos) * values[channel] + (pos - start) * values[4 + channel];
                    int rounding;
                    if (sum < 0) {
                        rounding = -half;
                    } else {
                        rounding = half;
                    }

                    values[channel] = (sum + rounding) / span;
                }
            }
        }

        for (int channel = 0; channel < channels; channel++) {
            coefficients[channel] = values[channel] << 16 - levels[4];
        }

        if (owner != null) {
            if (state == 0) {
                owner.handleKey(position, false, this);
                state = 1;
            }

            boolean changed = true;
            if (this.phase != 0) {
                changed = false;
                for (int idx = 0; idx < 4; idx++) {
                    if (coefficients[8 + idx] != coefficients[idx]) {
                        changed = true;
                        break;
                    }
                }
            }

            if (changed) {
                owner.handleKey(position, true, this);
                Engine.copyRegister(8, 0, this);
                phase = 1;
            }
        }

    }
}
