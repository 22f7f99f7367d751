package cz.obleren.aragorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import scoreserver.ScoreServer;

public class JobsTest {

    // Job 1 and 2: assets load, the title sound plays, the title waits; Nova hra shows the level
    // screen and fire starts play.
    @Test
    public void startThenNewGameStartsLevelOne() throws Exception {
        GameScreen game = Emu.start(null);
        assertNotNull(game.titleImage);
        assertNotNull(game.tileImages);
        assertEquals(5, game.soundPlayer.priority);

        Emu.play(game);
        assertEquals(1, game.level);
        assertEquals(5, game.lives);
    }

    // Job 3: the player walks to the edge, where he takes a stone, throws it down, then steps
    // left and throws one in the direction of that step.
    @Test
    public void playerMovesAndThrowsBothWays() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        Emu.waitFor(() -> game.playerX == 88 && game.throwState == 0, "stone at the right edge");

        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Emu.waitFor(() -> game.thrownX[0] == 88, "throw down");
        game.keyReleased(game.getKeyCode(Canvas.FIRE));
        assertEquals(0, game.thrownVel[0]);

        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        Emu.waitFor(() -> game.playerX < 88, "step left");
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        Emu.waitFor(() -> game.throwState == 1, "throw in the last direction");
        int i = 0;
        while (game.thrownVel[i] == 0)
            i++;
        assertEquals(-1, game.thrownVel[i]);
        assertTrue(game.thrownX[i] < game.playerX);
    }

    // Job 3: a bounced stone hitting an enemy near the top scores 1 + 1 + 3, and the power-up it
    // carried gives a life when it reaches the player.
    @Test
    public void hitScoresWithBonusesAndPowerUpGivesLife() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        Emu.pause(game);
        clearBoard(game);
        game.playerX = 40;
        int top = (game.rowCount - 4) * 8 + GameCanvas.HUD_HEIGHT;
        game.enemyX[0] = 40;
        game.enemyY[0] = top;
        game.enemyHit[0] = 0;
        game.enemyTimer[0] = 5;
        game.enemyDropsPowerUp[0] = 1;
        game.activeEnemies = 1;
        game.thrownX[0] = 40;
        game.thrownY[0] = top - 8;
        game.thrownVel[0] = 0;
        game.thrownBounced[0] = true;
        int score = game.score, lives = game.lives;
        Emu.resume(game);

        Emu.waitFor(() -> game.lives == lives + 1, "power-up caught");
        assertEquals(score + 5, game.score);
        assertEquals(0, game.activeEnemies);
    }

    // Job 3: an enemy reaching the top costs a life and play goes on after the blink; the last
    // life ends in the game over screen, and fire returns to the title.
    @Test
    public void enemyAtTopCostsLifeThenGameOver() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        climbToTop(game);
        Emu.waitState(game, 6);
        Emu.waitState(game, 0);
        assertEquals(4, game.lives);

        game.lives = 1;
        climbToTop(game);
        Emu.waitState(game, 7);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Emu.waitState(game, 10);
        assertEquals(0, game.level);
    }

    // Job 3: when the four open columns 1, 4, 7 and 10 are all busy, a fifth column still opens,
    // though no roll keeps a gap to all four.
    @Test
    public void fifthColumnOpensWhenFourCoverTheWall() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        Emu.pause(game);
        clearBoard(game);
        for (int i = 0; i < 4; i++) {
            game.spawnColumn[i] = 1 + 3 * i;
            game.spawnTimer[i] = 41;
            game.enemyX[i] = game.spawnColumn[i] * 8;
            game.enemyY[i] = (game.rowCount + 1) * 8 - 1;
            game.enemyColumn[i] = (byte) i;
        }
        game.spawnCount = game.activeEnemies = 4;
        game.maxActive = 10;
        Emu.resume(game);
        Emu.waitFor(() -> game.spawnCount == 5, "fifth column");
        assertTrue(game.spawnColumn[4] % 3 != 1);
    }

    // Job 3, 7 and 2: a finished level adds 5 per life and saves; Pokracovat restores level,
    // score and lives; Nova hra then warns that the save is overwritten.
    @Test
    public void levelCompleteSavesAndPokracovatRestores() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        int score = game.score;
        completeLevel(game);
        assertEquals(score + 25, game.score);
        assertEquals(35, record("X1", 1).length);

        Emu.command(game, "menuCommand", 10);
        game.score = 0;
        game.lives = 1;
        game.level = 0;
        Emu.command(game, "resumeCommand", 5);
        assertEquals(score + 25, game.score);
        assertEquals(5, game.lives);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Emu.waitState(game, 0);
        assertEquals(2, game.level);

        Emu.command(game, "menuCommand", 10);
        Emu.command(game, "newGameCommand");
        Emu.answerForm(game, "Varovani", "cancelCommand", 10);
    }

    // Job 7: a save record too short to read shows the damaged-save warning, OK back to the title.
    @Test
    public void damagedSaveShowsWarning() throws Exception {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        Emu.start(rms);
        RecordStore rs = RecordStore.openRecordStore("X1", true);
        rs.addRecord(new byte[] { 0, 1, 0 }, 0, 3);
        rs.closeRecordStore();

        GameScreen game = Emu.start(rms);
        // resumeCommand sets state 1 after the warning, and run goes on to wait in state 5.
        Emu.command(game, "resumeCommand");
        Emu.waitForm(game, "Chyba cteni", 5);
        Emu.command(game, "okCommand", 10);
    }

    // Job 4: # pauses play and any key resumes it.
    @Test
    public void poundPausesAndAnyKeyResumes() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        Emu.pause(game);
        Emu.resume(game);
        Emu.waitState(game, 0);
    }

    // Job 5: * in play shows the help and OK returns to play; Napoveda on the title returns there.
    @Test
    public void helpFromPlayAndFromTitle() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        game.keyPressed(Canvas.KEY_STAR);
        Emu.answerForm(game, "Napoveda", "okCommand", 0);

        Emu.command(game, "menuCommand", 10);
        Emu.command(game, "helpCommand");
        Emu.answerForm(game, "Napoveda", "okCommand", 10);
    }

    // Job 6: sound switched off is stored and read back on the next start of the same device.
    @Test
    public void soundOffKeptAfterRestart() throws Exception {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        GameScreen game = Emu.start(rms);
        Emu.command(game, "soundOffCommand");
        assertFalse(game.soundEnabled);
        assertEquals(0, record("X2", 1)[0]);

        game = Emu.start(rms);
        assertFalse(game.soundEnabled);
    }

    // Job 8: a too short name is refused, a valid one registers and the TOP 5 form shows the rank
    // and score sent; an unknown player gets the server's error; a stopped server the failure.
    @Test
    public void webScoreThroughTheServer() throws Exception {
        ScoreServer server = new ScoreServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.start(0));
        try {
            GameScreen game = Emu.play(Emu.start(null));
            completeLevel(game);
            Emu.command(game, "menuCommand", 10);

            Emu.command(game, "webScoreCommand");
            Emu.waitForm(game, "Jmeno hrace", 13);
            game.nameField.setString("AB");
            Emu.command(game, "okCommand");
            Emu.waitForm(game, "Varovani", 13);
            Emu.command(game, "okCommand");
            Emu.waitForm(game, "Jmeno hrace", 13);
            game.nameField.setString("Rytir 1");
            Emu.command(game, "okCommand");
            Emu.waitForm(game, "TOP 5", 13);
            assertEquals(1, game.myRank);
            assertEquals(game.score, game.myServerScore);
            assertEquals("RYTIR 1", game.topNames[0]);
            assertEquals(-1, game.topScores[1]);
            Emu.command(game, "cancelCommand", 10);

            game.playerId = 99;
            Emu.command(game, "webScoreCommand");
            Emu.waitForm(game, "Varovani", 13);
            assertEquals("Neznamy hrac", text(game));
            Emu.command(game, "okCommand", 10);

            server.stop();
            Emu.command(game, "webScoreCommand");
            Emu.waitForm(game, "Varovani", 13);
            assertEquals("Spojeni s hernim serverem se nezdarilo", text(game));
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    // Job 9: Menu leaves play for the title; Exit stores the preferences and ends the game loop.
    @Test
    public void menuThenExitSavesPreferences() throws Exception {
        GameScreen game = Emu.play(Emu.start(null));
        Emu.command(game, "menuCommand", 10);
        game.playTime = 300;
        Emu.command(game, "exitCommand");
        assertNull(Emu.field(game, "gameThread"));
        assertEquals(44, record("X2", 2)[0]);
    }

    // Job 10: under 1024 bytes of record space the warning shows, and OK quits.
    @Test
    public void lowStorageWarnsThenQuits() throws Exception {
        GameScreen game = Emu.start(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 100;
            }
        });
        Emu.waitForm(game, "Nedostatek pameti", 10);
        Emu.command(game, "okCommand");
        Emu.waitFor(() -> {
            try {
                return Emu.field(game, "gameThread") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "quit");
    }

    private static void clearBoard(GameScreen game) {
        for (int i = 0; i < 20; i++)
            game.enemyX[i] = game.thrownX[i] = -16384;
        game.activeEnemies = 0;
    }

    private static void climbToTop(GameScreen game) throws Exception {
        Emu.pause(game);
        clearBoard(game);
        game.enemyX[0] = 40;
        game.enemyY[0] = (game.rowCount - 5) * 8 + GameCanvas.HUD_HEIGHT + 2;
        game.enemyHit[0] = 0;
        game.enemyTimer[0] = 0;
        game.enemySpeed[0] = 1;
        game.enemyCanThrow[0] = 0;
        game.enemyColumn[0] = 9;
        game.activeEnemies = 1;
        Emu.resume(game);
    }

    private static void completeLevel(GameScreen game) throws Exception {
        Emu.pause(game);
        clearBoard(game);
        game.levelDone = 1;
        Emu.resume(game);
        Emu.waitState(game, 5);
    }

    private static byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] record = rs.getRecord(id);
        rs.closeRecordStore();
        return record;
    }

    private static String text(GameScreen game) {
        Object item = game.form.get(0);
        return item instanceof StringItem ? ((StringItem) item).getText() : item.toString();
    }
}
