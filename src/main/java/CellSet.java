/**
 * Tracks membership of up to size slots with one boolean flag per slot and a running count that
 * every add, remove, fill and copy keeps in step, so getCount and isEmpty need no scan. Callers
 * use 1-based indexes, and a cell at (row, col) maps to row*9+col+1, so (2, 3) is index 22, stored
 * in flags[21]. Indexes outside 1..size are ignored by add and remove, and getFlag reports false
 * for them.
 */
public final class CellSet {
	private byte size;
	private boolean[] flags;
	private byte count;

	CellSet(final int n) {
		this.size = (byte)n;
		this.flags = new boolean[this.size];
	}

	CellSet(final CellSet set) {
		this.size = set.size;
		this.flags = new boolean[this.size];
		this.count = set.count;
		for (byte i = 0; i < this.size; i++) {
			this.flags[i] = set.flags[i];
		}
	}
	
	/**
	 * This sets contents to exactly match the set passed in.
	 * 
	 * @param set the set to match
	 */
    public final void copyFrom(final CellSet set) {
        this.count = set.count;
        for (byte i = 0; i < this.size; i++) {
            this.flags[i] = set.flags[i];
        }
    }

	final void fillAll(final boolean addFlag) {
		for (byte i = 0; i < this.size; i++) {
			this.flags[i] = addFlag;
		}
		if (addFlag) {
			this.count = this.size;
		}
		else {
			this.count = 0;
		}
	}

	final byte getCount() {
		return this.count;
	}

	final boolean isEmpty() {
		return this.count == 0;
	}

	/**
	 * Starts at a random slot k and scans to the end, then wraps from slot 0 up to k-1, returning
	 * the first set slot as a 1-based index. For example, with size 9, k=7 and only flags[2] set,
	 * the first loop finds nothing and the second returns 3.
	 */
	final byte randomSetIndex() {
		if (this.count == 0) {
			return -1;
		}
		final byte k = (byte)SudokuSolver.randomBelow(this.size);
		for (byte i = k; i < this.size; i++) {
			if (this.flags[i]) {
				return (byte) (i + 1);
			}
		}
		for (byte i = 0; i < k; i++) {
			if (this.flags[i]) {
				return (byte) (i + 1);
			}
		}
		return (byte)-1;
	}
	
	final boolean getFlag(final int row, final int col) {
		final int n = row * 9 + col + 1;
		if (n-1 >= 0 && n-1 < this.size) {
			return this.flags[n-1];
		}
		return false;
	}

	final boolean removeCell(final int row, final int col) {
		// Returns whether the cell was in the set.
		return this.removeIndex(row * 9 + col + 1);
	}

	final boolean removeIndex(final int n) {
		if (n <= 0 || n > this.size) {
			return false;
		}
		if (this.flags[n-1]) {
			this.count--;
			this.flags[n-1] = false;
			return true;
		}
		return false;
	}

	final void addCell(final int row, final int col) {
		this.addIndex(row * 9 + col + 1);
	}

	final void addIndex(final int n) {
		if (n <= 0 || n > this.size) {
			return;
		}
		if (!this.flags[n-1]) {
			this.count++;
			this.flags[n-1] = true;
		}
	}
}
