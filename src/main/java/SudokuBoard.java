import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main Board class for sudoku, including the painting routine, game
 * logic, and control logic for the puzzle.
 */
public final class SudokuBoard {

    // background colors for the killer regions, indexed by region id
    private static int[] colorPalette = { 0xffffcc, 0xccff99, 0xffff99, 0xccccff,
            0xff99cc, 0xffcc66, 0xccffff, 0x6699ff, 0x9966ff, 0xccff33 };

    // Size of the screen
    private int viewWidth;
    private int viewHeight;

    /**
     * The top left (x, y) of the main board and the size of the visible
     * (and active) part
     */
    private int originX, originY, boardPixels;

    /** gridSize should always be 9 for sudoku */
    private int gridSize;

    /**
     * The size of the individual grid cells
     */
    private int cellSize;

    /**
     * The location of the current choice or selection
     */
    private int cursorCol, cursorRow;

    /**
     * A solver object to call
     */
    private SudokuSolver solver;

    /**
     * The puzzle generator
     */
    private SudokuSolver2 generator;

    /**
     * Virtual cages used during loading and generation
     */
    private Cage[] cages = new Cage[60];

    /**
     * The grid the user places numbers in
     */
    private byte[][] userGrid;

    /** The solution grid to compare user entries to */
    private byte[][] solutionGrid;

    /** The given grid for non-killer puzzles (Numbers placed by the generator as clues) */
    private byte[][] givenGrid;

    /** Killer Table IDs representing cages */
    private byte[][] cageIds;

    /** region ids used by modifying the cages when loading or before the cages are built */
    private byte[][] regionIds;

    /** The virtual candidate board */
    private CandidateBits candidates;

    /** Killer puzzle flag */
    public boolean killerMode;

    /** all my images ready to be blitted */
    private Image[] digitImages;

    public int state; // 0 = normal, 1 = candidate mode, 2 - FINISHED, 3 - custom, 4 - waiting or solved

    /** result of the last solve, selects the message shown in state 4 */
    private int statusCode;

    /**
     * The time so the user can be scored
     */
    private long nowSeconds;

    /** the time the puzzle was shown */
    private long startSeconds;

    /** the puzzle elapsed time */
    private long elapsedSeconds;

    /**
     * Basic flag if the state of the board that the solver needs
     * to check after it's most recent solve for the current puzzle
     */
    public boolean dirty;

    /**
     * A flag that indicates how the puzzle was generated or created
     */
    public int type;

    /**
     * A way to change the cage painting method
     */
    public int cageStyle;

    /** How many cages were built for this puzzle */
    private int cageCount;

    /** The last region id entered while painting regions */
    private int lastRegionId = 0;

    /** three fonts */
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** which fonts we are using right now */
    private Font currentFont;

    /**
     * Setup the full View
     */
    SudokuBoard(int width, int height) {

        dirty = false;
        solver = new SudokuSolver();
        generator = new SudokuSolver2();

        userGrid = new byte[9][9];
        solutionGrid = new byte[9][9];
        givenGrid = new byte[9][9];
        cageIds = new byte[9][9];
        regionIds = new byte[9][9];
        digitImages = new Image[20];

        candidates = new CandidateBits();
        viewWidth = width;
        viewHeight = height;

        int colorVariant;
        for (colorVariant = 0; (colorVariant < 10); colorVariant++) {
            loadDigitImage(0, colorVariant);
            loadDigitImage(1, colorVariant);
        }

        cageStyle = 0;
    }

    /**
     * Flood fills all 4-way adjacent cells holding the same value as the
     * start cell into the given cage. Visited cells are marked with -1.
     *
     * @param data the pattern to search against for valid cages
     * @param row the row to start on
     * @param col the col to start on
     * @param cage a hollow board to place cells into
     */
    private void floodCage(byte[][] data, // pattern to search
                           int row, // row to start on
                           int col, // col to start on
                           Cage cage
    ) {
        // The start cell's value defines the region; every cell reached is overwritten with -1, so
        // the same cell is never visited twice and the recursion ends.
        int fillId = data[row][col];

        // fill this in
        data[row][col] = -1;
        // Recursion depth can reach the size of the region, up to 81 cells for a board holding one
        // value.
        cage.place(row, col);

        // do a recursive 4-way fill of the matching neighbours
        if (row > 0) {
            if (data[row - 1][col] == fillId) {
                floodCage(data, row - 1, col, cage);
            }
        }
        if (row < 8) {
            if (data[row + 1][col] == fillId) {
                floodCage(data, row + 1, col, cage);
            }
        }
        if (col > 0) {
            if (data[row][col - 1] == fillId) {
                floodCage(data, row, col - 1, cage);
            }
        }
        if (col < 8) {
            if (data[row][col + 1] == fillId) {
                floodCage(data, row, col + 1, cage);
            }
        }
    }

    private void loadDigitImage(int imgSet, int number) {
        String imgPrefix = "";

        imgPrefix += imgSet;

        try {
            int index = 10 * imgSet + number;
            imgPrefix += number;
            digitImages[index] = Image
                                 .createImage("/" + imgPrefix + ".png");
        } catch (IOException ex) {
            System.out.println("ex + " + imgPrefix);
            return; // we can continue, just omit our label from the screen
        }
    }

