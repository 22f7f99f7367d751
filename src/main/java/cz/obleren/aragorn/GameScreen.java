/*
 * Runs a game in which the player walks along the top of a wall and drops stones on enemies
 * climbing it from below, along with its menus, saving and an online score exchange, all on one
 * MIDP canvas. A worker thread loops in run and switches on the inherited currentState to load
 * assets, step one game frame, show static screens and drive dialogs. commandAction and keyPressed
 * change that state from the event callbacks. Each frame draws into the off-screen playfield
 * image: a moving object first restores the background tiles under it through redrawTiles and
 * tileMap, then moves and draws its sprite, and paint only copies the image to the screen. Moving
 * objects live in fixed-size parallel arrays where NONE in the X array marks a free slot, level
 * progress goes to record store X1 and preferences go to X2.
 */
package cz.obleren.aragorn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import cz.obleren.util.SoundPlayer;
import cz.obleren.util.Util;

class GameScreen extends GameCanvas implements CommandListener, Runnable
{
    // Velikost displeje
    int screenWidth;
    /**
     * Read from getHeight on the first pass of run and never read again. Loading raises a height
     * of 55 to 56, and buildLevel derives rowCount, wallRow and the HUD_HEIGHT change from this
     * value.
     */
    int screenHeight;

    // Jednotlive dlazdice grafiky
    public Image[] tileImages;

    /**
     * levelImage, titleImage, pauseImage and gameOverImage come from data.bin blocks 4, 2, 3 and 5
     * during loading. paint centres each one in a 96 by 54 box, and an image that failed to decode
     * stays null and is not drawn.
     */
    public Image levelImage;
    public Image titleImage;
    public Image pauseImage;
    public Image gameOverImage;
    // Obrázek pro vytváření sprajtů
    public Image spriteSheet;

    // Definice hracího pole (hrací pole je 12x7 dlaždic)
    public byte[][] tileMap = new byte[12][7];

    // Obrázek s aktuální hrací plochou
    public Image playfield = null;
    /**
     * Created once by initStatusBar, 96 pixels wide and HUD_HEIGHT high. drawHud repaints lives
     * and score into it on every call, and it is copied onto the top of playfield whenever
     * something may have drawn over that strip.
     */
    public Image statusBar = null;
    // Objekt, pomocí kterého se kreslí do obrázku - pozadí
    public Graphics playfieldGraphics;

    public Graphics statusGraphics;

    // Herní proměnné
    public int rowCount;

    /**
     * throwState 0 means a stone is ready: a throw key launches it and sets 1, and updatePlayer
     * sets 0 again only when the player stands at x 0 or at 88 or more. phase 3 runs the death
     * blink in updatePlayer and blocks the level-complete check, and nextLevel or a survived death
     * sets it back to 2.
     */
    public byte throwState, phase;

    /**
     * playerX stays a multiple of 8 from 0 to 88 because it moves in 8-pixel steps inside those
     * bounds. playerY is fixed by buildLevel on the row just above the wall.
     */
    public int playerX, playerY;

    /**
     * Holds a single bit, 1 shifted by the game action of the last key pressed, and any key
     * release zeroes it, so a held key keeps acting on every frame.
     */
    public int keyState;

    /**
     * Number of spawn columns opened so far by scheduleSpawn, at most 9. Only indexes below it are
     * valid in spawnColumn, spawnTimer and columnBusy.
     */
    public byte spawnCount;
    /**
     * Index of the spawn column whose ladder is still being drawn, or NONE when there is none.
     * spawnEnemy treats that column as busy, and updateSpawnAnim clears the value and spawns once
     * the drawing ends.
     */
    public int pendingSpawn;
    public byte activeEnemies;
    /**
     * Set whenever the player sprite may have been painted over or has moved. updatePlayer redraws
     * the player only while it is true and then resets it.
     */
    public boolean dirty;

    /**
     * Ten power-up slots and four arrow slots; an X of NONE marks a slot as free.
     */
    public int[] powerUpX = new int[10], powerUpY = new int[10];
    public int[] arrowX = new int[4], arrowY = new int[4];

    // Uchovavaji informace o atributech jednotlivych kamenu
    public int[] thrownX = new int[20], thrownY = new int[20];
    /**
     * Horizontal direction of each stone, -1, 0 or 1, which moveThrownStones multiplies by 4
     * pixels per frame.
     */
    public byte[] thrownVel = new byte[20];
    /**
     * True once a stone has bounced off a side; checkCollisions gives 3 extra points for a hit by
     * such a stone.
     */
    public boolean[] thrownBounced = new boolean[20];

    /**
     * 0 marks an unused spawn column. scheduleSpawn sets it to 1, and updateSpawnAnim counts it up
     * to 41, drawing a new ladder tile every 8 counts.
     */
    public byte[] spawnTimer = new byte[10];
    /**
     * Scratch list that spawnEnemy builds from the spawn-column indexes that are not busy; only
     * the first freeCount entries mean anything.
     */
    public byte[] freeColumns = new byte[10];
    /**
     * Tile column of each spawn point, 1 to 10, so enemies appear at x 8 to 80 and never in the
     * two edge columns.
     */
    public int[] spawnColumn = new int[10];

    /**
     * 1 marks a spawn column that must not receive a new enemy in this call; every spawnEnemy call
     * rebuilds it.
     */
    public byte[] columnBusy = new byte[10];

    /**
     * enemyY is the top of a figure 16 pixels tall, drawn as two 8-pixel sprites; an enemyX of
     * NONE marks a free slot.
     */
    public int[] enemyX = new int[20], enemyY = new int[20];
    // Hodnota 1 = nepritel je zasazen
    public byte[] enemyHit = new byte[20];
    /**
     * Walking frame, 0 or 1, flipped only on frames where the enemy actually stepped.
     */
    public byte[] animFrame = new byte[20];
    /**
     * enemyColumn holds an index into spawnColumn, not a tile column. enemyTimer counts down
     * frames to the next step, or counts up from 0 after a hit. enemySpeed is the reload value
     * taken from GameCanvas.SPEED_TABLE, and the last two arrays are 0 or 1 flags rolled at spawn.
     */
    public byte[] enemyColumn = new byte[20], enemyTimer = new byte[20], enemySpeed = new byte[20], enemyCanThrow = new byte[20], enemyDropsPowerUp = new byte[20];

    public int lives, score;

    /**
     * Screen tile row of the wall's top edge, rowCount - 5. Screen row r is stored at tileMap row
     * r - wallRow + 1, so tileMap row 0 is the row the player walks on.
     */
    public int wallRow;

    /**
     * Set when the status bar must be copied onto playfield again; drawHud does that and also sets
     * dirty so the player is redrawn over it.
     */
    public boolean hudDirty;

    /**
     * Left edge of the 96-pixel playfield on screen, which centres it; a 128-pixel-wide screen
     * gives 16.
     */
    public int playfieldX;

    /**
     * moveDir is -1 or 1 for the last step, and that step sets moveTimer to 5. run decrements
     * moveTimer on every game frame, so a directional throw still goes sideways only within a few
     * frames of the step.
     */
    public byte moveDir;
    public int moveTimer, enemiesSpawned;

    /**
     * Counts frames of the death blink from 0; at 10 updatePlayer decides whether play resumes.
     */
    public int deathTimer;

    public byte frameCounter = 0;

    /**
     * throwChance out of 15 and powerUpChance out of 85 are rolled once per spawned enemy.
     * pauseChance and arrowChance out of 100 are rolled once per step of an enemy that may throw.
     */
    public int throwChance, pauseChance, arrowChance, powerUpChance;
    /**
     * The four weights are relative odds for pickEnemyType. maxActive caps the live enemies and
     * spawnQuota is the total number of enemies the level spawns.
     */
    public int weightNormal, weightFast, weightFaster, weightFastest, maxActive, spawnQuota;

    /**
     * 0 before the first nextLevel call. paint shows level + 1 on the level screen because
     * nextLevel raises it only after the fire key.
     */
    public int level = 0;
    /**
     * Becomes 1 once spawnQuota enemies have spawned. spawnEnemy then refuses, and the level ends
     * when the last live enemy is gone.
     */
    public byte levelDone;

    public boolean sizeKnown;

    // Pokud je true, je možné obnovit hru
    private boolean hasSavedGame = false;
    /**
     * -1 until the score server returns an id for the entered name; kept in preferences record 4.
     */
    int playerId = -1;
    /**
     * Seconds played: raised by one every ten throttled frames, that is during play and the death
     * blink. It is kept in preferences and sent to the server with the score.
     */
    int playTime = 0;
    String playerName = null;

    // Třída hlavního menu
    private final AragornMIDlet midlet;
    private final Display display;

    /**
     * Each command is created once in the constructor and compared by identity in commandAction.
     * updateCommands decides which ones are attached to the canvas, while forms get OK and Cancel
     * directly.
     */
    private final Command exitCommand;
    private final Command newGameCommand;
    private final Command resumeCommand;
    private final Command webScoreCommand;
    private final Command menuCommand;
    private final Command soundOnCommand;
    private final Command soundOffCommand;

    private final Command okCommand;
    private final Command cancelCommand;
    private final Command helpCommand;

    // Objekt pro vlákno celého programu
    private volatile Thread gameThread = null;

    /**
     * Filled from the server reply in state 17 and shown in the top-five form; a score that does
     * not parse is stored as -1.
     */
    String[] topNames = new String[5];
    int[] topScores = new int[5];
    int myRank = 0;
    int myServerScore = 0;

    /**
     * Edge length in pixels of both the background tiles cut by loadSprites and the sprites in
     * spriteSheet.
     */
    private static final int tileSize = 8;

    /**
     * Only the size of the first allocation of soundData; each entry is then replaced by a block
     * read from data.bin, with that block's own length.
     */
    private static final int soundLength = 33;

    /**
     * Stays null when the sound class cannot be loaded; playSound then does nothing and
     * updateCommands leaves out the sound toggles.
     */
    SoundPlayer soundPlayer = null;
    // Pokud je true, je zapnutý zvuk
    boolean soundEnabled = true;
    byte[][] soundData = null;

    // Návratový kód dialogu OK (1), Cancel (0), -1 znamená, že dialog ještě neskončil
    public int dialogResult;

    // Stav, do nějž se přejde po potvrzení OK
    public byte okNextState;
    // Stav, do nějž se přejde po potvrzení Cancel
    public byte cancelNextState;

    /**
     * Holds whichever form is current: name entry, a message, the progress gauge or the top-five
     * list. run keeps stepping while this form is on screen.
     */
    public Form form;
    public TextField nameField;
    public Gauge progressGauge;


