/**
 * Texts shown by the portal's screens.
 */
final class Strings {
    static final String MENU_TITLE = "Sudoku";
    static final String LOADING_TITLE = "Loading...";
}
