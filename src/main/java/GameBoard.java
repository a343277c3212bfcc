/*
 * Keeps the best times and one saved game across runs in a record store, and draws the best-times
 * screen. The constructor opens the store and, on first use, seeds both records so that the later
 * reads and setRecord calls on ids 1 and 2 find them. The times array is an in-memory copy of
 * record 1: submitTime changes it and writes it back whole, and paint reads from it starting at
 * the group that showTimes chose. handleKey leaves the screen through the canvas.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Best times and the saved game, kept in a RecordStore: record 1 holds six times of four bytes
 * (killer Easy, Medium, Hard, then normal Easy, Medium, Hard; 0 for none), record 2 the saved
 * game, empty when there is none.
 */
public final class GameBoard {
    private static final String[] levelNames = { "Easy", "Medium", "Hard" };

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    public boolean hasSavedGame;

    private final int width, height;
    private RecordStore store;
    /**
     * Six four-byte slots, all zero at first, so a new store starts with no best time in any slot.
     */
    private byte[] times = new byte[24];
    /**
     * Index of the first of the three slots shown: paint reads slots shownOffset to shownOffset+2,
     * and a value of 0 selects the killer heading.
     */
    private int shownOffset;

    public GameBoard(int width, int height) {
        this.width = width;
        this.height = height;
        try {
            store = RecordStore.openRecordStore("sudoku", true);
            // On a new store the first two added records get ids 1 and 2, which the fixed ids used
            // everywhere else rely on; record 2 starts empty.
            if (store.getNumRecords() == 0) {
                store.addRecord(times, 0, times.length);
                store.addRecord(null, 0, 0);
            }
            // Replaces the zeroed array with the stored times.
            times = store.getRecord(1);
            // A zero-length record 2 stands for no saved game, which is why clearSavedGame writes
            // an empty record.
            hasSavedGame = store.getRecordSize(2) > 0;
        } catch (Exception e) {
            System.out.println("Cannot open the record store: " + e);
        }
    }

    /**
     * Replaces the record's whole content with the first length bytes; a failure is only printed,
     * so callers carry on as if the write had worked.
     */
    private void write(int id, byte[] data, int length) {
        try {
            store.setRecord(id, data, 0, length);
        } catch (Exception e) {
            System.out.println("Cannot write record " + id + ": " + e);
        }
    }

    public final void saveGame(byte[] data) {
        write(2, data, data.length);
        hasSavedGame = true;
    }

    public final byte[] loadSavedGame() {
        try {
            return store.getRecord(2);
        } catch (Exception e) {
            return null;
        }
    }

    public final void clearSavedGame() {
        write(2, new byte[0], 0);
        hasSavedGame = false;
    }

    /** The finished puzzle can no longer be resumed. */
    public final void onSolved() {
        clearSavedGame();
    }

    /**
     * Records the time for the puzzle type (0-5); returns true when it is a new best. Type -1,
     * a hinted or custom game, never counts.
     */
    public final boolean submitTime(int time, int type) {
        // A time of 0 marks an empty slot, so only positive times can be recorded.
        if (type < 0 || type > 5 || time <= 0) {
            return false;
        }
        // Slot n starts at byte n*4; for example, type 4 reads bytes 16 to 19.
        int best = readTime(times, type * 4);
        // An empty slot accepts any time; an equal time is not a new best. With 50 stored, 60 is
        // refused and 40 replaces it.
        if (best != 0 && best <= time) {
            return false;
        }
        writeTime(times, type * 4, time);
        // The whole 24-byte array is written back, not just the changed slot.
        write(1, times, times.length);
        return true;
    }

    public final void showTimes(int offset) {
        shownOffset = offset;
    }

    public final void paint(Graphics g) {
        int lineHeight = font.getHeight() + 4;
        Screens.fillArea(g, 0xFFFF66, 0, 0, width, height);
        g.setFont(font);
        g.setColor(0x000000);
        // Centres a block of five line heights. For example, with height 176 and lineHeight 20, y
        // = (176 - 100) / 2 = 38.
        int y = (height - 5 * lineHeight) / 2;
        g.drawString((shownOffset == 0) ? "Killer best times" : "Normal best times", width / 2, y,
                Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 3; i++) {
            int time = readTime(times, (shownOffset + i) * 4);
            y += lineHeight;
            g.drawString(levelNames[i] + ": " + ((time == 0) ? "--:--" : formatTime(time)),
                    width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void handleKey(SudokuCanvas canvas) {
        canvas.returnToMenu();
        canvas.repaint();
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            // already closed
        }
    }

    /** Minutes and seconds, as m:ss. */
    public static String formatTime(long seconds) {
        // Negative input shows as 0:00.
        if (seconds < 0) {
            seconds = 0;
        }
        // For 65 seconds, s is 5 and the result is "1:05"; for 600 seconds it is "10:00".
        long s = seconds % 60;
        return (seconds / 60) + ((s < 10) ? ":0" : ":") + s;
    }

    /**
     * Big-endian: the high byte comes first, and each byte is masked with 0xff so that its sign
     * does not spread into the higher bits.
     */
    public static int readTime(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static void writeTime(byte[] data, int offset, int time) {
        // Stores the high byte first, the order that readTime expects.
        data[offset] = (byte)(time >> 24);
        data[offset + 1] = (byte)(time >> 16);
        data[offset + 2] = (byte)(time >> 8);
        data[offset + 3] = (byte)time;
    }
}
