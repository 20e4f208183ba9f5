public class GameMain extends Widget
{
    public Engine model;
    public ItemSlots inventory;
    public Block[] cache = new Block[35];
    public byte version = 2;
    public byte[] buffer = new byte[18];
    public boolean paused = false;
    public byte phase2 = 1;
    public int selected2 = -1;
    public Block resourceIndex;
    public Block audio;
    public byte language;
    public byte systemLanguage;

    public GameMain()
    {
        super(0);
        this.model = new Engine(0);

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

        if (Engine.hasBoard(model.board))
        {
            Block inputBox = new Block(model.board, (byte)0, 3);

            if (inputBox.valid && Engine.getLength(inputBox) >= 1 && Engine.readByte(inputBox) == Engine.saveVersion)
            {
                Engine.closePlayer(inputBox);
            }
            else
            {
                Engine.closePlayer(inputBox);

                Engine.startRun(model);

                Engine.saveState(model);
            }
        }

        if (Engine.hasBoard(model.board))
        {
            Block inputBox = new Block(model.board, (byte)0, 3);
            Engine.readByte(inputBox);
            model.lastAction = Engine.readByte(inputBox);

            model.pendingState = Engine.readByte(inputBox) == 1;

            model.targetTile = Engine.readByte(inputBox) == 1;
            model.chainLevel = Engine.readByte(inputBox);

            Engine stats = model.parent;
            stats.totalScore = Engine.readInt(inputBox);
            Engine.refreshFlags(stats);

            stats.bandCount = Engine.readInt(inputBox);
            stats.activeCount2 = Engine.readUnsignedShort(inputBox);
            stats.capacity = Engine.readInt(inputBox);

            for (int index = 0; index < 14; ++index)
            {
                stats.history[index] = Engine.readUnsignedShort(inputBox);
            }

            model.kind2 = Engine.readByte(inputBox);
            model.maxScore = Engine.readByte(inputBox);
            model.cursor = Engine.readByte(inputBox);
            model.phase = Engine.readByte(inputBox);
            model.drift = Engine.readByte(inputBox);

            model.airborne = Engine.readByte(inputBox) == 1;
            model.holdState = Engine.readUnsignedShort(inputBox);
            model.activeCount2 = Engine.readByte(inputBox);

            if (model.cursor < 26)
            {
                model.slots[model.cursor].enabled = Engine.readByte(inputBox) == 1;
            }

            for (int index = 0; index < 3; ++index)
            {
                model.bonusSlots[index].enabled = Engine.readByte(inputBox) == 1;
            }

            model.dashReady = Engine.readByte(inputBox) == 1;
            Block sound = Engine.audio;
            boolean soundOn = Engine.readByte(inputBox) == 1;

            if (sound.valid != soundOn)
            {
                sound.valid = soundOn;

                if (!soundOn)
                {
                    Engine.restart(sound);
                }
            }

            Engine.closePlayer(inputBox);
            model.airborne = true;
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
        Engine.saveState(this.model);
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
