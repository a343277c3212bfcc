/**
 * A killer cage: its cells and their sum, with the candidate tables for cage sums.
 */
public final class Cage {
    /** Pre-computed candidates: candidateTable[cells][sum] = bit mask. */
    public static short[][] candidateTable = new short[10][50];
    /** Box-aware candidates for small sub-grids. */
    public static short[][][] boxCandidateTable = new short[6][6][50];

    // Fills candidateTable and boxCandidateTable; must be called before any lookup.
    public static void initTables()
    {
        // These locals are shared by every phase below: cells first indexes single-cell sums and
        // later the cage size, and corner holds first a difference and then a mask.
        int cells; int sum; int digit; int corner; int bit; int bitSub;
        int row; int column; int inBox; int excess;

        // Initialize with invalid marker
        for (row = 0; row < 10; row++) {
            for (column = 0; column < 50; column++) {
                // Every cell count and sum starts at -1, so any combination not assigned below
                // keeps -1. boxCandidateTable gets no such fill, and its unassigned entries stay
                // at the Java default 0.
                candidateTable[row][column] = -1;
            }
        }

        // One cell: sum = bit value
        for (cells = 1; cells <= 9; cells++) {
            // The loop variable here runs over sums 1 to 9, not cell counts. A one-cell cage of
            // sum s gets bitValues[s], and the box table stores the same value under size 1,
            // position 1.
            candidateTable[1][cells] = CandidateBits.bitValues[cells];
            boxCandidateTable[1][1][cells] = CandidateBits.bitValues[cells];
        }

        // Two cells (sums 3-17)
        candidateTable[2][3] = CandidateBits.toBitmask(12);
        // Only sums 3 to 17 are filled for two cells, so every other two-cell sum keeps the -1
        // marker from the first loop.
        candidateTable[2][4] = CandidateBits.toBitmask(13);
        candidateTable[2][5] = CandidateBits.lowMasks[5];
        candidateTable[2][6] = CandidateBits.toBitmask(1245);
        candidateTable[2][7] = CandidateBits.lowMasks[7];
        candidateTable[2][8] = CandidateBits.toBitmask(123567);
        candidateTable[2][9] = CandidateBits.lowMasks[9];
        candidateTable[2][10] = CandidateBits.toBitmask(12346789);
        candidateTable[2][11] = CandidateBits.toBitmask(23456789);
        candidateTable[2][12] = CandidateBits.toBitmask(345789);
        candidateTable[2][13] = CandidateBits.toBitmask(456789);
        candidateTable[2][14] = CandidateBits.toBitmask(5689);
        candidateTable[2][15] = CandidateBits.toBitmask(6789);
        candidateTable[2][16] = CandidateBits.toBitmask(79);
        candidateTable[2][17] = CandidateBits.toBitmask(89);

        // Three cells (sums 6-24)
        candidateTable[3][6] = CandidateBits.toBitmask(123);
        candidateTable[3][7] = CandidateBits.toBitmask(124);
        candidateTable[3][8] = CandidateBits.lowMasks[6];
        candidateTable[3][9] = CandidateBits.lowMasks[7];
        candidateTable[3][10] = CandidateBits.lowMasks[8];
        candidateTable[3][11] = CandidateBits.lowMasks[9];
        // Sums 12 through 18 all map to allBits; only the low end 6 to 11 and the high end 19 to
        // 24 get narrower masks.
        candidateTable[3][12] = CandidateBits.allBits;
        candidateTable[3][13] = CandidateBits.allBits;
        candidateTable[3][14] = CandidateBits.allBits;
        candidateTable[3][15] = CandidateBits.allBits;
        candidateTable[3][16] = CandidateBits.allBits;
        candidateTable[3][17] = CandidateBits.allBits;
        candidateTable[3][18] = CandidateBits.allBits;
        // From 19 to 22 the highMasks index is sum minus 18: for example, 19 reads index 1 and 22
        // reads index 4.
        candidateTable[3][19] = CandidateBits.highMasks[1];
        candidateTable[3][20] = CandidateBits.highMasks[2];
        candidateTable[3][21] = CandidateBits.highMasks[3];
        candidateTable[3][22] = CandidateBits.highMasks[4];
        candidateTable[3][23] = CandidateBits.toBitmask(689);
        candidateTable[3][24] = CandidateBits.toBitmask(789);

        // Four cells (sums 10-30)
        candidateTable[4][10] = CandidateBits.lowMasks[5];
        // For four cells the lowMasks index is sum minus 5 (10 reads 5, 14 reads 9), and the
        // highMasks index is sum minus 25 (26 reads 1, 30 reads 5).
        candidateTable[4][11] = CandidateBits.toBitmask(1235);
        candidateTable[4][12] = CandidateBits.lowMasks[7];
        candidateTable[4][13] = CandidateBits.lowMasks[8];
        candidateTable[4][14] = CandidateBits.lowMasks[9];
        candidateTable[4][15] = CandidateBits.allBits;
        candidateTable[4][16] = CandidateBits.allBits;
        candidateTable[4][17] = CandidateBits.allBits;
        candidateTable[4][18] = CandidateBits.allBits;
        candidateTable[4][19] = CandidateBits.allBits;
        candidateTable[4][20] = CandidateBits.allBits;
        candidateTable[4][21] = CandidateBits.allBits;
        candidateTable[4][22] = CandidateBits.allBits;
        candidateTable[4][23] = CandidateBits.allBits;
        candidateTable[4][24] = CandidateBits.allBits;
        candidateTable[4][25] = CandidateBits.allBits;
        candidateTable[4][26] = CandidateBits.highMasks[1];
        candidateTable[4][27] = CandidateBits.highMasks[2];
        candidateTable[4][28] = CandidateBits.highMasks[3];
        candidateTable[4][29] = CandidateBits.toBitmask(5789);
        candidateTable[4][30] = CandidateBits.highMasks[5];

        // Five cells (sums 15-35)
        candidateTable[5][15] = CandidateBits.lowMasks[6];
        // For five cells the lowMasks index is sum minus 9 (15 reads 6, 18 reads 9), and the
        // highMasks index is sum minus 31 (32 reads 1, 35 reads 4).
        candidateTable[5][16] = CandidateBits.toBitmask(12346);
        candidateTable[5][17] = CandidateBits.lowMasks[8];
        candidateTable[5][18] = CandidateBits.lowMasks[9];
        candidateTable[5][19] = CandidateBits.allBits;
        candidateTable[5][20] = CandidateBits.allBits;
        candidateTable[5][21] = CandidateBits.allBits;
        candidateTable[5][22] = CandidateBits.allBits;
        candidateTable[5][23] = CandidateBits.allBits;
        candidateTable[5][24] = CandidateBits.allBits;
        candidateTable[5][25] = CandidateBits.allBits;
        candidateTable[5][26] = CandidateBits.allBits;
        candidateTable[5][27] = CandidateBits.allBits;
        candidateTable[5][28] = CandidateBits.allBits;
        candidateTable[5][29] = CandidateBits.allBits;
        candidateTable[5][30] = CandidateBits.allBits;
        candidateTable[5][31] = CandidateBits.allBits;
        candidateTable[5][32] = CandidateBits.highMasks[1];
        candidateTable[5][33] = CandidateBits.highMasks[2];
        candidateTable[5][34] = CandidateBits.toBitmask(46789);
        candidateTable[5][35] = CandidateBits.highMasks[4];

        // Six cells (sums 21-39) - all possible
        for (sum = 21; sum <= 39; sum++) {
            // The bounds are the sums of the smallest and largest distinct digits. For six cells
            // that is 1+2+...+6 = 21 and 4+5+...+9 = 39. Seven cells give 28 to 42, eight give 36
            // to 44, and nine give only 45.
            candidateTable[6][sum] = CandidateBits.allBits;
        }

        // Seven cells (sums 28-42) - all possible
        for (sum = 28; sum <= 42; sum++) {
            candidateTable[7][sum] = CandidateBits.allBits;
        }

        // Eight cells (sums 36-44) - all possible
        for (sum = 36; sum <= 44; sum++) {
            candidateTable[8][sum] = CandidateBits.allBits;
        }

        // Nine cells (sum 45)
        for (sum = 45; sum <= 45; sum++) {
            // This loop runs exactly once and writes only sum 45.
            candidateTable[9][sum] = CandidateBits.allBits;
        }

        // Build box-aware table for cells 2-5
        for (cells = 2; cells <= 5; cells++) {
            // Only sizes 2 to 5 get box entries. For each size, digit runs from 1 to cells, and
            // sum covers every total from cells to cells*9, including totals that candidateTable
            // marks -1.
            for (digit = 1; digit <= cells; digit++) {
                for (sum = cells; sum <= cells * 9; sum++) {
                    if (digit == cells) {
                        // When digit equals cells, the entry is a straight copy of the plain
                        // table, so a -1 there is copied too.
                        boxCandidateTable[cells][digit][sum] = candidateTable[cells][sum];
                    } else {
                        // Largest sum the remaining cells can hold
                        inBox = cells - digit;
                        // The upper bound works out to (cells-1)*9 when digit is 1, and
                        // (cells-digit+1)*9 plus the extra terms below otherwise. For example,
                        // cells 4 and digit 2 give 3*9 = 27 with nothing added.
                        bit = (inBox + 1) * 9;
                        if (digit == 1) {
                            bit -= 9;
                        } else {
                            // bitSub simplifies to digit-2, and the loop adds 8, 7, ... that many
                            // times. Cells 4 and digit 3 give 18+8 = 26; cells 5 and digit 4 give
                            // 18+8+7 = 33.
                            if ((bitSub = cells - (cells - digit + 1) - 1) > 0) {
                                for (row = 0; row < bitSub; row++) {
                                    bit += 9 - (row + 1);
                                }
                            }
                        }

                        // A difference of 1 or less keeps every digit, 2 to 10 selects
                        // highMasks[corner-1], and anything larger marks the entry -1. For
                        // example, with bit 26 a sum of 30 gives corner 4 and reads highMasks[3].
                        if ((corner = sum - bit) <= 1) {
                            corner = CandidateBits.allBits;
                        } else if (corner <= 10) {
                            corner = CandidateBits.highMasks[corner - 1];
                        } else {
                            // The continue skips the lower-bound step, so the -1 is never masked
                            // or overwritten to -2.
                            boxCandidateTable[cells][digit][sum] = -1;
                            continue;
                        }
                        // The mask is stored now so the lower-bound step below can clear bits from
                        // it in place.
                        boxCandidateTable[cells][digit][sum] = (short) corner;

                        // Smallest sum the remaining cells can hold
                        inBox = cells - digit;
                        // When digit is 1, inBox stays cells-1 and becomes the bound directly.
                        // Otherwise it is raised by one and then by 2, 3, ... digit-2 times. Cells
                        // 4 and digit 3 give 2+2 = 4; cells 5 and digit 4 give 2+2+3 = 7.
                        if (inBox + 1 != cells) {
                            inBox = inBox + 1;
                            if ((bitSub = cells - (cells - digit + 1) - 1) > 0) {
                                for (row = 0; row < bitSub; row++) {
                                    inBox += row + 2;
                                }
                            }
                        }
                        bit = inBox;

                        // An excess below 1 replaces the mask with -2. An excess of 1 to 8 clears
                        // the highMasks[excess] bits, and 9 or more leaves the mask as it is.
                        // Cells 4, digit 3, sum 10: corner is 10-26 = -16, giving allBits; excess
                        // is 10-4 = 6, so highMasks[6] is cleared.
                        if ((excess = sum - bit) < 1) {
                            boxCandidateTable[cells][digit][sum] = -2;
                        } else if (excess < 9) {
                            boxCandidateTable[cells][digit][sum] &= ~CandidateBits.highMasks[excess];
                        }
                    }
                }
            }
        }
    }

