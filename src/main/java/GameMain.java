public class GameMain extends Widget
{
    public Engine engine2;
    public ItemSlots inventory;
    public Block[] cache = new Block[35];
    public byte version = 2;
    public byte[] buffer = new byte[18];
    public boolean paused = false;
    public byte phase2 = 1;
    public int selected2 = -1;
    public  Block saveState;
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
        Engine.bufferPool.x = seed;

        for (int cyc = 0; cyc < this.cache.length; ++cyc)
        {
            this.cache[cyc] = null;
        } // end for()

        Block streamBlock = new Block(11);

        this.saveState = new Block(Engine.copyStream(Engine.encodeString("game"), streamBlock), 0);

        Engine.loadResource((byte)33, false, this);
        this.inventory = new ItemSlots();

        Engine engine = this.engine2;
        Block targetBoard = engine.board;
        Engine evt;

        if (Engine.hasBoard(targetBoard))
        {
            Block inputBox = new Block(targetBoard, (byte)0, 3);

            if (inputBox.valid && Engine.getLength(inputBox) >= 1 && Engine.readByte(inputBox) == Engine.defaultMove)
            {
                Engine.closePlayer(inputBox);
            }
            else
            {
                Engine.closePlayer(inputBox);

                evt = engine;
                Engine.startRun(evt);

                Engine.saveState(engine);
            }
        }

        int damage;
        boolean flag;

        if (Engine.hasBoard(engine.board))
        {
            Block inputBox = new Block(engine.board, (byte)0, 3);
            Engine.readByte(inputBox);
            engine.lastAction = Engine.readByte(inputBox);

            if (Engine.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }


            engine.pendingState = flag;

            if (Engine.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.targetTile = flag;
            engine.chainLevel = Engine.readByte(inputBox);

            Engine stats = engine.parent;
            stats.totalScore = Engine.readInt(inputBox);
            Engine.refreshFlags(stats);

            stats.bandCount = Engine.readInt(inputBox);
            stats.activeCount2 = Engine.readUnsignedShort(inputBox);
            stats.capacity = Engine.readInt(inputBox);

            for (int index = 0; index < 14; ++index)
            {
                stats.history[index] = Engine.readUnsignedShort(inputBox);
            } // end for()

            engine.kind2 = Engine.readByte(inputBox);
            engine.maxScore = Engine.readByte(inputBox);
            engine.cursor = Engine.readByte(inputBox);
            engine.phase = Engine.readByte(inputBox);
            engine.drift = Engine.readByte(inputBox);

            if (Engine.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.airborne = flag;
            engine.holdState = Engine.readUnsignedShort(inputBox);
            engine.activeCount2 = Engine.readByte(inputBox);

            if (engine.cursor < 26)
            {
                TileSlot slot = engine.slots[engine.cursor];

                if (Engine.readByte(inputBox) == 1)
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                }

                slot.enabled = flag;
            }

            for (damage = 0; damage < 3; ++damage)
            {
                TileSlot fighterSlot = engine.fighterSlots[damage];


                if (Engine.readByte(inputBox) == 1)
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                }

                fighterSlot.enabled = flag;
            } // end for()


            if (Engine.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.dashReady = flag;
            Block sound = Engine.audio;


            if (Engine.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            if (sound.valid != flag)
            {
                sound.valid = flag;

                if (!flag)
                {
                    Engine.restart(sound);
                }
            }

            Engine.closePlayer(inputBox);
            engine.airborne = true;
        }

        GameScreen gameScreen = new GameScreen(this, (byte)1, (byte)6, 7);
        Engine.reparent((Widget)this, (Entity)gameScreen);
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
