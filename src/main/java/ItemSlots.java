public class ItemSlots extends Component
{
    public Block[] items = new Block[4];
    public byte[] counts;
    public byte[] levels = new byte[4];
    public byte slotCount;
    public byte maxSlots;
    public Block fallback;
    public  Block defaultItem;
    public Block selected;

    public ItemSlots()
    {
        this.counts = new byte[4];

        for (int cyc = 0; cyc < this.items.length; ++cyc)
        {
            this.items[cyc] = null;
        } // end for()


        for (int cyc = 0; cyc < this.levels.length; ++cyc)
        {
            this.levels[cyc] = 0;
        } // end for()

        for (int cyc = 0; cyc < this.counts.length; ++cyc)
        {
            this.counts[cyc] = 0;
        } // end for()

        this.slotCount = (short)4;
        this.maxSlots = (short)4;
        Engine.startTicker(this);
        this.defaultItem = Engine.audio.values[0];
    }

    public void onEvent(int first, int second)
    {
        boolean ready = false;

        if (this.selected != null && this.selected.loaded && (this.fallback == null || this.fallback.loaded))
        {
            ready = true;
        }

        if (ready && this.items[0] == null)
        {
            for (int cyc = 0; cyc < 3; ++cyc)
            {
                Block info = (Block)Engine.childAt(0 + cyc, this.selected);
                this.items[cyc] = info;
                byte boostType = (byte)Engine.readValue(3 + cyc, (int[])null, this.selected);
                this.counts[cyc] = boostType;
                byte potency = (byte)Engine.readValue(6 + cyc, (int[])null, this.selected);
                this.levels[cyc] = potency;
            } // end for()

            Block info = (Block)Engine.childAt(0, this.fallback);
            this.items[3] = info;
            byte boostType = (byte)Engine.readValue(1, (int[])null, this.fallback);
            this.counts[3] = boostType;
            byte potency = (byte)Engine.readValue(2, (int[])null, this.fallback);
            this.levels[3] = potency;
        }
    }
}
