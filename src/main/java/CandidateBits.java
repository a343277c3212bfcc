/**
 * Maintains a bitset of candidate values about cells.  The index of
 * each bit indicates the available candidate.  A value of 1 at index 1
 * of the bitset for cell R0C0 means that 1 is a possible value for
 * cell R0C0.
 */
public final class CandidateBits {
	/**
	 * Bits 0 to 8 stand for the values 1 to 9.
	 */
	static short allBits = 0x01ff;
	
	/**
	 * Index 0 maps to no bit, so value 0 adds and tests nothing.
	 */
	static short[] bitValues =
		new short[] {0x0000, 0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100};

	/**
	 * One entry for every possible 9-bit mask, 0 to 511; entries are filled only by init().
	 */
	private static short[] bitCounts = new short[allBits + 1];
	
	static short[] lowMasks = new short[10];
	static short[] highMasks = new short[10];
	
	short[][] candidates = new short[9][9];

	/**
	 * Clears all of the candidate in the bitset
	 */
	final void clear() {
		for (int r = 0; r < 9; r++) {
			for (int c = 0; c < 9; c++) {
				this.candidates[r][c] = 0;
			}
		}
	}

	/**
	 * Converts the decimal digits of the given number into a candidate bitset
	 *
	 * @param n The number to look at
	 *
	 * @return The bitset flags of the digits of the number
	 */
	static short toBitmask(int n) {
		short result = 0;
		while (n > 0) {
			// Each decimal digit sets its bit; a 0 digit adds nothing. For example, 305 gives
			// bitValues[5] | bitValues[3], which is 0x0014.
			result |= bitValues[n % 10];
			n /= 10;
		}
		return result;
	}

	/**
	 * Find the nth candidate for the cell specified
	 * 
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @param number The index of the desired candidate with 0 being the first
	 * @return The nth candidate from 1-9 or -1 if not found
	 */
	final int nthCandidate(final int row, final int col, final int number) {
		for (int n = 1,i=0; n <= 9; n++) {
			if (this.hasCandidate(row, col, n)) {
				if (i == number) {
					return n; //this is correct answer
				}
				i++;
			}
		}
		return -1; //not found
	}

	static void init() {
		// Counts the set bits of each mask: 5 (binary 101) gives 2. Entry 0 stays 0 because arrays
		// start zeroed.
		for (int i = 1; i <= allBits; i++) {
			bitCounts[i] = 0;
			int n = i;
			while (n != 0) {
				if ((n & 1) != 0) {
					bitCounts[i]++;
				}
				n >>= 1;
			}
		}
		
		for (int b = 0; b <= 9; b++) {
			lowMasks[b] = 0;
			highMasks[b] = 0;
			// For b of 2 or more, lowMasks[b] holds the bits of the values below b: b=3 gives
			// 0x0003. For b of 0 or 1 it stays 0.
			for (int i = 0; i < b-1; i++) {
				lowMasks[b] |= (1 << i);
			}
			// highMasks[b] holds bit b up to bit 8, which are the values b+1 to 9: b=7 gives
			// 0x0180.
			for (int i = b; i < 9; i++) {
				highMasks[b] |= (1 << i);
			}
		}
	}

	/**
	 * Add a candidate to the given cell
	 *
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @param n The value to add as a candidate to the cell
	 */
	final void addCandidate(final int row, final int col, int n) {
		this.candidates[row][col] |= bitValues[n];
	}

	/**
	 * Toggle a candidate from the given cell
	 *
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @param n The value to toggle as a candidate from the cell
	 */
	final void toggleCandidate(final int row, final int col, final int n) {
		if (this.hasCandidate(row, col, n)) {
			this.candidates[row][col] &= ~bitValues[n];
		}
		else {
			this.candidates[row][col] |= bitValues[n];
		}
	}

	/**
	 * Returns true if the given number is a candidate for the given cell
	 *
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @param number The value to check as a candidate
	 * @return True if number is a candidate for the given cell; false otherwise
	 */
	final boolean hasCandidate(final int row, final int col, final int number) {
		return ((this.candidates[row][col] & bitValues[number]) != 0);
	}
	
	static boolean hasBit(final short mask, final int number) {
		return ((mask & bitValues[number]) != 0);
	}

	/**
	 * Returns the number of candidates available to the given cell
	 *
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @return The number of candidates available to the given cell
	 */
	final int countCandidates(final int row, final int col) {
		// This is only valid after init() has run; before that every count reads as 0.
		return bitCounts[candidates[row][col]];
	}

	/**
	 * Returns a randomly chosen candidate for the given cell
	 *
	 * @param row The row of the cell from 0-8
	 * @param col The col of the cell from 0-8
	 * @return The index of a candidate for the given cells from 1-9 or -1
	 */
	final int randomCandidate(final int row, final int col) {
		// The search starts at a random value k+1 and wraps around, so the result is random only
		// in where the scan begins.
		final int k = SudokuSolver.randomBelow(9);
		int mask = bitValues[k+1];
		for (int i = k; i < 9; i++) {
			if ((this.candidates[row][col] & mask) != 0) {
				return i + 1;
			}
			mask <<= 1;
		}
		// The second pass covers the values 1 to k that the first pass skipped.
		mask = 1;
		for (int i = 0; i < k; i++) {
			if ((this.candidates[row][col] & mask) != 0) {
				return i + 1;
			}
			mask <<= 1;
		}
		// -1 is returned only when the cell has no candidates.
		return -1;
	}
	
	/**
	 * Returns a randomly chosen candidate from the passed in bitset
	 *
	 * @param mask bitset of possible candidates
	 * @return The index of a candidate for the given cells from 1-9 or -1
	 */
	static int randomBit(final short mask) {
		// The same wrap-around scan as randomCandidate, applied to a given mask.
		final int k = SudokuSolver.randomBelow(9);
		int bitValue = bitValues[k+1];
		for (int i = k; i < 9; i++) {
			if ((mask & bitValue) != 0) {
				return i + 1;
			}
			bitValue <<= 1;
		}
		bitValue = 1;
		for (int i = 0; i < k; i++) {
			if ((mask & bitValue) != 0) {
				return i + 1;
			}
			bitValue <<= 1;
		}
		return -1;
	}
}