    // --- Fields ---
    int cellCount;
    /**
     * Written into the marks grid at every cell that place accepts.
     */
    private int fillValue;
    /**
     * Grid of cell digits, read by place and by every sum method. A value of 0 counts as an empty
     * cell: it never clashes as a duplicate, and it makes a region's total unknown.
     */
    private byte[][] values;
    /**
     * Grid that place writes fillValue into. The array is shared with whoever built this object.
     */
    private byte[][] marks;
    /**
     * placedRows and placedCols are parallel: entry i is the row and column of the i-th placed
     * cell. Only the first cellCount entries are meaningful, and the capacity of 9 matches the
     * limit in place.
     */
    int[] placedRows = new int[9];
    int[] placedCols = new int[9];
    /**
     * Sum of the grid values read at the moment each cell was placed. Later edits to the values
     * grid do not change it, although the sum methods read current values.
     */
    int valueSum;
    /**
     * pendingSum and pendingCount track trial values added by accumulate and removed by retract.
     * lookupCandidates subtracts both, and place and copyFrom reset both to 0.
     */
    private int pendingSum;
    private int pendingCount;
    /**
     * Per-row, per-column and per-box tallies of placed cells. place increments them, and the box
     * index comes from SudokuSolver.boxOf.
     */
    private int[] rowCounts = new int[9];
    private int[] colCounts = new int[9];
    private int[] boxCounts = new int[9];

