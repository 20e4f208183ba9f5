/*
 * Runs the game as a MIDlet. The lifecycle callbacks never change game state directly: they post
 * pause (type 2) and resume (type 4) events through Engine.postEvent. run() drains the events
 * queue, advances the engine clock, repaints, and loads pending text tables. gameThread makes the
 * first pass, and each pass then reschedules itself with callSerially until stopped is set.
 * startApp must run before run(), because it creates Engine.system, which run() reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class THAW extends MIDlet implements Runnable, CommandListener {

    /**
     * Set by destroyApp and never cleared; run() checks it to stop ticking and rescheduling.
     */
    public volatile boolean stopped;
    public boolean paused;
    public boolean resumeRequested;
    public boolean pausedByUser;
    public Thread gameThread;
    /**
     * Cleared by a pause event and set again by a resume event; while false, run() still drains
     * events but skips ticking, repainting and text loading.
     */
    public volatile boolean running = true;
    public long startTime;
    public boolean muted;

    // Event queue: low word holds the argument, high word the event type
    public long[] events = new long[8];
    /**
     * Number of valid events at the front of events, at most 8; run() always removes the entry
     * at index 0.
     */
    public int queueSize;
    /**
     * True from construction until the first run() has shown the canvas; pauseApp ignores pauses
     * while it is set.
     */
    public boolean initialized;
    public boolean keyLocked;

    /**
     * Clock value when the pause began, or 0 when no pause is recorded.
     */
    public long pauseTime;
    public int frameCount = 0;
    public int selection = -1;

    public THAW() {
        initialized = true;
        Engine.app = this;
    }

    public final void startApp() {
        initGame();
    }

    public final void initGame() {
        // Only the first start builds the engine; a later startApp queues a resume event while a
        // pause is pending or active.
        if (gameThread == null && initialized) {
            startTime = System.currentTimeMillis();
            gameThread = new Thread(this);
            // Kind 13 creates the texts vector that run() drains on every pass.
            Engine.system = new Block(13);
            Engine.system.midlet = this;

            int[] geometry = new int[3];
            geometry[0] = 132;
            geometry[1] = 176;
            geometry[2] = 24;
            Engine.painter = new Painter(geometry);
            Engine.handler = new GameMain();
            gameThread.start();
        } else if (resumeRequested || paused) {
            Engine.postEvent(-1, 4, this);
        }
    }

    public final void pauseApp() {
        // A pause is posted only after the canvas exists, and only when the game is not already
        // paused or destroyed; until run() takes it, a startApp queues the resume behind it.
        if (!paused && !initialized && !stopped) {
            resumeRequested = true;
            Engine.postEvent(-1, 2, this);
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (!stopped) {
            stopped = true;
        }
    }

    public final void run() {
        // First pass only: show the canvas, then clear initialized so pauses are accepted.
        if (Engine.canvas == null) {
            Engine.canvas = new GameCanvas();
            Engine.dirty = true;
            Display.getDisplay(this).setCurrent(Engine.canvas);
            Engine.askSound(this);
            initialized = false;
        }

        synchronized (Engine.lockObject) {
            // Draining stops early while Engine.holdEvents is set; the flag is cleared
            // afterwards, so it holds the queue for one pass only.
            while (queueSize > 0 && !Engine.holdEvents) {
                long[] queue = this.events;
                int argument;
                int eventType;
                // Pops the head under the queue's own lock, then shifts entries 1 to 7 down one
                // slot.
                synchronized (queue) {
                    long event = queue[0];
                    argument = (int) (event & 0xffffffffL);
                    eventType = (int) (event >> 32);
                    if (queueSize > 1) {
                        for (int idx = 0; idx < 7; idx++) {
                            queue[idx] = queue[idx + 1];
                        }
                    }
                    queueSize--;
                }

                switch (eventType) {
                    case 0:
                        Engine.onKeyUp(argument, Engine.canvas);
                        break;
                    case 1:
                        Engine.onKeyDown(argument, Engine.canvas);
                        break;
                    case 2:
                        resumeRequested = false;
                        paused = true;
                        running = false;
                        // Keeps the earliest pause time when several pause events arrive before a
                        // resume.
                        if (pauseTime == 0L) {
                            pauseTime = System.currentTimeMillis();
                        }

                        Widget pausedActor = Engine.system.actor;
                        Engine.markDirty(pausedActor);
                        Engine.setVisible(true, pausedActor);
                        pausedActor.inputMode = 2;
                        pausedByUser = true;
                        break;
                    case 4:
                        keyLocked = false;
                        if (paused) {
                            if (pauseTime != 0L) {
                                // Moves the start forward by the paused span so game time skips
                                // the pause: with startTime 1000, a pause at 5000 and a resume at
                                // 8000, startTime becomes 4000 and elapsed stays 4000.
                                startTime += System.currentTimeMillis() - pauseTime;
                                pauseTime = 0L;
                            } else {
                                startTime = System.currentTimeMillis();
                            }

                            Engine.markDirty(Engine.system.actor);
                            Widget resumedActor = Engine.system.actor;
                            Engine.markDirty(resumedActor);
                            Engine.setVisible(false, resumedActor);
                            resumedActor.inputMode = 0;
                            Block audio = Engine.audio;
                            // The audio's dirty flag mirrors muted, and Engine.stopAll runs on it
                            // when muted.
                            audio.dirty = muted;
                            if (audio.dirty) {
                                Engine.stopAll(audio);
                            }

                            try {
                                Thread.sleep(1L);
                            } catch (InterruptedException ignored) {
                            }

                            paused = false;
                            running = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            Engine.holdEvents = false;
        }

        if (running) {
            synchronized (Engine.lockObject) {
                GameCanvas canvas = Engine.canvas;
                long elapsed;
                // With a recorded pause the clock is frozen at the pause moment; otherwise it is
                // wall time since startTime.
                if (pauseTime != 0L) {
                    elapsed = pauseTime - startTime;
                } else {
                    elapsed = System.currentTimeMillis() - startTime;
                }
                Engine.tick(elapsed, canvas);
            }

            // Returns before repainting if destroyApp ran during the tick; no further pass is
            // scheduled.
            if (stopped) {
                return;
            }

            // serviceRepaints finishes the paint before text loading and rescheduling begin.
            if (Engine.dirty && Engine.system.actor.needsRepaint) {
                Engine.canvas.repaint();
                Engine.canvas.serviceRepaints();
            }

            synchronized (Engine.lockObject) {
                Vector pendingTexts = Engine.system.texts;

                // Each pending text is read from its source: a kind 5 reader is created on first
                // use and cached in typeRef, then seeked to the offset that fieldMap holds for the
                // text's boundsId.
                for (int idx = 0; idx < pendingTexts.size(); idx++) {
                    Block text = (Block) pendingTexts.elementAt(idx);
                    Block source = text.value;
                    if (source.typeRef == null) {
                        source.typeRef = new Block(source.fileRef, 5);
                    }

                    int position = source.fieldMap[text.boundsId];
                    Block reader = source.typeRef;
                    Engine.seek(position, reader);
                    Engine.loadTable(reader, text);
                    text.dirty = false;
                }

                pendingTexts.setSize(0);
            }
        }

        if (!stopped) {
            // Schedules the next pass on the display's event thread.
            Display.getDisplay(this).callSerially(this);
        }

    }

    public void commandAction(Command command, Displayable displayable) {
        // The form's first item is the choice list. Its selected index picks soundChoice from
        // soundChoices[0], the canvas is shown again, and one thread waiting on soundChoices is
        // woken.
        int selectedIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
        Engine.soundChoice = Engine.soundChoices[0][selectedIndex];
        Display.getDisplay(this).setCurrent(Engine.canvas);
        synchronized (Engine.soundChoices) {
            Engine.soundChoices.notify();
        }
    }

}
