/**
 * Root widget that creates the engine, seeds Engine.system.x from the clock, loads the "game"
 * resource index and the item slots, then restores saved progress before pushing a new GameScreen.
 * A stored record that is invalid, empty or whose first byte differs from Engine.saveVersion is
 * discarded by starting a fresh run and saving it. The second pass reads the record field by
 * field, so the read order defines the layout. The per-slot flag is read only when savedStep is
 * below 26, and a changed sound flag that turns audio off restarts it. reset saves state, and
 * onHide calls onSelect on pageTransition when it is set.
 */
public class GameMain extends Widget
{
    public Engine engine2;
    public ItemSlots inventory;
    public Block[] cache = new Block[35];
    public byte version = 2;
    public byte[] buffer = new byte[18];
    public boolean paused = false;
    public byte phase2 = 1;
    public int screenId = -1;
    public Block resourceIndex;
    public Block audio;
    public byte language;
    public byte systemLanguage;

    public GameMain()
    {
        super(0);
        this.engine2 = new Engine(0);

        Engine.initScreen((byte)17, (byte)21, this);

        Engine.reset(this);

        int seed = (int)System.currentTimeMillis();
        Engine.system.x = seed;

        for (int index = 0; index < this.cache.length; ++index)
        {
            this.cache[index] = null;
        }

        this.resourceIndex = new Block(Engine.copyStream(Engine.encodeString("game"), new Block(11)), 0);

        Engine.loadResource((byte)33, false, this);
        this.inventory = new ItemSlots();

        Engine model = this.engine2;

        if (Engine.hasRecords(model.storeName))
        {
            Block record = new Block(model.storeName, (byte)0, 3);

            if (record.valid && Engine.getLength(record) >= 1 && Engine.readByte(record) == Engine.saveVersion)
            {
                Engine.closeRecord(record);
            }
            else
            {
                Engine.closeRecord(record);

                Engine.startRun(model);

                Engine.saveState(model);
            }
        }

        if (Engine.hasRecords(model.storeName))
        {
            Block record = new Block(model.storeName, (byte)0, 3);
            Engine.readByte(record);
            model.lastAction = Engine.readByte(record);

            model.pendingState = Engine.readByte(record) == 1;

            model.targetTile = Engine.readByte(record) == 1;
            model.savedWorld = Engine.readByte(record);

            Engine stats = model.parent;
            stats.totalScore = Engine.readInt(record);
            Engine.refreshFlags(stats);

            stats.bandCount = Engine.readInt(record);
            stats.activeCount2 = Engine.readUnsignedShort(record);
            stats.capacity = Engine.readInt(record);

            for (int index = 0; index < 14; ++index)
            {
                stats.history[index] = Engine.readUnsignedShort(record);
            }

            model.kind2 = Engine.readByte(record);
            model.maxScore = Engine.readByte(record);
            model.savedStep = Engine.readByte(record);
            model.savedColumnNumber = Engine.readByte(record);
            model.drift = Engine.readByte(record);

            model.fromSave = Engine.readByte(record) == 1;
            model.holdState = Engine.readUnsignedShort(record);
            model.activeCount2 = Engine.readByte(record);

            if (model.savedStep < 26)
            {
                model.slots[model.savedStep].enabled = Engine.readByte(record) == 1;
            }

            for (int index = 0; index < 3; ++index)
            {
                model.bonusSlots[index].enabled = Engine.readByte(record) == 1;
            }

            model.savedVibration = Engine.readByte(record) == 1;
            Block sound = Engine.audio;
            boolean soundOn = Engine.readByte(record) == 1;

            if (sound.valid != soundOn)
            {
                sound.valid = soundOn;

                if (!soundOn)
                {
                    Engine.restart(sound);
                }
            }

            Engine.closeRecord(record);
            model.fromSave = true;
        }

        GameScreen gameScreen = new GameScreen(this, (byte)1, (byte)6, 7);
        Engine.reparent(this, gameScreen);
        Engine.pushScreen((byte)2, gameScreen, -2);
    }

    public void onShow2()
    {
    }

    public void reset()
    {
        Engine.saveState(this.engine2);
    }

    public void onHide()
    {
        GameScreen screen = (GameScreen)this.pageTransition;

        if (screen != null)
        {
            screen.onSelect();
        }
    }
}
