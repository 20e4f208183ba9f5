/**
 * Four item slots filled lazily. The constructor clears items, types and levels, sets both slot
 * counts to 4, registers with Engine.startTicker and takes the first audio value as the default
 * item. Each onEvent checks that selected is loaded and that fallback is absent or loaded. Once
 * that holds and slot 0 is still empty, slots 0-2 take selected's children, with types from values
 * 3-5 and levels from values 6-8, and slot 3 takes fallback's first child with values 1 and 2.
 */
public class ItemSlots extends Component
{
    public Block[] items = new Block[4];
    public byte[] types;
    public byte[] levels = new byte[4];
    public byte slotCount;
    public byte maxSlots;
    public Block fallback;
    public Block defaultItem;
    public Block selected;

    public ItemSlots()
    {
        this.types = new byte[4];

        for (int index = 0; index < this.items.length; ++index)
        {
            this.items[index] = null;
        }

        for (int index = 0; index < this.levels.length; ++index)
        {
            this.levels[index] = 0;
        }

        for (int index = 0; index < this.types.length; ++index)
        {
            this.types[index] = 0;
        }

        this.slotCount = 4;
        this.maxSlots = 4;
        Engine.startTicker(this);
        this.defaultItem = Engine.audio.values[0];
    }

    public void onEvent(int first, int second)
    {
        boolean ready = this.selected != null && this.selected.loaded && (this.fallback == null || this.fallback.loaded);

        if (ready && this.items[0] == null)
        {
            for (int index = 0; index < 3; ++index)
            {
                this.items[index] = (Block)Engine.childAt(index, this.selected);
                this.types[index] = (byte)Engine.readValue(3 + index, null, this.selected);
                this.levels[index] = (byte)Engine.readValue(6 + index, null, this.selected);
            }

            this.items[3] = (Block)Engine.childAt(0, this.fallback);
            this.types[3] = (byte)Engine.readValue(1, null, this.fallback);
            this.levels[3] = (byte)Engine.readValue(2, null, this.fallback);
        }
    }
}