    /**
     * Creates an empty sub-board over the given value and mark grids.
     * */
    public Cage(byte[][] values, byte[][] marks, int fillValue) {
        // Both grids are kept by reference, so marks written by place land in the caller's array
        // and are seen by any Cage filled through copyFrom.
        this.values = values;
        this.marks = marks;
        this.fillValue = fillValue;
        cellCount = 0;
        valueSum = 0;
        pendingCount = 0;
    }

    /**
     * Adds a pending value; returns false if the pending sum can no longer match valueSum.
     * */
    final boolean accumulate(int value) {
        // The sum and count grow before either check, so a false result still leaves the value
        // counted, and the caller has to retract it either way. With valueSum 10 and cellCount 3,
        // values 4 and 5 pass (9), and then 2 fails at 11.
        pendingSum += value;
        pendingCount++;
        if (pendingSum > valueSum) {
            return false;
        }
        // Exact equality is demanded only once every cell has a pending value. Until then, only
        // overshooting fails.
        if (pendingCount == cellCount && pendingSum != valueSum) {
            return false;
        }
        return true;
    }

    /**
     * Reverses a previous accumulate.
     * */
    final void retract(int value) {
        // No bounds check is made, so the value must equal the one passed to a matching
        // accumulate, or the pending totals drift.
        pendingSum -= value;
        pendingCount--;
    }