    /**
     * Convert the board to a byte array so it can be saved
     *
     * @return byte array containing the full serialization of the board.
     */
    final byte[] serialize() {
        // Save layout of 328 bytes: 0..80 packed solution/user nibbles, 81..242 two bytes of
        // candidate bits per cell, 243..323 cage ids, 324..327 elapsed time. loadState reads the
        // same offsets, so the two must change together.
        byte[] r = new byte[328];
        int index, col;

        for (index = 0; index < 9; index++) {
            for (col = 0; col < 9; col++) {

                // two nibbles, anyone know a cleaner encoding ?
                r[(9 * index) + col] = solutionGrid[index][col];
                // Solution digit goes in the high nibble and user digit in the low nibble; both
                // are 0..9, so e.g. solution 7 and user 3 give 0x73.
                r[(9 * index) + col] <<= 4;
                r[(9 * index) + col] |= userGrid[index][col];
            }
        }

        for (index = 0; index < 9; index++) {
            for (col = 0; col < 9; col++) {

                // one short is good
                r[81 + (((9 * index) + col) << 1)] = (byte)candidates.candidates[index][col];
                // High byte of the candidate bits; bit 0 carries the extra candidate that
                // loadState restores with addCandidate(i, j, 9), and bit 1 is reused below as the
                // given flag.
                r[81 + (((9 * index) + col) << 1) + 1] = (byte)(candidates.candidates[index][col] >> 8);

                // mark the given cells of non-killer puzzles
                if (!killerMode && (givenGrid[index][col] != 0)) {
                    // Bit 1 of the high candidate byte marks a given; loadState copies the
                    // solution digit back into givenGrid for such cells instead of storing the
                    // given separately.
                    r[81 + (((9 * index) + col) << 1) + 1] |= 2;
                }

                // one byte is good
                r[243 + (9 * index) + col] = cageIds[index][col];
            }
        }

        // killer flag and puzzle type are packed into byte 82
        if (killerMode) {
            // Byte 82 is also the high candidate byte of cell (0,0), so the killer flag (bit 2)
            // and type+1 (bits 4..7) share it with that cell's candidate bits 0 and 1.
            r[82] |= 4;
        }
        // type is stored as type+1 so that type -1 (a playable custom puzzle) encodes as 0;
        // loadState subtracts 1 again. A type above 6 would push into the sign bit of the byte.
        r[82] |= ((type + 1) << 4);
        // Adds the time since startSeconds to elapsedSeconds before writing it, so the saved time
        // includes the current session.
        updateElapsed();
        GameBoard.writeTime(r, 324, (int)elapsedSeconds);

        return r;
    }

    /**
     * Recursively grows a cage over the 4-way adjacent cells that share the
     * start cell's value in the table and are still available in the cell set.
     *
     * @param cage the cage being grown
     * @param table reference table for matching cells in the current region
     * @param row the row to probe around
     * @param col the col to probe around
     * @param cells the cells that are not yet part of a cage
     * @return true if every cell could be placed in the cage, false otherwise
     */
    private boolean extendCage(Cage cage, byte [][] table, int row, int col, CellSet cells) {

        boolean valid = true;

        // do a recursive 4-way fill of the matching neighbours
        if (row > 0) {
            // the neighbour must be in the same region and still available
            if ((table[row][col] == table[row - 1][col]) &&
                cells.getFlag(row - 1, col)) {
                // The neighbour is taken out of the available set before recursing, so the cell
                // is not claimed twice.
                cells.removeCell(row - 1, col);
                if (!cage.place(row - 1, col)) {
                    valid = false;
                }
                // The fill keeps going after a failed place so every connected cell of the region
                // is still removed from the set; only the result reports the failure.
                valid &= extendCage(cage, table, row - 1, col, cells);
            }
        }
        if (col > 0) {
            if ((table[row][col] == table[row][col - 1]) &&
                cells.getFlag(row, col - 1)) {
                cells.removeCell(row, col - 1);
                if (!cage.place(row, col - 1)) {
                    valid = false;
                }
                valid &= extendCage(cage, table, row, col - 1, cells);
            }
        }
        if (row < 8) {
            if ((table[row][col] == table[row + 1][col]) &&
                cells.getFlag(row + 1, col)) {
                cells.removeCell(row + 1, col);
                if (!cage.place(row + 1, col)) {
                    valid = false;
                }
                valid &= extendCage(cage, table, row + 1, col, cells);
            }
        }
        if (col < 8) {
            if ((table[row][col] == table[row][col + 1]) &&
                cells.getFlag(row, col + 1)) {
                cells.removeCell(row, col + 1);
                if (!cage.place(row, col + 1)) {
                    valid = false;
                }
                valid &= extendCage(cage, table, row, col + 1, cells);
            }
        }
        return valid;
    }

    /**
     * Converts the puzzle's regionIds into cages. Algorithm finds all cages
     * using a flood fill from randomly chosen cells. Sets the puzzle type
     * to 1 (sum entry) on success.
     *
     * @return false if the cages could not be built, true otherwise
     */
    public final boolean buildCages() {
        // Used to track possible matches for the current cage
        CellSet cells = new CellSet(81);
        int i;

        // initially we track all regions available
        for (i = 0; i < 60; i++)
            cages[i] = new Cage(userGrid, cageIds, i);
        // cageIds is cleared because the new cages write their ids into it while cells are placed.
        SudokuSolver.clearBoard(cageIds);

        cells.fillAll(true);

        int cellid, cageNum = 0, row, col;
        cageCount = 0;
        while (cells.getCount() > 0) {

            // Indices from the set are taken as 1-based, hence the decrement before splitting into
            // row and column; e.g. index 14 becomes cell 13, row 1, col 4.
            cellid = cells.randomSetIndex();
            cells.removeIndex(cellid);
            cellid--;
            row = cellid / 9;
            col = cellid % 9;

            // commit to this position for the cage, if one of the 60 is left
            if (cageNum < 60) {
                cages[cageNum].place(row, col);
            }

            // grow the cage over the rest of its region; stop if that fails or no cage is left
            if (cageNum == 60 || !extendCage(cages[cageNum], regionIds, row, col, cells)) {
                // On failure the region ids are copied back into cageIds so the partially built
                // cage table is dropped, and state 4 with status -1 shows "Invalid Board".
                SudokuSolver.copyBoard(cageIds, regionIds);
                state = 4;
                statusCode = -1;
                return false;
            }
            cageNum++;
        }
        cageCount = cageNum;
        // Type 1 switches handleKey and paint into sum entry for the cages just built.
        type = 1;

        return true;
    }

