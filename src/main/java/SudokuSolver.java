/*
 * Solves a 9x9 grid whose rules come from Cage objects. It first narrows CandidateBits with sum
 * rules: 45 per row, column or box, and multiples of 45 for groups of boxes and for runs of rows
 * or columns. It adds hidden and naked singles, then runs a recursive search that branches on the
 * emptiest cell. solve clears the board, seeds candidates from each cage, and repeats the
 * deduction passes while singles keep placing digits, then stores board, mode and candidates in
 * fields for search. assign places a digit and records every candidate bit it clears, so search
 * can undo a branch exactly.
 */
import java.util.Random;

public final  class SudokuSolver
{

	/**
	 * Number of leading entries of units that every rule loop scans; set from solve's unitCount.
	 */
	private int constraintCount;
	/**
	 * Fewest candidates seen by the current search level's scan; 10 means no empty cell was met.
	 */
	private int minCandidates;
	/**
	 * Scan cursors of search; rowCursor is later reused to hold the hidden-singles result.
	 */
	private int rowCursor, colCursor;
	/**
	 * Fields used as loop counters by both assign and search (removedBits also holds cleared bits
	 * in assign), so their values do not survive a call into the other method.
	 */
	private int rowIndex, removedBits;
	/**
	 * Board read and written by search; 0 marks an empty cell.
	 */
	private byte[][] board;
	private int type;  // 0: no branching, 1: stop at the first solution, otherwise stop at the second solution
	/**
	 * Cages; unitIndex[row][col] gives the index in this array of the cage holding that cell.
	 */
	private Cage[] units;
	private byte[][] unitIndex;
	/**
	 * search returns -2 once backtrackCount passes this; a value not above zero disables the
	 * check.
	 */
	private long backtrackLimit = -1L;
	/**
	 * Counts search calls while the cap is active; solve resets it to zero.
	 */
	private long backtrackCount;
	/**
	 * Live candidate masks shared by search, assign and applyHiddenSingles.
	 */
	private CandidateBits candidates;
	private static Random random = new Random();


	/**
	 * Each row lists box numbers; applyGroups takes the span from the first row, so every row of
	 * one table must have the same length.
	 */
	private int [] [ ]pairGroups = {{0,1},{0,3},{1,2},{1,4},{2,3},{3,6},
								 {3,4},{4,5},{4,7},{5,8},
								 {6,7},{7,8}

	};
	private int[] [] tripleGroups = {{0,1,2},{0,3,6},{1,4,7},{2,5,8},
								 {3,4,5},{6,7,8},
								 {0,1,3},{3,6,7},{1,3,4},{3,4,7},{3,4,6},
								 {0,1,4},{0,3,4},{1,2,4},{1,2,5},{1,4,5},{2,4,5},
								 {4,5,6},{4,7,8},{5,7,8}
	};

	private int[] [] quadGroups = {{0,1,3,4},{0,1,2,3},{0,3,4,7},{0,1,4,7},{0,3,6,7},{3,4,6,7},
								 {5,6,7,8},{2,5,7,8},{3,6,7,8},{3,4,5,8},{1,3,4,7},{1,2,4,5},{1,4,7,8},
								 {1,4,5,8},{1,2,5,8},{1,3,4,5},{2,3,4,5},{2,4,5,7},{4,5,7,8}
	};

	private int[] [] quintGroups = {{0,1,2,3,4},{1,2,3,4,5},{2,3,4,5,6},{3,4,5,6,7},
								 {4,5,6,7,8},{0,3,4,6,7},{4,5,6,7,8},{1,2,4,5,7},{1,3,4,5,7},
								 {0,3,6,7,8},{0,1,2,5,6}
	};


	/**
	 * Scratch copy for maxUnitCount, which empties it on each call.
	 */
	private CellSet digitSet = new CellSet(81);
	/**
	 * Per-house tallies that maxUnitCount fills and sets back to zero before it returns.
	 */
	private int [] rowCounts = new int[9];
	private int []colCounts = new int[9];
	private int [] boxCounts = new int[9];
	/**
	 * Totals of the cages that reach outside house k, gathered by solve's second rule loop.
	 */
	private int boxSum;
	private int rowSum;
	private int colSum;

