public class Player2 extends Entity
{
    public short angleX;
    public short angleY;
    public short angleZ;

    public void draw(Drawable target)
    {
        target.drawRect(this.x, this.y, this.width, this.height, true, this.angleX, this.angleY, this.angleZ);
    }

    public void handleKey(int key, boolean press, Accumulator acc)
    {
        if (key == 8)
        {
            short dy;
            short dx;
            short dz;

            if (press)
            {
                int raw[] = acc.coefficients;

                // registers hold fixed-point values; the upper bytes give the angle
                if (acc.mode != 0)
                {
                    dx = (short)((raw[0] + raw[4]) << 8 >> 16);
                    dy = (short)((raw[1] + raw[5]) << 8 >> 16);
                    dz = (short)((raw[2] + raw[6]) << 8 >> 16);
                }
                else
                {
                    dx = (short)(raw[0] << 8 >> 16);
                    dy = (short)(raw[1] << 8 >> 16);
                    dz = (short)(raw[2] << 8 >> 16);
                }
            }
            else
            {
                acc.coefficients[4] = (this.angleX << 8);
                acc.coefficients[5] = (this.angleY << 8);
                acc.coefficients[6] = (this.angleZ << 8);
                return;
            }

            if (dx != this.angleX || dy != this.angleY || dz != this.angleZ)
            {
                this.angleX = dx;
                this.angleY = dy;
                this.angleZ = dz;
                Engine.angleChanged(this);
            }
        }
        else
        {
            Engine.applyInput(key, press, acc, this);
        }
    }
}
