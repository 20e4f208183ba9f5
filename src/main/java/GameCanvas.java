/*
 * Full-screen canvas of fixed 132x176 size that turns device key codes into engine actions and
 * renders the current scene through a shared off-screen buffer. Presses and releases pass through
 * getGameAction and reach Engine.dispatchKey with 0 or 1, while visibility changes call the
 * application's pause and start. paint draws under Engine.lockObject, then copies the buffer to
 * the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
    public int[] softKeys = new int[2];
    public Painter painter;
    public Command softKey;
    public long lastTime;
    public boolean initialized;
    public short viewX;
    public short viewY;
    public short viewW;
    public short viewH;

    public GameCanvas()
    {
        this.softKey = null;
        super.setFullScreenMode(true);
        // These two raw codes are matched in getGameAction and become actions -9996 and -9997.
        this.softKeys[0] = -4;
        this.softKeys[1] = -1;

        if (Engine.backBuffer == null)
        {
            // The buffer lives in Engine, so it is created only once, at the fixed canvas size.
            Engine.backBuffer = Image.createImage(132, 176);
        }

        this.painter = (Painter)Engine.painter;
    }

    public final void hideNotify()
    {
        Engine.app.pauseApp();
    }

    public final void showNotify()
    {
        Engine.app.startApp();
    }

    public final int getWidth()
    {
        return 132;
    }

    public final int getHeight()
    {
        return 176;
    }

    public final int getGameAction(int action)
    {

        // Codes 48-57, 35 and 42 (the characters '0'-'9', '#' and '*') pass through unchanged.
        if ((action >= 48 && action <= 57) || action == 35 || action == 42)
        {
            return action;
        }
        else if (action == this.softKeys[0])
        {
            return -9996;
        }
        else if (action == this.softKeys[1])
        {
            return -9997;
        }
        else
        {
            int n;

            try
            {
                n = super.getGameAction(action);
            }
            catch (Exception e)
            {
                // A code the platform rejects becomes Integer.MAX_VALUE instead of letting the
                // exception escape.
                n = Integer.MAX_VALUE;
            }

            // Game action 8 (Canvas.FIRE) is folded into the same -9996 action as the first soft
            // key.
            if (n == 8)
            {
                n = -9996;
            }

            return n;
        }
    }

    public final void keyPressed(int keyCode)
    {
        Engine.dispatchKey(this.getGameAction(keyCode), 0, Engine.app);
    }

    public final void keyReleased(int keyCode)
    {
        Engine.dispatchKey(this.getGameAction(keyCode), 1, Engine.app);
    }

    public final void paint(Graphics graphics)
    {
        Graphics offscreen = Engine.backBuffer.getGraphics();

        synchronized (Engine.lockObject)
        {
            // The view rectangle is taken from the painter's bounds on the first paint only, so
            // later changes to those bounds are not picked up.
            if (!this.initialized)
            {
                short[] bounds = Engine.painter.bounds;
                this.viewX = bounds[0];
                this.viewY = bounds[1];
                this.viewW = bounds[2];
                this.viewH = bounds[3];
                this.initialized = true;
            }

            Engine.setRectOffset(this.viewX, this.viewY, this.viewW, this.viewH, this.painter);
            this.painter.graphics = offscreen;
            Engine.system.current.draw(Engine.painter);
            Engine.system.current.visible = false;
        }

        Engine.dirty = false;
        // Anchor 20 is TOP|LEFT, so the buffer is copied unscaled at the canvas origin.
        graphics.drawImage(Engine.backBuffer, 0, 0, 20);
    }
}
