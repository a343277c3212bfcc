/**
 * Builds Sudoku puzzles by filling an empty grid through randomized backtracking, then blanking
 * clues in random order while a solver still accepts the grid. Two solvers follow the same plan:
 * solveCandidates/searchSolutions keep candidates in CellSet objects, while
 * solveBitboards/searchBitboards keep them in CandidateBits masks and also propagate hidden and
 * naked singles after each guess. Both pick the empty cell with the fewest candidates, try its
 * digits at random, record every candidate they strike and restore it on backtracking. An optional
 * ref grid adds order constraints: orthogonally adjacent cells in one box must compare the way
 * their ref values do. The search state lives in fields (board, reference, type, candidates,
 * bitBoard and the scan counters), so each search must be started through solveCandidates or
 * solveBitboards, which set those fields first.
 */
public final class SudokuSolver2 {
	/**
	 * Per-box value bounds, indexed by the offset of a cell inside its box (see transposedIndex).
	 * They are filled by initBoxBounds and narrowed by compareCells.
	 */
	private int[] lowerBounds = new int[9], upperBounds = new int[9];
	/**
	 * Scratch state shared by all methods: curRow/curCol and scanI/scanJ serve as loop counters in
	 * the search, placement and bounds code, and bestCount holds a node's smallest candidate
	 * count, so values left in them after any such call carry no meaning.
	 */
	private int bestCount, curRow, curCol, scanI, scanJ;
	/**
	 * board is the caller's grid under search, written in place as digits are placed and cleared;
	 * reference is the comparison grid, or null when there are no order constraints.
	 */
	private byte[][] board, reference;
	/**
	 * Per-cell sets of the digits 1 to 9 still allowed; used only by the CellSet solver.
	 */
	private CellSet[][] candidates;
	/**
	 * Search mode: 0 gives up at any node whose best cell has more than one candidate, 1 stops at
	 * the first solution, 2 counts solutions up to two.
	 */
	private int type;

	/**
	 * A positive maxNodes caps the nodes searchBitboards may visit, counted in nodeCount; at the
	 * initial -1 there is no cap.
	 */
	private long maxNodes = -1, nodeCount;
	private CandidateBits bitBoard = new CandidateBits();

	public SudokuSolver2() {
		// Runs CandidateBits.init before any bitboard method here reads CandidateBits' static
		// members.
		CandidateBits.init();
	}

	/**
	 * Fills out with a random complete grid, copies it into ref, then blanks ref's clues in two
	 * random passes; out keeps the solution and ref ends as the puzzle.
	 */
	public final void generate(byte[][] out, byte[][] ref, boolean useThreads) {
		clearGrid(out);
		// Mode 1 returns on its first solution without undoing it, so once the loop ends out holds
		// a full grid.
		while (solveCandidates(out, 1, null) == 0)
			;
		copyGrid(ref, out);
		// first pass: drop every clue whose removal still leaves a solvable grid
		int cellsLeft = 81;
		byte[][] probe = new byte[9][9];
		CellSet order = new CellSet(81);
		order.fillAll(true);
		while (order.getCount() > 0) {
			// CellSet indices run from 1 to 81, so after the decrement idx 0 is cell (0,0) and idx
			// 40 is row 4, column 4.
			int idx = order.randomSetIndex();
			order.removeIndex(idx);
			idx--;
			int row = idx / 9;
			int col = idx % 9;
			// The solver writes into probe, so it is recopied from ref for each trial.
			copyGrid(probe, ref);
			probe[row][col] = 0;
			// Mode 0 succeeds only when the grid can be finished by single-candidate placements
			// alone.
			if (solveCandidates(probe, 0, null) > 0) {
				ref[row][col] = 0;
				cellsLeft--;
			}
			if (cellsLeft < 0)
				break;
		}
		// second pass: drop clues whose removal keeps exactly one solution
		byte[][] trial = new byte[9][9];
		CellSet trialOrder = new CellSet(81);
		trialOrder.fillAll(true);
		while (trialOrder.getCount() > 0) {
			int idx = trialOrder.randomSetIndex();
			trialOrder.removeIndex(idx);
			idx--;
			int row = idx / 9;
			int col = idx % 9;
			// Cells already blanked in the first pass are skipped.
			if (ref[row][col] != 0) {
				copyGrid(trial, ref);
				trial[row][col] = 0;
				// A result of 1 means the puzzle still has exactly one solution; mode 2 stops
				// counting at two.
				if (solveCandidates(trial, 2, null) == 1)
					ref[row][col] = 0;
			}
		}
	}