	private int maxCount;
	/**
	 * Scratch sets that solve, applyGroups and applySubsets reuse under local names; each user
	 * clears them before filling them.
	 */
	private CellSet boxSet = new CellSet(81);
	private CellSet rowSet = new CellSet(81);
	private CellSet colSet = new CellSet(81);
	private CellSet spareSet = new CellSet(81);

	/**
	 * The static setup of CandidateBits and Cage runs here, before solve reads
	 * CandidateBits.allBits and the Cage candidate tables.
	 */
	public SudokuSolver()
	{
		CandidateBits.init();
		Cage.initTables();
	}


    /**
     * b is zeroed first, so only the cages drive the result; index maps each cell to its cage in u
     * and ntype sets the search mode. Returns search's result: 0 for no solution (or, in mode 0, a
     * stall that needs a guess), 1 for one solution, and 2 or more once a second one is found in
     * the counting mode. The hint total goes to standard output.
     */
    public final int solve( byte b[][],byte[][]index, Cage u[], int unitCount, int ntype)
    {
			CandidateBits candi = new CandidateBits();
			CandidateBits removed= new CandidateBits();
			int singlesPlaced=0;


            units=u;
			unitIndex=index;
            int hintCount=0;
			int v;
			int gx,gy;

			// Turns off the backtrack cap, so search cannot return -2 from this call.
			backtrackLimit=-1;
            constraintCount=unitCount;
            clearBoard( b );

            for(int i=0;i<9;i++)
              for(int j=0;j<9;j++)
              {

                // Start from every digit, then keep only the cage's mask; a mask of -1 as a short
                // keeps every bit.
                candi.candidates[i][j] = CandidateBits.allBits;
                candi.candidates[i][j] &= u[index[i][j]].lookupCandidates();
              }

            // Each pass runs every sum rule and then the singles. It repeats while
            // applyHiddenSingles placed at least one digit, and a -1 result also ends the loop.
            do
            {
                for(int k=0;k<9;k++)
                {

                    int colTotal,boxTotal,rowTotal;
                    rowTotal=boxTotal=colTotal=0;
                    boxSet.fillAll(false);
                    rowSet.fillAll(false);
                    colSet.fillAll(false);

                    // For house k, boxSet, rowSet and colSet collect the cells covered by cages
                    // lying wholly inside box k, row k and column k.
                    for(int i=0;i<constraintCount;i++)
                    {

                        int tSumBox;
                        if((tSumBox=u[i].sumForBox(k,boxSet))!=0)
                            boxTotal+=tSumBox;
                        int tSumRow;
                        if((tSumRow=u[i].sumForRow(k,rowSet))!=0)
                            rowTotal+=tSumRow;
                        int tSumCol;
                        if((tSumCol=u[i].sumForCol(k,colSet))!=0)
                            colTotal+=tSumCol;
                    }
                    int emptyInBox;
                    // Acts only when 0 to 5 cells are uncovered. Example: cages inside box k cover
                    // 7 cells with sum 35, so the 2 uncovered cells must total 10 and each keeps
                    // only candidateTable[2][10].
                    if((emptyInBox=9-boxSet.getCount())<6)
                    {
                        int target=45-boxTotal;
                        for(int i=0;i<9;i++)
                        {
                            gx=boxRow(k,i);
                            gy=boxCol(k,i);
                            if(boxSet.getFlag(gx,gy))
                                continue;
                            // The table is indexed by the number of uncovered cells and their
                            // required total.
                            candi.candidates[gx][gy]&=Cage.candidateTable[ emptyInBox][target];
                        }
                    }
                    int emptyInRow;
                    if((emptyInRow=9-rowSet.getCount())<6)
                    {
                        int target=45-rowTotal;
                        for(int i=0;i<9;i++)
                        {
                            gx=k;
                            gy=i;
                            if(rowSet.getFlag(gx,gy))
                                continue;
                            candi.candidates[gx][gy]&=Cage.candidateTable[ emptyInRow][target];
                        }
                    }
                    int emptyInCol;
                    if((emptyInCol=9-colSet.getCount())<6)
                    {
                        int target=45-colTotal;
                        for(int i=0;i<9;i++)
                        {
                            gx=i;
                            gy=k;
                            if(colSet.getFlag(gx,gy))
                                continue;
                            candi.candidates[gx][gy]&=Cage.candidateTable[ emptyInCol][target];
                        }
                    }
                }


                // Second rule: for house k, the sets collect the cells outside k that belong to
                // cages reaching into k.
                for(int k=0;k<9;k++)
                {

                    this.colSum=rowSum=boxSum=0;
                    boxSet.fillAll(false);
                    rowSet.fillAll(false);
                    colSet.fillAll(false);

                    for(int i=0;i<constraintCount;i++)
                    {

                        short  tSumBox;
                        if((tSumBox=u[i].remainingForBox(k,boxSet))!=0)
                            this.boxSum+=tSumBox;
                        short tSumRow;
                        if((tSumRow=u[i].remainingForRow(k,rowSet))!=0)
                            rowSum+=tSumRow;
                        short tSumCol;
                        if((tSumCol=u[i].remainingForCol(k,colSet))!=0)
                            this.colSum+=tSumCol;
                    }

                    byte count;
                    // The outside cells sum to the cage total minus 45. This rule allows up to 5
                    // such cells, while the row and column rules below allow only up to 4.
                    if((count=boxSet.getCount())>0&&count<=5)
                    {
                        // Example: the overlapping cages total 57, so their outside cells must
                        // total 12.
                        v=this.boxSum-45;
                        // Outside cells in different houses may repeat a digit, so the largest
                        // number of them sharing one house is the table's second index.
                        maxCount=maxUnitCount(boxSet);
                        while(!boxSet.isEmpty())
                        {
                            // Set indices are 1-based row*9+col+1; for example, 20 becomes 19,
                            // which is row 2, column 1. Removing each index as it is used drains
                            // the set, so it is empty for later rules.
                            short nextIndex=boxSet.randomSetIndex();
                            boxSet.removeIndex(nextIndex);
                            --nextIndex;

                            gx =nextIndex/9;
                            gy=nextIndex%9;
                            candi.candidates[gx][gy]&=Cage.boxCandidateTable[count][maxCount][v];

                        }
                    }
                    if((count=rowSet.getCount())>0&&count<5)
                    {
                        v=this.rowSum-45;
                        maxCount=maxUnitCount(rowSet);
                        while(!rowSet.isEmpty())
                        {
                            short nextIndex=rowSet.randomSetIndex();
                            rowSet.removeIndex(nextIndex);
                            --nextIndex;

                            gx=nextIndex/9;
                            gy=nextIndex%9;
                            candi.candidates[gx][gy]&=Cage.boxCandidateTable[count][maxCount][v];
                        }
                    }
                    if((count=colSet.getCount())>0&&count<5)
                    {
                        v=this.colSum-45;
                        maxCount=maxUnitCount(colSet);
                        while(!colSet.isEmpty())
                        {
                            short nextIndex=colSet.randomSetIndex();
                            colSet.removeIndex(nextIndex);
                            --nextIndex;

                            gx=nextIndex/9;
                            gy=nextIndex%9;
                            candi.candidates[gx][gy]&=Cage.boxCandidateTable[count][maxCount][v];
                        }
                    }
                }
                // Box groups first, then runs of 2 to 6 rows and columns. Each rule only clears
                // bits, so no rule restores a candidate another removed.
                applyGroups(candi, this.pairGroups);
                applyGroups(candi, this.tripleGroups);
                applyGroups(candi, this.quadGroups);
                applyGroups(candi, this.quintGroups);
                applySubsets(candi, 2);
                applySubsets(candi, 3);
                applySubsets(candi, 4);
                applySubsets(candi, 5);
                applySubsets(candi, 6);

                // A null updatedGrid makes these placements permanent, with no per-cell record for
                // undo.
                singlesPlaced=applyHiddenSingles(candi, b,  removed, null);




                hintCount+=singlesPlaced;


            }while(singlesPlaced>0);

            // search takes no arguments and works only through these fields.
            board=b;
            type=ntype;
            candidates=candi;

           	backtrackCount=0;
           	System.out.println("hints = " + hintCount);

			return search();


    }

