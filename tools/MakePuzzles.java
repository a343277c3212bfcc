import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

/**
 * Makes the killer puzzle files puzzle.0 (Easy), puzzle.1 (Medium) and puzzle.2 (Hard) with the
 * game's own classes: 500 puzzles a file, 81 bytes a puzzle, each cell's solution digit in the
 * high nibble and its region id in the low nibble.
 *
 * Run from the project's root after a build:
 *   javac -cp target/classes -d target/tools tools/MakePuzzles.java
 *   java -cp target/classes:target/tools MakePuzzles src/main/resources [LEVEL...]
 */
public class MakePuzzles {
    // Smallest and largest cage that each level grows; most single cells come from a cage that
    // found no free neighbour.
    static final int[][] cageSizes = { { 1, 3 }, { 2, 3 }, { 2, 4 } };

    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        PrintStream log = System.out;
        // the solver reports its hints on standard output
        System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
        // With only the folder given, all three levels are made; args[0] is the folder either way,
        // so levels start at index 1.
        String[] levels = (args.length > 1) ? args : new String[] { args[0], "0", "1", "2" };
        for (int arg = 1; arg < levels.length; arg++) {
            int level = Integer.parseInt(levels[arg]);
            FileOutputStream out = new FileOutputStream(args[0] + "/puzzle." + level);
            // Only written puzzles count, so timed-out and rejected attempts are retried until 500
            // are in the file.
            for (int made = 0; made < 500; ) {
                // Some boards take the solver minutes: an attempt gets two seconds, and a new
                // generator and solver, since a stopped one may be left half-way.
                final int current = level;
                final byte[][] puzzle = new byte[1][];
                Thread attempt = new Thread() {
                    public void run() {
                        puzzle[0] = make(new SudokuSolver2(), new SudokuSolver(), current);
                    }
                };
                attempt.start();
                attempt.join(2000);
                if (attempt.isAlive()) {
                    attempt.stop();
                } else if (puzzle[0] != null) {
                    out.write(puzzle[0]);
                    made++;
                }
            }
            out.close();
            log.println("puzzle." + level + " done");
        }
    }

    static byte[] make(SudokuSolver2 generator, SudokuSolver solver, int level) {
        byte[][] grid = new byte[9][9];
        // Retry until the generator reports a filled grid.
        while (generator.solveCandidates(grid, 1, null) == 0)
            ;
        byte[][] cageIds = new byte[9][9];
        boolean[][] taken = new boolean[9][9];
        Cage[] cages = new Cage[60];
        int cageCount = 0;
        for (int cell = 0; cell < 81; cell++) {
            int row = cell / 9, col = cell % 9;
            if (taken[row][col]) {
                continue;
            }
            // A board needing more than the 60 cage slots is dropped.
            if (cageCount == 60) {
                return null;
            }
            Cage cage = cages[cageCount] = new Cage(grid, cageIds, cageCount);
            cageCount++;
            cage.place(row, col);
            taken[row][col] = true;
            // The target size is inclusive: level 2 draws 2 + nextInt(3), giving 2 to 4.
            int size = cageSizes[level][0] + random.nextInt(cageSizes[level][1] - cageSizes[level][0] + 1);
            // Growth stops early when grow finds no neighbour, so a cage can stay at a single
            // cell.
            while (cage.cellCount < size && grow(cage, grid, taken))
                ;
        }
        for (int i = cageCount; i < 60; i++) {
            // Unused slots get empty cages, so solve can copy all 60 and a cell count of 0 marks
            // the end of the used cages.
            cages[i] = new Cage(grid, new byte[9][9], i);
        }
        byte[][] regionIds = new byte[9][9];
        if (!SudokuSolver.fillBoard(cages, regionIds)) {
            return null;
        }
        byte[][] solution = new byte[9][9];
        // Only boards whose cages allow exactly one solution are kept.
        if (solve(solver, solution, cageIds, cages, cageCount, 2) != 1) {
            return null;
        }
        byte[] puzzle = new byte[81];
        for (int i = 0; i < 81; i++) {
            // Digit in the high nibble and region in the low: 7 in region 4 is 0x74.
            puzzle[i] = (byte)((grid[i / 9][i % 9] << 4) | regionIds[i / 9][i % 9]);
        }
        return puzzle;
    }

    /** Adds a random free neighbour whose digit the cage lacks; false when there is none. */
    static boolean grow(Cage cage, byte[][] grid, boolean[][] taken) {
        // A cell next to two cage cells is listed twice and so is more likely to be picked.
        int[] options = new int[36];
        int n = 0;
        for (int i = 0; i < cage.cellCount; i++) {
            int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
            for (int s = 0; s < 4; s++) {
                int row = cage.placedRows[i] + steps[s][0], col = cage.placedCols[i] + steps[s][1];
                if (row >= 0 && row < 9 && col >= 0 && col < 9 && !taken[row][col]) {
                    options[n++] = row * 9 + col;
                }
            }
        }
        while (n > 0) {
            int pick = random.nextInt(n);
            int row = options[pick] / 9, col = options[pick] % 9;
            // When place refuses the cell, the last option is moved into its slot and the list
            // shrinks, so each entry is tried at most once.
            if (cage.place(row, col)) {
                taken[row][col] = true;
                return true;
            }
            options[pick] = options[--n];
        }
        return false;
    }

    static int solve(SudokuSolver solver, byte[][] board, byte[][] cageIds, Cage[] cages, int count, int type) {
        // The solver works on copies, so the cages passed in are never handed to it.
        Cage[] copies = new Cage[60];
        for (int i = 0; i < 60; i++) {
            copies[i] = new Cage(null, null, 0);
            copies[i].copyFrom(cages[i]);
        }
        return solver.solve(board, cageIds, copies, count, type);
    }
}
