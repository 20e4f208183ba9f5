/*
 * Sprite sheet that draws frames from an atlas Drawable using the packed frames table. drawPart,
 * getFrameX, getFrameY and getFrameCount all locate a frame's entries with frame << 3.
 */
import javax.microedition.lcdui.Image;

public class SpriteSheet extends Drawable
{
    public Drawable atlas;
    public short[] frames;

    public SpriteSheet()
    {
        super(0);
    }

    public void drawPart(int frame, Drawable dst, short cx, short cy)
    {
        // each frame takes 8 entries: source x, y, width, height, draw offset x, y, then two extra values
        frame <<= 3;
        // For frame 2 the shift gives entry 16, so the source rectangle from entries 16-19 is
        // drawn on dst at (cx + entry 20, cy + entry 21).
        Engine.drawRegion(this.atlas, (short)(cx + this.frames[frame + 4]), (short)(cy + this.frames[frame + 5]), this.frames[frame + 0], this.frames[frame + 1], this.frames[frame + 2], this.frames[frame + 3], dst);
    }

    public short getFrameX(int frame)
    {
        return this.frames[(frame << 3) + 6];
    }

    public short getFrameY(int frame)
    {
        return this.frames[(frame << 3) + 7];
    }

    public int getFrameCount()
    {
        // Entries short of a full eight at the end are dropped by the shift, e.g. 20 entries give
        // 2 frames.
        return this.frames.length >> 3;
    }

    public Image getImage()
    {
        return null;
    }

    public void drawRect(short x, short y, short width, short height, boolean clip, int red, int green, int blue)
    {
    }

    public void blit(Drawable src, int x, int y, int srcX, int srcY, int width, int height, byte transform)
    {
    }
}
