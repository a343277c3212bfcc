/*
 * Builds the commands, the game canvas and the portal menu once, on the first startApp, and shows
 * the portal menu. Browser runs the menu's cmd: entries, which open the canvas, the help form or
 * exit. commandAction handles the commands from the canvas, the help form and the result form: it
 * either switches the current screen or changes the canvas or board state, and in every case it
 * then repaints the canvas. pauseApp turns a running game into the pause menu, and destroyApp
 * hands shutdown to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts on the portal's MainMenu, holds the game's commands and handles them for
 * the SudokuCanvas, the help screen and the MessageForm.
 */
public final class Sudoku extends MIDlet implements CommandListener {
    /**
     * commandAction tells commands apart by identity, so the screens must carry these very
     * instances.
     */
    public Command mainMenuCommand, gameMenuCommand, backCommand, solveCommand,
            solvedCommand, killerCommand, doneCommand;

    /**
     * Package-visible so that Browser can show it for cmd:start.
     */
    SudokuCanvas canvas;

    MainMenu mainMenu;

    private Display display;

    /** The screen that the help was opened from, which its Back shows again. */
    private Displayable helpOpener;

    protected final void startApp() {
        // Called again when the host resumes the MIDlet; the screen shown then stays.
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        mainMenuCommand = new Command("Main", Command.SCREEN, 1);
        gameMenuCommand = new Command("Menu", Command.SCREEN, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        solveCommand = new Command("Solve", Command.SCREEN, 2);
        solvedCommand = new Command("Play", Command.SCREEN, 2);
        killerCommand = new Command("Cages", Command.SCREEN, 3);
        doneCommand = new Command("Done", Command.OK, 1);

        canvas = new SudokuCanvas(this);
        canvas.setCommandListener(this);

        // Browser.executeMenuItem runs cmd:start, cmd:help and cmd:exit locally; the login and
        // community addresses go to the server, and the community answer loads into the
        // CommandMenu because its target is "menu".
        MenuItem[] items = new MenuItem[] {
            new MenuItem(null, Command.SCREEN, 1, "cmd:start", null, "Play Sudoku"),
            new MenuItem(null, Command.SCREEN, 2, "cmd:login", null, "Login"),
            new MenuItem(null, Command.SCREEN, 3, "cmd:community", "menu", "Community"),
            new MenuItem(null, Command.SCREEN, 4, "cmd:help", null, "Help"),
            new MenuItem(null, Command.EXIT, 5, "cmd:exit", null, "Exit") };
        mainMenu = new MainMenu(new Browser(this, items), items);
        display.setCurrent(mainMenu);
    }

    protected final void pauseApp() {
        // Only a running game is moved to the pause menu; any other state stays as it is.
        if (canvas != null && canvas.state == SudokuCanvas.STATE_GAME) {
            canvas.currentMenu = canvas.pauseMenu;
            canvas.state = SudokuCanvas.STATE_MENU;
        }
    }

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.destroy();
        }
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void showHelp() {
        // Taken before the form is shown, so it is the screen that opened the help.
        helpOpener = display.getCurrent();
        Form help = new Form("Help");
        help.append("Fill the board so that every row, column and 3x3 box holds 1 to 9 once. "
                + "In Killer Sudoku the digits of each cage add up to its sum, without repeats.\n");
        help.append("Arrows move, 1-9 enter a digit, 0 clears it, fire, * or # switch pencil "
                + "marks on and off.");
        help.addCommand(backCommand);
        help.setCommandListener(this);
        display.setCurrent(help);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == mainMenuCommand) {
            display.setCurrent(mainMenu);
        } else if (c == backCommand && d != canvas && helpOpener != canvas) {
            display.setCurrent(helpOpener);
        } else if (c == backCommand || c == doneCommand) {
            canvas.returnToMenu();
        } else if (c == gameMenuCommand) {
            // Board states 3 and 4 mean a board is being entered for the solver.
            canvas.currentMenu = (canvas.board.state >= 3) ? canvas.solverMenu : canvas.inGameMenu;
            canvas.state = SudokuCanvas.STATE_MENU;
        } else if (c == killerCommand) {
            // With type 0, Cages builds cages and offers Solve only when building succeeds; with
            // any other type it puts the board back into editing and takes Solve away.
            if (canvas.board.type == 0) {
                if (canvas.board.buildCages()) {
                    canvas.addCommand(solveCommand);
                }
            } else {
                canvas.board.setEditMode();
                canvas.removeCommand(solveCommand);
            }
        } else if (c == solveCommand) {
            // Only the state changes here; the repaint below lets the canvas act on it.
            canvas.state = SudokuCanvas.STATE_SOLVE;
        } else if (c == solvedCommand) {
            canvas.state = SudokuCanvas.STATE_TPSOLVE;
        }
        // Runs after every command, including those that switched to another screen.
        canvas.repaint();
    }
}
