import javax.microedition.lcdui.Command;

/**
 * A command that carries the address it opens and the target it opens it in.
 */
public final class MenuItem extends Command {
    private final String uri;
    private final String target;

    public MenuItem(String longLabel, int type, int priority, String uri, String target, String label) {
        // Command takes the short label first, then the long one.
        super(label, longLabel, type, priority);
        this.uri = uri;
        this.target = target;
    }

    public final String getUri() {
        return uri;
    }

    public final String getTarget() {
        return target;
    }
}
