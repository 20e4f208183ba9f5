/*
 * Layer-2 Drawable that only holds an Image and a kind byte. getImage returns the stored image,
 * the frame queries report no frames at offset 0, and the drawing and blit primitives do nothing.
 */
import javax.microedition.lcdui.Image;

public class ImageTile extends Drawable
{
    public Image image;
    public byte kind;

    public ImageTile(int kind)
    {
        super(2);
        this.kind = (byte)kind;

        // No case but 0 exists, so every kind leaves the constructor the same way.
        switch(kind)
        {
        case 0:
            return;
        }
    }

    public Image getImage()
    {
        return this.image;
    }

    public void drawPart(int frame, Drawable dst, short cx, short cy)
    {
    }

    public int getFrameCount()
    {
        return 0;
    }

    public short getFrameX(int frame)
    {
        return 0;
    }

    public short getFrameY(int frame)
    {
        return 0;
    }

    public void drawRect(short x, short y, short width, short height, boolean clip, int red, int green, int blue)
    {
    }

    public void blit(Drawable src, int x, int y, int srcX, int srcY, int width, int height, byte transform)
    {
    }
}