    // Largest number of the given cells that share a row, column or box
    private int maxUnitCount(CellSet empty)
    {
        // digitSet is overwritten here, so callers must not pass it in.
        digitSet.copyFrom(empty);
        // Starts at 1, so one cell or an empty set yields 1.
        int maxcount = 1;
        while(!digitSet.isEmpty())
        {
            int index = digitSet.randomSetIndex();
        	digitSet.removeIndex( index);
            --index;
            int rowIndex=index/9;
            int colIndex=index%9;
            // Example: cells (0,0), (0,4) and (1,1) give row 0 a count of 2 and box 0 a count of
            // 2, so the result is 2.
            ++(rowCounts[rowIndex]);
            ++colCounts[colIndex];
            ++boxCounts [boxOf(rowIndex,colIndex)];
        }
        // Highest in row, col, or box
        for(int i = 0;i < 9;i++)
        {
            if(rowCounts[i] > maxcount)
                maxcount = rowCounts[i];
            if(colCounts[i] > maxcount)
                maxcount = colCounts[i];
            if(boxCounts[i] > maxcount)
                maxcount = boxCounts[i];
            // Clearing in the same loop leaves the tallies at zero for the next call.
            rowCounts[i] = colCounts[i] = boxCounts[i] = 0;
        }

        return maxcount;
    }