    // Nastaví parametry další úrovně a připraví hrací pole
    private void nextLevel()
    {
        // Level 1 sets the base parameters, and every later level only adjusts the previous
        // values, so resuming relies on loadGame having restored them first.
        level++;

        if (level == 1)
        {
            lives = 5;
            score = 0;
            throwChance = 1;
            pauseChance = 0;
            arrowChance = 0;
            powerUpChance = 0;
            weightNormal = 10;
            weightFast = 4;
            weightFaster = 0;
            weightFastest = 0;
            maxActive = 2;
            spawnQuota = 12;
        }
        else
        {
            // One extra life at levels 6, 11, 16 and so on, where level - 1 is a multiple of 5.
            if ((level - 1) % 5 == 0)
                lives++;

            // Up to level 10 the power-up chance rises only at level 6; beyond that it rises at
            // levels 13, 16, 19 and every third level after.
            if (level > 10)
            {
                if ((level - 1) % 3 == 0)
                    powerUpChance++;
            }
            else if ((level - 1) % 5 == 0)
            {
                powerUpChance++;
            }

            // At levels 4, 7, 10 and every third level after, throwChance becomes 2, or 3 beyond
            // level 10, and arrowChance grows by one up to 10.
            if ((level - 1) % 3 == 0)
            {
                if (level > 10)
                    throwChance = 3;
                else
                    throwChance = 2;

                arrowChance++;
                if (arrowChance > 10)
                    arrowChance = 10;
            }

            weightNormal = 10;

            // weightFast grows only at levels 4, 7 and 10, ending at 10 against weightNormal's 10.
            // weightFaster grows on the same every-third-level rhythm with no cap, and
            // weightFastest grows at level 11 and every tenth level after.
            if (level < 11 && (level - 1) % 3 == 0)
                weightFast += 2;

            if ((level - 1) % 3 == 0)
                weightFaster++;

            if ((level - 1) % 10 == 0)
                weightFastest++;

            // maxActive rises at levels 2, 7, 12 and every fifth level after, so level 2 allows 3
            // live enemies.
            if ((level + 3) % 5 == 0)
                maxActive++;

            // Twelve enemies at level 1 plus two per level up to level 15, which reaches 40 and
            // stays there.
            if (level < 16)
                spawnQuota += 2;
        }

        // Each level starts from its own fixed seed, 54 + level.
        Util.random = new Random(54 + level);

        hudDirty = true;
        moveDir = 0;
        moveTimer = 0;
        enemiesSpawned = 0;
        levelDone = 0;
        keyState = 0;
        spawnCount = 0;
        // NONE means no ladder is pending. throwState 1 means no stone is ready until the player
        // reaches an edge column.
        pendingSpawn = GameCanvas.NONE;
        activeEnemies = 0;
        throwState = 1;
        phase = 2;
        dirty = true;
        // Clearing playfield makes buildLevel rebuild the image and tileMap on every level.
        // buildLevel must run before initStatusBar because it may change HUD_HEIGHT, which is the
        // bar's height, and because drawHud then copies the bar through playfieldGraphics.
        playfield = null;

        buildLevel();
        initStatusBar();

        clearThrown();
        clearPowerUps();
        clearArrows();
        clearEnemies();
        // The spawn timers must be zero before scheduleSpawn, whose loop waits for the new
        // column's timer to become nonzero.
        clearSpawnTimers();

        scheduleSpawn();
    }

    // Testuje, zda je dráha nepřítele volná
    private boolean isPathClear(int index)
    {
        // Blocks a step when another live enemy in the same spawn column is 0 to 18 pixels above
        // this one; enemies below give a negative distance and are ignored. Example: this enemy at
        // y 60 and another at y 44 give 16, so this one waits.
        for (int i = 0; i < 20; i++)
        {
            if (enemyX[i] != GameCanvas.NONE && i != index && enemyColumn[i] == enemyColumn[index])
            {
                int distance = enemyY[index] - enemyY[i];

                if (distance >= 0 && distance <= 18)
                    return false;
            }
        }

        return true;
    }

    // Náhodně vybere typ nepřítele podle vah
    private byte pickEnemyType()
    {
        // The roll falls into consecutive bands, one per weight. With the level 1 weights 10, 4,
        // 0, 0 the roll is 0 to 13: 0 to 9 returns 0 and 10 to 13 returns 1, and types 2 and 3
        // cannot occur while their weights are 0. The result indexes GameCanvas.SPEED_TABLE.
        int value = Util.randomInt(weightNormal + weightFast + weightFaster + weightFastest);

        if (value < weightNormal)
            return 0;
        if (value < weightNormal + weightFast)
            return 1;
        if (value < weightNormal + weightFast + weightFaster)
            return 2;
        return 3;
    }

    /**
     * Runs after the frame has been drawn and shown. Each removal restores the tiles under the
     * object at once, because its sprite is already painted into playfield.
     */
    private void checkCollisions()
    {
        // Zjistit, zdali nebyl nepřítel zasažen kamenem
        for (int i = 0; i < 20; i++)
        {
            if (thrownX[i] != GameCanvas.NONE)
            {
                for (int j = 0; j < 20; j++)
                {
                    if (enemyX[j] != GameCanvas.NONE && enemyHit[j] != 1)
                    {
                        // Tests a point at the stone's horizontal centre and bottom edge, widened
                        // by 2 pixels, against the enemy's 8 by 16 box. Example: a stone at (40,
                        // 60) gives (44, 68), which hits an enemy at (40, 56) since 46 > 40, 42 <
                        // 48, 70 > 56 and 66 < 72.
                        int x1 = thrownX[i] + 4, y1 = thrownY[i] + 8;

                        if (x1 + 2 > enemyX[j] && x1 - 2 < enemyX[j] + 8 && y1 + 2 > enemyY[j] && y1 - 2 < enemyY[j] + 16)
                        {
                            redrawTiles(thrownX[i], thrownY[i], 8, 8);
                            thrownX[i] = GameCanvas.NONE;
                            // Restarts the timer so updateEnemies can count it up and remove the
                            // enemy at 6; later stones skip an enemy that is already hit.
                            enemyHit[j] = 1;
                            enemyTimer[j] = 0;
                            playSound(6);
                            // One point per hit, one more when the enemy is near the top of the
                            // wall and three more for a bounced stone, so a single hit is worth 1
                            // to 5.
                            score++;

                            // Bonus za zásah blízko vrcholu zdi
                            if (enemyY[j] <= (rowCount - 4) * 8 + GameCanvas.HUD_HEIGHT)
                                score++;
                            // Bonus za zásah odrazem
                            if (thrownBounced[i])
                                score += 3;

                            hudDirty = true;
                        }
                    }
                }
            }
        }

        // Sebrání power-upu přidá život
        for (int i = 0; i < 10; i++)
        {
            if (powerUpX[i] != GameCanvas.NONE)
            {
                int x1 = powerUpX[i] + 4, y1 = powerUpY[i] + 8;

                // The power-up's centre point must fall strictly inside the player's 8 by 16 box.
                if (x1 > playerX && x1 < playerX + 8 && y1 > playerY && y1 < playerY + 16)
                {
                    redrawTiles(powerUpX[i], powerUpY[i], 8, 8);
                    powerUpX[i] = GameCanvas.NONE;
                    playSound(0);
                    lives++;
                    hudDirty = true;
                    dirty = true;
                }
            }
        }

        // Zásah šípem ubere život
        for (int i = 0; i < 4; i++)
        {
            if (arrowX[i] != GameCanvas.NONE)
            {
                int x1 = arrowX[i] + 4, y1 = arrowY[i] + 4;

                if (x1 > playerX && x1 < playerX + 8 && y1 > playerY && y1 < playerY + 16)
                {
                    redrawTiles(arrowX[i], arrowY[i], 8, 8);
                    arrowX[i] = GameCanvas.NONE;
                    // Starts the death sequence: state 6 runs only drawHud and updatePlayer until
                    // deathTimer reaches 10, and the life is already taken here.
                    phase = 3;
                    deathTimer = 0;
                    playSound(3);
                    lives--;
                    currentState = 6;
                }
            }
        }
    }

    /**
     * Takes the first free slot of the 20 stone slots and returns false when none is free.
     */
    private boolean throwStone(int x, int y)
    {
        int i;

        // Nalezení volného místa pro nový kámen
        for (i = 0; i < 20 && thrownX[i] != GameCanvas.NONE; i++) {}

        if (i < 20 && thrownX[i] == GameCanvas.NONE)
        {
            thrownX[i] = x;
            thrownY[i] = y;
            thrownBounced[i] = false;

            // Kámen letí ve směru posledního pohybu
            if (moveTimer > 0 && moveDir != 0)
            {
                // A sideways stone starts one tile beside the player and is clamped and turned
                // back at the edges. For example, throwing right from x 88 gives 96, which is
                // clamped to 88 with velocity -1.
                thrownVel[i] = moveDir;
                thrownX[i] += 8 * thrownVel[i];

                if (thrownX[i] <= 0)
                {
                    thrownX[i] = 0;
                    thrownVel[i] = 1;
                }

                if (thrownX[i] > 88)
                {
                    thrownX[i] = 88;
                    thrownVel[i] = -1;
                }

                // Using the direction consumes it, so the next throw falls straight unless the
                // player steps again.
                moveTimer = 0;
            }
            else
                thrownVel[i] = 0;

            return true;
        }

        return false;
    }

    /**
     * Uses the first free slot of the 10 slots; when all are taken the power-up is not placed and
     * false is returned.
     */
    private boolean dropPowerUp(int x, int y)
    {
        int i;

        for (i = 0; i < 10 && powerUpX[i] != GameCanvas.NONE; i++) {}

        if (i < 10 && powerUpX[i] == GameCanvas.NONE)
        {
            powerUpX[i] = x;
            powerUpY[i] = y;

            return true;
        }

        return false;
    }

    /**
     * Same slot search over the four arrow slots; an enemy's shot is lost while all four arrows
     * are flying.
     */
    private boolean addArrow(int x, int y)
    {
        int i;

        for (i = 0; i < 4 && arrowX[i] != GameCanvas.NONE; i++) {}

        if (i < 4 && arrowX[i] == GameCanvas.NONE)
        {
            arrowX[i] = x;
            arrowY[i] = y;

            return true;
        }

        return false;
    }

    // Posune kameny dolů, od okrajů se odrážejí
    private void moveThrownStones()
    {
        // Stones fall 4 pixels per frame and, if thrown sideways, also move 4 pixels sideways,
        // turning at x 0 and 88 and recording the bounce. A stone that reaches screenHeight frees
        // its slot without being drawn.
        for (int i = 0; i < 20; i++)
        {
            if (thrownX[i] != GameCanvas.NONE)
            {
                redrawTiles(thrownX[i], thrownY[i], 8, 8);
                thrownY[i] += 4;

                if (thrownVel[i] != 0)
                {
                    thrownX[i] += thrownVel[i] * 4;

                    if (thrownX[i] <= 0)
                    {
                        thrownX[i] = 0;
                        thrownVel[i] = 1;
                        thrownBounced[i] = true;
                    }

                    if (thrownX[i] > 88)
                    {
                        thrownX[i] = 88;
                        thrownVel[i] = -1;
                        thrownBounced[i] = true;
                    }
                }

                if (thrownY[i] >= screenHeight)
                    thrownX[i] = GameCanvas.NONE;
                else
                    drawSprite(playfieldGraphics, (byte) 0, thrownX[i], thrownY[i]);
            }
        }
    }

