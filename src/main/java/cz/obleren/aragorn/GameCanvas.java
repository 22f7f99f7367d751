/*
 * Holds the game's Czech player texts and its tuning, key, state, direction, image-index and
 * lookup-table constants, beside a Canvas whose own paint draws nothing. The only instance fields
 * are currentState and pendingState. The help text describes the rules and controls in words,
 * while the numbers tied to those rules sit in the constants.
 */
package cz.obleren.aragorn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    /**
     * Labels for menus, soft keys and dialogs, all as Czech text without diacritics.
     */
    public static final String COUNTRY_CODE = "CZ";
    public static final String MENU_EXIT = "Exit";
    public static final String MENU_NEW_GAME = "Nova hra";
    public static final String MENU_CONTINUE = "Pokracovat";
    public static final String MENU_WEB_SCORE = "Web skore";
    public static final String TEXT_MENU = "Menu";
    public static final String MENU_SOUND_OFF = "Vypnout zvuk";
    public static final String MENU_SOUND_ON = "Zapnout zvuk";
    public static final String TEXT_OK = "OK";
    public static final String TEXT_CANCEL = "Zrusit";
    
    /**
     * Warns that a new game overwrites the existing saved position once its first level is
     * completed.
     */
    public static final String MSG_NEW_GAME_WARNING = 
            "Zahajite-li novou hru, premaze se pri dokonceni prvni urovne stavajici ulozenoa pozice!"; 
    public static final String TITLE_WARNING = "Varovani";
    public static final String TEXT_PLAYER_NAME = "Jmeno hrace";
    public static final String HINT_PLAYER_NAME = "vlozte jmeno hrace";
    /**
     * Tells the player that a name must be 3 to 10 characters long, using only digits and the
     * letters A-Z.
     */
    public static final String MSG_NAME_RULES =
            "Jmeno hrace musi byt dlouhe 3 az 10 znaku. Lze zadavat pouze cisla a pismena A-Z.";
    public static final String MSG_CONNECT_FAILED = "Spojeni s hernim serverem se nezdarilo";
    public static final String MSG_REGISTERING = "Registruji hrace";
    public static final String MSG_SENDING_DATA = "Vymenuji data";
    public static final String TITLE_TOP5 = "TOP 5";
    public static final String TEXT_TOP5_HEADER = "\nTop 5:";    
    public static final String TEXT_YOUR_RANK = "Vase poradi:";
    public static final String TEXT_RANK = "Poradi";
    public static final String TEXT_SCORE_LOWER = "skore";
    public static final String TEXT_SCORE = "Skore";
    public static final String TEXT_HELP = "Napoveda";
    /**
     * The literals are concatenated at compile time into one constant string. It names the keypad
     * controls: 4 left, 6 right, 5 throw, 8 throw in the direction of movement, # pause and *
     * help.
     */
    public static final String HELP_TEXT =
            "Tim, ze na utocici skrety shazuje kameny, se Aragorn snazi ubranit pevnost v Helmove zlebu. " +
            "Jakmile se nejaky skret dotkne vrcholu zdi, prichazi Aragorn o jeden zivot. Aragorn ziskava body " +
            "za kazdeho zasazeneho skreta. Muze tez ziskat dalsi body, pokud skreta zasahne blizko vrcholu " +
            "zdi nebo ho zasahne odrazem. Body ziskava tez za ukonceni kazde urovne hry (podle poctu zbyvajicich zivotu). " +
            "Pokud chyti nektery z power-upu, ziska Aragorn zivot navic. Ovladani hry: 4 - doleva, 6 - doprava, " +
            "5 - hodit kamen, 8 - hodit kamen ve smeru, kterym se Aragorn prave pohyboval, # - pauza, * - napoveda. " +
            "Na konci kazdeho levelu hra automaticky uklada pozici. Prostednictvim herniho menu " +
            "je mozne poslat dosazene skore na herni server.";
    
    public static final String TEXT_END = "KONEC";
    public static final String TEXT_GAMES = "HRY";
    public static final String TEXT_YOUR_SCORE = "Vase skore:";
    public static final String TEXT_LEVEL = "UROVEN";
    public static final String TEXT_FIRE_HINT_1 = "(strelba";
    public static final String TEXT_FIRE_HINT_2 = "= start)";
    
    public static final String MSG_WRITE_ERROR_TITLE = "Chyba zapisu";
    public static final String MSG_WRITE_ERROR =
            "Neni mozne hru ulozit. Zkontrolujte, prosim, zda mate dostatek volneho mista..";
    public static final String MSG_READ_ERROR_TITLE = "Chyba cteni";
    public static final String MSG_SAVE_CORRUPT = "Ulozena pozice je poskozena!";
    public static final String MSG_OUT_OF_MEMORY = "Nedostatek pameti";
    public static final String MSG_NO_SPACE = 
            "Nedostatek mista pro ukladani pozice. Uvolnete, prosim, nejake misto.";
    public static final String TEXT_LOADING = "nahravam";
    public static final String TEXT_GRAPHICS = "grafiku";
    
    public static final String SCORE_SERVER_URL =
            "http://www.games.example/midp4/aragorn.php";
    
    /**
     * Whole-game limits: 10 levels and 3 starting lives, with BUFFER_SIZE at 1024.
     */
    public static final int LEVEL_COUNT = 10;
    public static final int LIVES_START = 3;
    public static final int BOARD_ROWS = 6;
    public static final int BUFFER_SIZE = 1024;
    public static final int SCORE_LIMIT = 100;
    
    public static final byte WALL_HEIGHT = 12;
    public static final byte STONE_SIZE = 7;
    public static final byte ARROW_SIZE = 8;
    public static final byte MOVE_STEP = 3;
    /**
     * Height of the status bar at the top of the playfield, and so the offset of the tile rows
     * below it. Not final: buildLevel raises it to 8 on screens taller than 54 pixels.
     */
    public static byte HUD_HEIGHT = 6;
    public static final byte ANIM_FRAMES = 4;
    public static final byte SKRET_ROWS = 4;
    public static final byte POWERUP_CHANCE = 2;
    public static final byte SKRET_COLUMNS = 4;
    public static final byte BONUS_STEP = 2;
    public static final byte UNIT_STEP = 1;
    
    public static final byte STONE_SPAWN_DELAY = 20;
    public static final byte FALL_DELAY = 10;
    public static final byte SCREEN_MARGIN = 4;
    public static final byte HIT_WINDOW = 10;
    public static final byte LEVEL_DELAY = 20;
    /**
     * Marks a free slot in the X arrays of the moving objects, and no pending ladder.
     */
    public static final int NONE = -16384;
    public static final int GRID_STEP = 8;
    public static final int PLAYER_SPEED = 2;
        
    /**
     * These are plain codes, not bit flags: UP is 4 and DOWN is 5, and no direction has the value
     * 3, so compare them with == rather than with masks.
     */
    public static final byte DIR_NONE = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_UP = 4;
    public static final byte DIR_DOWN = 5;
    
    /**
     * Internal key codes 6, 7, 9, 10, 11 and 12, which differ from the keypad digits named in
     * HELP_TEXT.
     */
    public static final byte KEY_LEFT = 6;
    public static final byte KEY_RIGHT = 7;
    public static final byte KEY_FIRE = 9;
    public static final byte KEY_PAUSE = 11;
    public static final byte KEY_HELP = 12;
    public static final byte KEY_THROW_DIR = 10;
    
    /**
     * Seven states, numbered 0 to 6 without gaps.
     */
    public static final byte STATE_MENU = 0;
    public static final byte STATE_PLAY = 1;
    public static final byte STATE_LOADING = 2;
    public static final byte STATE_OVER = 3;
    public static final byte STATE_SCORE = 4;
    public static final byte STATE_HELP = 5;
    public static final byte STATE_NAME = 6;
    
    public static final byte TYPE_EMPTY = 0;
	/**
	 * TYPE_NONE is -1 and TYPE_EMPTY is 0, so the two remain distinguishable values.
	 */
	public static final byte TYPE_NONE = -1;
    public static final byte TYPE_WALL = 1;
    
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_CENTER = 1;
    public static final byte SIDE_RIGHT = 2;
    public static final byte SIDE_TOP = 3;
    
    public static final byte FRAME_ZERO = 0;
    public static final byte FRAME_ONE = 1;
    
    public static final byte PHASE_ZERO = 0;
    public static final byte PHASE_ONE = 1;
    
    public static final byte SOUND_OFF = 0;
    public static final byte SOUND_ON = 1;
    
    /**
     * Starts in STATE_LOADING, the state in which run loads the assets. pendingState defaults to
     * 0 until it is assigned.
     */
    public byte currentState = STATE_LOADING;
    public byte pendingState;
        
    /**
     * Indexes run without gaps from 0 to 20. IMG_LAST (21) is one past IMG_SPLASH, so an array of
     * IMG_LAST entries holds exactly indexes 0 to 20.
     */
    public static final byte IMG_NONE = 0;
    public static final byte IMG_STONE = 1;
    public static final byte IMG_WALL = 2;
    public static final byte IMG_SKRET = 3;
    public static final byte IMG_ARAGORN = 4;
    public static final byte IMG_POWERUP = 5;
    public static final byte IMG_HELM = 6;
    public static final byte IMG_ARROW = 7;
    public static final byte IMG_BORDER = 8;
    public static final byte IMG_SCORE = 9;
    public static final byte IMG_LIFE = 10;
    public static final byte IMG_LOGO = 11;
    public static final byte IMG_FONT = 12;
    public static final byte IMG_BG = 13;
    public static final byte IMG_BUTTON = 14;
    public static final byte IMG_CURSOR = 15;
    public static final byte IMG_FLASH = 16;
    public static final byte IMG_EXPLOSION = 17;
    public static final byte IMG_DEBRIS = 18;
    public static final byte IMG_SMOKE = 19;
    public static final byte IMG_SPLASH = 20;
    public static final byte IMG_LAST = 21;
        
    /**
     * Entry i is 10^i for i from 0 to 7. For example, digit i of 4321 is 4321 / POWERS_OF_TEN[i] %
     * 10, which gives 3 for i = 2.
     */
    public static final int[] POWERS_OF_TEN = new int[] {
        1, 10, 100, 1000, 10000, 100000, 1000000, 10000000
    };
        
    /**
     * Four values falling from 8 to 3. Only indexes 0 to 3 are valid, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] SPEED_TABLE = new byte[] { 
        8, 6, 4, 3 
    };

    /**
     * Draws nothing itself, so any visible output has to come from a subclass that overrides this
     * method.
     */
    protected void paint(Graphics g) {
	}
    
}
