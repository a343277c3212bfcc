/*
 * Plays the game end to end through the same entry points a player uses: canvas menu selections,
 * key codes and MIDlet commands. Each of them runs through Host on the host's event thread, and
 * private board fields are read by name with Host.get. Every test starts on the canvas's main
 * menu, where the tests use index 0 for play (then mode 0 for killer or 1 for normal, then the
 * level), 1 for resume, 2 for the solver, 3 for best times, 4 for help and 5 for about. Waits poll
 * a check and then let the event that made it true finish.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The game's features, played through SudokuCanvas's keys and menus as the player plays them. */
public class GameTest {
    private Sudoku midlet;
    private SudokuCanvas canvas;

    @Before
    public void toMainMenu() throws Exception {
        midlet = Host.start();
        canvas = midlet.canvas;
        // Whatever screen startApp showed, the test begins on the canvas's main menu.
        Host.run(() -> canvas.returnToMenu());
    }

    /** Each selection, key and command reaches the game on the host's event thread. */
    private void select(int... items) throws Exception {
        for (int i = 0; i < items.length; i++) {
            final int item = items[i];
            Host.run(() -> canvas.onMenuSelect(item));
        }
    }

    private void key(final int keyCode) throws Exception {
        Host.run(() -> canvas.keyPressed(keyCode));
    }

    private void action(int gameAction) throws Exception {
        // Turns a game action into this device's key code, so keyPressed receives what a real key
        // would send.
        key(canvas.getKeyCode(gameAction));
    }

    private void digit(int d) throws Exception {
        // The key codes for 0 to 9 are consecutive, so digit d maps to KEY_NUM0 + d.
        key(Canvas.KEY_NUM0 + d);
    }

    private void command(final Command c) throws Exception {
        // Passes the screen currently shown as the source, as the host would.
        Host.run(() -> midlet.commandAction(c, Host.current()));
    }

    private void moveTo(int col, int row) throws Exception {
        // At most nine presses per axis, so the loop ends even when the target is never reached;
        // it relies on the cursor wrapping to reach columns to the left of it.
        for (int i = 0; i < 9 && ((Integer)Host.get(canvas.board, "cursorCol")).intValue() != col; i++) {
            action(Canvas.RIGHT);
        }
        for (int i = 0; i < 9 && ((Integer)Host.get(canvas.board, "cursorRow")).intValue() != row; i++) {
            action(Canvas.DOWN);
        }
    }

