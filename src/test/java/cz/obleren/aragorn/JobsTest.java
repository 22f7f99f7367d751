package cz.obleren.aragorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class JobsTest {

    // Job 1 and 2: assets load, the title waits; Nova hra shows the level screen and fire starts play.
    @Test
    public void startThenNewGameStartsLevelOne() throws Exception {
        GameScreen game = Emu.start(null);
        assertNotNull(game.titleImage);
        assertNotNull(game.tileImages);

        Emu.command(game, "newGameCommand");
        Emu.waitState(game, 5);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Emu.waitState(game, 0);
        assertEquals(1, game.level);
    }

    // Job 4: # pauses play and any key resumes it.
    @Test
    public void poundPausesAndAnyKeyResumes() throws Exception {
        GameScreen game = Emu.start(null);
        Emu.command(game, "newGameCommand");
        Emu.waitState(game, 5);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        Emu.waitState(game, 0);

        game.keyPressed(Canvas.KEY_POUND);
        Emu.waitState(game, 11);
        game.keyPressed(Canvas.KEY_NUM1);
        Emu.waitState(game, 0);
    }
}
