/**
 * A positioned, sized node linked to others through parent and nextSibling and drawn by subclasses
 * onto a Drawable. The collide and touch hooks report false by default. Deactivating the entity
 * that is the current root's active child hands control back to that root through
 * Engine.setCurrentScene.
 */
public abstract class Entity extends Component
{
    public Widget owner;
    public Entity parent;
    public Entity nextSibling;
    public short x;
    public short y;
    public short width;
    public short height;

    public boolean enabled = true;

    public abstract void draw(Drawable target);

    public void onShow()
    {
    }

    public void onUpdate()
    {
    }

    public boolean onCollide(Entity other, int x, int y)
    {
        return false;
    }

    public boolean onTouch(Entity other, int x, int y)
    {
        return false;
    }

    public void setActive(boolean active)
    {
        if (!active)
        {
            Widget root = Engine.system.current;

            if (root.activeChild == this)
            {
                Engine.setCurrentScene(root);
            }
        }
    }

    public Entity self()

    {
        return this;
    }
}