    /**
     * Sets the puzzle type back to 0 (region editing).
     *
     * @return always true
     */
    public final boolean setEditMode() {
        type = 0;
        return true;
    }

    /**
     * Method gets the Board implementations state. The state is
     * one of: <pre>
     *   0 normal usage
     *   1 candidate/pencil usage
     *   2 final state, the solution is now revealed
     *   3 custom
     *   4 waiting or solved </pre>
     */
    public final int getState() {
        return state;
    }

    /**
     * Solves the custom puzzle entered by the user.
     *
     * @return the solver's result, or -1 if the board is invalid
     */
    public final int solve() {
        // Custom killer puzzles need their cages built (type 1) before solving; status 3 asks the
        // user to fill in the sums.
        if (killerMode && (type == 0)) {            
            statusCode = 3;
            state = 4;
            
            return -1;
        }

        if (killerMode) {
            int r, i, j;
            int total = 0;

            // check the value sums of the cages to make sure that every
            // cage has a sum
            Cage[] solverCages = new Cage[60];

            for (i = 0; i < 9; i++) {
                for (j = 0; j < 9; j++) {
                    // Any cell whose cage has no sum rejects the board with status 4, so a cage
                    // left at 0 can never reach the solver.
                    if (cages[cageIds[i][j]].valueSum == 0) {
                        state = 4;
                        statusCode = 4;
                        return -1;
                    }
                }
            }

            // add up all cage sums and copy the cages for the solver
            for (i = 0; i < 60; i++) {
                total += cages[i].valueSum;
                // The solver gets copies because it consumes the cages it is given; the originals
                // keep the user's sums.
                solverCages[i] = new Cage(null, null, 0);
                solverCages[i].copyFrom(cages[i]);
            }

            // The nine rows each add up to 45, so all cage sums together must be 9 * 45 = 405.
            if (total != 405) {
                state = 4;
                statusCode = 5;
                return -1;
            }

            // The last argument is the number of solutions to look for: 2 tells whether the
            // solution is unique, 1 fills in the single solution.
            try {
                r = solver.solve(solutionGrid, cageIds, solverCages, cageCount, 2);
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Sums that add up to 405 but disagree within a house lead the solver's sum
                // tables past their ends: such a board has no solution.
                r = 0;
            }
            if (r == 1) { // unique: solve again to fill in the solution
                for (i = 0; i < 60; i++) {
                    solverCages[i].copyFrom(cages[i]);
                }
                solver.solve(solutionGrid, cageIds, solverCages, cageCount, 1);
            }

            // prepare for killer mode given regions
            type = 2;
            for (i = 0; i < 9; i++) {
                for (j = 0; j < 9; j++) {
                    userGrid[i][j] = solutionGrid[i][j];
                }
            }

            statusCode = r;
            // Any result above 2 is shown as "No unique solution" in paint.
            if (statusCode > 2) {
                statusCode = 2;
            }
            if (r != 1) {
                state = 4;
            }
            return r;
        } else {
            int r = 0, i, j;

            // check the given grid for overlaps and whatnot
            for (i = 0; (i < 9); i++) {
                for (j = 0; (j < 9); j++) {
                    if ((givenGrid[i][j] != 0)
                            && (!SudokuSolver2.canPlace(givenGrid, i, j, givenGrid[i][j], null))) {
                        r = -1;
                        break;
                    }
                }
            }

            // still good
            if (r != -1) {
                // we take given - the real puzzle grid - as input
                SudokuSolver2.copyGrid(solutionGrid, givenGrid);

                // Search for up to two solutions first; only a unique result is solved a second
                // time, starting again from the givens.
                r = generator.solveCandidates(solutionGrid, 2, null);
                if (r == 1) { // unique: solve again to fill in the solution
                    SudokuSolver2.copyGrid(solutionGrid, givenGrid);
                    r = generator.solveCandidates(solutionGrid, 1, null);
                }

                // prepare for given mode
                for (i = 0; i < 9; i++) {
                    for (j = 0; j < 9; j++) {
                        if (givenGrid[i][j] == 0) {
                            userGrid[i][j] = solutionGrid[i][j];
                        }
                    }
                }
            }

            statusCode = r;
            if (statusCode > 2) {
                statusCode = 2;
            }
            // Anything but a unique solution leaves the board in state 4 so paint shows the
            // matching message.
            if (r != 1) {
                state = 4;
            }
            return r;
        }
    }