    private void movePowerUps()
    {
        // Power-ups rise 2 pixels per frame from where the enemy was hit and vanish at the wall's
        // top row, wallRow * 8, unless the player collects one first in checkCollisions.
        for (int i = 0; i < 10; i++)
        {
            if (powerUpX[i] != GameCanvas.NONE)
            {
                redrawTiles(powerUpX[i], powerUpY[i], 8, 8);

                // Any power-up at most 8 pixels below the player sets dirty, because restoring the
                // tiles under it can paint over the player sprite.
                if (powerUpY[i] - playerY <= 8)
                    dirty = true;

                powerUpY[i] -= 2;

                if (powerUpY[i] - wallRow * 8 <= 0)
                {
                    powerUpX[i] = GameCanvas.NONE;
                    // hudDirty makes the next drawHud copy the status bar again and redraw the
                    // player.
                    hudDirty = true;
                }
                else
                    drawSprite(playfieldGraphics, (byte) 5, powerUpX[i], powerUpY[i]);
            }
        }
    }

    private void moveArrows()
    {
        // Arrows rise 4 pixels per frame from the enemy that fired them and vanish at the wall's
        // top row; until then checkCollisions tests them against the player.
        for (int i = 0; i < 4; i++)
        {
            if (arrowX[i] != GameCanvas.NONE)
            {
                redrawTiles(arrowX[i], arrowY[i], 8, 8);

                if (arrowY[i] - playerY <= 8)
                    dirty = true;

                arrowY[i] -= 4;

                if (arrowY[i] - wallRow * 8 <= 0)
                {
                    arrowX[i] = GameCanvas.NONE;
                    hudDirty = true;
                }
                else
                    drawSprite(playfieldGraphics, (byte) 6, arrowX[i], arrowY[i]);
            }
        }
    }

    // Vytvoří nového nepřítele v některém volném sloupci
    private boolean spawnEnemy()
    {
        // Returns false only for the three refusals below; it returns true even when no column was
        // free and nothing spawned.
        if (levelDone == 1)
            return false;

        if (activeEnemies == 20)
            return false;

        if (activeEnemies == maxActive)
            return false;

        byte freeCount = 0;

        // columnBusy is cleared only for the opened columns, because only those are read
        // afterwards.
        for (byte i = 0; i < spawnCount; i++)
            columnBusy[i] = 0;

        for (byte i = 0; i < 20; i++)
        {
            // A column stays busy while any enemy in it is still below (rowCount - 2) * 8, so a
            // new enemy, which starts lower at (rowCount + 1) * 8 - 1, cannot overlap it. With
            // rowCount 12 the column is busy while that enemy is below y 80, and the start y is
            // 103.
            if (enemyX[i] != GameCanvas.NONE && enemyY[i] > (rowCount - 2) * 8)
                columnBusy[enemyColumn[i]] = 1;
        }

        if (pendingSpawn != GameCanvas.NONE)
            columnBusy[pendingSpawn] = 1;

        for (byte i = 0; i < spawnCount; i++)
        {
            if (columnBusy[i] == 0)
            {
                freeColumns[freeCount] = i;
                freeCount++;
            }
        }

        // When every column is busy and no ladder is pending, a new column is opened instead, and
        // its enemy comes when its ladder is finished.
        if (freeCount == 0)
        {
            if (pendingSpawn == GameCanvas.NONE)
                scheduleSpawn();
        }
        else
        {
            int randomCol = Util.randomInt(freeCount);
            int enemyIndex = GameCanvas.NONE;

            // Takes the first free enemy slot.
            for (byte i = 0; enemyIndex == GameCanvas.NONE && i < 20; i++)
            {
                if (enemyX[i] == GameCanvas.NONE)
                    enemyIndex = i;
            }

            enemyX[enemyIndex] = spawnColumn[freeColumns[randomCol]] * 8;
            enemyY[enemyIndex] = (rowCount + 1) * 8 - 1;
            animFrame[enemyIndex] = 0;
            enemyHit[enemyIndex] = 0;
            enemyTimer[enemyIndex] = 0;
            enemyColumn[enemyIndex] = freeColumns[randomCol];
            enemySpeed[enemyIndex] = GameCanvas.SPEED_TABLE[pickEnemyType()];

            if (Util.randomInt(85) < powerUpChance)
                enemyDropsPowerUp[enemyIndex] = 1;
            else
                enemyDropsPowerUp[enemyIndex] = 0;

            // At level 1, throwChance 1 lets 1 enemy in 15 fire arrows, and powerUpChance 0 gives
            // no power-ups until level 6.
            if (Util.randomInt(15) < throwChance)
                enemyCanThrow[enemyIndex] = 1;
            else
                enemyCanThrow[enemyIndex] = 0;

            activeEnemies++;
            enemiesSpawned++;

            // Všichni nepřátelé úrovně už byli vytvořeni
            if (enemiesSpawned == spawnQuota)
                levelDone = 1;
        }

        return true;
    }

    // Pohyb, střelba a vykreslení nepřátel
    private void updateEnemies()
    {
        // About one frame in five tries to spawn an enemy.
        if (Util.randomInt(5) == 1)
            spawnEnemy();

        // Every enemy is erased before any is drawn, so restoring the tiles under one enemy cannot
        // wipe a neighbour that was already drawn.
        for (int i = 0; i < 20; i++)
        {
            if (enemyX[i] != GameCanvas.NONE)
                redrawTiles(enemyX[i], enemyY[i], 8, 16);
        }

        for (int i = 0; i < 20; i++)
        {
            if (enemyX[i] != GameCanvas.NONE)
            {
                boolean draw = true;
                boolean move = true;

                if (enemyHit[i] != 1)
                {
                    // The timer is reloaded with enemySpeed and decremented in the same frame, so
                    // an enemy with speed 3 acts on every third frame: it reloads to 3, is
                    // decremented to 2, and reads 1 and then 0 on the next two frames.
                    if (enemyTimer[i] == 0)
                    {
                        enemyTimer[i] = enemySpeed[i];

                        if (enemyCanThrow[i] != 0)
                        {
                            // One roll from 0 to 99 picks the action. Below pauseChance the enemy
                            // waits; in the next arrowChance values it fires an arrow 4 pixels
                            // above itself, but only while its y exceeds (playerY + 40) / 2;
                            // otherwise it climbs 2 pixels if the way is clear. With pauseChance 0
                            // and arrowChance 1 that is a 1 in 100 shot per step.
                            int value = Util.randomInt(100);

                            if (value < pauseChance)
                                move = false;
                            else if (enemyY[i] > (playerY + 40 >> 1) && value < pauseChance + arrowChance)
                            {
                                addArrow(enemyX[i], enemyY[i] - 4);
                                move = false;
                            }
                            else if (isPathClear(i))
                                enemyY[i] -= 2;
                            else
                                move = false;
                        }
                        else if (isPathClear(i))
                            enemyY[i] -= 2;
                        else
                            move = false;

                        // Nepřítel dosáhl vrcholu zdi
                        if (enemyY[i] <= (rowCount - 4 - 1) * 8 + GameCanvas.HUD_HEIGHT)
                        {
                            // Climbing to (rowCount - 5) * 8 + HUD_HEIGHT removes the enemy and
                            // costs a life, starting the same death sequence as an arrow. For
                            // example, rowCount 12 and HUD_HEIGHT 8 give y 64.
                            enemyX[i] = GameCanvas.NONE;
                            phase = 3;
                            deathTimer = 0;
                            playSound(3);
                            lives--;
                            currentState = 6;
                            activeEnemies--;
                        }
                    }
                    else
                        move = false;

                    enemyTimer[i]--;
                }
                else
                {
                    // Zasažený nepřítel bliká a po chvíli zmizí
                    if ((enemyTimer[i] & 1) == 0)
                        draw = false;

                    // A hit enemy is drawn only on odd timer values, so it shows at 1, 3 and 5. At
                    // 6 it is removed and leaves a power-up at its spot if it carried one.
                    if (enemyTimer[i] == 6)
                    {
                        if (enemyDropsPowerUp[i] > 0)
                            dropPowerUp(enemyX[i], enemyY[i]);

                        enemyX[i] = GameCanvas.NONE;
                        activeEnemies--;
                    }

                    enemyTimer[i]++;
                }

                if (draw)
                {
                    // A figure is two sprites, 1 over 2 or 3 over 4 depending on the frame.
                    // animFrame flips only when the enemy moved, so a waiting enemy holds its
                    // pose.
                    if (animFrame[i] == 0)
                    {
                        drawSprite(playfieldGraphics, (byte) 1, enemyX[i], enemyY[i]);
                        drawSprite(playfieldGraphics, (byte) 2, enemyX[i], enemyY[i] + 8);

                        if (move)
                            animFrame[i] = 1;
                    }
                    else
                    {
                        drawSprite(playfieldGraphics, (byte) 3, enemyX[i], enemyY[i]);
                        drawSprite(playfieldGraphics, (byte) 4, enemyX[i], enemyY[i] + 8);

                        if (move)
                            animFrame[i] = 0;
                    }
                }
            }
        }
    }

    // Vybere nový sloupec, ve kterém se budou objevovat nepřátelé
    private boolean scheduleSpawn()
    {
        // Opens at most nine columns; when nine are open it returns false and nothing changes.
        if (spawnCount + 1 == 10)
            return false;

        // The first five columns must not equal or touch an existing one; later columns only have
        // to differ. Example: with columns 3 and 7 open, a roll of 4 is rejected and 5 is
        // accepted. Four columns such as 1, 4, 7 and 10 leave no roll that keeps the gap, so then
        // the fifth only has to differ.
        boolean gap = spawnCount < 5;
        boolean free = false;

        for (int n = 1; gap && !free && n <= 10; n++)
        {
            int p = 0;
            for (; p < spawnCount && spawnColumn[p] != n && spawnColumn[p] != n - 1 && spawnColumn[p] != n + 1; p++) {}
            free = p == spawnCount;
        }

        gap = free;

        // Rolls 1 to 10 until a column is accepted. Acceptance sets the timer to 1, which ends the
        // loop, and marks the column pending so updateSpawnAnim draws its ladder.
        while (spawnTimer[spawnCount] == 0)
        {
            int spawnNum = Util.randomInt(10) + 1;
            int p = 0;

            if (gap)
            {
                for (; p < spawnCount && spawnColumn[p] != spawnNum && spawnColumn[p] != spawnNum - 1 && spawnColumn[p] != spawnNum + 1; p++) {}
            }
            else
            {
                for (; p < spawnCount && spawnColumn[p] != spawnNum; p++) {}
            }

            if (p == spawnCount)
            {
                spawnTimer[spawnCount] = 1;
                spawnColumn[spawnCount] = spawnNum;
                pendingSpawn = spawnCount;
            }
        }

        spawnCount++;

        return true;
    }

