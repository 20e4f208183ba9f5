/*
 * Draws onto the MIDP Graphics in the public graphics field, which must be assigned before any
 * drawing call. The clip is kept in inherited fields: left in anchorX, top in width, width in
 * height and height in anchorY. drawRect shifts by originX and originY and cuts the rectangle to
 * that clip. The blit methods draw another Drawable's image, and the frame methods return zero or
 * null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter extends Drawable {
    public Graphics graphics;

    public Painter(int[] pixels) {
        super(pixels, 1);
    }

    public void reset() {
        // Puts back the stored clip, undoing the narrower Graphics clip that drawRect and blit
        // leave behind.
        this.graphics.setClip(this.anchorX, this.width, this.height, this.anchorY);
    }

    public void drawAt(short x, short y, short width, short height, int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
        this.graphics.fillRect(x, y, width, height);
    }

    // Fills the part of the rectangle that lies inside the current clip
    public void drawRect(short x, short y, short width, short height, boolean flag, int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
        short left = (short) (x + this.originX);
        short top = (short) (y + this.originY);
        short clipLeft = left;
        short clipTop = top;
        // Right and bottom edges are exclusive: a clip at left 10 and 100 wide gives clipRight
        // 110, so a rectangle from 100 and 30 wide is cut to 10 pixels.
        int clipRight = this.anchorX + this.height;
        int right = left + width;
        int clipBottom = this.width + this.anchorY;
        int bottom = top + height;
        if (this.anchorX > left) {
            clipLeft = this.anchorX;
        }
        if (this.width > top) {
            clipTop = this.width;
        }
        if (clipRight < right) {
            right = clipRight;
        }
        if (clipBottom < bottom) {
            bottom = clipBottom;
        }
        Graphics graphics = this.graphics;
        short visibleWidth = (short) (right - clipLeft);
        short visibleHeight = (short) (bottom - clipTop);
        graphics.setClip(clipLeft, clipTop, visibleWidth, visibleHeight);
        this.graphics.fillRect(clipLeft, clipTop, visibleWidth, visibleHeight);
    }

    public void blitAt(Drawable block, int x, int y) {
        Image image = block.getImage();
        this.graphics.drawImage(image, x, y, 20);
    }

    public void blit(Drawable block, int x, int y, int srcX, int srcY, int width, int height, byte transform) {
        Image image = block.getImage();
        this.graphics.setClip(x, y, width, height);
        // Anchor 20 is TOP|LEFT. Drawing the whole image at x - srcX, y - srcY puts source point
        // srcX, srcY at x, y, and the clip keeps only the width-by-height region.
        this.graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    public Image getImage() {
        return null;
    }

    public void drawPart(int frame, Drawable target, short x, short y) {
    }

    public int getFrameCount() {
        return 0;
    }

    public short getFrameX(int frame) {
        return 0;
    }

    public short getFrameY(int frame) {
        return 0;
    }
}
