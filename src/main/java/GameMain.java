public class GameMain extends Widget
{
    public GameMidlet engine2;
    public ItemSlots inventory;
    public Block[] cache = new Block[35];
    public byte version = 2;
    public byte[] buffer = new byte[18];
    public boolean paused = false;
    public byte phase2 = 1;
    public int selected2 = -1;
    public  Block saveState;

    public GameMain()
    {
        super(0);
        this.engine2 = new GameMidlet(0);

        GameMidlet.initScreen((byte)17, (byte)21, this);

        GameMidlet.reset(this);

        int seed = (int)System.currentTimeMillis();
        GameMidlet.bufferPool.x = seed;

        for (int cyc = 0; cyc < this.cache.length; ++cyc)
        {
            this.cache[cyc] = null;
        } // end for()

        Block streamBlock = new Block(11);

        this.saveState = new Block(GameMidlet.copyStream(GameMidlet.encodeString("game"), streamBlock), 0);

        GameMidlet.typeFor((byte)33, false, this);
        this.inventory = new ItemSlots();

        GameMidlet engine = this.engine2;
        Block targetBoard = engine.board;
        GameMidlet evt;

        if (GameMidlet.hasBoard(targetBoard))
        {
            Block inputBox = new Block(targetBoard, (byte)0, 3);

            if (inputBox.valid && GameMidlet.getLength(inputBox) >= 1 && GameMidlet.readByte(inputBox) == GameMidlet.defaultMove)
            {
                GameMidlet.closePlayer(inputBox);
            }
            else
            {
                GameMidlet.closePlayer(inputBox);

                evt = engine;
                GameMidlet.startRun(evt);

                GameMidlet.saveState(engine);
            }
        }

        int damage;
        boolean flag;

        if (GameMidlet.hasBoard(engine.board))
        {
            Block inputBox = new Block(engine.board, (byte)0, 3);
            GameMidlet.readByte(inputBox);
            engine.lastAction = GameMidlet.readByte(inputBox);

            if (GameMidlet.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }


            engine.pendingState = flag;

            if (GameMidlet.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.targetTile = flag;
            engine.chainLevel = GameMidlet.readByte(inputBox);

            GameMidlet stats = engine.parent;
            stats.totalScore = GameMidlet.readInt(inputBox);
            GameMidlet.refreshFlags(stats);

            stats.bandCount = GameMidlet.readInt(inputBox);
            stats.activeCount2 = GameMidlet.readUnsignedShort(inputBox);
            stats.capacity = GameMidlet.readInt(inputBox);

            for (int index = 0; index < 14; ++index)
            {
                stats.history[index] = GameMidlet.readUnsignedShort(inputBox);
            } // end for()

            engine.kind2 = GameMidlet.readByte(inputBox);
            engine.maxScore = GameMidlet.readByte(inputBox);
            engine.cursor = GameMidlet.readByte(inputBox);
            engine.phase = GameMidlet.readByte(inputBox);
            engine.drift = GameMidlet.readByte(inputBox);

            if (GameMidlet.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.airborne = flag;
            engine.holdState = GameMidlet.readUnsignedShort(inputBox);
            engine.activeCount2 = GameMidlet.readByte(inputBox);

            if (engine.cursor < 26)
            {
                TileSlot slot = engine.slots[engine.cursor];

                if (GameMidlet.readByte(inputBox) == 1)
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


                if (GameMidlet.readByte(inputBox) == 1)
                {
                    flag = true;
                }
                else
                {
                    flag = false;
                }

                fighterSlot.enabled = flag;
            } // end for()


            if (GameMidlet.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            engine.dashReady = flag;
            Block som = GameMidlet.getPool();


            if (GameMidlet.readByte(inputBox) == 1)
            {
                flag = true;
            }
            else
            {
                flag = false;
            }

            if (som.valid != flag)
            {
                som.valid = flag;

                if (!flag)
                {
                    GameMidlet.restart(som);
                }
            }

            GameMidlet.closePlayer(inputBox);
            engine.airborne = true;
        }

        GameScreen gameScreen = new GameScreen(this, (byte)1, (byte)6, 7);
        GameMidlet.reparent((Widget)this, (Entity)gameScreen);
        GameMidlet.pushScreen((byte)2, gameScreen, -2);
    }

    public void onShow2()
    {
    }

    public void reset()
    {
        GameMidlet.saveState(this.engine2);
    }

    public void onHide()
    {
        GameScreen screen = (GameScreen)this.scroller;

        if (screen != null)
        {
            screen.onSelect();
        }
    }
}