	/**
	 * Bitboard counterpart of generate with only the singles-solvable pass; a limit of 0 lets
	 * reduceClues try every cell.
	 */
	public final void generateFast(byte[][] out, byte[][] ref, int targetInstances, boolean useThreads) {
		clearGrid(out);
		while (solveBitboards(out, 1, null) == 0)
			;
		copyGrid(ref, out);
		reduceClues(ref, null, 0);
	}

	public final void generateBitboard(byte[][] out, byte[][] ref, int targetInstances, boolean useThreads) {
		clearGrid(out);
		while (solveBitboards(out, 1, null) == 0)
			;
		copyGrid(ref, out);
		// Stops once fewer than 33 clues remain; for example, after 49 removals 32 clues are left.
		reduceClues(ref, null, 33);
	}

	/**
	 * Builds fresh CellSet candidates for grid, applies its clues and, when ref is given, the
	 * per-box bounds, then runs searchSolutions in the given mode and returns its count.
	 */
	public final int solveCandidates(byte[][] grid, int mode, byte[][] ref) {
		this.candidates = new CellSet[9][9];
		// Setup removals are never undone, so placeValue records them in this throwaway set.
		CellSet flag = new CellSet(1);
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++) {
				candidates[j][i] = new CellSet(9);
				candidates[j][i].fillAll(true);
			}
		}
		// Each clue strikes its digit from its row, column and box, its own cell included; the
		// search then skips the filled cell.
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++)
				if (grid[j][i] != 0)
					placeValue(grid, candidates, j, i, grid[j][i], flag, null, null);
		}
		if (ref != null) {
			// For each box, initBoxBounds derives every cell's allowed range from the ref ordering
			// and the clues, and digits outside it are struck: bounds 3..7 remove 1, 2, 8 and 9.
			for (int boxId = 0; boxId < 9; boxId++) {
				initBoxBounds(grid, ref, boxId);
				for (scanI = 0; scanI < 9; scanI++) {
					curRow = boxCellRow(boxId, scanI);
					curCol = boxCellCol(boxId, scanI);
					for (scanJ = 1; scanJ < lowerBounds[scanI]; scanJ++)
						candidates[curRow][curCol].removeIndex(scanJ);
					for (scanJ = upperBounds[scanI] + 1; scanJ <= 9; scanJ++)
						candidates[curRow][curCol].removeIndex(scanJ);
				}
			}
		}
		// The search reads these fields and writes into grid itself, so grid holds the search's
		// final state when this returns.
		board = grid;
		type = mode;
		reference = ref;
		return searchSolutions();
	}

	/**
	 * Same setup as solveCandidates on a fresh CandidateBits board; here the clue placements also
	 * apply the ref order constraints through placeBit.
	 */
	private int solveBitboards(byte[][] grid, int mode, byte[][] ref) {
		bitBoard = new CandidateBits();
		CandidateBits mask = new CandidateBits();
		bitBoard.clear();
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++)
				bitBoard.candidates[j][i] = CandidateBits.allBits;
		}
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++)
				if (grid[j][i] != 0)
					placeBit(grid, bitBoard, j, i, grid[j][i], mask, ref, null);
		}
		if (ref != null) {
			for (int boxId = 0; boxId < 9; boxId++) {
				initBoxBounds(grid, ref, boxId);
				for (scanI = 0; scanI < 9; scanI++) {
					curRow = boxCellRow(boxId, scanI);
					curCol = boxCellCol(boxId, scanI);
					// lowMasks and highMasks clear the digits below lowerBounds and above
					// upperBounds of the cell at this box offset.
					bitBoard.candidates[curRow][curCol] &= ~CandidateBits.lowMasks[lowerBounds[scanI]];
					bitBoard.candidates[curRow][curCol] &= ~CandidateBits.highMasks[upperBounds[scanI]];
				}
			}
		}
		board = grid;
		type = mode;
		reference = ref;
		return searchBitboards();
	}

	public static void copyGrid(byte[][] out, byte[][] ref) {
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 9; j++)
				out[j][i] = ref[j][i];
		}
	}

	/**
	 * Blanks puzzle's clues in random order and keeps each removal only if the rest is still
	 * solvable by single-candidate steps under refGrid; it stops once fewer than maxRemaining
	 * clues are left and returns true on both exits.
	 */
	private boolean reduceClues(byte[][] puzzle, byte[][] refGrid, int maxRemaining) {
		int cellsLeft = 81;
		byte[][] probe = new byte[9][9];
		CellSet order = new CellSet(81);
		order.fillAll(true);
		while (order.getCount() > 0) {
			int idx = order.randomSetIndex();
			order.removeIndex(idx);
			idx--;
			int row = idx / 9;
			int col = idx % 9;
			copyGrid(probe, puzzle);
			probe[row][col] = 0;
			if (solveBitboards(probe, 0, refGrid) > 0) {
				puzzle[row][col] = 0;
				cellsLeft--;
			}
			if (cellsLeft < maxRemaining)
				return true;
		}
		return true;
	}

	/**
	 * Recursive CellSet search that returns the number of solutions found, cut short by the mode;
	 * after each try it restores the grid and candidates.
	 */
	private int searchSolutions() {
		int total = 0, bestRow = -1, bestCol = -1;
		bestCount = 10;
		// Any empty cell with no candidates ends this branch at once with 0.
		for (curRow = 0; curRow < 9; curRow++) {
			for (curCol = 0; curCol < 9; curCol++)
				if (board[curRow][curCol] == 0 && candidates[curRow][curCol].getCount() < bestCount) {
					bestRow = curRow;
					bestCol = curCol;
					bestCount = candidates[curRow][curCol].getCount();
					if (bestCount == 0)
						return 0;
				}
		}
		// No empty cell was found, so the grid is solved and counts as one solution.
		if (bestCount == 10)
			return 1;
		// Copied because placing digits changes this cell's live candidate set.
		CellSet workingSet = new CellSet(candidates[bestRow][bestCol]);
		if (type == 0 && workingSet.getCount() > 1)
			return 0;
		CellSet[] changedCells = null;
		// Four sets hold the digits struck by order constraints from the neighbours above, below,
		// left and right, in that order, so they can be given back.
		if (reference != null) {
			changedCells = new CellSet[9];
			for (curRow = 0; curRow < 9; curRow++) {
				changedCells[curRow] = new CellSet(9);
				changedCells[curRow].fillAll(false);
			}
		}
		// Records, as row*9+col+1, each cell whose candidate for the placed digit was struck.
		CellSet mask = new CellSet(81);
		int found;
		while (workingSet.getCount() > 0) {
			byte candidateValue = workingSet.randomSetIndex();
			workingSet.removeIndex(candidateValue);
			mask.fillAll(false);
			placeValue(board, candidates, bestRow, bestCol, candidateValue, mask, reference, changedCells);
			// Mode 1 returns on the first solution and mode 2 once two are counted; these early
			// returns leave the grid filled.
			if ((found = searchSolutions()) > 0) {
				total += found;
				if (total > 0 && type == 1)
					return total;
				if (total > 1)
					return total;
			}
			// Undo: clear the cell and give the placed digit back to every cell in mask, this cell
			// included.
			byte orig = board[bestRow][bestCol];
			board[bestRow][bestCol] = 0;
			while (mask.getCount() > 0) {
				int pos = mask.randomSetIndex();
				mask.removeIndex(pos);
				pos--;
				int rr = pos / 9;
				int cc = pos % 9;
				candidates[rr][cc].addIndex(orig);
			}
			// Then give back the digits struck from each neighbour; orig is reused for each
			// restored digit.
			if (changedCells != null) {
				for (int i = 0; i < 4; i++) {
					for (; changedCells[i].getCount() > 0; changedCells[i].removeIndex(orig)) {
						orig = (byte) changedCells[i].randomSetIndex();
						if (i == 0)
							candidates[bestRow - 1][bestCol].addIndex(orig);
						else if (i == 1)
							candidates[bestRow + 1][bestCol].addIndex(orig);
						else if (i == 2)
							candidates[bestRow][bestCol - 1].addIndex(orig);
						else if (i == 3)
							candidates[bestRow][bestCol + 1].addIndex(orig);
					}
				}
			}
		}
		return total;
	}

	/**
	 * Bitboard form of searchSolutions that also propagates singles after each guess and returns
	 * -2 once the node cap is exceeded.
	 */
	private int searchBitboards() {
		int total = 0, bestRow = -1, bestCol = -1;
		bestCount = 10;
		if (maxNodes > 0) {
			nodeCount += 1;
			if (nodeCount > maxNodes)
				return -2;
		}
		for (curRow = 0; curRow < 9; curRow++) {
			for (curCol = 0; curCol < 9; curCol++)
				if (board[curRow][curCol] == 0 && bitBoard.countCandidates(curRow, curCol) < bestCount) {
					bestRow = curRow;
					bestCol = curCol;
					bestCount = bitBoard.countCandidates(curRow, curCol);
					if (bestCount == 0)
						return 0;
				}
		}
		if (bestCount == 10)
			return 1;
		// A copy of the mask, so the placements below do not change the digits still to try.
		short candidateBits = bitBoard.candidates[bestRow][bestCol];
		if (type == 0 && bestCount > 1)
			return 0;
		// tmpFixed marks each cell filled during one try and tmpBits each candidate bit struck, so
		// both can be undone together.
		boolean[][] tmpFixed = new boolean[9][9];
		CandidateBits tmpBits = new CandidateBits();
		while (candidateBits != 0) {
			int bit = CandidateBits.randomBit(candidateBits);
			candidateBits &= ~CandidateBits.bitValues[bit];
			tmpBits.clear();
			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 9; j++)
					tmpFixed[j][i] = false;
			}
			placeBit(board, bitBoard, bestRow, bestCol, bit, tmpBits, reference, tmpFixed);
			boolean changed;
			// Propagation repeats until a whole pass over the nine units places nothing.
			do {
				changed = false;
				int[] cols = new int[9];
				int[] rows = new int[9];
				int[] boxes = new int[9];
				// For unit n, rows, cols and boxes track per digit where it may go in row n,
				// column n and box n: -2 nowhere yet, the position once seen once, -1 once seen
				// twice.
				for (int n = 0; n < 9; n++) {
					for (int m = 0; m < 9; m++) {
						boxes[m] = -2;
						rows[m] = -2;
						cols[m] = -2;
					}
					for (int p = 0; p < 9; p++) {
						for (int q = 0; q < 9; q++) {
							if (rows[q] != -1) {
								if (bitBoard.hasCandidate(n, p, q + 1)) {
									if (rows[q] == -2)
										rows[q] = p;
									else
										rows[q] = -1;
								}
							}
							if (cols[q] != -1) {
								if (bitBoard.hasCandidate(p, n, q + 1)) {
									if (cols[q] == -2)
										cols[q] = p;
									else
										cols[q] = -1;
								}
							}
							if (boxes[q] != -1) {
								if (bitBoard.hasCandidate(boxCellRow(n, p), boxCellCol(n, p), q + 1)) {
									if (boxes[q] == -2)
										boxes[q] = p;
									else
										boxes[q] = -1;
								}
							}
						}
					}
					for (int k = 0; k < 9; k++) {
						// A digit with exactly one possible place is placed there. The board check
						// skips places that are already filled, and the candidate check places that
						// an earlier placement in this pass has taken the digit from.
						if ((rows[k] >= 0) && (board[n][rows[k]] == 0) && bitBoard.hasCandidate(n, rows[k], k + 1)) {
							changed = true;
							placeBit(board, bitBoard, n, rows[k], k + 1, tmpBits, reference, tmpFixed);
						}
						if ((cols[k] >= 0) && (board[cols[k]][n] == 0) && bitBoard.hasCandidate(cols[k], n, k + 1)) {
							changed = true;
							placeBit(board, bitBoard, cols[k], n, k + 1, tmpBits, reference, tmpFixed);
						}
						if ((boxes[k] >= 0) && (board[boxCellRow(n, boxes[k])][boxCellCol(n, boxes[k])] == 0)
								&& bitBoard.hasCandidate(boxCellRow(n, boxes[k]), boxCellCol(n, boxes[k]), k + 1)) {
							placeBit(board, bitBoard, boxCellRow(n, boxes[k]), boxCellCol(n, boxes[k]), k + 1,
									tmpBits, reference, tmpFixed);
							changed = true;
						}
					}
					// Naked singles: an empty cell in row n with exactly one candidate takes it.
					for (int i1 = 0; i1 < 9; i1++) {
						if ((board[n][i1] != 0) || (bitBoard.countCandidates(n, i1) != 1))
							continue;
						changed = true;
						placeBit(board, bitBoard, n, i1, bitBoard.randomCandidate(n, i1), tmpBits, reference,
								tmpFixed);
					}
				}
			} while (changed);
			int found;
			if ((found = searchBitboards()) > 0) {
				total += found;
				if (total > 0 && type == 1)
					return total;
				if (total > 1)
					return total;
			}
			// A node-cap abort propagates upward without undoing anything.
			if (found == -2)
				return -2;
			// Clears every cell filled in this try and ORs back every struck bit.
			board[bestRow][bestCol] = 0;
			for (scanI = 0; scanI < 9; scanI++) {
				for (scanJ = 0; scanJ < 9; scanJ++) {
					if (tmpFixed[scanI][scanJ])
						board[scanI][scanJ] = 0;
					bitBoard.candidates[scanI][scanJ] |= tmpBits.candidates[scanI][scanJ];
				}
			}
		}
		return total;
	}

	/**
	 * Writes value at (row, col) and strikes it from the row, column and box, adding each cell
	 * actually changed to changed; with changedCells it also strikes from each in-box orthogonal
	 * neighbour the digits the ref order forbids.
	 */
	private void placeValue(byte[][] grid, CellSet[][] candidates, int row, int col, int value, CellSet changed,
			byte[][] ref, CellSet[] changedCells) {
		grid[row][col] = (byte) value;
		for (scanI = 0; scanI < 9; scanI++) {
			if (candidates[scanI][col].removeIndex(value)) {
				changed.addIndex(scanI * 9 + col + 1);
			}
			if (candidates[row][scanI].removeIndex(value)) {
				changed.addIndex(row * 9 + scanI + 1);
			}
		}
		int idx = boxIndex(row, col);
		for (scanI = 0; scanI < 3; scanI++) {
			for (scanJ = 0; scanJ < 3; scanJ++) {
				if (candidates[idx % 3 * 3 + scanJ][idx / 3 * 3 + scanI].removeIndex(value))
					changed.addIndex((idx % 3 * 3 + scanJ) * 9 + (idx / 3 * 3 + scanI) + 1);
			}
		}
		if (changedCells != null) {
			// row % 3 > 0 means the cell above lies in the same box; the tests below check the
			// other three sides the same way.
			if (row % 3 > 0) {
				// If this cell is larger in ref, the neighbour must be smaller, so value+1..9 are
				// struck; otherwise 1..value-1 are struck. For example, value 4 with a neighbour
				// larger in ref strikes 1, 2 and 3 there.
				if (ref[row][col] > ref[row - 1][col]) {
					for (scanI = value + 1; scanI <= 9; scanI++) {
						if (candidates[row - 1][col].removeIndex(scanI)) {
							changedCells[0].addIndex(scanI);
						}
					}
				} else {
					for (scanI = 1; scanI < value; scanI++) {
						if (candidates[row - 1][col].removeIndex(scanI)) {
							changedCells[0].addIndex(scanI);
						}
					}
				}
			}
			if (row % 3 < 2) {
				if (ref[row][col] > ref[row + 1][col]) {
					for (scanI = value + 1; scanI <= 9; scanI++) {
						if (candidates[row + 1][col].removeIndex(scanI)) {
							changedCells[1].addIndex(scanI);
						}
					}
				} else {
					for (scanI = 1; scanI < value; scanI++) {
						if (candidates[row + 1][col].removeIndex(scanI)) {
							changedCells[1].addIndex(scanI);
						}
					}
				}
			}
			if (col % 3 > 0) {
				if (ref[row][col] > ref[row][col - 1]) {
					for (scanI = value + 1; scanI <= 9; scanI++) {
						if (candidates[row][col - 1].removeIndex(scanI)) {
							changedCells[2].addIndex(scanI);
						}
					}
				} else {
					for (scanI = 1; scanI < value; scanI++) {
						if (candidates[row][col - 1].removeIndex(scanI)) {
							changedCells[2].addIndex(scanI);
						}
					}
				}
			}
			if (col % 3 < 2) {
				if (ref[row][col] > ref[row][col + 1]) {
					for (scanI = value + 1; scanI <= 9; scanI++) {
						if (candidates[row][col + 1].removeIndex(scanI)) {
							changedCells[3].addIndex(scanI);
						}
					}
				} else {
					for (scanI = 1; scanI < value; scanI++) {
						if (candidates[row][col + 1].removeIndex(scanI)) {
							changedCells[3].addIndex(scanI);
						}
					}
				}
			}
		}
	}

	/**
	 * Bitboard counterpart of placeValue: every struck bit is ORed into changed, the cell is
	 * marked in fixed when one is given, and the result is true.
	 */
	private boolean placeBit(byte[][] grid, CandidateBits bits, int row, int col, int value, CandidateBits changed,
			byte[][] ref, boolean[][] fixed) {
		grid[row][col] = (byte) value;
		if (fixed != null)
			fixed[row][col] = true;
		for (scanI = 0; scanI < 9; scanI++) {
			if ((bits.candidates[scanI][col] & CandidateBits.bitValues[value]) != 0) {
				changed.candidates[scanI][col] |= CandidateBits.bitValues[value];
				bits.candidates[scanI][col] &= ~CandidateBits.bitValues[value];
			}
			if ((bits.candidates[row][scanI] & CandidateBits.bitValues[value]) != 0) {
				changed.candidates[row][scanI] |= CandidateBits.bitValues[value];
				bits.candidates[row][scanI] &= ~CandidateBits.bitValues[value];
			}
		}
		int idx = boxIndex(row, col);
		for (scanI = 0; scanI < 9; scanI++) {
			int rr = boxCellRow(idx, scanI);
			int cc = boxCellCol(idx, scanI);
			// Cells in this row or column were already cleared by the loop above.
			if ((rr != row) && (cc != col)) {
				if ((bits.candidates[rr][cc] & CandidateBits.bitValues[value]) != 0) {
					changed.addCandidate(rr, cc, value);
					bits.candidates[rr][cc] &= ~CandidateBits.bitValues[value];
				}
			}
		}
		if (ref != null) {
			if (row % 3 > 0) {
				// A neighbour smaller in ref loses the bits highMasks selects, a larger one those
				// of lowMasks; the struck bits go into changed.
				if (ref[row][col] > ref[row - 1][col]) {
					scanI = bits.candidates[row - 1][col] & CandidateBits.highMasks[value];
					bits.candidates[row - 1][col] &= ~CandidateBits.highMasks[value];
					changed.candidates[row - 1][col] |= scanI;
				} else {
					scanI = bits.candidates[row - 1][col] & CandidateBits.lowMasks[value];
					bits.candidates[row - 1][col] &= ~CandidateBits.lowMasks[value];
					changed.candidates[row - 1][col] |= scanI;
				}
			}
			if (row % 3 < 2) {
				if (ref[row][col] > ref[row + 1][col]) {
					scanI = bits.candidates[row + 1][col] & CandidateBits.highMasks[value];
					bits.candidates[row + 1][col] &= ~CandidateBits.highMasks[value];
					changed.candidates[row + 1][col] |= scanI;
				} else {
					scanI = bits.candidates[row + 1][col] & CandidateBits.lowMasks[value];
					bits.candidates[row + 1][col] &= ~CandidateBits.lowMasks[value];
					changed.candidates[row + 1][col] |= scanI;
				}
			}
			if (col % 3 > 0) {
				if (ref[row][col] > ref[row][col - 1]) {
					scanI = bits.candidates[row][col - 1] & CandidateBits.highMasks[value];
					bits.candidates[row][col - 1] &= ~CandidateBits.highMasks[value];
					changed.candidates[row][col - 1] |= scanI;
				} else {
					scanI = bits.candidates[row][col - 1] & CandidateBits.lowMasks[value];
					bits.candidates[row][col - 1] &= ~CandidateBits.lowMasks[value];
					changed.candidates[row][col - 1] |= scanI;
				}
			}
			if (col % 3 < 2) {
				if (ref[row][col] > ref[row][col + 1]) {
					scanI = bits.candidates[row][col + 1] & CandidateBits.highMasks[value];
					bits.candidates[row][col + 1] &= ~CandidateBits.highMasks[value];
					changed.candidates[row][col + 1] |= scanI;
				} else {
					scanI = bits.candidates[row][col + 1] & CandidateBits.lowMasks[value];
					bits.candidates[row][col + 1] &= ~CandidateBits.lowMasks[value];
					changed.candidates[row][col + 1] |= scanI;
				}
			}
		}
		return true;
	}

	/**
	 * Narrows cell 1's bounds against fixed cell 2 of the same box by their ref order; returns 1
	 * if they changed, 0 if not (also when cell 2 is unfixed or cell 1 already fixed) and -1 on
	 * contradiction.
	 */
	private int compareCells(byte[][] ref, int row1, int col1, int row2, int col2) {
		int idx1 = transposedIndex(row1, col1);
		int idx2 = transposedIndex(row2, col2);
		boolean changed = false;
		if (lowerBounds[idx2] != upperBounds[idx2])
			return 0;
		if (lowerBounds[idx1] == upperBounds[idx1])
			return 0;
		// Example: cell 2 fixed at 5, cell 1 at 5..8: if cell 1 is larger in ref its lower bound
		// becomes 6; otherwise it would have to be below 5, so -1.
		if (lowerBounds[idx1] == lowerBounds[idx2]) {
			if (ref[row1][col1] <= ref[row2][col2])
				return -1;
			lowerBounds[idx1]++;
			changed = true;
		} else if (upperBounds[idx1] == lowerBounds[idx2]) {
			if (ref[row1][col1] >= ref[row2][col2])
				return -1;
			upperBounds[idx1]--;
			changed = true;
		} else if ((upperBounds[idx1] > lowerBounds[idx2]) && (lowerBounds[idx1] < lowerBounds[idx2])) {
			if (ref[row1][col1] < ref[row2][col2]) {
				upperBounds[idx1] = lowerBounds[idx2] - 1;
				changed = true;
			} else {
				lowerBounds[idx1] = lowerBounds[idx2] + 1;
				changed = true;
			}
		} else if ((ref[row1][col1] < ref[row2][col2]) && (lowerBounds[idx1] > lowerBounds[idx2]))
			return -1;
		else if ((ref[row1][col1] > ref[row2][col2]) && (upperBounds[idx1] < lowerBounds[idx2]))
			return -1;
		// Catches ranges that the steps above have emptied.
		if (lowerBounds[idx1] > upperBounds[idx1])
			return -1;
		if (changed)
			return 1;
		return 0;
	}

	/**
	 * Offsets 0..8 run down each column of the box first; box 5, offset 7 gives row 6 + 1 = 7.
	 */
	private static int boxCellRow(int boxIdx, int offset) {
		return boxIdx % 3 * 3 + offset % 3;
	}

	/**
	 * Box 5, offset 7 gives column 3 + 2 = 5.
	 */
	private static int boxCellCol(int boxIdx, int offset) {
		return boxIdx / 3 * 3 + offset / 3;
	}

	/**
	 * Inverse of boxCellRow/boxCellCol within a box: (7, 5) gives 1 + 6 = 7.
	 */
	private static int transposedIndex(int row, int col) {
		return row % 3 + col % 3 * 3;
	}

	/**
	 * Fills the bounds for the nine cells of box boxIdx, then tightens them against fixed
	 * neighbours until nothing changes; it returns false as soon as compareCells reports a
	 * contradiction, leaving the bounds partly narrowed.
	 */
	private boolean initBoxBounds(byte[][] grid, byte[][] ref, int boxIdx) {
		int margin;
		boolean changed;
		for (int k = 0; k < 9; k++) {
			int r = boxCellRow(boxIdx, k);
			int c = boxCellCol(boxIdx, k);
			if (grid[r][c] != 0)
				lowerBounds[k] = upperBounds[k] = grid[r][c];
			else {
				// An empty cell below n in-box neighbours in ref must be smaller than n distinct
				// digits, so at most 9-n, and likewise at least 1 plus the count of neighbours
				// below it: smaller than two and larger than one gives 2..7.
				margin = 0;
				if ((r % 3 > 0) && (ref[r][c] < ref[r - 1][c]))
					margin++;
				if ((r % 3 < 2) && (ref[r][c] < ref[r + 1][c]))
					margin++;
				if ((c % 3 > 0) && (ref[r][c] < ref[r][c - 1]))
					margin++;
				if ((c % 3 < 2) && (ref[r][c] < ref[r][c + 1]))
					margin++;
				upperBounds[k] = 9 - margin;
				margin = 0;
				if ((r % 3 > 0) && (ref[r][c] > ref[r - 1][c]))
					margin++;
				if ((r % 3 < 2) && (ref[r][c] > ref[r + 1][c]))
					margin++;
				if ((c % 3 > 0) && (ref[r][c] > ref[r][c - 1]))
					margin++;
				if ((c % 3 < 2) && (ref[r][c] > ref[r][c + 1]))
					margin++;
				lowerBounds[k] = 1 + margin;
			}
		}
		// A narrowing can leave a cell fixed, which may tighten its neighbours, so passes repeat.
		do {
			int r, c;
			changed = false;
			for (int k = 0; k < 9; k++) {
				r = boxCellRow(boxIdx, k);
				c = boxCellCol(boxIdx, k);
				if (r % 3 > 0) {
					margin = compareCells(ref, r, c, r - 1, c);
					if (margin == -1)
						return false;
					if (margin == 1)
						changed = true;
				}
				if (r % 3 < 2) {
					margin = compareCells(ref, r, c, r + 1, c);
					if (margin == -1)
						return false;
					if (margin == 1)
						changed = true;
				}
				if (c % 3 > 0) {
					margin = compareCells(ref, r, c, r, c - 1);
					if (margin == -1)
						return false;
					if (margin == 1)
						changed = true;
				}
				if (c % 3 < 2) {
					margin = compareCells(ref, r, c, r, c + 1);
					if (margin == -1)
						return false;
					if (margin == 1)
						changed = true;
				}
			}
		} while (changed);
		return true;
	}

	/**
	 * Returns whether value appears nowhere else in the row, column and box of (row, col); the
	 * cell itself is skipped.
	 */
	public static boolean canPlace(byte[][] grid, int row, int col, int value, byte[][] ref) {
		for (int k = 0; k < 9; k++) {
			if ((k != col) && (grid[row][k] == value))
				return false;
			if ((k != row) && (grid[k][col] == value))
				return false;
		}
		int box = boxIndex(row, col);
		for (int br = 0; br < 3; br++) {
			for (int bc = 0; bc < 3; bc++) {
				int rr = box % 3 * 3 + bc;
				int cc = box / 3 * 3 + br;
				if ((rr == row) && (cc == col))
					continue;
				if (grid[rr][cc] == value)
					return false;
			}
		}
		return true;
	}

	/**
	 * Boxes are numbered down the box columns: (4, 7) gives 1 + 2*3 = 7.
	 */
	private static int boxIndex(int row, int col) {
		return (row / 3 + col / 3 * 3);
	}

	private static void clearGrid(byte[][] grid) {
		for (int j = 0; j < 9; j++) {
			for (int i = 0; i < 9; i++)
				grid[i][j] = 0;
		}
	}
}

// vim: sw=8 ts=8 noet foldmethod=marker