    /** Types grid[col][row] into every cell, row by row. */
    private void typeGrid(byte[][] grid) throws Exception {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                moveTo(col, row);
                digit(grid[col][row]);
            }
        }
    }

    /** Waits until the check holds, then until the host has ended the event in which it came to. */
    private void waitFor(Host.Check check) throws Exception {
        Host.waitFor(check);
        // The empty run returns only after the event thread has finished its current event.
        Host.run(() -> { });
    }

    /** The host paints the current canvas, which runs the transient states. */
    private void waitForState(final int state) throws Exception {
        // A board that is no longer dirty has been painted in the awaited state.
        waitFor(() -> canvas.state == state && !canvas.board.dirty);
    }

    /** Solve from the solver menu; its message shows once the host has painted the solve. */
    private void solveAndWaitForStatus(final int status) throws Exception {
        command(midlet.gameMenuCommand);
        select(1);
        waitFor(() -> canvas.board.state == 4
            && ((Integer)Host.get(canvas.board, "statusCode")).intValue() == status);
    }

    private void waitForScreen(final Displayable screen) throws Exception {
        waitFor(() -> Host.current() == screen);
    }

    private void startGame(int mode, int level) throws Exception {
        select(0, mode, level);
        waitForState(SudokuCanvas.STATE_GAME);
    }

    private byte[][] grid(String name) throws Exception {
        return (byte[][])Host.get(canvas.board, name);
    }

    @Test
    public void normalGameIsPlayedToWellDoneAndItsNewBestTimeShown() throws Exception {
        // Normal Easy is type 3, the first normal slot in GameBoard's times.
        startGame(1, 0);
        assertEquals(3, canvas.board.type);
        // a game of a hundred seconds, the first of its level
        Host.set(canvas.board, "startSeconds", new Long(System.currentTimeMillis() / 1000 - 100));
        typeGrid(grid("solutionGrid"));
        // This is the state the canvas enters once the last digit completes the grid.
        assertEquals(6, canvas.state);
        Host.paint(canvas);
        // The 100-second time is the first for its slot, so fire leads to the result form.
        action(Canvas.FIRE);
        waitForScreen(canvas.resultForm);
        command(midlet.doneCommand);
        waitForScreen(canvas);
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);
        assertSame(canvas.mainMenu, canvas.currentMenu);
        // Back on the menu, the game's Menu command is gone and only Main remains.
        assertFalse(Host.hasCommand(canvas, midlet.gameMenuCommand));
        assertTrue(Host.hasCommand(canvas, midlet.mainMenuCommand));
    }

    @Test
    public void killerGameShowsCagesAndCandidatesAndIsPlayedToWellDone() throws Exception {
        for (int level = 0; level < 3; level++) {
            Host.run(() -> canvas.returnToMenu());
            startGame(0, level);
            assertEquals(level, canvas.board.type);
            assertTrue(canvas.board.killerMode);
            // a game of a hundred seconds is no new best after one of a second
            assertTrue(canvas.gameBoard.submitTime(1, level));
            Host.set(canvas.board, "startSeconds", new Long(System.currentTimeMillis() / 1000 - 100));
            // Star switches pencil marks on, 5 is entered as a mark, and star switches them off
            // again.
            key(Canvas.KEY_STAR);
            digit(5);
            key(Canvas.KEY_STAR);
            Host.paint(canvas);
            // Paints with each cage style so that both drawing paths run.
            Host.run(() -> canvas.board.cageStyle = 1);
            Host.paint(canvas);
            typeGrid(grid("solutionGrid"));
            assertEquals(6, canvas.state);
            Host.paint(canvas);
            action(Canvas.FIRE);
            // No new best was set, so fire returns straight to the menu, without the result form.
            assertEquals(SudokuCanvas.STATE_MENU, canvas.state);
            assertFalse(Host.hasCommand(canvas, midlet.gameMenuCommand));
        }
    }

    @Test
    public void inGameMenuGivesHintSolutionClearViewAndResume() throws Exception {
        startGame(1, 2);
        command(midlet.gameMenuCommand);
        assertSame(canvas.inGameMenu, canvas.currentMenu);
        // These arrays are read once, so the later checks depend on the board changing them in
        // place.
        byte[][] user = grid("userGrid"), solution = grid("solutionGrid"), given = grid("givenGrid");
        // The hint fills the cursor's cell (0,0) unless it is a given, and turns the game into
        // type -1, which never counts for best times.
        select(0);
        assertEquals(-1, canvas.board.type);
        assertEquals(given[0][0] == 0 ? solution[0][0] : 0, user[0][0]);
        command(midlet.gameMenuCommand);
        select(3);
        assertEquals(1, canvas.board.cageStyle);
        command(midlet.gameMenuCommand);
        select(2);
        assertEquals(0, user[0][0]);
        command(midlet.gameMenuCommand);
        // The shown solution fills every non-given cell and leaves the givens' entries in userGrid
        // at 0.
        select(1);
        assertEquals(2, canvas.board.state);
        for (int i = 0; i < 81; i++) {
            assertEquals(given[i / 9][i % 9] == 0 ? solution[i / 9][i % 9] : 0, user[i / 9][i % 9]);
        }
        command(midlet.gameMenuCommand);
        select(5);
        assertEquals(SudokuCanvas.STATE_GAME, canvas.state);
    }

    @Test
    public void exitToMainSavesAndResumeRestoresTheBoardAndItsTime() throws Exception {
        // With no save, Resume leads to the no-saved state, which fire dismisses.
        canvas.gameBoard.clearSavedGame();
        select(1);
        assertEquals(SudokuCanvas.STATE_NOSAVED, canvas.state);
        action(Canvas.FIRE);
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);

        startGame(0, 1);
        // Cloning a two-dimensional array copies only the row references, so each row is cloned
        // too and the expected values cannot change with the board.
        byte[][] solution = (byte[][])grid("solutionGrid").clone();
        for (int i = 0; i < 9; i++) {
            solution[i] = (byte[])solution[i].clone();
        }
        Host.set(canvas.board, "elapsedSeconds", new Long(100));
        command(midlet.gameMenuCommand);
        // Exit to main saves the game; the saved record keeps a four-byte time at offset 324 that
        // is at least the 100 seconds set.
        select(4);
        assertTrue(canvas.gameBoard.hasSavedGame);
        int saved = GameBoard.readTime(canvas.gameBoard.loadSavedGame(), 324);
        assertTrue(saved >= 100);
        assertSame(canvas.mainMenu, canvas.currentMenu);

        select(1);
        assertEquals(SudokuCanvas.STATE_GAME, canvas.state);
        assertArrayEquals(solution, grid("solutionGrid"));
        assertTrue(canvas.board.killerMode);
        assertEquals(1, canvas.board.type);
        // After resuming, the elapsed time equals the saved time.
        assertEquals(saved, canvas.board.getElapsedTime());
    }

    @Test
    public void solverSolvesANormalBoardAndReportsANonUniqueOne() throws Exception {
        final byte[][] solution = new byte[9][9], givens = new byte[9][9];
        new SudokuSolver2().generate(solution, givens, false);
        select(2, 1);
        assertEquals(4, canvas.board.state);
        action(Canvas.FIRE);
        typeGrid(givens);
        command(midlet.gameMenuCommand);
        assertSame(canvas.solverMenu, canvas.currentMenu);
        select(1);
        final byte[][] user = grid("userGrid");
        // userGrid holds only the digits the solver added, so when solved each cell's given plus
        // user digit equals the solution; for example, given 0 plus user 7 matches 7.
        waitFor(() -> {
            for (int i = 0; i < 81; i++) {
                if (solution[i / 9][i % 9] != givens[i / 9][i % 9] + user[i / 9][i % 9]) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(3, canvas.board.state);

        command(midlet.gameMenuCommand);
        // After select(2), a board holding just a 5 in the centre is reported with status 2, the
        // test's non-unique case.
        select(2);
        moveTo(4, 4);
        digit(5);
        solveAndWaitForStatus(2);
    }

    @Test
    public void solverReportsAnInvalidAndAnUnsolvableBoard() throws Exception {
        select(2, 1);
        action(Canvas.FIRE);
        // Two 7s side by side in row 0 make the board invalid, status -1.
        digit(7);
        action(Canvas.RIGHT);
        digit(7);
        solveAndWaitForStatus(-1);

        action(Canvas.FIRE);
        command(midlet.gameMenuCommand);
        select(2);
        // Row 0 gets 1 to 8 in columns 0 to 7, and column 8 gets a 9 in row 1, so cell (8,0) needs
        // a 9 that its column already holds; this is status 0.
        for (int d = 1; d <= 8; d++) {
            moveTo(d - 1, 0);
            digit(d);
        }
        moveTo(8, 1);
        digit(9);
        solveAndWaitForStatus(0);

        // a killer board painted as a chequerboard has 81 regions, more than its 60 cages
        action(Canvas.FIRE);
        command(midlet.gameMenuCommand);
        select(3, 2, 0);
        action(Canvas.FIRE);
        byte[][] regions = new byte[9][9];
        for (int i = 0; i < 81; i++) {
            // (row + col) % 2 alternates, so i=0 gives region 1, i=1 gives 2 and i=9 gives 2.
            regions[i / 9][i % 9] = (byte)(1 + (i / 9 + i % 9) % 2);
        }
        typeGrid(regions);
        command(midlet.killerCommand);
        assertEquals(4, canvas.board.state);
        // Cage building fails, so the board stays in state 4 with status -1.
        assertEquals(-1, ((Integer)Host.get(canvas.board, "statusCode")).intValue());
    }

    /**
     * Enters puzzle.0's first board in the killer solver: paints its regions, builds the cages
     * and types their sums; returns its solution.
     */
    private byte[][] enterKillerBoard() throws Exception {
        byte[] data = new byte[81];
        InputStream in = getClass().getResourceAsStream("/puzzle.0");
        in.read(data);
        in.close();
        byte[][] regions = new byte[9][9], solution = new byte[9][9];
        for (int i = 0; i < 81; i++) {
            // The low four bits give the region and the high four the solution digit; for example,
            // 0x53 means region 3 and digit 5.
            regions[i / 9][i % 9] = (byte)(data[i] & 15);
            solution[i / 9][i % 9] = (byte)((data[i] >> 4) & 15);
        }
        select(2, 0);
        action(Canvas.FIRE);
        typeGrid(regions);
        command(midlet.killerCommand);

        byte[][] cageIds = grid("cageIds");
        boolean[] summed = new boolean[60];
        for (int i = 0; i < 81; i++) {
            int id = cageIds[i / 9][i % 9];
            // The first cell of each cage met in this walk gets the cage's sum; a sum of 23 is
            // typed as 2 then 3.
            if (!summed[id]) {
                summed[id] = true;
                int sum = 0;
                for (int j = 0; j < 81; j++) {
                    sum += (cageIds[j / 9][j % 9] == id) ? solution[j / 9][j % 9] : 0;
                }
                moveTo(i / 9, i % 9);
                if (sum > 9) {
                    digit(sum / 10);
                }
                digit(sum % 10);
            }
        }
        return solution;
    }

    private void assertOnlyTheMainCommand() throws Exception {
        Command[] others = { midlet.gameMenuCommand, midlet.killerCommand, midlet.solveCommand,
            midlet.solvedCommand };
        for (int i = 0; i < others.length; i++) {
            assertFalse(others[i].getLabel(), Host.hasCommand(canvas, others[i]));
        }
        assertTrue(Host.hasCommand(canvas, midlet.mainMenuCommand));
    }

    @Test
    public void killerSolverBuildsCagesFromPaintedRegionsSolvesAndPlays() throws Exception {
        byte[][] solution = enterKillerBoard();
        // Built cages give type 1, with both Cages and Solve offered.
        assertEquals(1, canvas.board.type);
        assertTrue(Host.hasCommand(canvas, midlet.killerCommand));
        assertTrue(Host.hasCommand(canvas, midlet.solveCommand));
        command(midlet.solveCommand);
        // Solve is replaced by Play once the solver finishes.
        waitFor(() -> Host.hasCommand(canvas, midlet.solvedCommand));
        assertArrayEquals(solution, grid("solutionGrid"));
        assertTrue(Host.hasCommand(canvas, midlet.solvedCommand));
        assertFalse(Host.hasCommand(canvas, midlet.solveCommand));

        command(midlet.solvedCommand);
        // Play starts a game of type -1 from the solved board.
        waitFor(() -> canvas.board.type == -1);
        assertEquals(0, canvas.board.state);
        typeGrid(solution);
        Host.paint(canvas);
        action(Canvas.FIRE);
        assertOnlyTheMainCommand();
    }

    @Test
    public void killerSolverFindsNoSolutionForSumsThatAddUpButDisagree() throws Exception {
        enterKillerBoard();
        // the top left cage's 2 becomes 29, then 9; the 12 of the cage at column 0, row 5 becomes 5
        moveTo(0, 0);
        digit(9);
        digit(9);
        moveTo(0, 5);
        digit(5);
        solveAndWaitForStatus(0);
    }

    @Test
    public void solverBoardLeftByExitToMainTakesTheSolversCommandsAlong() throws Exception {
        enterKillerBoard();
        command(midlet.gameMenuCommand);
        // A hint turns the solver board into a game; Exit to main must then leave only Main.
        select(0);
        waitFor(() -> canvas.board.type == -1);
        command(midlet.gameMenuCommand);
        select(4);
        assertOnlyTheMainCommand();

        select(2, 0);
        // Pausing while a solver board is shown must not bring its commands back either.
        Host.run(() -> midlet.pauseApp());
        select(0);
        assertOnlyTheMainCommand();
    }

    @Test
    public void bestTimesShowEachModeAndAKeyReturns() throws Exception {
        select(3, 1);
        // Best times for normal mode show slots 3 to 5.
        assertEquals(7, canvas.state);
        assertEquals(3, ((Integer)Host.get(canvas.gameBoard, "shownOffset")).intValue());
        Host.paint(canvas);
        action(Canvas.FIRE);
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void helpAndAboutReturnToTheMenu() throws Exception {
        select(4);
        waitFor(() -> Host.current() instanceof Form);
        assertEquals("Help", Host.current().getTitle());
        command(midlet.backCommand);
        waitForScreen(canvas);
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);

        select(5);
        assertEquals(SudokuCanvas.STATE_ABOUT, canvas.state);
        Host.paint(canvas);
        // Any key leaves the about screen; 3 is one such key.
        digit(3);
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void pauseDuringAGameShowsThePauseMenu() throws Exception {
        startGame(1, 0);
        Host.run(() -> midlet.pauseApp());
        assertEquals(SudokuCanvas.STATE_MENU, canvas.state);
        assertSame(canvas.pauseMenu, canvas.currentMenu);
        action(Canvas.DOWN);
        // Down selects the pause menu's second entry, which resumes the game.
        action(Canvas.FIRE);
        assertEquals(SudokuCanvas.STATE_GAME, canvas.state);
    }

    @Test
    public void serializedBoardLoadsBackTheSameGame() throws Exception {
        for (int mode = 0; mode < 2; mode++) {
            Host.run(() -> canvas.returnToMenu());
            startGame(mode, 0);
            moveTo(3, 2);
            digit(4);
            action(Canvas.RIGHT);
            key(Canvas.KEY_POUND);
            digit(9);
            digit(2);
            // The copy must reproduce all four grids and the candidate bits after a pencil mark,
            // in both modes.
            SudokuBoard copy = new SudokuBoard(canvas.getWidth(), canvas.getHeight());
            copy.loadState(canvas.board.serialize());
            assertEquals(canvas.board.killerMode, copy.killerMode);
            assertEquals(canvas.board.type, copy.type);
            String[] grids = { "userGrid", "solutionGrid", "givenGrid", "cageIds" };
            for (int i = 0; i < grids.length; i++) {
                assertArrayEquals(grids[i], grid(grids[i]), (byte[][])Host.get(copy, grids[i]));
            }
            assertArrayEquals(((CandidateBits)Host.get(canvas.board, "candidates")).candidates,
                ((CandidateBits)Host.get(copy, "candidates")).candidates);
        }
    }

    @Test
    public void bestTimesKeepTheFastestOfEachLevelAndOutliveTheBoard() throws Exception {
        // Every GameBoard opens the same store, so a new instance sees what earlier ones wrote.
        GameBoard times = new GameBoard(176, 176);
        // Type 4 is normal Medium: 50 is a first time, 60 is slower, 40 is faster, and type -1
        // never counts.
        assertTrue(times.submitTime(50, 4));
        assertFalse(times.submitTime(60, 4));
        assertTrue(times.submitTime(40, 4));
        assertFalse(times.submitTime(30, -1));
        // Offset 16 is slot 4, read from a fresh instance to show that 40 was stored.
        assertEquals(40, GameBoard.readTime((byte[])Host.get(new GameBoard(176, 176), "times"), 16));
        assertEquals("1:05", GameBoard.formatTime(65));

        times.saveGame(new byte[] { 1, 2, 3 });
        GameBoard reopened = new GameBoard(176, 176);
        assertTrue(reopened.hasSavedGame);
        assertArrayEquals(new byte[] { 1, 2, 3 }, reopened.loadSavedGame());
        reopened.clearSavedGame();
        // After clearing, record 2 is empty and a fresh instance finds no saved game.
        assertFalse(new GameBoard(176, 176).hasSavedGame);
    }
}