    // Animace žebříku, po kterém nepřátelé lezou
    private void updateSpawnAnim()
    {
        boolean spawning = false;

        // step is the timer divided by 8, from 0 to 5. The tile goes on screen row wallRow + 5 -
        // step and into tileMap row 6 - step, so redrawTiles restores it later. Example: timer 17
        // gives step 2, screen row wallRow + 3 and tileMap row 4; at 41 the top piece reaches the
        // wall's top row and counting stops.
        for (int i = 0; i < spawnCount; i++)
        {
            if (spawnTimer[i] > 0 && spawnTimer[i] <= 40)
            {
                spawnTimer[i]++;
                int step = spawnTimer[i] >> 3;

                playfieldGraphics.drawImage(tileImages[7], spawnColumn[i] * 8, 8 * (wallRow + 1 + 4 - step) + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                tileMap[spawnColumn[i]][4 - step + 2] = 7;

                spawning = true;
            }
        }

        // Once no ladder is growing, the pending column is freed and an enemy is spawned at once,
        // so the new column's first enemy follows its ladder straight away.
        if (!spawning && pendingSpawn != GameCanvas.NONE)
        {
            pendingSpawn = GameCanvas.NONE;
            spawnEnemy();
        }
    }

    private void updatePlayer()
    {
        // Aragorn přišel o život
        if (phase == 3)
        {
            // While dying, the player is erased every frame and redrawn only on odd deathTimer
            // values, so it blinks. At 10, play resumes with state 0 if lives remain; otherwise
            // state 8 shows the game-over screen.
            redrawTiles(playerX, playerY, 8, 8);

            // A stone held above the head is erased too, and the status bar is copied again so it
            // stays on top.
            if (throwState == 0)
            {
                playfieldGraphics.drawImage(tileImages[0], playerX, playerY - 8, Graphics.TOP | Graphics.LEFT);
                playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if ((deathTimer & 1) == 0)
                dirty = false;
            else
                dirty = true;

            if (deathTimer == 10)
            {
                if (lives > 0)
                {
                    currentState = 0;
                    phase = 2;
                    playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                    dirty = true;
                }
                else
                {
                    currentState = 8;
                }
            }

            deathTimer++;
        }
        else
        {
            // Pohyb doleva
            if ((keyState & Util.LEFT_MASK) != 0 && playerX >= 8)
            {
                redrawTiles(playerX, playerY, 8, 8);

                if (throwState == 0)
                    playfieldGraphics.drawImage(tileImages[0], playerX, playerY - 8, Graphics.TOP | Graphics.LEFT);

                playerX -= 8;
                dirty = true;
                moveDir = -1;
                moveTimer = 5;
            }

            // Pohyb doprava
            if ((keyState & Util.RIGHT_MASK) != 0 && playerX < 88)
            {
                redrawTiles(playerX, playerY, 8, 8);

                if (throwState == 0)
                    playfieldGraphics.drawImage(tileImages[0], playerX, playerY - 8, Graphics.TOP | Graphics.LEFT);

                playerX += 8;
                dirty = true;
                moveDir = 1;
                moveTimer = 5;
            }

            // Hod kamenem přímo dolů
            if ((keyState & Util.FIRE_MASK) != 0 && throwState == 0)
            {
                playfieldGraphics.drawImage(tileImages[0], playerX, playerY - 8, Graphics.TOP | Graphics.LEFT);
                throwState = 1;
                playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                dirty = true;
                moveTimer = 0;
                moveDir = 0;

                throwStone(playerX, playerY + 8);
            }

            // Hod kamenem ve směru pohybu
            if ((keyState & Util.DOWN_MASK) != 0 && throwState == 0)
            {
                playfieldGraphics.drawImage(tileImages[0], playerX, playerY - 8, Graphics.TOP | Graphics.LEFT);
                throwState = 1;
                playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                dirty = true;

                throwStone(playerX, playerY + 8);
            }

            // Nový kámen se bere na okraji zdi
            if (throwState == 1 && (playerX == 0 || playerX >= 88))
                throwState = 0;
        }

        // With a stone ready, the player is drawn as tile 1 with the stone sprite above it;
        // without one, as tile 2. dirty is false once this method returns.
        if (dirty)
        {
            switch (throwState)
            {
            case 0:
                playfieldGraphics.drawImage(tileImages[1], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawSprite(playfieldGraphics, (byte) 0, playerX, playerY - 8);
                break;

            case 1:
                playfieldGraphics.drawImage(tileImages[2], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                break;

            default:
                break;
            }
        }
        dirty = false;
    }

    // Nakreslí jeden sprajt ze sprajtového obrázku
    private void drawSprite(Graphics g, byte spriteIndex, int x, int y)
    {
        // spriteSheet is a strip of 8-pixel sprites side by side, so clipping to the target cell
        // and shifting the sheet left by index * 8 shows just one sprite. Example: sprite 5 at x
        // 40 draws the sheet at x 0, clipped to 40 through 47.
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(spriteSheet, x - spriteIndex * tileSize, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Překreslí dlaždice pozadí pod zadaným obdélníkem
    private void redrawTiles(int x, int y, int width, int height)
    {
        // Converts a pixel rectangle to tile cells after removing the HUD_HEIGHT offset. The
        // right and bottom bounds use x + width and y + height, so an aligned 8-pixel area also
        // repaints the next cell. Example: x 40, y 72, 8 by 8 and HUD_HEIGHT 8 give columns 5 and
        // 6 and screen rows 8 and 9.
        int topY = y - GameCanvas.HUD_HEIGHT;

        if (topY < 0)
            topY = 0;

        int left = x >> 3;
        int right = x + width >> 3;

        if (right >= 12)
            right = 11;

        int top = topY >> 3;
        int bottom = topY + height >> 3;

        // Rows are clamped to the ones tileMap holds, wallRow - 1 through wallRow + 5, and columns
        // to 11, so nothing outside the map is read.
        if (bottom >= 7 + wallRow - 1)
            bottom = 7 + wallRow - 2;

        if (top - wallRow + 1 < 0)
            top = wallRow - 1;

        for (int row = top; row <= bottom; row++)
        {
            for (int col = left; col <= right; col++)
                playfieldGraphics.drawImage(tileImages[tileMap[col][row - wallRow + 1]], col * tileSize, row * tileSize + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void clearSpawnTimers()
    {
        for (int i = 0; i < 10; i++)
            spawnTimer[i] = 0;
    }

    // Nakreslí počet životů a skóre
    private void drawHud()
    {
        // Draws tiles 11 and 10 at x 0 and 24, a two-digit life count at x 8 and an eight-digit
        // score at x 32 into statusBar on every call. The bar is copied onto playfield only when
        // hudDirty is set.
        statusGraphics.drawImage(tileImages[11], 0, GameCanvas.HUD_HEIGHT - 8, Graphics.TOP | Graphics.LEFT);
        statusGraphics.drawImage(tileImages[10], 24, GameCanvas.HUD_HEIGHT - 8, Graphics.TOP | Graphics.LEFT);

        drawNumber(statusGraphics, 8, lives, 2);
        drawNumber(statusGraphics, 32, score, 8);

        if (hudDirty)
        {
            playfieldGraphics.drawImage(statusBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            hudDirty = false;
            dirty = true;
        }
    }

    private void initStatusBar()
    {
        // The bar image is made once and kept across levels; only its contents are redrawn.
        if (statusBar == null)
        {
            statusBar = Image.createImage(96, GameCanvas.HUD_HEIGHT);
            statusGraphics = statusBar.getGraphics();
        }

        drawHud();
    }

    /**
     * Freeing a slot only needs its X set to NONE, because the slot's other arrays are
     * overwritten when it is reused; the other clear methods work the same way.
     */
    private void clearThrown()
    {
        for (int i = 0; i < 20; i++)
            thrownX[i] = GameCanvas.NONE;
    }

    private void clearPowerUps()
    {
        for (int i = 0; i < 10; i++)
            powerUpX[i] = GameCanvas.NONE;
    }

    private void clearArrows()
    {
        for (int i = 0; i < 4; i++)
            arrowX[i] = GameCanvas.NONE;
    }

    private void clearEnemies()
    {
        for (int i = 0; i < 20; i++)
            enemyX[i] = GameCanvas.NONE;
    }

    // Vytvoří obrázek hracího pole se zdí
    private void buildLevel()
    {
        // Runs only when playfield is null, which nextLevel ensures on every level, so the wall,
        // ladders and player position are reset each level.
        if (playfield == null)
        {
            playfield = Image.createImage(96, screenHeight);
            playfieldGraphics = playfield.getGraphics();

            // Fills the whole image with light blue first; rows above the wall keep that colour.
            playfieldGraphics.setColor(115, 156, 255);
            playfieldGraphics.fillRect(0, 0, screenWidth, screenHeight);

            // Hrací pole je vycentrované na displeji
            playfieldX = screenWidth - 96 >> 1;

            // tileMap is reset to tile 0 before the wall rows are recorded.
            for (int i = 0; i < 7; i++)
            {
                for (int j = 0; j < 12; j++)
                {
                    tileMap[j][i] = 0;
                }
            }

            // Changes the shared GameCanvas.HUD_HEIGHT to 8 when the screen is taller than 48 +
            // HUD_HEIGHT. This must happen before rowCount and every later offset is computed.
            if (screenHeight - (48 + GameCanvas.HUD_HEIGHT) > 0)
                GameCanvas.HUD_HEIGHT = 8;

            // Example: height 80 and HUD_HEIGHT 8 give rowCount 9 and wallRow 4, so screen row 4
            // gets tile 5, row 5 gets tile 9 and rows 6 to 8 get tile 6, stored in tileMap rows 1
            // to 5.
            rowCount = screenHeight - GameCanvas.HUD_HEIGHT;
            rowCount >>= 3;

            int row = rowCount - 4 - 1;
            wallRow = row;

            for (int j = 0; j < 12; j++)
            {
                playfieldGraphics.drawImage(tileImages[5], j * 8, row * 8 + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                tileMap[j][row - wallRow + 1] = 5;
            }

            row++;
            for (int j = 0; j < 12; j++)
            {
                playfieldGraphics.drawImage(tileImages[9], j * 8, row * 8 + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                tileMap[j][row - wallRow + 1] = 9;
            }

            row++;
            for (; row < rowCount; row++)
            {
                for (int j = 0; j < 12; j++)
                {
                    playfieldGraphics.drawImage(tileImages[6], j * 8, row * 8 + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
                    tileMap[j][row - wallRow + 1] = 6;
                }
            }

            // Tile 4 goes at both ends of the player's row, screen row wallRow - 1, which is
            // stored in tileMap row 0.
            playfieldGraphics.drawImage(tileImages[4], 0, (rowCount - 4 - 2) * 8 + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
            tileMap[0][0] = 4;

            playfieldGraphics.drawImage(tileImages[4], 88, (rowCount - 4 - 2) * 8 + GameCanvas.HUD_HEIGHT, Graphics.TOP | Graphics.LEFT);
            tileMap[11][0] = 4;

            // The player starts on that row at x 48, and the shift keeps x on the 8-pixel grid.
            playerY = (rowCount - 4 - 2) * 8 + GameCanvas.HUD_HEIGHT;
            playerX = 48;
            playerX = (playerX >> 3) * 8;

            dirty = true;
        }
    }

    /**
     * Only builds the commands and registers this canvas as their listener. Images, sizes and
     * preferences are loaded later by run when currentState is 2.
     */
    public GameScreen(AragornMIDlet m, Display d)
    {
        midlet = m;
        display = d;
        this.setCommandListener(this);

        resumeCommand = new Command(GameCanvas.MENU_CONTINUE, Command.SCREEN, 1);
        exitCommand = new Command(GameCanvas.MENU_EXIT, Command.EXIT, 5);
        newGameCommand = new Command(GameCanvas.MENU_NEW_GAME, Command.SCREEN, 2);

        webScoreCommand = new Command(GameCanvas.MENU_WEB_SCORE, Command.SCREEN, 4);

        menuCommand = new Command(GameCanvas.TEXT_MENU, Command.SCREEN, 2);

        soundOffCommand = new Command(GameCanvas.MENU_SOUND_OFF, Command.SCREEN, 3);
        soundOnCommand = new Command(GameCanvas.MENU_SOUND_ON, Command.SCREEN, 3);

        okCommand = new Command(GameCanvas.TEXT_OK, Command.OK, 2);
        cancelCommand = new Command(GameCanvas.TEXT_CANCEL, Command.CANCEL, 2);

        helpCommand = new Command(GameCanvas.TEXT_HELP, Command.SCREEN, 2);
    }

    /**
     * run keeps looping only while gameThread is the thread running it, so a new call replaces the
     * old loop at its next check and stopThread ends it.
     */
    public synchronized void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized void stopThread()
    {
        gameThread = null;
    }

    // Udržuje nejvýše 10 snímků za sekundu a počítá odehrané sekundy
    public synchronized void throttle(long start)
    {
        // Pads each frame to 100 milliseconds, so a 30 ms frame waits 70 more and a frame over 100
        // ms does not wait. wait releases this object's monitor, so other synchronized methods can
        // run in the meantime.
        try
        {
            long time = System.currentTimeMillis() - start;

            if (time < 100)
            {
                synchronized (this)
                {
                    this.wait(100 - time);
                }
            }
        }
        catch (Exception e) { }

        // Called only from states 0 and 6, so the count advances only while a level is on screen.
        frameCounter++;
        if (frameCounter == 10)
        {
            frameCounter = 0;
            playTime++;
        }
    }

    public void run()
    {
        Thread myThread = Thread.currentThread();

        try
        {
            while (myThread == gameThread)
            {
                // The size is read once, on the first pass, and kept.
                if (!sizeKnown)
                {
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    sizeKnown = true;
                }
                long startTime = System.currentTimeMillis();

                // State advances only while this canvas is shown or the shared form is displayed;
                // any other screen, such as an error form, halts progress.
                if (display.getCurrent() == this && this.isShown() || display.getCurrent() == form)
                {
                    switch (currentState)
                    {
                        // Hra běží
                        case 0:
                            // drawHud copies the bar first, each mover restores its tiles and then
                            // draws, and the player is drawn last so it sits on top. The frame is
                            // shown before hits are resolved, so objects removed by a hit
                            // disappear from the next frame.
                            drawHud();
                            updateSpawnAnim();
                            updateEnemies();
                            moveThrownStones();
                            movePowerUps();
                            moveArrows();
                            updatePlayer();
                            repaint();
                            serviceRepaints();
                            checkCollisions();
                            // Decremented on every game frame, so it goes negative while the
                            // player stands still.
                            moveTimer--;

                            // Úroveň dokončena, bonus za zbývající životy
                            if (phase != 3 && levelDone == 1 && activeEnemies == 0)
                            {
                                // A level is complete when every spawn is used, no enemy is alive
                                // and no death is in progress. The bonus is 5 per life, for
                                // example 15 for 3 lives, and the save happens after it, so the
                                // stored score includes it.
                                score += 5 * lives;
                                playSound(7);
                                currentState = 1;
                                saveGame();
                            }
                            throttle(startTime);
                            break;

                        case 1:
                            // Shows the level screen and its commands once; state 5 then waits for
                            // the fire key.
                            updateCommands();
                            repaint();
                            serviceRepaints();
                            currentState = 5;
                            break;

                        // Načítání grafiky a zvuků
                        case 2:
                            // Loads everything once at start, after raising a height of 55 to 56.
                            // Each failed image is swallowed, and the game then runs without it.
                            if (screenHeight == 55)
                                screenHeight = 56;

                            // Preferences come first because hasSavedGame and soundEnabled decide
                            // the commands set at the end of this step.
                            loadPrefs();

                            // Block 0 is cut into 8 by 8 background tiles, used by tileMap,
                            // drawHud and drawNumber.
                            tileImages = loadSprites(0, tileSize);

                            try
                            {
                                byte[] temp = readDataBlock(4);
                                levelImage = Image.createImage(temp, 0, temp.length);
                            }
                            catch (Exception e) { }

                            try
                            {
                                byte[] temp = readDataBlock(5);
                                gameOverImage = Image.createImage(temp, 0, temp.length);
                            }
                            catch (Exception e) { }

                            try
                            {
                                byte[] temp = readDataBlock(1);
                                spriteSheet = Image.createImage(temp, 0, temp.length);
                            }
                            catch (Exception e) { }

                            if (titleImage == null)
                            {
                                try
                                {
                                    byte[] temp = readDataBlock(2);
                                    titleImage = Image.createImage(temp, 0, temp.length);
                                }
                                catch (Exception e) { }
                            }

                            if (pauseImage == null)
                            {
                                try
                                {
                                    byte[] temp = readDataBlock(3);
                                    pauseImage = Image.createImage(temp, 0, temp.length);
                                }
                                catch (Exception e) { }
                            }

                            // Zvuk jen na zařízeních s Nokia Sound API
                            try
                            {
                                // forName throws when the class is missing, which leaves
                                // soundPlayer null.
                                Class.forName("com.nokia.mid.sound.Sound");
                                soundPlayer = new SoundPlayer();
                            }
                            catch (Exception ex)
                            {
                                soundPlayer = null;
                            }

                            if (soundPlayer != null)
                            {
                                soundData = new byte[8][soundLength];

                                // Sounds 0 to 7 come from blocks 6 to 13.
                                for (int i = 0; i < 8; i++)
                                    soundData[i] = readDataBlock(6 + i);
                            }

                            Thread.sleep(100L);
                            // Moves to the title screen, state 9.
                            currentState = 9;
                            updateCommands();
                            keyState = 0;
                            playSound(5);
                            break;

                        case 3:
                            // Draws the pause image and its commands. State 11 then waits for any
                            // key, and state 12 clears the screen before play resumes.
                            updateCommands();
                            repaint();
                            serviceRepaints();
                            keyState = 0;
                            currentState = 11;
                            break;

                        case 4:
                            // OK on the help dialog goes to state 12, and the dialog has no Cancel
                            // because 20 hides it.
                            showMessage(GameCanvas.TEXT_HELP, GameCanvas.HELP_TEXT, (byte) 12, (byte) 20);
                            break;

                        // Čeká se na stisk střelby před začátkem úrovně
                        case 5:
                            // Fire starts the level; nextLevel raises level and resets the board.
                            if ((keyState & Util.FIRE_MASK) != 0)
                            {
                                currentState = 0;
                                nextLevel();
                            }
                            break;

                        // During the death blink, enemies and missiles stay frozen while
                        // updatePlayer counts deathTimer.
                        case 6:
                            drawHud();
                            updatePlayer();
                            repaint();
                            serviceRepaints();
                            throttle(startTime);
                            break;

                        case 7:
                            // Fire leaves game over and resets level to 0, so the next nextLevel
                            // starts again from the level 1 base values.
                            if ((keyState & Util.FIRE_MASK) != 0)
                            {
                                currentState = 9;
                                keyState = 0;
                                level = 0;
                            }
                            break;

                        case 8:
                            updateCommands();
                            repaint();
                            serviceRepaints();
                            currentState = 7;
                            break;

                        // Draws the title screen once; state 10 has no branch here and idles until
                        // a command arrives.
                        case 9:
                            repaint();
                            serviceRepaints();
                            currentState = 10;
                            break;

                        case 11:
                            if (keyState > 0)
                            {
                                keyState = 0;
                                currentState = 12;
                                updateCommands();
                                repaint();
                                serviceRepaints();
                            }
                            break;

                        // Clears the screen and then shows the playfield again before play
                        // resumes.
                        case 12:
                            repaint();
                            serviceRepaints();
                            currentState = 0;
                            repaint();
                            serviceRepaints();
                            break;

                        // Dialog byl uzavřen
                        case 14:
                            // Returns the display to the canvas, waits briefly and moves to the
                            // state that showMessage or the form setup chose for OK or Cancel.
                            display.setCurrent(this);
                            Thread.sleep(100L);
                            currentState = dialogResult == 1 ? okNextState : cancelNextState;
                            break;

                        case 15:
                            repaint();
                            if (dialogResult != -1)
                                currentState = 13;
                            break;

                        // Zadání jména hráče
                        case 16:
                        {
                            // A registered player skips the name form.
                            if (playerName != null && playerId != -1)
                            {
                                currentState = 19;
                                break;
                            }

                            form = new Form(GameCanvas.TEXT_PLAYER_NAME);
                            nameField = new TextField(GameCanvas.HINT_PLAYER_NAME, playerName, 10, TextField.ANY);
                            form.append(nameField);
                            form.setCommandListener(this);
                            form.addCommand(okCommand);
                            form.addCommand(cancelCommand);
                            // OK and Cancel both lead to state 18, which tells them apart by
                            // dialogResult; state 13 idles while the form is open.
                            okNextState = 18;
                            cancelNextState = okNextState;
                            currentState = 13;
                            display.setCurrent(form);
                            break;
                        }

                        // Odeslání skóre na server
                        case 17:
                        {
                            // loadGame overwrites level, score and the difficulty values with the
                            // saved game. Then the larger time is kept, and if this session's
                            // score is at least the saved one, its score and level are put back,
                            // so the report carries the better result.
                            int currentScore = score;
                            int currentTime = playTime;
                            int currentLevel = level;

                            loadGame();

                            if (currentTime > playTime)
                                playTime = currentTime;

                            if (currentScore >= score)
                            {
                                score = currentScore;
                                level = currentLevel;
                            }

                            try
                            {
                                // The query fields are the player id, a fixed "CZ", score,
                                // playTime, level and the encoded device platform name.
                                String response = requestServer("b=" + playerId + "," + GameCanvas.COUNTRY_CODE + "," + score + "," + playTime + "," + level + "," + encodeName(System.getProperty("microedition.platform")), GameCanvas.MSG_SENDING_DATA);

                                // A reply starting with "~" or "!" is an error whose text follows
                                // the first "|". Otherwise the field before the first "|" is
                                // skipped, and the rest is read as rank|score| followed by five
                                // name|score| pairs, as in
                                // "x|7|120|A|300|B|250|C|200|D|150|E|130|".
                                if (!response.startsWith("~") && !response.startsWith("!"))
                                {
                                    int pos = response.indexOf("|", 0) + 1;
                                    int end = response.indexOf("|", pos);
                                    myRank = Integer.parseInt(response.substring(pos, end));

                                    pos = end + 1;
                                    end = response.indexOf("|", pos);
                                    myServerScore = Integer.parseInt(response.substring(pos, end));

                                    pos = end + 1;
                                    for (int i = 0; i < 5; i++)
                                    {
                                        end = response.indexOf("|", pos);
                                        topNames[i] = response.substring(pos, end);

                                        pos = end + 1;
                                        end = response.indexOf("|", pos);
                                        String value = response.substring(pos, end);

                                        try
                                        {
                                            topScores[i] = Integer.parseInt(value);
                                        }
                                        catch (Exception e)
                                        {
                                            topScores[i] = -1;
                                        }

                                        pos = end + 1;
                                    }

                                    progressGauge = null;
                                    form = new Form(GameCanvas.TITLE_TOP5);
                                    form.append(new StringItem(GameCanvas.TEXT_YOUR_RANK, null));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " " + myRank + ", " + GameCanvas.TEXT_SCORE + " " + myServerScore, playerName));
                                    form.append(new StringItem(GameCanvas.TEXT_TOP5_HEADER, null));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " 1, " + GameCanvas.TEXT_SCORE + " " + topScores[0], topNames[0]));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " 2, " + GameCanvas.TEXT_SCORE + " " + topScores[1], topNames[1]));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " 3, " + GameCanvas.TEXT_SCORE + " " + topScores[2], topNames[2]));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " 4, " + GameCanvas.TEXT_SCORE + " " + topScores[3], topNames[3]));
                                    form.append(new StringItem(GameCanvas.TEXT_RANK + " 5, " + GameCanvas.TEXT_SCORE + " " + topScores[4], topNames[4]));
                                    form.setCommandListener(this);
                                    form.addCommand(cancelCommand);
                                    display.setCurrent(form);
                                    // Closing the list returns to the title screen through state
                                    // 14.
                                    cancelNextState = 9;
                                    currentState = 13;
                                    break;
                                }

                                // After an error reply, OK leads to the title screen and the
                                // message has no Cancel.
                                showMessage(GameCanvas.TITLE_WARNING, response.substring(response.indexOf("|", 0) + 1, response.length()), (byte) 9, (byte) 20);
                            }
                            catch (Exception e)
                            {
                                showMessage(GameCanvas.TITLE_WARNING, GameCanvas.MSG_CONNECT_FAILED, (byte) 9, (byte) 20);
                            }
                            break;
                        }

                        // Registrace hráče na serveru
                        case 18:
                        {
                            // The name is read before dialogResult is checked; Cancel returns to
                            // the title screen.
                            String name = nameField.getString().trim();
                            nameField = null;

                            if (dialogResult == 0)
                            {
                                currentState = 9;
                                break;
                            }

                            if (!isValidName(name))
                            {
                                // An invalid name brings a warning whose OK reopens the name form
                                // in state 16 and whose Cancel goes to the title.
                                showMessage(GameCanvas.TITLE_WARNING, GameCanvas.MSG_NAME_RULES, (byte) 16, (byte) 9);
                                break;
                            }

                            try
                            {
                                // The reply to a registration is the new numeric player id. It is
                                // saved with the name, and the flow goes on to the score exchange
                                // through state 19.
                                String response = requestServer("a=" + encodeName(name) + "," + GameCanvas.COUNTRY_CODE, GameCanvas.MSG_REGISTERING);

                                if (!response.startsWith("~") && !response.startsWith("!"))
                                {
                                    playerName = name;
                                    playerId = Integer.parseInt(response);
                                    savePrefs();
                                    currentState = 19;
                                    break;
                                }

                                showMessage(GameCanvas.TITLE_WARNING, response.substring(response.indexOf("|", 0) + 1, response.length()), (byte) 16, (byte) 9);
                            }
                            catch (Exception e)
                            {
                                showMessage(GameCanvas.TITLE_WARNING, GameCanvas.MSG_CONNECT_FAILED, (byte) 9, (byte) 20);
                            }
                            break;
                        }

                        case 19:
                            // Routes to the score exchange when a name is known, otherwise to name
                            // entry.
                            if (playerName != null)
                                currentState = 17;
                            else
                                currentState = 16;
                            break;

                        case 21:
                            midlet.quit();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            // Any exception escaping a state ends the loop for good and shows the error form.
            showError(exc, "loadLevel");
        }
    }

    public void paint(Graphics g)
    {
        // During play, paint only copies playfield, because all game drawing happens in run; the
        // other states draw static screens.
        switch (currentState)
        {
        case 0:
        case 6:
            if (playfield != null)
                g.drawImage(playfield, playfieldX, 0, Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
        case 5:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Static screens centre a 96 by 54 box; on a 128 by 128 screen its corner is at (16,
            // 37).
            if (levelImage != null)
                g.drawImage(levelImage, screenWidth - 96 >> 1, screenHeight - 54 >> 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(255, 255, 255);
            g.drawString(GameCanvas.TEXT_LEVEL, (screenWidth - 96 >> 1) + 2, (screenHeight - 54 >> 1) + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + (level + 1), (screenWidth - 96 >> 1) + 16, (screenHeight - 54 >> 1) + 16, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(GameCanvas.TEXT_FIRE_HINT_1, (screenWidth - 96 >> 1) + 2, (screenHeight - 54 >> 1) + 30, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.TEXT_FIRE_HINT_2, (screenWidth - 96 >> 1) + 2, (screenHeight - 54 >> 1) + 42, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setColor(255, 255, 255);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            Font f = g.getFont();
            g.drawString(GameCanvas.TEXT_LOADING, screenWidth - f.stringWidth(GameCanvas.TEXT_LOADING) >> 1, 8, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.TEXT_GRAPHICS, screenWidth - f.stringWidth(GameCanvas.TEXT_GRAPHICS) >> 1, 8 + f.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
            return;
        }

        case 3:
        case 11:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (pauseImage != null)
                g.drawImage(pauseImage, screenWidth - 96 >> 1, screenHeight - 54 >> 1, Graphics.TOP | Graphics.LEFT);
            break;

        case 7:
        case 8:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (gameOverImage != null)
                g.drawImage(gameOverImage, screenWidth - 96 >> 1, screenHeight - 54 >> 1, Graphics.TOP | Graphics.LEFT);

            g.setColor(255, 255, 255);
            g.drawString(GameCanvas.TEXT_END, (screenWidth - 96 >> 1) + 2, (screenHeight - 54 >> 1) + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.TEXT_GAMES, (screenWidth - 96 >> 1) + 12, (screenHeight - 54 >> 1) + 16, Graphics.TOP | Graphics.LEFT);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(GameCanvas.TEXT_YOUR_SCORE, (screenWidth - 96 >> 1) + 2, (screenHeight - 54 >> 1) + 30, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + score, (screenWidth - 96 >> 1) + 12, (screenHeight - 54 >> 1) + 42, Graphics.TOP | Graphics.LEFT);
            break;

        case 9:
        case 10:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (titleImage != null)
                g.drawImage(titleImage, screenWidth - 96 >> 1, screenHeight - 54 >> 1, Graphics.TOP | Graphics.LEFT);
            break;

        case 12:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;

        default:
            break;
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // Runs on the event thread and mostly only changes fields; run does the resulting work on
        // its next pass.
        if (c == exitCommand)
        {
            // Uloží nastavení a ukončí aplikaci
            savePrefs();
            midlet.quit();
        }
        else if (c == newGameCommand)
        {
            keyState = 0;

            // With a saved game a warning comes first, where OK goes to state 1 to start and
            // Cancel returns to the title in state 9; both paths start from level 0.
            if (hasSavedGame)
            {
                level = 0;
                showMessage(GameCanvas.TITLE_WARNING, GameCanvas.MSG_NEW_GAME_WARNING, (byte) 1, (byte) 9);
            }
            else
            {
                level = 0;
                currentState = 1;
            }
        }
        else if (c == okCommand)
        {
            // OK and Cancel on any form record the answer; state 14 then picks the next state.
            currentState = 14;
            dialogResult = 1;
        }
        else if (c == cancelCommand)
        {
            currentState = 14;
            dialogResult = 0;
        }
        else if (c == resumeCommand)
        {
            // Načtení uložené pozice
            loadGame();
            // Loading restores the last finished level and its parameters; the level screen and
            // nextLevel then go on with the following level.
            currentState = 1;
        }
        else if (c == soundOffCommand)
        {
            // Each toggle is stored at once. States 11 and 10 move back to 3 and 9 so the pause or
            // title screen is redrawn with the new commands.
            soundEnabled = false;
            savePrefs();
            updateCommands();

            if (currentState == 11)
                currentState = 3;
            else if (currentState == 10)
                currentState = 9;
        }
        else if (c == soundOnCommand)
        {
            soundEnabled = true;
            savePrefs();
            updateCommands();

            if (currentState == 11)
                currentState = 3;
            else if (currentState == 10)
                currentState = 9;
        }
        else if (c == menuCommand)
        {
            savePrefs();
            currentState = 9;
            updateCommands();
        }
        else if (c == webScoreCommand)
        {
            // Starts the chain of states 16, 18, 19 and 17: name entry, registration and score
            // exchange.
            currentState = 16;
        }
        else if (c == helpCommand)
        {
            // During play, help goes through state 4 and returns to the game. On the level screen,
            // OK redraws it through state 1; anywhere else, OK returns to the title.
            if (currentState == 0)
            {
                currentState = 4;
            }
            else if (currentState == 5)
            {
                showMessage(GameCanvas.TEXT_HELP, GameCanvas.HELP_TEXT, (byte) 1, (byte) 20);
            }
            else
            {
                showMessage(GameCanvas.TEXT_HELP, GameCanvas.HELP_TEXT, (byte) 9, (byte) 20);
            }
        }
    }

    /**
     * The game-action bit replaces the mask rather than adding to it, so only the latest key
     * counts. During play, # and * change state instead of setting a bit.
     */
    public void keyPressed(int keyCode)
    {
        // # pozastaví hru
        if (keyCode == Canvas.KEY_POUND && currentState == 0)
        {
            currentState = 3;
            return;
        }

        // * zobrazí nápovědu
        if (keyCode == Canvas.KEY_STAR && currentState == 0)
        {
            currentState = 4;
            return;
        }

        // Herní akce klávesy se uloží jako bitová maska
        keyState = 1 << getGameAction(keyCode);
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears every key, even while another key is still held.
        keyState = 0;
    }

    // Nakreslí číslo zadaným počtem číslic
    private final void drawNumber(Graphics g, int x, int number, int numDigits)
    {
        // Peels digits from the highest power of ten down and draws tile 12 + digit for each.
        // Example: 123 with 8 digits draws 00000123, keeping the leading zeros.
        int rest = number;

        for (int i = numDigits - 1; i >= 0; i--)
        {
            int digit = rest / GameCanvas.POWERS_OF_TEN[i];
            rest -= digit * GameCanvas.POWERS_OF_TEN[i];
            g.drawImage(tileImages[12 + digit], x, GameCanvas.HUD_HEIGHT - 8, Graphics.TOP | Graphics.LEFT);
            x += 8;
        }
    }

    public void showError(Exception ex, String token)
    {
        // Replaces the current screen with a text form. Because run steps only while the canvas or
        // the shared form is shown, the game stops advancing.
        Form form = new Form("ERROR");

        String str = "where: " + token;
        if (ex != null)
            str += "\nclass: " + ex.getClass().getName() + "\nstring: " + ex.toString() + "\nmessage: " + ex.getMessage();
        form.append(str);
        display.setCurrent(form);
    }

    private void saveGame()
    {
        RecordStore rs = null;

        // The store is deleted and recreated whenever it holds a record, so the save is always
        // record 1, as loadGame expects.
        try
        {
            rs = RecordStore.openRecordStore("X1", true);

            if (rs.getNumRecords() > 0)
            {
                closeStore(rs);
                RecordStore.deleteRecordStore("X1");
                rs = RecordStore.openRecordStore("X1", true);
            }

            byte[] record = new byte[GameCanvas.BUFFER_SIZE];

            int pos = 0;

            // The record is 35 bytes: pendingState; level, lives and score as 4 little-endian
            // bytes each; three chance bytes; powerUpChance as 4 bytes; two weight bytes;
            // weightFaster, weightFastest and maxActive as 4 bytes each; then one spawnQuota byte.
            // Level 258, for example, is stored as 2, 1, 0, 0.
            record[pos++] = pendingState;
            record[pos++] = (byte)(level >> 0);
            record[pos++] = (byte)(level >> 8);
            record[pos++] = (byte)(level >> 16);
            record[pos++] = (byte)(level >> 24);

            record[pos++] = (byte)(lives >> 0);
            record[pos++] = (byte)(lives >> 8);
            record[pos++] = (byte)(lives >> 16);
            record[pos++] = (byte)(lives >> 24);

            record[pos++] = (byte)(score >> 0);
            record[pos++] = (byte)(score >> 8);
            record[pos++] = (byte)(score >> 16);
            record[pos++] = (byte)(score >> 24);

            // Single-byte fields keep only values 0 to 255.
            record[pos++] = (byte)(throwChance);
            record[pos++] = (byte)(pauseChance);
            record[pos++] = (byte)(arrowChance);

            record[pos++] = (byte)powerUpChance;
            record[pos++] = (byte)(powerUpChance >> 8);
            record[pos++] = (byte)(powerUpChance >> 16);
            record[pos++] = (byte)(powerUpChance >> 24);

            record[pos++] = (byte)weightNormal;
            record[pos++] = (byte)weightFast;

            record[pos++] = (byte)weightFaster;
            record[pos++] = (byte)(weightFaster >> 8);
            record[pos++] = (byte)(weightFaster >> 16);
            record[pos++] = (byte)(weightFaster >> 24);

            record[pos++] = (byte)weightFastest;
            record[pos++] = (byte)(weightFastest >> 8);
            record[pos++] = (byte)(weightFastest >> 16);
            record[pos++] = (byte)(weightFastest >> 24);

            record[pos++] = (byte)maxActive;
            record[pos++] = (byte)(maxActive >> 8);
            record[pos++] = (byte)(maxActive >> 16);
            record[pos++] = (byte)(maxActive >> 24);

            record[pos++] = (byte)spawnQuota;

            rs.addRecord(record, 0, pos);

            closeStore(rs);

            // hasSavedGame enables resume and web score in updateCommands, and savePrefs also
            // stores the current time total.
            hasSavedGame = true;

            savePrefs();
        }
        catch (Exception ex)
        {
            if (rs != null)
                closeStore(rs);

            // If saving fails, a dialog appears whose OK quits through state 21.
            showMessage(GameCanvas.MSG_WRITE_ERROR_TITLE, GameCanvas.MSG_WRITE_ERROR, (byte) 21, (byte) 20);
        }
    }

    private void loadGame()
    {
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("X1", true);

            // Reads the fields in exactly saveGame's order. Masking with 0xFF keeps a byte above
            // 127 from sign-extending; bytes 2, 1, 0, 0 give 2 | 1 << 8 = 258.
            byte[] record = rs.getRecord(1);

            int pos = 0;
            pendingState = record[pos++];

            level = (int)(record[pos++] & 0xFF);
            level |= ((int)(record[pos++] & 0xFF) << 8);
            level |= ((int)(record[pos++] & 0xFF) << 16);
            level |= ((int)(record[pos++] & 0xFF) << 24);

            lives = (int)(record[pos++] & 0xFF);
            lives |= ((int)(record[pos++] & 0xFF) << 8);
            lives |= ((int)(record[pos++] & 0xFF) << 16);
            lives |= ((int)(record[pos++] & 0xFF) << 24);

            score = (int)(record[pos++] & 0xFF);
            score |= ((int)(record[pos++] & 0xFF) << 8);
            score |= ((int)(record[pos++] & 0xFF) << 16);
            score |= ((int)(record[pos++] & 0xFF) << 24);

            throwChance = (int)(record[pos++] & 0xFF);
            pauseChance = (int)(record[pos++] & 0xFF);
            arrowChance = (int)(record[pos++] & 0xFF);

            powerUpChance = (int)(record[pos++] & 0xFF);
            powerUpChance |= ((int)(record[pos++] & 0xFF) << 8);
            powerUpChance |= ((int)(record[pos++] & 0xFF) << 16);
            powerUpChance |= ((int)(record[pos++] & 0xFF) << 24);

            weightNormal = (int)(record[pos++] & 0xFF);
            weightFast = (int)(record[pos++] & 0xFF);

            weightFaster = (int)(record[pos++] & 0xFF);
            weightFaster |= ((int)(record[pos++] & 0xFF) << 8);
            weightFaster |= ((int)(record[pos++] & 0xFF) << 16);
            weightFaster |= ((int)(record[pos++] & 0xFF) << 24);

            weightFastest = (int)(record[pos++] & 0xFF);
            weightFastest |= ((int)(record[pos++] & 0xFF) << 8);
            weightFastest |= ((int)(record[pos++] & 0xFF) << 16);
            weightFastest |= ((int)(record[pos++] & 0xFF) << 24);

            maxActive = (int)(record[pos++] & 0xFF);
            maxActive |= ((int)(record[pos++] & 0xFF) << 8);
            maxActive |= ((int)(record[pos++] & 0xFF) << 16);
            maxActive |= ((int)(record[pos++] & 0xFF) << 24);

            spawnQuota = (int)(record[pos++] & 0xFF);

            closeStore(rs);
        }
        catch (Exception ex)
        {
            if (rs != null)
                closeStore(rs);

            // A missing or unreadable record brings a warning and a return to the title.
            showMessage(GameCanvas.MSG_READ_ERROR_TITLE, GameCanvas.MSG_SAVE_CORRUPT, (byte) 9, (byte) 20);
        }
    }

    public synchronized void savePrefs()
    {
        RecordStore rs = null;

        try
        {
            // Recreates the store so its four records get ids 1 to 4 in order: sound flag,
            // playTime as 4 little-endian bytes, the name bytes or a single placeholder byte, and
            // playerId as 4 bytes.
            rs = RecordStore.openRecordStore("X2", true);

            if (rs.getNumRecords() > 0)
            {
                closeStore(rs);
                RecordStore.deleteRecordStore("X2");
                rs = RecordStore.openRecordStore("X2", true);
            }

            byte[] record = new byte[1];

            record[0] = (byte)(soundEnabled ? 1 : 0);

            rs.addRecord(record, 0, 1);

            byte[] record2 = new byte[4];

            record2[0] = (byte)(playTime >> 0);
            record2[1] = (byte)(playTime >> 8);
            record2[2] = (byte)(playTime >> 16);
            record2[3] = (byte)(playTime >> 24);

            rs.addRecord(record2, 0, 4);

            if (playerName != null)
            {
                rs.addRecord(playerName.getBytes(), 0, playerName.length());
            }
            else
            {
                // The one-byte placeholder reads back as no name, because loadPrefs requires more
                // than 2 bytes.
                rs.addRecord(record2, 0, 1);
            }

            byte[] record4 = new byte[4];

            record4[0] = (byte)(playerId >> 0);
            record4[1] = (byte)(playerId >> 8);
            record4[2] = (byte)(playerId >> 16);
            record4[3] = (byte)(playerId >> 24);

            rs.addRecord(record4, 0, 4);

            closeStore(rs);
        }
        catch (Exception ex)
        {
            if (rs != null)
                closeStore(rs);

            showError(ex, "savePrefs");
        }
    }

    private void loadPrefs()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("X2", true);

            // Each record is read separately, so a missing or short record keeps its default:
            // sound on, playTime unchanged, no name and id -1.
            soundEnabled = true;

            try
            {
                if (rs.getRecord(1)[0] == 0)
                    soundEnabled = false;
            }
            catch (Exception e) { }

            try
            {
                if (rs.getRecordSize(2) > 1)
                {
                    byte[] record2 = rs.getRecord(2);
                    playTime = record2[0] & 0xff;
                    playTime |= (record2[1] & 0xff) << 8;
                    playTime |= (record2[2] & 0xff) << 16;
                    playTime |= (record2[3] & 0xff) << 24;
                }
            }
            catch (Exception e) { }

            playerName = null;

            try
            {
                if (rs.getRecordSize(3) > 2)
                {
                    byte[] bytes = rs.getRecord(3);
                    playerName = new String(bytes);
                }
            }
            catch (Exception e)
            {
                playerName = null;
            }

            playerId = -1;

            try
            {
                // An id of -1 was stored as four 0xFF bytes, which assemble back to -1.
                if (rs.getRecordSize(4) > 1)
                {
                    byte[] record4 = rs.getRecord(4);
                    playerId = record4[0] & 0xff;
                    playerId |= (record4[1] & 0xff) << 8;
                    playerId |= (record4[2] & 0xff) << 16;
                    playerId |= (record4[3] & 0xff) << 24;
                }
            }
            catch (Exception e)
            {
                playerId = -1;
            }

            closeStore(rs);
        }
        catch (Exception ex)
        {
            showError(ex, "loadPrefs");
        }

        // Zjistí, zda existuje uložená hra a zda je dost místa pro ukládání
        try
        {
            // A first record of at least 2 bytes counts as a saved game.
            RecordStore rs = RecordStore.openRecordStore("X1", true);

            hasSavedGame = true;

            int itemSize = 0;

            try
            {
                if (rs.getRecordSize(1) < 2)
                    hasSavedGame = false;
                else
                    itemSize = rs.getRecordSize(1);
            }
            catch (Exception e)
            {
                hasSavedGame = false;
            }

            try
            {
                // Warns when the saved record plus the free space is under the BUFFER_SIZE bytes a
                // save may need; OK on the warning quits through state 21.
                if (itemSize + rs.getSizeAvailable() < GameCanvas.BUFFER_SIZE)
                {
                    closeStore(rs);
                    showMessage(GameCanvas.MSG_OUT_OF_MEMORY, GameCanvas.MSG_NO_SPACE, (byte) 21, (byte) 20);
                }
            }
            catch (Exception e)
            {
                showError(e, "spaceChecking");
            }

            // closeStore stops as soon as the store reports it is not open, so closing again after
            // the warning is harmless.
            closeStore(rs);
        }
        catch (Exception ex)
        {
            showError(ex, "initializeLoad");
        }
    }

    // Nastaví příkazy podle aktuálního stavu hry
    private synchronized void updateCommands()
    {
        // Every command is removed first and exit is added last on every call, so each call
        // rebuilds the set for the current state alone.
        clearCommands();

        switch (currentState)
        {
            case 0:
            case 1:
            case 12:
                this.addCommand(menuCommand);
                this.addCommand(helpCommand);
                if (soundPlayer != null)
                {
                    if (soundEnabled)
                        this.addCommand(soundOffCommand);
                    else
                        this.addCommand(soundOnCommand);
                }
                break;

            case 8:
            case 9:
            case 10:
                // Resume and web score appear only once a save exists. The sound toggle offers the
                // opposite of the current setting, and appears only when sound is available.
                if (hasSavedGame)
                    this.addCommand(resumeCommand);
                this.addCommand(newGameCommand);
                this.addCommand(helpCommand);

                if (soundPlayer != null)
                {
                    if (soundEnabled)
                        this.addCommand(soundOffCommand);
                    else
                        this.addCommand(soundOnCommand);
                }

                if (hasSavedGame)
                    this.addCommand(webScoreCommand);
                break;

            default:
                break;
        }

        this.addCommand(exitCommand);
    }

    private void clearCommands()
    {
        // removeCommand ignores commands that are not attached, so all ten are removed without
        // checking.
        this.removeCommand(resumeCommand);
        this.removeCommand(exitCommand);
        this.removeCommand(newGameCommand);
        this.removeCommand(webScoreCommand);
        this.removeCommand(menuCommand);
        this.removeCommand(soundOffCommand);
        this.removeCommand(soundOnCommand);
        this.removeCommand(okCommand);
        this.removeCommand(cancelCommand);
        this.removeCommand(helpCommand);
    }

    // Zobrazí dialog; stavy určují, kam se přejde po OK a po zrušení
    public void showMessage(String title, String message, byte stateOk, byte stateCancel)
    {
        // dialogResult stays -1 until OK or Cancel is chosen, and a stateCancel of 20 hides
        // Cancel. State 13 has no branch in run, so the loop idles until commandAction sets state
        // 14.
        dialogResult = -1;
        okNextState = stateOk;
        cancelNextState = stateCancel;

        form = new Form(title);
        form.append(message);

        form.setCommandListener(this);

        form.addCommand(okCommand);
        if (stateCancel != 20)
            form.addCommand(cancelCommand);

        display.setCurrent(form);

        currentState = 13;
    }

    // Pošle požadavek na herní server a vrátí odpověď
    public String requestServer(String content, String title)
    {
        // Shows a progress form and blocks the calling thread on an HTTP GET with content as the
        // query string. The default reply uses the "~|text" error form that callers parse, so a
        // failed connection reads like a server refusal.
        form = new Form(title);
        progressGauge = new Gauge(title, false, 5, 0);
        form.append(progressGauge);

        display.setCurrent(form);

        String response = "~|" + GameCanvas.MSG_CONNECT_FAILED;
        HttpConnection conn = null;
        InputStream iStrm = null;

        try
        {
            conn = (HttpConnection) Connector.open("http://scores.example/midp4/aragorn.php?" + content);
            conn.setRequestMethod(HttpConnection.GET);
            progressGauge.setValue(1);
            progressGauge.setValue(2);
            progressGauge.setValue(3);

            iStrm = conn.openInputStream();

            long pageLength = conn.getLength();

            StringBuffer readBuffer;
            if (pageLength > 0)
                readBuffer = new StringBuffer((int) pageLength);
            else
                readBuffer = new StringBuffer();

            progressGauge.setValue(4);

            int c;
            while ((c = iStrm.read()) != -1)
            {
                // Each byte becomes one char, so only single-byte text arrives intact.
                readBuffer.append((char) c);
            }

            response = readBuffer.toString();

            progressGauge.setValue(5);
        }
        catch (Exception e)
        {
            // On failure the error form replaces the progress form and state is set to 13.
            showError(e, "httpConn: " + content);
            currentState = 13;
        }
        finally
        {
            // The stream and the connection are closed on failure as well.
            try
            {
                if (iStrm != null)
                    iStrm.close();

                if (conn != null)
                    conn.close();
            }
            catch (Exception e) { }
        }

        return response;
    }

    public final void playSound(int index)
    {
        // Silent when sound is unsupported or switched off; index selects one of the eight loaded
        // sounds.
        if (soundPlayer != null && soundEnabled)
        {
            soundPlayer.play(soundData[index], index);
        }
    }

    // Načte blok dat ze souboru data.bin podle tabulky offsetů na jeho začátku
    public byte[] readDataBlock(int blockIndex)
    {
        byte[] block = null;

        try
        {
            // data.bin starts with a table of 4-byte little-endian offsets, and block i spans from
            // entry i to entry i + 1. After skipping to entry i and reading two entries the stream
            // sits at 4 * i + 8, so the second skip lands on the block start. Example: block 2
            // reads bytes 8 to 15, then skips the offset minus 16.
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/data.bin"));
            is.skipBytes(blockIndex << 2);

            byte[] bytes = new byte[1];

            is.read(bytes);
            int pos = (int)(bytes[0] & 0xFF);

            is.read(bytes);
            pos |= ((int)(bytes[0] & 0xFF) << 8);

            is.read(bytes);
            pos |= ((int)(bytes[0] & 0xFF) << 16);

            is.read(bytes);
            pos |= ((int)(bytes[0] & 0xFF) << 24);

            is.read(bytes);
            int end = (int)(bytes[0] & 0xFF);

            is.read(bytes);
            end |= ((int)(bytes[0] & 0xFF) << 8);

            is.read(bytes);
            end |= ((int)(bytes[0] & 0xFF) << 16);

            is.read(bytes);
            end |= ((int)(bytes[0] & 0xFF) << 24);

            is.skipBytes(pos - (blockIndex << 2) - 8);

            block = new byte[end - pos];
            is.readFully(block, 0, end - pos);

            is.close();
        }
        catch (Exception e)
        {
            // When anything fails, the error form is shown and null is returned.
            showError(e, "loadFile");
        }

        return block;
    }

    // Rozřeže obrázek na čtvercové dlaždice zadané velikosti
    public Image[] loadSprites(int blockIndex, int size)
    {
        Image spriteImg = null;
        int sizeShift = 0, col, row;

        try
        {
            // Returns null if the block cannot be decoded as an image.
            byte[] imgData = readDataBlock(blockIndex);

            spriteImg = Image.createImage(imgData, 0, imgData.length);
        }
        catch (Exception e) { return null; }

        // Finds the power of two equal to size, 3 for 8; only power-of-two sizes give an exact
        // cell count.
        while (sizeShift < 9 && (size >> sizeShift) != 1)
        {
            sizeShift++;
        }

        int imgWidth = spriteImg.getWidth();

        // Cells are cut row by row, left to right. A 32 by 16 image gives 8 tiles, and index 5 is
        // cut from (8, 8).
        Image[] componentSprites = new Image[(imgWidth >> sizeShift) * (spriteImg.getHeight() >> sizeShift)];

        col = 0;
        row = 0;

        for (int i = 0; i < componentSprites.length; i++)
        {
            Image obr = Image.createImage(size, size);
            obr.getGraphics().drawImage(spriteImg, -col, -row, Graphics.TOP | Graphics.LEFT);
            componentSprites[i] = obr;

            col += size;

            if (col >= imgWidth)
            {
                col = 0;
                row += size;
            }
        }

        return componentSprites;
    }

    // Zavírá úložiště, dokud není opravdu zavřené
    public void closeStore(RecordStore rs)
    {
        boolean closed = false;

        // A record store closes only after as many close calls as opens, so this repeats until the
        // store reports it is not open; any other error just retries.
        while (!closed)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (RecordStoreNotOpenException closeEx)
            {
                closed = true;
            }
            catch (Exception ex) { }
        }
    }

    // Zakóduje text pro URL: písmena a číslice zůstanou, ostatní znaky se převedou na dvojici písmen
    public String encodeName(String nameInput)
    {
        // Keeps at most 20 characters and upper-cases them. A to Z and 0 to 9 pass unchanged, and
        // any other character becomes two lower-case letters built from its low eight bits, high
        // nibble first. A space (0x20) becomes "ca" and "-" becomes "cn".
        if (nameInput == null) return "";

        if (nameInput.length() > 20)
            nameInput = nameInput.substring(0, 20);

        String name = nameInput.toUpperCase();

        StringBuffer data = new StringBuffer();

        char theChar;
        int i;
        for (i = 0; i < name.length(); i++)
        {
            theChar = name.charAt(i);

            if ((theChar >= 'A' && theChar <= 'Z') || (theChar >= '0' && theChar <= '9'))
            {
                data.append(theChar);
            }
            else
            {
                data.append((char) ('a' + ((theChar >> 4) & 15)));
                data.append((char) ('a' + (theChar & 15)));
            }
        }

        return data.toString();
    }

    public boolean isValidName(String name)
    {
        // Accepts 3 to 10 characters after trimming. Letters are checked after upper-casing, so
        // lower-case input passes, and space, "-", "." and "_" are allowed too.
        name = name.trim();
        name = name.toUpperCase();

        int length = name.length();

        if (length < 3 || length > 10) return false;

        int i;
        char theChar;

        for (i = 0; i < name.length(); i++)
        {
            theChar = name.charAt(i);

            if (!((theChar >= 'A' && theChar <= 'Z') || (theChar >= '0' && theChar <= '9') || (theChar == ' ') || (theChar == '-') || (theChar == '.') || (theChar == '_')))
                return false;
        }

        return true;
    }
}
