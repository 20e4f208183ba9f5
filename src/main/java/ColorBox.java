/**
 * A filled rectangle whose red, green and blue come from an Accumulator's registers. On key 8
 * pressed it reads the colour registers and, only when a channel differs, stores it and tells
 * Engine. On release it writes its colour into registers 4 to 6. Any other key goes to
 * Engine.applyInput.
 */
public class ColorBox extends Entity
{
    public short red;
    public short green;
    public short blue;

    public void draw(Drawable target)
    {
        target.drawRect(this.x, this.y, this.width, this.height, true, this.red, this.green, this.blue);
    }

    public void handleKey(int key, boolean press, Accumulator acc)
    {
        if (key == 8)
        {
            short green;
            short red;
            short blue;

            if (press)
            {
                int raw[] = acc.coefficients;

                // registers hold fixed-point values; bits 8 to 23 give each colour channel
                if (acc.mode != 0)
                {
                    red = (short)((raw[0] + raw[4]) << 8 >> 16);
                    green = (short)((raw[1] + raw[5]) << 8 >> 16);
                    blue = (short)((raw[2] + raw[6]) << 8 >> 16);
                }
                else
                {
                    red = (short)(raw[0] << 8 >> 16);
                    green = (short)(raw[1] << 8 >> 16);
                    blue = (short)(raw[2] << 8 >> 16);
                }
            }
            else
            {
                // The colour goes in shifted left 8. With red 200 stored as 51200 and register 0
                // at 0, a later press in a non-zero mode reads (0 + 51200) << 8 >> 16 = 200 back.
                acc.coefficients[4] = (this.red << 8);
                acc.coefficients[5] = (this.green << 8);
                acc.coefficients[6] = (this.blue << 8);
                return;
            }

            if (red != this.red || green != this.green || blue != this.blue)
            {
                this.red = red;
                this.green = green;
                this.blue = blue;
                Engine.colorChanged(this);
            }
        }
        else
        {
            Engine.applyInput(key, press, acc, this);
        }
    }
}