    /**
     * Adds the cell at (xPos, yPos) to the sub-board; returns false on a duplicate digit or a full sub-board.
     * */
    final boolean place(int xPos, int yPos) {
        int containerOf;

        // Duplicate digit check
        for (containerOf = 0; containerOf < cellCount; containerOf++) {
            // Empty cells (value 0) never count as duplicates. On a clash the method returns
            // before touching any state.
            if (values[placedRows[containerOf]][placedCols[containerOf]] == values[xPos][yPos]
                    && values[xPos][yPos] != 0) {
                return false;
            }
        }

        // Sub-board full
        if (cellCount >= 9) {
            // Both rejections happen before any field or grid is written, so a false return leaves
            // everything unchanged.
            return false;
        }

        // The new coordinates go at index cellCount before it is incremented, which keeps the
        // parallel arrays dense.
        placedRows[cellCount] = xPos;
        placedCols[cellCount] = yPos;
        marks[xPos][yPos] = (byte) fillValue;
        cellCount++;
        // The digit present right now is added. A cell placed while empty contributes 0 to
        // valueSum.
        valueSum += values[xPos][yPos];
        rowCounts[xPos]++;
        colCounts[yPos]++;
        boxCounts[SudokuSolver.boxOf(xPos, yPos)]++;
        // Pending totals are cleared because cellCount just changed. Old values would otherwise
        // skew the indices that lookupCandidates computes.
        pendingCount = 0;
        pendingSum = 0;
        return true;
    }