    // Narrows candidates using the cage sums over each group of boxes
    private void applyGroups(CandidateBits candi, int[][] groups)
    {
        // coveredSlots[m] builds, for box m of the group, a mask in which bit h+1 marks cell
        // position h as covered by a cage lying wholly inside the group.
        short[] coveredSlots=new short[6];
        // Span is the number of boxes per group, taken from the first row.
        int span=groups[0].length;

        short[] cageSlots=new short[6];
        CellSet covered = boxSet;
        CellSet outside = rowSet;
        CellSet uncovered = colSet;
        for( int gi=0;gi<groups.length;gi++)
        {


            short cageRemaining;
            int coveredSum=0;
            int remaining=0;
            int sum;
            covered.fillAll(false);
            outside.fillAll(false);
            for(int i=0;i<6;i++)
                coveredSlots[i]=0;
            for( int index=0;index<constraintCount;index++)
            {
                for(int i=0;i<6;i++)
                    cageSlots[i]=0;
                // Cages inside the group add their sum and slot masks; cages spilling out add to
                // remaining and put their outside cells in outside.
                int cageSum=units[index].sumForBoxes(groups[gi],cageSlots,covered);
                if(cageSum>0)
                {
                    coveredSum+=cageSum;
                    for(int i=0;i<span;i++)
                        coveredSlots[i]|=cageSlots[i];

                }
                if((cageRemaining=units[index].remainingForBoxes( groups[gi],outside))!=0)
                    remaining+=cageRemaining;

            }

            byte cells;
            // Example: two boxes with 15 covered cells summing to 75 leave 3 cells that must total
            // 90 - 75 = 15.
            if((cells=(byte )(span*9-covered.getCount()))>0&&cells<=5)
            {

                sum=span*45-coveredSum;
                uncovered.fillAll(false);
                for(int h=0;h<9;h++)
                {

                    // The continue only skips the inner m step. A cell is added for every box m
                    // whose coveredSlots[m] lacks digit h+1.
                    for(int m=0;m<span;m++)
                        if((CandidateBits.hasBit(coveredSlots[m],h+1)))
                            continue;
                        else
                            uncovered.addIndex(boxRow(groups[gi][m],h)*9+boxCol(groups[gi][m],h)+1);
                }
                // uncovered is colSet, not digitSet, so maxUnitCount's scratch copy leaves it
                // intact.
                int groupMax=maxUnitCount(uncovered);
                while(!uncovered.isEmpty())
                {
                    short cell=uncovered.randomSetIndex();
                    uncovered.removeIndex(cell);
                    --cell;

                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][groupMax][sum];
                }
            }
            if((cells=outside.getCount())>0&&cells<5)
            {
                // Outside cells must total the overlapping cages' sum minus span*45.
                sum=remaining-span*45;
                int groupMax=maxUnitCount(outside);
                while(!outside.isEmpty())
                {
                    short cell=outside.randomSetIndex();
                    outside.removeIndex(cell);
                    --cell;
                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][groupMax][sum];
                }

            }
        }
    }



    // Narrows candidates using the cage sums over runs of consecutive rows and columns
    private void applySubsets(CandidateBits candi, int span)
    {
        CellSet rowCovered = boxSet;
        CellSet rowOutside = rowSet;
        CellSet colCovered = colSet;
        CellSet colOutside = spareSet;
        // uncovered needs a set of its own: maxUnitCount empties digitSet
        CellSet uncovered = new CellSet(81);
        // Runs start from 0 to 9-span so that span rows fit; span 2 gives 8 runs and span 6 gives
        // 4.
        for( int start=0;start<10-span;start++)
        {

            int rowCoveredSum = 0;
            int colCoveredSum = 0;
            int colRemaining = 0;
            int rowRemaining = 0;
            rowCovered.fillAll(false);
            colCovered.fillAll(false);
            rowOutside.fillAll(false);
            colOutside.fillAll(false);
            for( int i=0;i<constraintCount;i++)
            {
                int rowPart;
                if((rowPart=units[i].sumForRowRange(start,span,rowCovered))>0)
                    rowCoveredSum +=rowPart;
                int rowRest;
                if((rowRest=units[i].remainingForRowRange(start,span,rowOutside))!=0)
                    rowRemaining+=rowRest;
                int colPart;
                if((colPart=units[i].sumForColRange(start,span,colCovered))>0)
                    colCoveredSum+=colPart;
                int colRest;
                if((colRest=units[i].remainingForColRange(start,span,colOutside))!=0)
                    colRemaining+=colRest;
            }
            byte  cells;
            // Example: span 3 with 25 covered cells summing to 120 leaves 2 cells that must total
            // 135 - 120 = 15.
            if((cells=(byte)(span*9-rowCovered.getCount()))>0&&cells<=5)
            {

                // uncovered takes the cells of the run that no cage in rowCovered covers
                int sum=span*45-rowCoveredSum;
                uncovered.fillAll(false);
                for(int i=0;i<9;i++)
                {
                    for(int j=0;j<span;j++)
                        if(rowCovered.getFlag(start+j,i))
                            continue;
                        else
                            uncovered.addIndex((start+j)*9+i+1);
                }

                int houseMax=maxUnitCount(uncovered);
                while(!uncovered.isEmpty())
                {
                    short cell=uncovered.randomSetIndex();
                    uncovered.removeIndex(cell);
                    cell--;

                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][houseMax][sum];
                }
            }
            // Same outside rule as applyGroups, for cages crossing the edge of the row run.
            if((cells=rowOutside.getCount())>0&&cells<5)
            {
                int sum=rowRemaining-span*45;
                int houseMax=maxUnitCount(rowOutside);
                while(!rowOutside.isEmpty())
                {
                    short cell=rowOutside.randomSetIndex();
                    rowOutside.removeIndex(cell);
                    cell--;
                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][houseMax][sum];
                }
            }

            // Column counterpart; cells are added as i*9+start+j+1, with column start+j.
            if((cells=(byte)(span*9-colCovered.getCount()))>0&&cells<=5)
            {

                int sum=span*45-colCoveredSum;
                uncovered.fillAll(false);
                for(int i=0;i<9;i++)
                {
                    for(int j=0;j<span;j++)
                        if(colCovered.getFlag(i,start+j))
                            continue;
                        else
                            uncovered.addIndex(i*9+start+j+1);
                }

                int houseMax=maxUnitCount(uncovered);
                while(!uncovered.isEmpty())
                {
                    short cell=uncovered.randomSetIndex();
                    uncovered.removeIndex(cell);
                    cell--;
                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][houseMax][sum];
                }
            }
            if((cells=colOutside.getCount())>0&&cells<5)
            {
                int sum=colRemaining-span*45;
                int houseMax=maxUnitCount(colOutside);
                while(!colOutside.isEmpty())
                {
                    short cell=colOutside.randomSetIndex();
                    colOutside.removeIndex(cell);
                    cell--;
                    int row=cell/9;
                    int col=cell%9;
                    candi.candidates[row][col]&=Cage.boxCandidateTable[cells][houseMax][sum];
                }
            }

        }
    }


	/**
	 * Copies b into a row by row, so the destination is the first argument; both must be at least
	 * 9x9.
	 */
	public static void copyBoard( byte[][]a, byte[][]b)
    {
        for(int boxi=0;boxi<9;boxi++)
        {
        	byte[] currentrow=a[boxi];
        	byte[]lastRow=b[boxi];
        	for(int j=0;j<9;j++)
            {

            	currentrow[j]=lastRow[j];

            }
        }
    }

	/**
	 * Picks the empty cell with the fewest candidates and tries each of them in random order.
	 * After each try it fully undoes the board, cage and candidate changes. Returns 0 for a dead
	 * end, 1 when no empty cell remains, the accumulated count otherwise, or -2 when the cap is
	 * hit.
	 */
	private int search()
	{
		int solutionCount = 0;
		int nextY  = -1;
		int nextX = -1;
		minCandidates = 10;
		if(backtrackLimit > 0L)
		{
			backtrackCount++;
			if(backtrackCount > backtrackLimit)
				return -2;
		}
		for(rowCursor = 0; rowCursor < 9; rowCursor++)
		{
			for( colCursor = 0; colCursor < 9; colCursor++)
			{
				// The strict < keeps the first cell in row-major order on ties.
				if(board[rowCursor][colCursor] == 0 && candidates.countCandidates(rowCursor, colCursor) < minCandidates)
				{
					nextY = rowCursor;
					nextX = colCursor;
					minCandidates = candidates.countCandidates(rowCursor, colCursor);
					// An empty cell with no candidate cannot be filled, so this branch fails at
					// once.
					if(minCandidates == 0)
						return 0;
				}
			}

		}

		if(minCandidates == 10)
			return 1;
		short candidateMask = candidates.candidates[nextY][nextX];
		// Mode 0 makes only forced placements and gives up where a real guess is needed.
		if(type == 0 && minCandidates > 1)
			return 0;
		// Each level needs its own records, because deeper calls undo only their own changes.
		boolean[][] updatedGrid = new boolean[9][9];
		CandidateBits removedCandidates = new CandidateBits();
		while(candidateMask != 0)
		{

			// Clearing the chosen bit from the local mask makes each candidate tried exactly once.
			int choose = CandidateBits.randomBit(candidateMask);
			candidateMask &= ~CandidateBits.bitValues[ choose];
			// Set value of this cell, remove it as a candidate from intersecting cells, then apply hidden singles.
			// Returns false if it finds contradictions.
			removedCandidates.clear();
			for(int i = 0; i < 9; i++)
			{
				for(int j = 0; j < 9; j++)
					updatedGrid[i][j] = false;

			}

			// After the placement, singles repeat until a pass places nothing (0) or finds a
			// contradiction (-1).
			if(assign(board, candidates, nextY, nextX,choose, removedCandidates, updatedGrid))
			{
				do{

					rowCursor=applyHiddenSingles(candidates, board, removedCandidates, updatedGrid);
				}while (rowCursor>0);

				if(rowCursor != -1)
				{
					int subcount;
					if((subcount=search())>0)
					{


						// Returning here skips the undo below, so the solution stays on board and
						// in candidates.
						if(  ((solutionCount+=subcount)>0)&&type == 1)
								return solutionCount;

						if(solutionCount>1)
							return solutionCount;
					}
					// -2 returns at once without undo.
					if(subcount== -2)
							return -2;
				}
			}
			// Revert changes made by assigning value to set.
			//  Remove values assigned from updatedGrid/board.
			//  Add candidates for removedCandidates/candidates

			for(rowIndex = 0; rowIndex < 9; rowIndex++)
			{

				byte[]currentRow=board[rowIndex];
				for(removedBits = 0; removedBits < 9; removedBits++)
					if(updatedGrid[rowIndex][removedBits])
					{
						// retract needs the placed value, so it must come before the cell is
						// zeroed.
						units[unitIndex[rowIndex][removedBits]].retract(currentRow[removedBits]);
						currentRow[removedBits] = 0;
					}

			}


			for(rowIndex = 0; rowIndex < 9; rowIndex++)
			{
				for(removedBits = 0; removedBits < 9; removedBits++){
					// Only bits that were present were recorded, so OR restores exactly the
					// earlier masks.
					candidates.candidates[rowIndex][removedBits] |= removedCandidates.candidates[rowIndex][removedBits];
					}
			}

		}
		return solutionCount;

	}

	/**
	 * x is the row and y the column. Returns false when the cage's accumulate rejects the value;
	 * by then the board and updatedGrid are already changed, and the caller's undo covers that.
	 */
	private boolean  assign(byte[][]b, CandidateBits candidates,int x, int y,int value, CandidateBits removedCandidates, boolean[][] updatedGrid)
	{

		byte unitIndex=this.unitIndex[x][y];
		if(updatedGrid != null)
			updatedGrid[x][y] = true;
		b[x][y] = (byte)value;
		if(!(units[unitIndex].accumulate(value)))
			return false;
		// Runs over all of row x and column y, including (x,y) itself, so the cell's own bit for
		// value is cleared too.
		for(rowIndex = 0; rowIndex < 9; rowIndex++)
		{

			if((candidates.candidates[rowIndex][y] & CandidateBits.bitValues[value]) != 0){
				removedCandidates.candidates[rowIndex][y] |= CandidateBits.bitValues[value];
				candidates.candidates[rowIndex][y] &= ~CandidateBits.bitValues[value];
			}
			if((candidates.candidates[x][rowIndex] & CandidateBits.bitValues[value]) != 0)
			{
				removedCandidates.candidates[x][rowIndex] |= CandidateBits.bitValues[value];
				candidates.candidates[x][rowIndex] &= ~CandidateBits.bitValues[value];
			}
		}

		int box = SudokuSolver.boxOf(x, y);

		for(rowIndex = 0; rowIndex < 9; rowIndex++)
		{
			int boxX=SudokuSolver.boxRow(box, rowIndex);
			int boxY=SudokuSolver.boxCol(box, rowIndex);
          	// Box cells sharing row x or column y were handled above.
          	if ( boxX!=x && boxY!=y)
          	{
				if ((candidates.candidates[boxX][boxY]
						& CandidateBits.bitValues[value]) != 0)
				{
					removedCandidates.addCandidate(boxX, boxY, value);
					candidates.candidates[boxX][boxY] &= ~CandidateBits.bitValues[value];
				}
          	}
		}
		short availableMask;
		// -1 from the cage means no restriction, so this pass is skipped.
		if((availableMask = units[unitIndex].lookupCandidates()) != -1)
		{
			for(rowIndex = 0; rowIndex < units[unitIndex].cellCount; rowIndex++)
			{
				int unitX=units[unitIndex].placedRows[rowIndex];
				int unitY=units[unitIndex].placedCols[rowIndex];
				// Only the bits actually cleared are recorded.
				removedBits = candidates.candidates[unitX][unitY] & ~availableMask;
				candidates.candidates[unitX][unitY] &= availableMask;
				if(removedCandidates != null)
					removedCandidates.candidates[unitX][unitY] |= removedBits;
			}

		}
		return true;
	}

	/**
	 * Row of position j in box i; positions run down each column of the box. Example: box 5,
	 * position 7 gives row 6+1 = 7.
	 */
	private static int boxRow(int i, int j)
	{
		return i % 3 * 3 + j % 3;
	}

	/**
	 * Example: box 5, position 7 gives column 3+2 = 5.
	 */
	private static  int boxCol(int i, int j)
	{
		return i / 3 * 3 + j / 3;
	}

	/**
	 * Boxes are numbered down first: boxOf(4,7) = 1 + 2*3 = 7, and boxOf(7,5) = 2 + 3 = 5.
	 */
	public static int boxOf(int rowIndex ,int colIndex)
	{
    	return rowIndex/3 + (colIndex/3) *3;
	}

	public static void clearBoard(byte[][] b)
    {
        for(int i=0;i<9;i++)
            for(int j=0;j<9;j++)
                b[i][j]=0;

    }


    /**
     * Inverse of boxRow and boxCol: (7,5) gives 1 + 2*3 = 7.
     */
    public static int boxCellIndex(int rowIndex,int  colIndex)
    {
    	return rowIndex %3 + (colIndex %3)*3;
    }

    /**
     * Negates a negative draw before taking the remainder; index must not be zero or % throws
     * ArithmeticException.
     */
    public static int randomBelow(int index)
    {
		int i;
		if((i=random.nextInt())<0)
			i=-i;
		return i % index;
    }


    // Hidden singles
	private int applyHiddenSingles(CandidateBits candi, byte[][] b, CandidateBits removed, boolean[][] updatedGrid)
	{
		// For digit j+1, the value -2 means no cell seen yet, a position means exactly one, and -1
		// means more than one. rowI serves at once as row, column and box number. Returns the
		// number of placements, or -1 as soon as an assign fails.
		int[] singleRowIndex = new int[9];
		int[] singleColIndex = new int[9];
		int[] singleBoxIndex = new int[9];
		int found = 0;
		for(int rowI = 0; rowI < 9; rowI++)
		{

			for(int j=0;j<9;j++)
			{
				singleRowIndex[j]=-2;
				singleColIndex[j]=-2;
				singleBoxIndex[j]=-2;
			}
			for(int cellJ = 0; cellJ < 9; cellJ++)
			{
				for(int j = 0; j < 9; j++)
				{
					if((singleRowIndex[j]) != -1 &&
							candi.hasCandidate(rowI, cellJ, j + 1)) {
						if (singleRowIndex[j] == -2)
							singleRowIndex[j] = cellJ;
						else
							singleRowIndex[j] = -1;
					}
					if((singleColIndex[j]) != -1 && candi.hasCandidate(cellJ, rowI, j + 1)){
						if(singleColIndex[j] == -2)
							singleColIndex[j] = cellJ;
						else
							singleColIndex[j] = -1;
					}
					if((singleBoxIndex[j] != -1) && candi.hasCandidate(SudokuSolver.boxRow(rowI, cellJ), SudokuSolver.boxCol(rowI, cellJ), j + 1))
						if(singleBoxIndex[j] == -2)
							singleBoxIndex[j] = cellJ;
						else
							singleBoxIndex[j] = -1;
				}
			}

			for(int j = 0; j < 9; j++)
			{
				// The only cell left may already hold the digit, so filled cells are skipped.
				if(singleRowIndex[j] >= 0 && b[rowI][singleRowIndex[j]] == 0)
				{
					found++;
					if (!assign(b, candi, rowI, singleRowIndex[j], j + 1, removed,updatedGrid))
					{
						return -1;
					}
                }
				if(singleColIndex[j] >= 0 && b[singleColIndex[j]][rowI] == 0)
				{
					found++;
					if(!(assign(b, candi, singleColIndex[j], rowI,j + 1, removed, updatedGrid)))
						return -1;
				}
				if(singleBoxIndex[j] >= 0 && b[SudokuSolver.boxRow(rowI, singleBoxIndex[j])][SudokuSolver.boxCol(rowI, singleBoxIndex[j])] == 0)
				{
					found++;
					if(!(assign(b, candi, SudokuSolver.boxRow(rowI, singleBoxIndex[j]), SudokuSolver.boxCol(rowI, singleBoxIndex[j]), j + 1, removed, updatedGrid)))
						return -1;
				}

			}

			// Naked singles in row rowI: an empty cell with one candidate gets it.
			for(int k = 0; k < 9; k++)
				if(b[rowI][k] == 0 && candi.countCandidates(rowI, k) == 1)
					{
					found++;
					 if(!(assign(b, candi, rowI, k,
							candi.randomCandidate(rowI, k), removed, updatedGrid)))
						return -1;
					}
		}
		return found;
	}
	/**
	 * Gives every cell of each nonempty cage among u[0] to u[59] one shared random label from a
	 * 9-entry CellSet, leaving out labels already on orthogonal neighbours; -1 marks unlabelled
	 * cells. Returns false, with b partly filled, when a cage has no free label.
	 */
	public static boolean fillBoard( Cage u[], byte b[][])
    {
       byte candidate;
       CellSet set=new CellSet(9);
       for(int i=0;i<9;i++)
           for(int j=0;j<9;j++)
               b[i][j]=-1;
       for(int unitIndex=0;unitIndex<60;unitIndex++)
       {
           if(u[unitIndex].cellCount==0)
           	continue;
           set.fillAll(true);
           for(int unitJ=0;unitJ<u[unitIndex].cellCount;unitJ++)
           {
               int x=u[unitIndex].placedRows[unitJ] ,y=u[unitIndex].placedCols[unitJ] ;
               // Neighbours in the same cage are still -1 here, because the cage's cells are
               // written only after this scan.
               if(x>0)if(b[x-1][y]!=-1)
               {
                   set.removeIndex(b[x-1][y]);

               }
               if(x<8) if(b[x+1][y]!=-1)
               {
               	set.removeIndex(b[x+1][y]);
               }
               if(y>0)
                   if(b[x][y-1]!=-1)
               {
                   set.removeIndex(b[x][y-1]);   }
               if(y<8) if(b[x][y+1]!=-1)
               {
               	set.removeIndex(b[x][y+1]);  }
           }
           if(set.isEmpty())
               return false;
           candidate=set.randomSetIndex();
           for(int unitI=0;unitI<u[unitIndex].cellCount;unitI++)
           {
               b[u[unitIndex].placedRows[unitI]][u[unitIndex].placedCols[unitI]]=candidate;
           }
       }
       return true;
    }
}
