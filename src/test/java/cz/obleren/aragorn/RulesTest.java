/*
 * Checks three GameScreen helpers and SoundPlayer directly: cutting blocks out of the bundled data
 * file, sound priority and its minimum interval, and player name checks and encoding. GameScreen
 * instances come from Emu.start, so the real MIDlet and its resources are loaded.
 */
package cz.obleren.aragorn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

import cz.obleren.util.SoundPlayer;

public class RulesTest {

    // Block i spans table entry i to entry i + 1; images are PNG, sounds 10 + i bytes.
    @Test
    public void readDataBlockCutsEachBlockFromTheTable() throws Exception {
        GameScreen game = Emu.start(null);
        InputStream in = getClass().getResourceAsStream("/data.bin");
        byte[] all = new byte[in.available()];
        new DataInputStream(in).readFully(all);
        for (int i = 0; i < 14; i++) {
            // Entries i and i + 1 of the offset table are the start and end of block i; for
            // example, block 0 spans from the value in bytes 0 to 3 to the value in bytes 4 to 7.
            int from = le(all, 4 * i), to = le(all, 4 * i + 4);
            byte[] block = game.readDataBlock(i);
            byte[] expected = new byte[to - from];
            System.arraycopy(all, from, expected, 0, expected.length);
            assertArrayEquals("block " + i, expected, block);
        }
        assertEquals((byte) 0x89, game.readDataBlock(2)[0]);
        assertEquals(10, game.readDataBlock(6).length);
    }

    // Within 200 ms only a higher priority cuts in; after it any sound plays.
    @Test
    public void soundPlayerPriorityAndInterval() {
        SoundPlayer player = new SoundPlayer();
        byte[] a = new byte[10], b = new byte[11];
        player.play(a, 3);
        player.play(b, 3);
        assertEquals(null, player.currentData);
        player.play(b, 4);
        assertSame(b, player.currentData);
        assertEquals(4, player.priority);

        // Moves the last play time back by a whole interval, so the next call counts as late
        // without the test sleeping.
        player.lastPlayTime -= SoundPlayer.MIN_INTERVAL_MS;
        player.play(a, 1);
        assertSame(a, player.currentData);
        assertEquals(1, player.priority);
    }

    // 3 to 10 characters after trimming, letters, digits, space - . _ only; everything but A-Z
    // and 0-9 is sent as two letters from its low byte.
    @Test
    public void nameValidationAndEncoding() throws Exception {
        GameScreen game = Emu.start(null);
        assertTrue(game.isValidName("  abc  "));
        assertTrue(game.isValidName("a.b_c-d e"));
        assertFalse(game.isValidName("ab"));
        assertFalse(game.isValidName("abcdefghijk"));
        assertFalse(game.isValidName("ab+c"));
        // Letters come out upper case; a space (0x20) becomes "ca" and '-' (0x2D) becomes "cn",
        // while '1' stays as it is.
        assertEquals("ABcaCcn1", game.encodeName("Ab c-1"));
        assertEquals("", game.encodeName(null));
        // Twenty-two letters give back only twenty characters, so the encoded name is capped.
        assertEquals(20, game.encodeName("ABCDEFGHIJKLMNOPQRSTUV").length());
    }

    /**
     * Reads a 32-bit little-endian int; the bytes 10 00 00 00 give 16.
     */
    private static int le(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }
}
