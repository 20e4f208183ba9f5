/**
 * Base type whose event and key hooks do nothing until a subclass overrides them.
 */
public class Component
{
    public Component()
    {
    }

    public void onEvent(int first, int second)
    {
    }

    public void handleKey(int key, boolean press, Accumulator acc)
    {
    }
}
