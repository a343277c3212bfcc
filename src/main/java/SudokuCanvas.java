/*
 * Runs the game's screens as a state machine on one canvas, with the int state and currentMenu
 * shared by every method. paint draws whatever the state selects and also advances multi-step
 * states: it draws a status message, switches state and repaints, so slow work such as generating
 * or solving runs on a later paint while the message stays on screen. keyPressed turns key codes
 * into a digit or a game action and hands them to the board, the current menu or the best-times
 * board. onMenuSelect moves between menus, starts games or the solver, and swaps the midlet's
 * commands on the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SudokuCanvas extends Canvas {
   /**
    * onMenuSelect dispatches on the selected index, so this order fixes what each item does: index
    * 0 starts a new game and index 6 exits.
    */
   private static String[] mainMenuItems   = new String[] { "New game", "Resume",
         "Solver", "Best Times", "Help", "About", "Exit"          };

   /**
    * Index 0 sets killer to true; any other index sets it to false. For best times the index is
    * also scaled by three before it reaches showTimes.
    */
   private static String[] modeItems       = new String[] {  "Killer", "Normal"};

   /**
    * onMenuSelect handles indices 0 to 5 by position; only index 4 leaves to the main menu, and it
    * may save the game.
    */
   private static String[] inGameItems     = new String[] { "Hint", "Solution", 
        "Clear", "Switch board view", "Exit to Main", "Resume"};

   private static String[] pauseItems      = new String[] { "Exit to Main", "Resume" };

   /**
    * The selected index is passed unchanged to startGenerating, so 0 to 2 become the difficulty
    * later given to board.newPuzzle.
    */
   private static String[] difficultyItems = new String[] { "Easy", "Medium", "Hard"  };

   /**
    * Index 0 goes through STATE_TPSOLVE and index 1 through STATE_SOLVE.
    */
   private static String[] solverItems     = new String[] { "Play board", "Solve",
         "Clear", "Exit to Main", "Resume"};

   private Display         display;

   public final int getState() {
       return state;
      
   }

   public final void setState(int state) {
       this.state = state;
      
   }

   public Sudoku           midlet;

   // Menus
   public Menu             mainMenu, inGameMenu, pauseMenu, solverMenu;

   private Menu            modeMenu, difficultyMenu;

   public Menu             currentMenu;

   // States
   public static final int STATE_MENU      = 0,
         STATE_GAME        = 1, 
         STATE_HELP        = 2, 
         STATE_ABOUT       = 3,
         STATE_TPAUSE      = 4,
         STATE_PAUSE       = 5,
         STATE_NOSAVED     = 11;
         
   /**
    * Besides the named constants, paint, keyPressed and onMenuSelect also test and assign the
    * literal values 6, 7, 8, 14 and 15.
    */
   public int              state;

   public SudokuBoard      board;

   public MessageForm      resultForm;

   /**
    * Set from the mode menu and passed to board.newPuzzle or board.startEmpty.
    */
   private boolean killer;
   /**
    * Written by startGenerating and read by paint when the dirty board is regenerated.
    */
   private int difficulty;

   /**
    * Records which main-menu item opened the mode menu: 0 for new game, 1 for best times, 2 for
    * the solver. onMenuSelect reads it when a mode is picked.
    */
   private int pendingAction = 0;

   // Board Best Times
   public GameBoard        gameBoard;

   public SudokuCanvas(Sudoku midlet) {
      super();
      this.midlet = midlet;
      // Every menu is laid out for the canvas size read at construction time.
      mainMenu = new Menu(mainMenuItems, "Killer Sudoku", Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(),
            this.getHeight());
      
      difficultyMenu = new Menu(difficultyItems, Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(),
            this.getHeight());
      modeMenu = new Menu(modeItems, Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), this.getWidth(),
            this.getHeight());
      inGameMenu = new Menu(inGameItems, Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(),
            this.getHeight());
      pauseMenu = new Menu(pauseItems, Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(), this.getHeight());
      solverMenu = new Menu(solverItems, Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), this.getWidth(),
            this.getHeight());

      mainMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      difficultyMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      modeMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      inGameMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      pauseMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      solverMenu.setColors(0xFFFF66,0,0x99FF66,0xFFFFFF,0);
      
      // Holds saved-game and best-times data: hasSavedGame, loadSavedGame, saveGame and submitTime
      // are all reached through it.
      gameBoard = new GameBoard(this.getWidth(), this.getHeight());
      // Used to show the result form and, in returnToMenu, to bring this canvas back.
      display = Display.getDisplay(midlet);
      state = STATE_MENU;
      // The canvas starts on the main menu with only the main menu command added.
      currentMenu = mainMenu;
      this.addCommand(midlet.mainMenuCommand);
	  board=new SudokuBoard(getWidth(),getHeight());
	  
      Screens.init(this);
   }

   /**
    * Redraws the current state whenever the canvas becomes visible again.
    */
   protected final void showNotify() {
      repaint();
   }

   public final void destroy() {
      gameBoard.close();
   }

   /**
    * Some branches change state and call repaint, so one user action can take several paints. For
    * example, STATE_SOLVE draws "Solving..." and moves to 14, and the next paint then runs the
    * solver.
    */
   protected final void paint(Graphics g) {
      if (this.state == STATE_MENU) {
         this.currentMenu.paint(g);
      } else if (this.state == STATE_ABOUT) {
         Screens.drawAbout(g);
      } else if (this.state == STATE_GAME) {
		 // a freshly requested board is generated on the next paint
		 if(board.dirty){
		 	board.newPuzzle(this,difficulty,killer);
		 } else {
			board.paint(g);
		 }
      } else if (this.state == STATE_TPAUSE) {
		 Screens.drawMessage(g,"Game will be lost!","Are you sure?");
      } else if (this.state == STATE_NOSAVED) {
         Screens.drawMessage(g,"No saved game","available");
      } else if (this.state == 6) {
		
	 	// While a saved game exists, it is cleared on each paint of state 6.
	 	if(gameBoard.hasSavedGame)
			gameBoard.clearSavedGame();
         board.paint(g);
         // Draws the board first, then the message with the elapsed time formatted by
         // GameBoard.formatTime.
         Screens.drawMessage(g, "Well Done!", GameBoard.formatTime(board
               .getElapsedTime()));
               
      } else if (this.state==STATE_GENERATING) {
            // The status is drawn before the board is marked dirty and the state becomes
            // STATE_GAME, so the next paint calls newPuzzle while "Generating..." is still on
            // screen.
            Screens.drawStatus(g, "Generating...");
			board.dirty=true;
			state=STATE_GAME;
			repaint();			
            
     } else if (this.state == STATE_SOLVE) {
            Screens.drawStatus(g, "Solving...");
			state=14;
			repaint();
      } else if(this.state==14){
			// The state is reset before solving, so the repaint that follows shows the game view.
			state=STATE_GAME;
			// Only when solve returns 1 and the board is in killer mode is solveCommand replaced
			// by solvedCommand.
			if(board.solve()==1)
				if(board.killerMode)
                              {
                                     removeCommand(midlet.solveCommand);
                                     addCommand(midlet.solvedCommand);
                              }
			repaint();
		} else if (this.state == STATE_TPSOLVE) {
            // Works like STATE_SOLVE but ends in board.finishSolve through state 15.
            Screens.drawStatus(g, "Solving...");
			state=15;
			repaint(); 
		} else if(this.state==15) {
			state=STATE_GAME;
            board.finishSolve();
			
			repaint();
	
      } else if (this.state == 7) {
          // State 7 draws the best-times table chosen earlier through gameBoard.showTimes.
          gameBoard.paint(g);
	  
      }
   }

   protected final void pointerReleased(int x, int y) {

   }

   /**
    * Keys 0-9 set digit, with action left at -1; star and pound map to GAME_A and
    * GAME_B; every other key goes through getGameAction.
    */
   protected final void keyPressed(int keyCode) {
      // Keys are ignored while state equals STATE_DONTPAINT.
      if (state == STATE_DONTPAINT)
         return;
      // Any key dismisses help, about or the no-saved-game message and returns to the main menu.
      if (state == STATE_HELP || state == STATE_ABOUT || state == STATE_NOSAVED) {
         returnToMenu();
         repaint();
         return;
      }
      // Any key resumes the game from pause.
      if (state == STATE_PAUSE) {
         state = STATE_GAME;
         repaint();
         return;
      }
      int action = -1;
      int digit = -1;
      switch (keyCode) {
      case Canvas.KEY_STAR:
         action = Canvas.GAME_A;
         break;
      case Canvas.KEY_POUND:
         action = Canvas.GAME_B;
         break;
      case Canvas.KEY_NUM0:
         digit = 0;
         break;
      case Canvas.KEY_NUM1:
         digit = 1;
         break;
      case Canvas.KEY_NUM2:
         digit = 2;
         break;
      case Canvas.KEY_NUM3:
         digit = 3;
         break;
      case Canvas.KEY_NUM4:
         digit = 4;
         break;
      case Canvas.KEY_NUM5:
         digit = 5;
         break;
      case Canvas.KEY_NUM6:
         digit = 6;
         break;
      case Canvas.KEY_NUM7:
         digit = 7;
         break;
      case Canvas.KEY_NUM8:
         digit = 8;
         break;
      case Canvas.KEY_NUM9:
         digit = 9;
         break;
      default:
         action = this.getGameAction(keyCode);
      }

      if (state == STATE_GAME) {
         // The board gets both values, and -1 means none for either.
         board.handleKey(this, action, digit);
      } else if (state == STATE_MENU) {
         // Menus receive only the action, so digit keys have no effect here.
         currentMenu.handleKey(this,action);
      } else if (state == 7) {
	// Any key is passed on in state 7, because gameBoard.handleKey takes no key value.
	gameBoard.handleKey(this);
      } else if (state == 6) {
	// Only FIRE leaves the completion screen; other keys are ignored there.
	if(action==Canvas.FIRE){
	 this.removeCommand(midlet.gameMenuCommand);
	 removeSolverCommands();
	 // The elapsed time is cast to int before it is submitted with the board type.
	 int time=(int)board.getElapsedTime();
        int type = board.type;
        boolean hs = gameBoard.submitTime(time,type);
        
        // If submitTime returns true, the result form is shown in state 8; otherwise the main menu
        // returns with its command.
        if(hs){
	        this.state = 8;
        	// The form carries doneCommand and uses the midlet as its listener, so leaving it is
        	// handled by the midlet.
        	resultForm = new MessageForm();
		resultForm.addCommand(midlet.doneCommand);
		resultForm.setCommandListener(midlet);
	        display.setCurrent(resultForm);
		
        }else{
		this.state = STATE_MENU;
		currentMenu=mainMenu;
		this.addCommand(midlet.mainMenuCommand);	
        }
        repaint();
	}
      }
   }

   /**
    * Dispatches first on which menu is current, then on the index. Example: New game gives
    * pendingAction 0 and the mode menu; Killer sets killer true and opens the difficulty menu;
    * Medium calls startGenerating(1).
    */
   public final void onMenuSelect(int selection) {

     if (currentMenu == mainMenu) {
        if (selection == 0) {
		// In sub-menus backCommand replaces mainMenuCommand, and returnToMenu reverses this swap.
		this.addCommand(midlet.backCommand);
		removeCommand(midlet.mainMenuCommand);
		pendingAction=0;
		state = STATE_MENU;
		currentMenu = modeMenu;
	}
        else if (selection == 1) {
           // A saved board is loaded only if one exists; otherwise STATE_NOSAVED shows a message
           // that any key dismisses.
           if (gameBoard.hasSavedGame) {
              state = STATE_GAME;
	      removeCommand(midlet.mainMenuCommand);
              this.addCommand(midlet.gameMenuCommand);
              board.loadState(gameBoard.loadSavedGame());
           } else {
              state = STATE_NOSAVED;
           }
        }
         else if (selection == 2) {
		this.addCommand(midlet.backCommand);
		removeCommand(midlet.mainMenuCommand);
		pendingAction=2;
		state = STATE_MENU;
		currentMenu = modeMenu;
	
	}
                else if(selection==3){
			this.addCommand(midlet.backCommand);
			removeCommand(midlet.mainMenuCommand);
		pendingAction=1;
		state = STATE_MENU;
		currentMenu = modeMenu;
	}
                else if (selection == 4) {
            // Setting STATE_HELP makes the next key return to the main menu.
            state = STATE_HELP;
            midlet.showHelp();
            } else if (selection == 5) {
           state = STATE_ABOUT;
           removeCommand(midlet.mainMenuCommand);
                        addCommand(midlet.backCommand);
        } else if (selection == 6) {
            midlet.exit();
        }
     } else if (currentMenu==modeMenu){

if(pendingAction==0){
		// Mode index 0 is "Killer".
		if(selection==0)
			killer=true;
		else
			killer=false;
		currentMenu = difficultyMenu;
		}else if(pendingAction==1){
			addCommand(midlet.backCommand);
			removeCommand(midlet.mainMenuCommand);
			// Killer (0) passes 0 and Normal (1) passes 3.
			gameBoard.showTimes(selection*3);
		 	state = 7;
							}
		else if(pendingAction==2){
		
		if(selection==0)
			killer=true;
		else
			killer=false;
			
			// The solver starts from an empty board without generating one, and in killer mode it
			// also adds killerCommand.
			state = STATE_GAME;
			board.startEmpty(killer);
			
			removeCommand(midlet.backCommand);
			if(killer)
                             {
                                    addCommand(midlet.killerCommand);
                             }
                          addCommand(midlet.gameMenuCommand);
		}
		repaint();
	

     } else if (currentMenu==difficultyMenu){
	// Any index other than 0, 1 or 2 does nothing.
	if(selection==0)
		startGenerating(0);
		else
			if(selection==1)
		startGenerating(1);
		else
			if(selection==2)
		startGenerating(2);
     } else if (currentMenu == inGameMenu) {

        // Every choice except index 4 returns to STATE_GAME.
        if (selection == 5) {
           state = STATE_GAME;
        } else if (selection == 2) {
           board.clear();
           state = STATE_GAME;
        } else if (selection == 0) {
           board.clearCell();
           state = STATE_GAME;
        } else if (selection == 1) {
           // Draw puzzle solution
           board.showSolution();
           state = STATE_GAME;
        } else if (selection == 4) {
                        // The commands and menu change before the save check, so they switch even
                        // when no save happens.
                        this.removeCommand(midlet.gameMenuCommand);
                        removeSolverCommands();
                        this.addCommand(midlet.mainMenuCommand);
		
		 state = STATE_MENU;
		
		 currentMenu = mainMenu;
		
		// The game is saved only when board.state is 0 or 1.
		if(board.state != 0 &&
			board.state != 1)
			return;
                gameBoard.saveGame(board.serialize());
	} else if(selection==3){
		// Switches cageStyle between 0 and 1; any other value becomes 0.
		if(board.cageStyle==0)
			board.cageStyle=1;
		else
			board.cageStyle=0;
				state = STATE_GAME;
		}
     } else if (currentMenu == pauseMenu) {

        if (selection == 1) {
           state = STATE_GAME;
        } else if (selection == 0) {
                        // Leaving from pause returns to the main menu without saving.
                        this.removeCommand(midlet.gameMenuCommand);
                        removeSolverCommands();
                        this.addCommand(midlet.mainMenuCommand);

		
		 state = STATE_MENU;

		 currentMenu = mainMenu;
        }
     } else if (currentMenu == solverMenu) {

        if (selection == 4) {
           state = STATE_GAME;
        } else if (selection == 2) {
           board.clear();
           state = STATE_GAME;
        } else if (selection == 3) {
			removeCommand(midlet.gameMenuCommand);
			removeCommand(midlet.killerCommand);
			removeCommand(midlet.solveCommand);
			removeCommand(midlet.solvedCommand);
                        this.addCommand(midlet.mainMenuCommand);

                 state = STATE_MENU;

                 currentMenu = mainMenu;


        } else if (selection == 1) {
           // Both solver choices only set a status state and repaint; the work runs in later
           // paints.
           state = STATE_SOLVE;
		repaint();
		  } else if (selection == 0) {
           state = STATE_TPSOLVE;
		repaint();
		  }
        }
     }

   public final void startGenerating(int type) {
      // No board is built here; paint in STATE_GENERATING marks the board dirty so the next paint
      // calls newPuzzle with this difficulty.
      this.state = STATE_GENERATING;
      this.difficulty = type;
      this.removeCommand(midlet.backCommand);
      this.addCommand(midlet.gameMenuCommand);
   }
   

   
   /**
    * The solver's commands go with a board entered in the solver, on every way to the main menu.
    */
   private void removeSolverCommands() {
      removeCommand(midlet.killerCommand);
      removeCommand(midlet.solveCommand);
      removeCommand(midlet.solvedCommand);
   }

   /**
    * display.setCurrent brings this canvas back after the help screen or the result form has been
    * shown.
    */
   public final void returnToMenu() {
        this.state = STATE_MENU;
        currentMenu = mainMenu;
	
        this.removeCommand(midlet.backCommand);
	this.addCommand(midlet.mainMenuCommand);
      display.setCurrent(this);
   }

   /**
    * -1 cannot collide with any other state value used in this class.
    */
   private static final int STATE_DONTPAINT = -1;

   public static final int STATE_GENERATING = 10;
   public static final int STATE_SOLVE=12;

   public static final int STATE_TPSOLVE=13;

}
