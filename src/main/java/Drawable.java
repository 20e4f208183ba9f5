/*
 * Abstract drawing surface: subclasses supply the fill, blit, image and frame primitives, while
 * blitAt and drawAt shift world coordinates by originX/originY before handing off to
 * Engine.drawRegion or drawRect.
 */
import javax.microedition.lcdui.Image;

public abstract class Drawable
{
    public byte layer;
    public short width;
    public short height;
    public short originX;
    public short originY;
    public byte[] extra;
    public short[] bounds;
    public short anchorX;
    public short anchorY;
    public boolean visible;
    public int[] params;

    public abstract void drawRect(short x, short y, short width, short height, boolean clip, int red, int green, int blue);

    public void reset()
    {
    }

    public abstract Image getImage();

    public abstract void drawPart(int frame, Drawable target, short x, short y);

    public abstract int getFrameCount();

    public abstract short getFrameX(int frame);

    public abstract short getFrameY(int frame);

    public Drawable(int[] size, int layer)
    {
        this.layer = (byte)layer;

        // Copies only the first three entries, so size needs at least three elements, and later
        // changes to the caller's array do not reach params.
        int[] copy = new int[3];
        copy[0] = size[0];
        copy[1] = size[1];
        copy[2] = size[2];
        this.params = copy;
        // Bounds start at the origin and use the first two size entries as width and height.
        this.bounds = Engine.makeRect((short)0, (short)0, (short)size[0], (short)size[1]);
    }

    public Drawable(int layer)
    {
        this.layer = (byte)layer;

        if (layer != 0)
        {
            this.extra = null;
            return;
        }
    }

    public abstract void blit(Drawable src, int x, int y, int srcX, int srcY, int width, int height, byte transform);

    public void blitAt(Drawable src, int x, int y)
    {
        // Draws all of src with its top-left at (x, y); subtracting this surface's origin gives
        // local coordinates, e.g. x=50 with originX=20 lands at 30.
        Engine.drawRegion(src, (short)(x - this.originX), (short)(y - this.originY), (short)0, (short)0, src.width, src.height, this);
    }

    public void drawAt(short x, short y, short width, short height, int red, int green, int blue)
    {
        // Applies the same origin shift as blitAt, always with clipping on.
        this.drawRect((short)(x - this.originX), (short)(y - this.originY), width, height, true, red, green, blue);
    }
}
