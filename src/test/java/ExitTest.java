import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit, from the game's main menu, ends the MIDlet; it runs in a JVM of its own. */
public class ExitTest {
    @Test
    public void exitEndsTheMidletAndClosesItsStore() throws Exception {
        final Sudoku midlet = Host.start();
        Host.run(() -> midlet.canvas.returnToMenu());
        Host.run(() -> midlet.canvas.onMenuSelect(6));
        Host.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        // Only a closed store makes getNumRecords throw RecordStoreNotOpenException, so that
        // return is the pass; reaching the assert below is the failure.
        try {
            ((javax.microedition.rms.RecordStore)Host.get(midlet.canvas.gameBoard, "store")).getNumRecords();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            return;
        }
        assertTrue("the store is still open", false);
    }
}
