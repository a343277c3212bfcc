import javax.microedition.lcdui.Form;

/**
 * Tells the player of a new best time; its done command returns to the main menu.
 */
public final class MessageForm extends Form {
    public MessageForm() {
        // The form's title; the message below is its only item.
        super("Best Time");
        append("Congratulations, a new best time!");
    }
}
