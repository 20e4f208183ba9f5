/**
 * A Widget linked into a chain through next that handles negative event codes in onTouch and
 * returns false for any other code. -119 reparents the target to null and calls its onRemoved,
 * -118 lays this out, and -117 walks from target to this, unlinking each layout and sending it
 * -119. -116 reparents this and forwards the event to next. At the chain's end it instead releases
 * the old scroller chain, makes this the scroller and calls popLevel(-3).
 */
public class Layout extends Widget {

    public Layout next;

    public void onRemoved() {
    }

    public boolean onTouch(Entity target, int event, int arg) {
        switch (event) {
            case -119:
                Engine.reparent((Widget) null, target);
                ((Layout) target).onRemoved();
                return true;
            case -118:
                Engine.layout(this);
                return true;
            case -117: {
                // Detach every layout in the chain up to this one
                Layout following;
                for (Layout current = (Layout) target; current != this; current = following) {
                    following = current.next;
                    current.next = null;
                    Engine.notifyChain(current, -119, -1, following);
                }

                return true;
            }
            case -116:
                if (this.next != null) {
                    Engine.reparent((Widget) null, (Entity) this);
                    Engine.notifyChain(target, event, arg, this.next);
                } else {
                    Widget actor = Engine.system.actor;
                    Engine.notifyChain(actor.pageTransition, -117, -1, this);
                    actor.pageTransition = this;
                    Engine.popLevel(-3);
                }

                return true;
            default:
                return false;
        }
    }

    public Layout() {
        super(1);
    }
}