    /**
     * Method finishes the solve
     */
    public final void finishSolve() {
        int r;

        // grab the status
        r = solve();
        System.out.println("sols = " + r);

        if (r == 1) {

            // the custom puzzle becomes a playable one
            type = -1;
            elapsedSeconds = 0;
            state = 0;

            // the board is now reset
            startSeconds = System.currentTimeMillis() / 1000;
            dirty = false;
        }

        // clear the user entries and candidates
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                userGrid[i][j] = 0;
                candidates.candidates[i][j] = 0;
            }
        }
    }

    /** Accessor for the game time
     *
     * @return the elapsed time, or -1 if it is not positive.
     */
    public final long getElapsedTime() {
        // A time of zero or less is reported as -1.
        if (elapsedSeconds <= 0) {
            return -1;
        } else {
            return elapsedSeconds;
        }
    }

    /**
     * Set up a whole new game. Method resets gameboard and builds the board.
     */
    public final void newPuzzle(SudokuCanvas canvas, int level, boolean killer) {

        // a single pixel border and the rectangle at least the minimal size
        int cs1, cs2 = viewWidth / 9;
        // The cell size is the smaller of width/9 and height/9, so the square board fits the
        // screen and is centered; e.g. 176x208 gives 19 px cells, a 171 px board and origin (2,
        // 18).
        cs1 = viewHeight / 9;
        gridSize = 9;
        cellSize = cs2;
        if (cs1 < cellSize) {
            cellSize = cs1;
        }
        boardPixels = cellSize * gridSize;
        originX = (viewWidth - boardPixels) / 2;
        originY = (viewHeight - boardPixels) / 2;

        // location of the cursor
        cursorRow = 0;
        cursorCol = 0;

        // empty the puzzle board
        clear();

        killerMode = killer;

        type = level;
        if (!killer) {
            // Killer levels keep type 0..2 while normal levels are stored as 3 and up, so type
            // tells which generator made the puzzle.
            type += 3; // map back to normal
        }

        SudokuSolver.clearBoard(givenGrid);
        SudokuSolver.clearBoard(cageIds);
        SudokuSolver.clearBoard(solutionGrid);

        // may take a while
        if (!killer) {
            if (level == 0) {
                generator.generateBitboard(solutionGrid, givenGrid, 33, false);
            } else if (level == 1) {
                generator.generateFast(solutionGrid, givenGrid, 5, false);
            } else {
                generator.generate(solutionGrid, givenGrid, false);
            }
        } else { // killer puzzle
            // read a random packed puzzle from the resource for this level
            byte[][] data = new byte[9][9];
            // Each killer resource file holds 500 puzzles of 81 bytes, one byte per cell, and one
            // is picked at random.
            int puzzleIndex = SudokuSolver.randomBelow(500);
            String resourceName = "puzzle." + level;
            try {
                InputStream in = getClass().getResourceAsStream(resourceName);
                if (in != null) {
                    // skip and read may pass fewer bytes than asked, so every row up to the
                    // chosen puzzle's last is read whole; the last nine rows stay in data.
                    DataInputStream din = new DataInputStream(in);
                    for (int row = 0; row < 9 * (puzzleIndex + 1); row++) {
                        din.readFully(data[row % 9]);
                    }
                    in.close();
                } else {
                    System.out.println("Could not load data");
                }
            } catch (IOException ex) {
                System.out.println("Could not load data");
            }

            SudokuSolver.clearBoard(userGrid);
            SudokuSolver.clearBoard(solutionGrid);
            SudokuSolver.clearBoard(givenGrid);
            SudokuSolver.clearBoard(cageIds);
            SudokuSolver.clearBoard(regionIds);

            // low nibble is the region id, high nibble the solution digit
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    // Each cell byte packs the region id in the low nibble and the solution digit
                    // in the high nibble.
                    regionIds[i][j] = (byte)(data[i][j] & 0xf);
                    // The shift is signed, but the & 0xf keeps only the four digit bits.
                    data[i][j] >>= 4;
                    solutionGrid[i][j] = (byte)(data[i][j] & 0xf);
                }
            }
            for (int i = 0; i < 60; i++) {
                cages[i] = new Cage(solutionGrid, cageIds, i);
            }

            // flood fill every region into its own cage
            SudokuSolver.copyBoard(data, regionIds);
            int cageNum = 0;
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    // Every cell not yet reached starts a new cage, so each connected region
                    // becomes exactly one cage.
                    if (data[i][j] != -1) {
                        floodCage(data, i, j, cages[cageNum]);
                        cageNum++;
                    }
                }
            }
        }

        // The largest font that fits the cell with 2 px to spare is chosen; loadState and
        // startEmpty check without the margin.
        if (cellSize > (largeFont.getHeight() + 2)) {
            currentFont = largeFont;
        } else if (cellSize > (mediumFont.getHeight() + 2)) {
            currentFont = mediumFont;
        } else {
            currentFont = smallFont;
        }

        // sets the state (a simple assignment) -- will be set to 0, probably not solved
        startSeconds = System.currentTimeMillis() / 1000;
        state = 0;

        candidatesPerCell();
        dirty = false;
        elapsedSeconds = 0;
        // The board itself is ready, and the canvas goes into its own state 1 to show it.
        canvas.state = SudokuCanvas.STATE_GAME;
        canvas.repaint();
    }

    /**
     * Loads the gameboard from data produced by serialize().
     */
    public final void loadState(byte[] data) {

        // a single pixel border and the rectangle at least the minimal size
        int cs1, cs2 = viewWidth / 9;
        cs1 = viewHeight / 9;
        gridSize = 9;
        cellSize = cs2;
        if (cs1 < cellSize) {
            cellSize = cs1;
        }
        boardPixels = cellSize * gridSize;
        originX = (viewWidth - boardPixels) / 2;
        originY = (viewHeight - boardPixels) / 2;

        // location of the cursor
        cursorRow = 0;
        cursorCol = 0;

        if (cellSize > largeFont.getHeight()) {
            currentFont = largeFont;
        } else if (cellSize > mediumFont.getHeight()) {
            currentFont = mediumFont;
        } else {
            currentFont = smallFont;
        }

        // empty the puzzle board
        SudokuSolver.clearBoard(userGrid);
        SudokuSolver.clearBoard(solutionGrid);
        SudokuSolver.clearBoard(cageIds);
        SudokuSolver.clearBoard(regionIds);

        int i, j;
        for (i = 0; i < 9; i++) {
            for (j = 0; j < 9; j++) {

                // two nibbles, anyone know a cleaner encoding ?
                userGrid[i][j] = (byte)(data[9 * i + j] & 0xf);
                data[9 * i + j] >>= 4;
                solutionGrid[i][j] = (byte)(data[9 * i + j] & 0xf);
            }
        }
        for (i = 0; i < 9; i++) {
            for (j = 0; j < 9; j++) {
                // The low candidate byte is restored directly; the high byte only brings back bit
                // 0 as candidate 9 and bit 1 as the given flag.
                candidates.candidates[i][j] = (short)(data[81 + (((9 * i) + j) << 1)] & 0xff);

                if ((data[81 + (((9 * i) + j) << 1) + 1] & 1) != 0) {
                    candidates.addCandidate(i, j, 9);
                }

                if ((data[81 + (((9 * i) + j) << 1) + 1] & 2) != 0) {
                    givenGrid[i][j] = solutionGrid[i][j];
                } else {
                    givenGrid[i][j] = 0;
                }
                cageIds[i][j] = data[243 + (9 * i) + j];
            }
        }

        // Byte 82 also holds candidate bits of cell (0,0); only bit 2 and the high nibble are read
        // here as flags.
        if ((data[82] & 4) != 0) {
            killerMode = true;
        } else {
            killerMode = false;
        }
        type = (data[82] >> 4) - 1;

        // create the cages before filling them
        for (i = 0; i < 60; i++) {
            cages[i] = new Cage(solutionGrid, cageIds, i);
        }

        // rebuild the cages from the saved cage ids
        if (killerMode) {
            for (i = 0; i < 9; i++) {
                for (j = 0; j < 9; j++) {
                    cages[cageIds[i][j]].place(i, j);
                }
            }

            // initialize the region ids
            SudokuSolver.fillBoard(cages, regionIds);
        }

        // The saved time replaces whatever the field held.
        elapsedSeconds = GameBoard.readTime(data, 324);

        state = 0;
        candidatesPerCell();

        dirty = false;
        startSeconds = System.currentTimeMillis() / 1000;
    }

    /**
     * This is basically the "Edit Mode" for the user, sets up an empty screen
     */
    public final void startEmpty(boolean killer) {

        // a single pixel border and the rectangle at least the minimal size
        int cs1, cs2 = viewWidth / 9;
        cs1 = viewHeight / 9;
        gridSize = 9;
        cellSize = cs2;
        if (cs1 < cellSize) {
            cellSize = cs1;
        }
        boardPixels = cellSize * gridSize;
        originX = (viewWidth - boardPixels) / 2;
        originY = (viewHeight - boardPixels) / 2;

        // location of the cursor
        cursorRow = 0;
        cursorCol = 0;

        killerMode = killer;

        if (cellSize > largeFont.getHeight()) {
            currentFont = largeFont;
        } else if (cellSize > mediumFont.getHeight()) {
            currentFont = mediumFont;
        } else {
            currentFont = smallFont;
        }

        // go to edit mode
        state = 4;

        // empty the puzzle board
        clear();

        SudokuSolver.clearBoard(cageIds);
        SudokuSolver.clearBoard(regionIds);

        dirty = false;

        statusCode = -2;
        type = 0;
    }

    /** Simple tracker to facilitate time tracking */
    private void updateElapsed() {
        nowSeconds = System.currentTimeMillis() / 1000;

        // The difference is added to elapsedSeconds and startSeconds moves on, so the next call
        // adds only the time since this one.
        elapsedSeconds += (nowSeconds - startSeconds);
        startSeconds = nowSeconds;
    }

    /** Reveals the whole solution */
    public final void showSolution() {
        state = 2;     
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                candidates.candidates[i][j] = 0;
                if (givenGrid[i][j] == 0) {
                    userGrid[i][j] = solutionGrid[i][j];
                }
            }
        }
        type = -1;
    }

    /**
     * Reveals the solution of the cell under the current position
     */
    public final void clearCell() {
        // The grid is indexed [cursorCol][cursorRow] here and in handleKey, while painting uses
        // cellX(i) and cellY(j), so the first index is always the screen column.
        if (givenGrid[cursorCol][cursorRow] == 0) {
            userGrid[cursorCol][cursorRow] = solutionGrid[cursorCol][cursorRow];
            candidates.candidates[cursorCol][cursorRow] = 0;
        }

        type = -1;
    }

    public final void paint(Graphics g) {
        // In state 4 only the status message is drawn; a status with no case draws nothing.
        if (state == 4) {
            if ((statusCode == -2) && !killerMode) {
                Screens
                .drawHelp(g, "Place numbers on the", "board and have the solver", "find a solution");
                return;
            } else if ((statusCode == -2) && killerMode) {
                Screens
                .drawHelp(g, "Color the boxes to form the", "cages then fill in the sums", "for each cage");
                return;
            } else if (statusCode == -1) {
                Screens.drawMessage(g, "Invalid Board");
                return;
            } else if (statusCode == 0) {
                Screens.drawMessage(g, "No solution found");
                return;
            } else if (statusCode == 2) {
                Screens.drawMessage(g, "No unique solution");
                return;
            } else if (statusCode == 3) {
                Screens.drawMessage(g, "Invalid Board", "Fill in the sums first");
                return;
            } else if (statusCode == 4) {
                Screens.drawMessage(g, "Invalid Board", "Some cages have some of 0");
                return;
            } else if (statusCode == 5) {
                Screens.drawMessage(g, "No unique solution", "Sums do not add up to 405");
                return;
            }
            return;
        }

        // fill the background and the board area
        Screens.fillArea(g, 0xFFFF66, 0, 0, viewWidth, viewHeight);
        Screens.fillArea(g, 0xFFFFFF, originX, originY, boardPixels,
                         boardPixels);

        // While a custom killer puzzle is being entered, the regions are shown as colored cells,
        // with their sums once cages exist, instead of the normal board.
        if (killerMode && (state == 3) && (type < 2)) {
            int i, j;

            // full color  mode
            for (i = 0; i < gridSize; i++) {
                for (j = 0; j < gridSize; j++) {
                    // Region ids index a palette of 10 colors, so only the digits 0..9 can be used
                    // as ids.
                    g.setColor(colorPalette[regionIds[i][j]]);
                    g.fillRect(cellX(i) + 1, cellY(j) + 1, cellSize - 2, cellSize - 2);
                }
            }

            if (type != 0) { // sum entry
                g.setColor(0x000000);
                g.setFont(smallFont);

                int yDrawPosition = (cellSize - smallFont.getHeight()) / 2;

                for (i = 0; i < gridSize; i++) {
                    for (j = 0; j < gridSize; j++) {
                        g.drawString("" + cages[cageIds[i][j]].valueSum,
                                     cellX(i) + (cellSize / 2),
                                     cellY(j) + yDrawPosition, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

            drawGrid(g);

            // show the cursor as well
            drawCursor(g);
            return;
        }

        // displays the given as constants
        if (!killerMode) {
            drawGivens(g);
        }

        // draw the cages of a killer puzzle
        if (killerMode) {
            if (cageStyle == 0) {
                drawCageBorders(g);
            } else {
                drawCageFills(g);
            }
        }

        drawCandidates(g);

        if (killerMode) {
            drawCageSums(g);
        }

        drawUserDigits(g);

        // draw the grid atop
        drawGrid(g);

        // show the cursor as well
        drawCursor(g);
    }

    private void drawCursor(Graphics g) {
        // yellow normally, red in candidate mode
        int cursorColor = 0xffff00;
        if (state == 1) {
            cursorColor = 0xff0000;
        }

        g.setColor(cursorColor);
        g.drawRect(cellX(cursorCol), cellY(cursorRow), cellSize, cellSize);
        g.drawRect(cellX(cursorCol) + 1, cellY(cursorRow) + 1,
                   cellSize - 2, cellSize - 2);
    }

    private void drawGrid(Graphics g) {

        // draw the black grid bold lines
        g.setColor(0x000000);
        for (int i = 0; i <= gridSize; i += 3) {
            g.drawLine(originX + 1, originY + (i * cellSize) + 1,
                       originX + (cellSize * gridSize),
                       originY + (i * cellSize) + 1);
            g.drawLine(originX + (i * cellSize) + 1, originY,
                       originX + (i * cellSize) + 1,
                       originY + (cellSize * gridSize));
        }

        // final border
        g.drawLine(originX, originY + (cellSize * gridSize),
                   originX + (cellSize * gridSize),
                   originY + (cellSize * gridSize));
        g.drawLine(originX + (cellSize * gridSize), originY,
                   originX + (cellSize * gridSize),
                   originY + (cellSize * gridSize));

        // draw the black grid
        g.setColor(0x000000);

        int ii;
        for (ii = 0; ii <= gridSize; ii++) {
            g.drawLine(originX, originY + (ii * cellSize),
                       originX + (cellSize * gridSize), originY + (ii * cellSize));
            g.drawLine(originX + (ii * cellSize), originY,
                       originX + (ii * cellSize), originY + (cellSize * gridSize));
        }
    }

    /**
     * Draws the cages as filled cells colored by their region
     */
    private void drawCageFills(Graphics g) {

        // draw the cage placed cells
        int i = 0;
        // The do/while assumes cage 0 exists; after that the inner loop skips unused cage slots up
        // to 60.
        do {
            g.setColor(0xff0000);

            // draw each cell in the cage individually
            for (int cell = 0; cell < cages[i].cellCount; cell++) {

                int rr = cages[i].placedRows[cell];
                int cc = cages[i].placedCols[cell];
                g.setColor(colorPalette[regionIds[rr][cc]]);
                g.fillRect(cellX(rr), cellY(cc), cellSize,
                           cellSize);
            }

            do {
                i++;
            }
            while ((i < 60) && (cages[i].cellCount == 0));
        }
        while (i < 60);
    }

    /** draws the cage marks around each cage grouped by the cage id */
    private void drawCageBorders(Graphics g) {
        int i = 0;

        // dotted lines for the cage borders
        g.setStrokeStyle(Graphics.DOTTED);

        // The inset of the border lines from the cell edge grows with the cell: 3 px, 4 px above
        // 21 px, 5 px above 24 px.
        int br = 3; // larger on a bigger size board

        if (cellSize > 24) {
            br = 5;
        } else if (cellSize > 21) {
            br = 4;
        }

        // every side of every cell gets a border line unless the
        // neighbour on that side belongs to the same cage
        do {
            g.setColor(0xff0000);
            for (int cell = 0; cell < cages[i].cellCount; cell++) {
                int rr = cages[i].placedRows[cell];
                int cc = cages[i].placedCols[cell];

                // the line is extended towards neighbours in the same cage
                // so the borders of adjacent cells join up
                if (!cages[i].isPlaced(rr - 1, cc)) {
                    int starter = br, ender = br;
                    if (cages[i].isPlaced(rr, cc - 1)) {
                        // Where the neighbour is in the same cage the line runs past the cell edge
                        // by br, so it meets the neighbour's line and the border looks continuous.
                        starter = -br;
                    }
                    if (cages[i].isPlaced(rr, cc + 1)) {
                        ender = -br;
                    }
                    g.drawLine(cellX(rr) + br, cellY(cc) + starter,
                               cellX(rr) + br, cellY(cc) + (cellSize - ender));
                }
                if (!cages[i].isPlaced(rr + 1, cc)) {
                    int starter = br, ender = br;
                    if (cages[i].isPlaced(rr, cc - 1)) {
                        starter = -br;
                    }
                    if (cages[i].isPlaced(rr, cc + 1)) {
                        ender = -br;
                    }
                    g.drawLine(cellX(rr) + cellSize - br, cellY(cc) + starter,
                               cellX(rr) + cellSize - br, cellY(cc) +
                               (cellSize - ender));
                }
                if (!cages[i].isPlaced(rr, cc - 1)) {
                    int starter = br, ender = br;
                    if (cages[i].isPlaced(rr - 1, cc)) {
                        starter = -br;
                    }
                    if (cages[i].isPlaced(rr + 1, cc)) {
                        ender = -br;
                    }
                    g.drawLine(cellX(rr) + starter, cellY(cc) + br,
                               cellX(rr) + (cellSize - ender), cellY(cc) + br);
                }
                if (!cages[i].isPlaced(rr, cc + 1)) {
                    int starter = br, ender = br;
                    if (cages[i].isPlaced(rr - 1, cc)) {
                        starter = -br;
                    }
                    if (cages[i].isPlaced(rr + 1, cc)) {
                        ender = -br;
                    }
                    g.drawLine(cellX(rr) + starter, cellY(cc) + cellSize - br,
                               cellX(rr) + (cellSize - ender), cellY(cc) +
                               cellSize - br);
                }
            }

            do {
                i++;
            }
            while ((i < 60) && (cages[i].cellCount == 0));
        }
        while (i < 60);

        // reset for next frame
        g.setStrokeStyle(Graphics.SOLID);
    }

    private void drawCageSums(Graphics g) {

        // draw the sum of every cage
        int i = 0;
        do {

            // the cage value goes in the bottom left of the cage's first cell
            int rr = cages[i].firstRow();
            int cc = cages[i].firstCol();
            // Cage sums use digit image set 0; drawCandidates uses set 1.
            drawDigitSprite(g, 0, cages[i].valueSum,
                            cellX(rr) + 1, cellY(cc) + cellSize - 1, Graphics.BOTTOM | Graphics.LEFT);

            do {
                i++;
            }
            while ((i < 60) && (cages[i].cellCount == 0));
        }
        while (i < 60);
    }

    /**
     * Draws a one or two digit number using the digit images instead of a
     * font.
     * <p>The kind parameter selects which image set is used</p>
     */
    private void drawDigitSprite(Graphics g, int kind, int number, int ox,
                                 int oy, int anchorStyle) {
        int z = 10 * kind;
        // Only one or two digits are drawn; a cage sum is at most 45.
        if (number > 9) {
            g.drawImage(digitImages[z + (number / 10)], ox, oy, anchorStyle);
            ox += digitImages[z + (number / 10)].getWidth();
        }
        g.drawImage(digitImages[z + (number % 10)], ox, oy, anchorStyle);
    }

    /**
     * Draws the digits entered by the user, centered in their cells.
     */
    private void drawUserDigits(Graphics g) {
        int yDrawPosition = (cellSize - currentFont.getHeight()) / 2;

        g.setFont(currentFont);
        g.setColor(0x000000);
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                if (userGrid[i][j] > 0) {
                    g.drawString("" + userGrid[i][j],
                                 cellX(i) + (cellSize / 2),
                                 cellY(j) + yDrawPosition, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Paints the given numbers of a non-killer puzzle, centered in their
     * cells.
     */
    private void drawGivens(Graphics g) {

        // still be careful with sizes
        int yDrawPosition = (cellSize - currentFont.getHeight()) / 2;
        int xDrawPosition;

        g.setFont(currentFont);

        g.setColor(0x3399FF);
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                if (givenGrid[i][j] > 0) {
                    xDrawPosition = (cellSize - currentFont.stringWidth("" + givenGrid[i][j])) / 2;

                    g.drawString("" + givenGrid[i][j], cellX(i) + xDrawPosition,
                                 cellY(j) + yDrawPosition, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** How many candidates fit into a cell with the current sizes */
    private int candidatesPerCell() {
        // Returns 2 for the small font or for cells less than twice a small text line high, and 4
        // otherwise.
        if (currentFont == smallFont) {
            return 2;
        }

        int minCellSize = smallFont.getHeight() + 2; // we need space for the candidates as well

        if ((minCellSize << 1) > cellSize) {
            return 2;
        }
        return 4;
    }

    /**
     * Draw up to four candidates in the corners of every cell that has
     * candidates.
     */
    private void drawCandidates(Graphics g) {

        g.setFont(smallFont);

        // we are showing candidates now
        g.setColor(0xff0000);

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {

                if (candidates.candidates[i][j] > 0) {
                    int cands = candidates.countCandidates(i, j);

                    // one candidate in each corner of the cell
                    if (cands > 0) {
                        drawDigitSprite(g, 1, candidates.nthCandidate(i, j, 0),
                                        cellX(i) + 2, cellY(j) + 2, Graphics.LEFT |
                                        Graphics.TOP);
                    }
                    if (cands > 1) {
                        drawDigitSprite(g, 1, candidates.nthCandidate(i, j, 1),
                                        cellX(i) + cellSize - 2, cellY(j) + 2,
                                        Graphics.RIGHT | Graphics.TOP);
                    }
                    if (cands > 2) {
                        drawDigitSprite(g, 1, candidates.nthCandidate(i, j, 2),
                                        cellX(i) + 2, cellY(j) + cellSize - 2, Graphics.BOTTOM
                                        | Graphics.LEFT);
                    }
                    if (cands > 3) {
                        drawDigitSprite(g, 1, candidates.nthCandidate(i, j, 3), cellX(i)
                                        + cellSize - 2, cellY(j) + cellSize - 2,
                                        Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
        }
    }

    private int cellX(int x) {
        return (originX + (cellSize * x));
    }

    private int cellY(int y) {
        return (originY + (cellSize * y));
    }

    private void moveColumn(int dx) {
        // Adding gridSize first keeps the value positive so moving left from 0 wraps to 8.
        cursorCol = (cursorCol + gridSize + dx) % gridSize;
    }

    private void moveRow(int dy) {
        cursorRow = (cursorRow + gridSize + dy) % gridSize;
    }

    /** Handles a key: enters the digit val (or -1 for none), performs the
     * game action in keycode, checks whether the puzzle is solved and
     * repaints the changed area.
     */
    public final void handleKey(Canvas canv, int keycode, int val) {
        boolean solved;
        int oldCol, oldRow;

        // Any key in state 4 only closes the message and enters state 3.
        if (state == 4) {
            state = 3;
            canv.repaint();
            return;
        }

        boolean candidatesNeeded = false;

        oldCol = cursorCol;
        oldRow = cursorRow;

        // Whether the old cell showed candidates is recorded before the key changes it, to decide
        // how large an area to repaint there.
        if ((userGrid[oldCol][oldRow] == 0) &&
            (candidates.candidates[oldCol][oldRow] != 0)) {
            candidatesNeeded = true;
        }

        // A given cell keeps its clue.
        if ((val > -1) && (givenGrid[cursorCol][cursorRow] == 0)) {
            if (state == 0) {
                // A digit replaces the cell's candidates; in candidate mode it toggles a candidate
                // and clears the digit instead.
                userGrid[cursorCol][cursorRow] = (byte)val;
                candidates.candidates[cursorCol][cursorRow] = 0;
            } else if (state == 1) {
                userGrid[cursorCol][cursorRow] = 0;
                candidates.toggleCandidate(cursorCol, cursorRow, val);
            }
        }

        // custom puzzles: givens, region ids or cage sums
        if ((val > -1) && (!killerMode) && (state == 3)) {
            userGrid[cursorCol][cursorRow] = 0;
            givenGrid[cursorCol][cursorRow] = (byte)val;
        } else if ((val > -1) && killerMode && (type == 0) && (state == 3)) {
            regionIds[cursorCol][cursorRow] = (byte)val;
            lastRegionId = val;
        } else if ((val > -1) && killerMode && (type == 1) && (state == 3)) {
            // Sum entry appends digits: 1 then 2 gives 12. A value above 45 starts over from the
            // last digit, so 4, 6 leaves 6.
            cages[cageIds[cursorCol][cursorRow]].valueSum = (cages[cageIds[cursorCol][cursorRow]].valueSum * 10) + val;
            if ((cages[cageIds[cursorCol][cursorRow]].valueSum > 45) || (cages[cageIds[cursorCol][cursorRow]].valueSum < 0)) {
                cages[cageIds[cursorCol][cursorRow]].valueSum = val;
            }
        }

        switch (keycode) {
        case Canvas.UP:
            moveRow(-1);
            break;
        case Canvas.LEFT:
            moveColumn(-1);
            break;
        case Canvas.RIGHT:
            moveColumn(+1);
            break;
        case Canvas.DOWN:
            moveRow(+1);
            break;

            // toggle pencil mode, or repaint the last region in custom mode
        case Canvas.FIRE:
        case Canvas.GAME_A:
        case Canvas.GAME_B:
        case Canvas.GAME_C:
            // Outside custom and finished states these keys switch between state 0 and 1 (normal
            // and candidate entry).
            if ((state != 3) && (state != 2)) {
                state++;
                state %= 2;
                break;
            }

            if ((state == 3) && killerMode && (type == 0)) {
                // In region painting the key repeats the last region id on the cursor cell.
                regionIds[cursorCol][cursorRow] = (byte)lastRegionId;
            }
            break;
        default:
            // Keys without a digit or game action return here and repaint nothing.
            if (val == -1) {
                return;
            }
            break;
        }

        solved = false;
        int r, s;

        // the puzzle can only be solved while it is being played
        if ((state != 2) && (state != 3) && (state != 4)) {
            solved = true;
            check:
            for (r = 0; r < 9; r++) {
                for (s = 0; (s < 9); s++) {
                    if (killerMode) {
                        if (solutionGrid[r][s] != userGrid[r][s]) {
                            solved = false;
                            break check;
                        }
                    } else {
                        if ((givenGrid[r][s] == 0) &&
                            (solutionGrid[r][s] != userGrid[r][s])) {
                            solved = false;
                            break check;
                        }
                    }
                }
            }
        }

        if (solved) {
            ((SudokuCanvas)canv).state = 6;
            canv.removeCommand(((SudokuCanvas)canv).midlet.solveCommand);
            ((SudokuCanvas)canv).gameBoard.onSolved();

            // updates the current puzzle elapsed time
            canv.repaint();
            // The time is updated after the solved handlers have run.
            updateElapsed();
        } else {

            if ((state == 3) && killerMode && (type == 1)) {
                canv.repaint();
            } else {
                boolean afterCandidatesNeeded;
                afterCandidatesNeeded = false;
                if ((userGrid[cursorCol][cursorRow] == 0) &&
                    (candidates.candidates[cursorCol][cursorRow] != 0)) {
                    afterCandidatesNeeded = true;
                }

                // candidates are drawn past the cell, so repaint a larger area
                if (afterCandidatesNeeded) {
                    // Candidates are drawn around the cell edges, so a 5x5 cell area is repainted.
                    canv.repaint(cellX(cursorCol) - (cellSize << 1),
                                 cellY(cursorRow) - (cellSize << 1),
                                 cellSize * 5, cellSize * 5);
                } else {
                    canv.repaint(cellX(cursorCol) - 2, cellY(cursorRow) - 2, cellSize +
                                 4, cellSize + 4);
                }

                // have to repaint the area on the screen where the cursor
                // used to be
                if ((oldCol != cursorCol) || (oldRow != cursorRow) ||
                    (candidatesNeeded != afterCandidatesNeeded)) {
                    if (candidatesNeeded) {
                        canv.repaint(cellX(oldCol) - cellSize,
                                     cellY(oldRow) - cellSize, cellSize * 3, cellSize * 3);

                    } else {
                        canv.repaint(cellX(oldCol) - 2, cellY(oldRow) - 2, cellSize +
                                     4, cellSize + 4);
                    }
                }
            }
        }
    }

    /** resets the played field not including any puzzle parameters */
    public final void clear() {
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                userGrid[i][j] = 0;
                candidates.candidates[i][j] = 0;

                // in custom mode also clear the givens
                if ((state == 3) || (state == 4)) {
                    // Givens and region ids are only cleared while a custom puzzle is being
                    // entered or waited on.
                    givenGrid[i][j] = 0;

                    // also take out the cage board
                    if (killerMode && (type == 0)) {
                        regionIds[i][j] = 0;
                    }
                }
            }
        }

        // while entering cage sums
        if (((state == 3) || (state == 4)) && killerMode && (type == 1)) {
            for (int i = 0; i < 60; i++) {
                cages[i].valueSum = 0;
            }
        }
    }
}