    /**
     * Returns true if (xPos, yPos) is already in the sub-board.
     * */
    final boolean isPlaced(int xPos, int yPos) {
        // Rows and columns are matched as a pair, so two cells in the same row but different
        // columns are told apart.
        for (int containerID = 0; containerID < cellCount; containerID++) {
            if (placedRows[containerID] == xPos && placedCols[containerID] == yPos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the precomputed candidate mask for the remaining cells and sum.
     * */
    final short lookupCandidates() {
        // The row is the cells still without a pending value, and the column is the sum they still
        // need. For example, 3 cells summing to 15 with one pending 6 read [2][9]. A pendingSum
        // above valueSum gives a negative column and throws ArrayIndexOutOfBoundsException.
        return candidateTable[cellCount - pendingCount][valueSum - pendingSum];
    }

    /**
     * Returns the smallest row among placed cells.
     * */
    final int firstRow() {
        // The first test takes any smaller row; the second, within the current row, takes any
        // larger column. For cells (2,5), (1,3), (1,7) this ends at row 1, column 7. With no cells
        // it returns 100.
        int minX = 100, minY = -100; for (int containerID = 0; containerID < cellCount; containerID++) { if (placedRows[containerID] < minX) { minX = placedRows[containerID]; minY = placedCols[containerID]; } if (placedRows[containerID] == minX && placedCols[containerID] > minY) { minX = placedRows[containerID]; minY = placedCols[containerID]; } } return minX;
    }

    /**
     * Returns the column paired with the smallest row among placed cells.
     * */
    final int firstCol() {
        // This is the same scan as firstRow but returns minY, which is the largest column within
        // the smallest row, not the first one met. With no cells it returns -100.
        int minX = 100, minY = -100; for (int containerID = 0; containerID < cellCount; containerID++) { if (placedRows[containerID] < minX) { minX = placedRows[containerID]; minY = placedCols[containerID]; } if (placedRows[containerID] == minX && placedCols[containerID] > minY) { minX = placedRows[containerID]; minY = placedCols[containerID]; } } return minY;
    }

    /**
     * Returns the value sum scoped to the box, or 0 if it cannot be determined.
     * Cells inside the box are added to cellSet.
     * */
    final int sumForBox(int targetBox, CellSet cellSet) {
        // The flags mean: allInside is 1 while every cell is inside the box, anyInside is 1 once
        // any cell is inside, insideKnown and outsideKnown drop to 0 when an empty cell is seen
        // inside or outside.
        int allInside = 1, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0, currentID;
        // A return of 0 here means the same as any other undetermined result, so callers cannot
        // tell an empty cage from an unknown sum.
        if (cellCount <= 0) {
            return 0;
        }
        // Each cell is classed as inside or outside the box. Its current value goes to that side's
        // sum, and a 0 value clears that side's known flag.
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) != targetBox) {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        // The total is recoverable only if the cage lies wholly in the box, or if one side of the
        // split has no empty cells.
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            return 0;
        }
        // cellSet is written only after both early returns, so a 0 result from those checks leaves
        // it untouched.
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetBox) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        // Cage sum 15 with an empty cell inside, and 6 and 3 outside: the inside is unknown but
        // the outside is known, so the result is 15-9 = 6.
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            return insideSum;
        } else if (outsideKnown == 1) {
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value sum scoped to the given boxes, or 0 if it cannot be determined.
     * Marks each inside cell's position in constraintSum and adds it to cellSet.
     * */
    final int sumForBoxes(int[] targetBoxes, short[] constraintSum, CellSet cellSet) {
        // This follows the single-box method, except a cell counts as inside if its box matches
        // any entry of targetBoxes.
        int currentID, targetID, inTarget, allInside = 1, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            inTarget = 0;
            // The scan does not stop at the first match, and inTarget only records whether some
            // entry matched.
            for (targetID = 0; targetID < targetBoxes.length; targetID++) {
                if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetBoxes[targetID]) {
                    inTarget = 1;
                }
            }
            if (inTarget == 0) {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            inTarget = 0;
            for (targetID = 0; targetID < targetBoxes.length; targetID++) {
                if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetBoxes[targetID]) {
                    // Each matching target slot gets the bit for the cell's position within its
                    // box, taken from bitValues at boxCellIndex+1. constraintSum needs at least
                    // targetBoxes.length entries.
                    constraintSum[targetID] |= CandidateBits.bitValues[SudokuSolver.boxCellIndex(placedRows[currentID], placedCols[currentID]) + 1];
                    inTarget = 1;
                }
            }
            // The flag makes each inside cell go into cellSet once, even when it matches several
            // target entries.
            if (inTarget == 1) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            return insideSum;
        } else if (outsideKnown == 1) {
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value sum scoped to the row, or 0 if it cannot be determined.
     * Cells in the row are added to cellSet.
     * */
    final int sumForRow(int targetRow, CellSet cellSet) {
        // This is the same split as the box method, with "inside" meaning the cell's row equals
        // targetRow.
        int currentID, allInside = 1, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedRows[currentID] != targetRow) {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        // With cells on both sides of the row and an empty cell on each side, neither part of
        // valueSum can be isolated.
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedRows[currentID] == targetRow) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            // When all in-row cells are filled, their current values are summed directly rather
            // than derived from valueSum.
            return insideSum;
        } else if (outsideKnown == 1) {
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value sum scoped to the column, or 0 if it cannot be determined.
     * Cells in the column are added to cellSet.
     * */
    final int sumForCol(int targetCol, CellSet cellSet) {
        // This is the same split again, with "inside" meaning the cell's column equals targetCol.
        int allInside = 1, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0, currentID;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedCols[currentID] != targetCol) {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        // With cells on both sides of the column and an empty cell on each side, neither part of
        // valueSum can be isolated.
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedCols[currentID] == targetCol) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            return insideSum;
        } else if (outsideKnown == 1) {
            // When the in-column part has an empty cell, the outside cells are all filled, so
            // their values are subtracted from valueSum.
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value sum scoped to rowCount rows starting at minTargetRow, or 0 if it cannot be determined.
     * Cells in the range are added to cellSet.
     * */
    final int sumForRowRange(int minTargetRow, int rowCount, CellSet cellSet) {
        int allInside = 1, currentID, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The range is inclusive: minTargetRow 3 with rowCount 3 covers rows 3, 4 and 5. A
            // rowCount of 0 covers nothing, so the method returns 0.
            if (placedRows[currentID] >= minTargetRow && placedRows[currentID] <= minTargetRow + rowCount - 1) {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            // With cells on both sides of the row range and an empty cell on each side, neither
            // part of valueSum can be isolated.
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedRows[currentID] >= minTargetRow && placedRows[currentID] <= minTargetRow + rowCount
                    - 1) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            return insideSum;
        } else if (outsideKnown == 1) {
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns the value sum scoped to colCount columns starting at startTargetCol, or 0 if it cannot be determined.
     * Cells in the range are added to cellSet.
     * */
    final int sumForColRange(int startTargetCol, int colCount, CellSet cellSet) {
        int currentID, allInside = 1, anyInside = 0, insideKnown = 1, outsideKnown = 1, outsideSum = 0, insideSum = 0;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The column range is inclusive in the same way: startTargetCol 6 with colCount 3
            // covers columns 6 to 8.
            if (placedCols[currentID] >= startTargetCol && placedCols[currentID] <= startTargetCol + colCount - 1) {
                anyInside = 1;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    insideKnown = 0;
                }
                insideSum += values[placedRows[currentID]][placedCols[currentID]];
            } else {
                allInside = 0;
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    outsideKnown = 0;
                }
                outsideSum += values[placedRows[currentID]][placedCols[currentID]];
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        if (allInside == 0 && insideKnown == 0 && outsideKnown == 0) {
            // With cells on both sides of the column range and an empty cell on each side, neither
            // part of valueSum can be isolated.
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (placedCols[currentID] >= startTargetCol && placedCols[currentID] <= startTargetCol + colCount
                    - 1) {
                cellSet.addCell(placedRows[currentID], placedCols[currentID]);
            }
        }
        if (allInside == 1) {
            return valueSum;
        } else if (insideKnown == 1) {
            return insideSum;
        } else if (outsideKnown == 1) {
            return valueSum - outsideSum;
        } else {
            return 0;
        }
    }

    /**
     * Returns valueSum minus the known values outside the box, or 0 if no cell is in the box.
     * Empty cells outside the box are added to cellSet.
     * */
    final short remainingForBox(int targetID, CellSet cellSet) {
        // Unlike the sum methods, this one never gives up on empty cells. It subtracts what is
        // known outside the box and reports the empty outside cells instead.
        short outsideSum = 0;
        int anyInside = 0;
        int currentID;
        if (cellCount <= 0) {
            return 0;
        }
        // This first pass only checks that some cell is in the box. A cage that misses the box
        // returns 0, as an empty cage does.
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetID) {
                anyInside = 1;
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) != targetID) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    // Empty outside cells are recorded by a 1-based linear index: row 2, column 4
                    // becomes 2*9+4+1 = 23. Filled outside cells go into the subtracted sum
                    // instead.
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        // With cage sum 20, one filled outside cell of 7 and one empty outside cell, this returns
        // 13, and the empty cell is in cellSet.
        return (short) (valueSum - outsideSum);
    }

    /**
     * Returns valueSum minus the known values outside the given boxes, or 0 if no cell is in them.
     * Empty cells outside the boxes are added to cellSet.
     * */
    final short remainingForBoxes(int[] targetIDs, CellSet cellSet) {
        int anyInside = 0;
        short outsideSum = 0;
        int currentID, targetID, outsideTargets;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // A cell is inside if its box matches any target entry. This first pass only checks
            // presence.
            for (targetID = 0; targetID < targetIDs.length; targetID++) {
                if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetIDs[targetID]) {
                    anyInside = 1;
                }
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // outsideTargets stays 1 only when no target entry matches the cell's box.
            outsideTargets = 1;
            for (targetID = 0; targetID < targetIDs.length; targetID++) {
                if (SudokuSolver.boxOf(placedRows[currentID], placedCols[currentID]) == targetIDs[targetID]) {
                    outsideTargets = 0;
                }
            }
            if (outsideTargets == 1) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        // The result is cast to short and carries the same 0 ambiguity as the single-box version.
        return (short) (valueSum - outsideSum);
    }

    /**
     * Returns valueSum minus the known values outside the row, or 0 if no cell is in the row.
     * Empty cells outside the row are added to cellSet.
     * */
    final short remainingForRow(int targetXPos, CellSet cellSet) {
        int anyInside = 0;
        short outsideSum = 0;
        int currentID;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The cage must touch targetXPos, or the method returns 0 without touching cellSet.
            if (placedRows[currentID] == targetXPos) {
                anyInside = 1;
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // Every cell outside the row is either recorded in cellSet when empty, or subtracted
            // from valueSum when filled.
            if (placedRows[currentID] != targetXPos) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        return (short) (valueSum - outsideSum);
    }

    /**
     * Returns valueSum minus the known values outside the row range, or 0 if no cell is in it.
     * Empty cells outside the range are added to cellSet.
     * */
    final short remainingForRowRange(int minTargetXPos, int rowCount, CellSet cellSet) {
        int anyInside = 0;
        short outsideSum = 0;
        int currentID;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The inclusive range is minTargetXPos to minTargetXPos+rowCount-1, matching
            // sumForRowRange.
            if (placedRows[currentID] >= minTargetXPos && placedRows[currentID] <= minTargetXPos + rowCount - 1) {
                anyInside = 1;
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // This is the exact complement of the range test above, so each cell falls on one side
            // only.
            if (placedRows[currentID] < minTargetXPos || placedRows[currentID] > minTargetXPos + rowCount - 1) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        return (short) (valueSum - outsideSum);
    }

    /**
     * Returns valueSum minus the known values outside the column range, or 0 if no cell is in it.
     * Empty cells outside the range are added to cellSet.
     * */
    final short remainingForColRange(int minTargetYPos, int colCount, CellSet cellSet) {
        int anyInside = 0;
        short outsideSum = 0;
        int currentID;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The inclusive range is minTargetYPos to minTargetYPos+colCount-1, matching
            // sumForColRange.
            if (placedCols[currentID] >= minTargetYPos && placedCols[currentID] <= minTargetYPos + colCount - 1) {
                anyInside = 1;
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // This is the exact complement of the range test above, so each cell falls on one side
            // only.
            if (placedCols[currentID] < minTargetYPos || placedCols[currentID] > minTargetYPos + colCount - 1) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        return (short) (valueSum - outsideSum);
    }

    /**
     * Returns valueSum minus the known values outside the column, or 0 if no cell is in the column.
     * Empty cells outside the column are added to cellSet.
     * */
    final short remainingForCol(int targetYPos, CellSet cellSet) {
        int anyInside = 0;
        short outsideSum = 0;
        int currentID;
        if (cellCount <= 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // The cage must touch targetYPos, or the method returns 0 without touching cellSet.
            if (placedCols[currentID] == targetYPos) {
                anyInside = 1;
            }
        }
        if (anyInside == 0) {
            return 0;
        }
        for (currentID = 0; currentID < cellCount; currentID++) {
            // Every cell outside the column is either recorded in cellSet when empty, or
            // subtracted from valueSum when filled.
            if (placedCols[currentID] != targetYPos) {
                if (values[placedRows[currentID]][placedCols[currentID]] == 0) {
                    cellSet.addIndex(placedRows[currentID] * 9 + placedCols[currentID] + 1);
                } else {
                    outsideSum += values[placedRows[currentID]][placedCols[currentID]];
                }
            }
        }
        return (short) (valueSum - outsideSum);
    }

    /**
     * Copies the target's board, placed cells and sums into this sub-board and clears pending state.
     * */
    final void copyFrom(Cage target) {
        // The grids are shared with the target rather than duplicated, so marks written later
        // through either object reach the same arrays.
        values = target.values;
        marks = target.marks;
        fillValue = target.fillValue;
        cellCount = target.cellCount;
        valueSum = target.valueSum;
        // Coordinates go into this object's own arrays. Entries beyond cellCount keep their
        // earlier contents, but every loop stops at cellCount.
        for (int containerID = 0; containerID < cellCount; containerID++) {
            placedRows[containerID] = target.placedRows[containerID];
            placedCols[containerID] = target.placedCols[containerID];
        }
        // Pending totals start fresh, so any trial values on the target are not carried over.
        pendingSum = 0;
        pendingCount = 0;
    }
}
