/*
 * Ties one lcdui Command to a Browser: attach adds the command to that browser, and onError passes
 * the exception to the browser's showError.
 */
import javax.microedition.lcdui.Command;

final class CommandAttachment implements Attachment{
  private final Browser owner;
  private final Command command;
  
  public CommandAttachment(Browser owner,Command  command) {
    this.owner = owner;
    this.command = command;
  }
  
  public void attach() {
    this.owner.addCommand( this.command);
  }
  
  public void detach() {
  }
  
  public void onError(Exception ex) {
    this.owner.showError(ex);
  }
}
