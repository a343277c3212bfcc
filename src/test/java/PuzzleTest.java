/*
 * Checks the puzzles SudokuBoard builds against SudokuSolver. For each of three levels, eight
 * boards from newPuzzle must have cage sums that allow exactly one solution, and that solution
 * must equal the stored grid. A board whose regions are written straight from the bundled file,
 * with sums added by hand, must be solved by forced placements alone. The host must be started
 * first, since newPuzzle takes the MIDlet's canvas, and private board state is reached through
 * Host.get.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The killer puzzle files, as newPuzzle reads them, and the digit sprites. */
public class PuzzleTest {
    @Test
    public void newPuzzleCagesCarryTheSumsOfABoardWhoseOnlySolutionIsTheStoredOne() throws Exception {
        Sudoku midlet = Host.start();
        SudokuBoard board = new SudokuBoard(176, 176);
        SudokuSolver solver = new SudokuSolver();
        for (int level = 0; level < 3; level++) {
            for (int sample = 0; sample < 8; sample++) {
                board.newPuzzle(midlet.canvas, level, true);
                Cage[] cages = (Cage[])Host.get(board, "cages");
                byte[][] cageIds = (byte[][])Host.get(board, "cageIds");
                byte[][] solution = (byte[][])Host.get(board, "solutionGrid");
                int count = 0;
                // Used cages come first, and the first cage with no cells ends the count, which is
                // capped at 60.
                while (count < 60 && cages[count].cellCount > 0) {
                    count++;
                }
                // Each run gets fresh copies of all 60 cages, so one run cannot see what the other
                // did to the cages.
                for (int type = 2; type > 0; type--) {
                    Cage[] copies = new Cage[60];
                    for (int i = 0; i < 60; i++) {
                        copies[i] = new Cage(null, null, 0);
                        copies[i].copyFrom(cages[i]);
                    }
                    byte[][] solved = new byte[9][9];
                    // 2 counts the solutions, 1 fills in the first
                    assertEquals(1, solver.solve(solved, cageIds, copies, count, type));
                    if (type == 1) {
                        assertArrayEquals(solution, solved);
                    }
                }
            }
        }
        Object[] sprites = (Object[])Host.get(board, "digitImages");
        // The first 20 entries of digitImages must all be loaded.
        for (int i = 0; i < 20; i++) {
            assertTrue(sprites[i] != null);
        }
    }

    @Test
    public void cageSumsOverRunsOfRowsAndColumnsSolveAPaintedBoardWithoutAGuess() throws Exception {
        Host.start();
        SudokuBoard board = new SudokuBoard(176, 176);
        byte[] data = new byte[81];
        // puzzle.0's board 204 needs the rule that a run's uncovered cells hold what its cages lack
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/puzzle.0"));
        // Each board takes 81 bytes, so board 204 starts at byte 204 × 81 = 16524.
        in.skipBytes(204 * 81);
        in.readFully(data);
        in.close();
        byte[][] regions = (byte[][])Host.get(board, "regionIds");
        byte[][] solution = new byte[9][9];
        for (int i = 0; i < 81; i++) {
            // The low nibble is the region id and the high nibble the digit: byte 0x53 gives
            // region 3 and digit 5.
            regions[i / 9][i % 9] = (byte)(data[i] & 15);
            solution[i / 9][i % 9] = (byte)((data[i] >> 4) & 15);
        }
        // the cages of a painted board, with the sums typed on them
        assertTrue(board.buildCages());
        Cage[] cages = (Cage[])Host.get(board, "cages");
        byte[][] cageIds = (byte[][])Host.get(board, "cageIds");
        for (int i = 0; i < 81; i++) {
            // Adding each cell's digit to its cage gives the sums a player would type on the
            // painted board.
            cages[cageIds[i / 9][i % 9]].valueSum += solution[i / 9][i % 9];
        }
        byte[][] solved = new byte[9][9];
        // 0 places only what the rules force
        assertEquals(1, new SudokuSolver().solve(solved, cageIds, cages, ((Integer)Host.get(board, "cageCount")).intValue(), 0));
        assertArrayEquals(solution, solved);
    }
}
