/*
 * Static helpers for the game: sorting the screen into bit flags, a bounded random integer, zero
 * padding of digit text and stepping an index around a closed range, plus shared key-mask, size
 * and flag constants.
 */
package cz.obleren.util;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class Util {

    /**
     * randomInt reads this directly, so it has to be assigned before the first call.
     */
    public static Random random;
    
    // The four masks are bits of GameScreen.keyState, which holds 1 shifted by a key's game action
    public static int LEFT_MASK = 1 << Canvas.LEFT;
    public static int RIGHT_MASK = 1 << Canvas.RIGHT;
    public static int SCALE_FACTOR = 2;
    public static int DOWN_MASK = 1 << Canvas.DOWN;
    public static int FIRE_MASK = 1 << Canvas.FIRE;
    
    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_COLOR = 1;
    public static final byte FLAG_SMALL = 2;
    public static final byte FLAG_COLOR_SMALL = 3;
    
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_ALT = 1;
    public static final byte MODE_EXTRA = 2;
    
    public static final byte LEVEL_FLAG = 1;
    public static final byte SPEED_FLAG = 2;
    public static final byte WIDE_FLAG = 4;
    
    public static final int DEFAULT_DELAY = 10;
    
    private Util() {}
    
    public static byte getScreenFlags(Canvas c, Display d) {
		// Builds a bit set: 1 for a colour display, 4 when wider than tall, and 2 when under 128
		// wide or 100 high. For example, a colour 128x96 screen gives 1|2 = 3.
		byte res = FLAG_NONE;
		if (d.isColor()) res |= FLAG_COLOR;
		int width = c.getWidth();
		int height = c.getHeight();		
		if (width > height) res |= WIDE_FLAG; 
		if (width < 128 || height < 100) res |= FLAG_SMALL;
		
        return res; 
    }
    
    // nahodne cislo v rozsahu 0 .. max-1
    public static int randomInt(int max) {
		// Reads the 32 random bits as unsigned u, multiplies by max and keeps the top 32 bits,
		// giving floor(u*max/2^32) in 0..max-1 for positive max. For example, u = 2^31 with max 10
		// gives 5, and the product stays below 2^63.
		return (int)(((long)(random.nextInt()) & 0xFFFFFFFFL) * max >> 32);
    }
		
	/**
	 * Prepends '0' until the buffer reaches length, changing and returning the same buffer. For
	 * example, "7" with length 3 becomes "007", and a buffer that is already long enough is left
	 * as it is.
	 */
	public static final StringBuffer padLeft(StringBuffer sb, int length){
        int len = sb.length();
		while (len < length) {
            sb.insert(0, "0");
            len++;
        }
        return sb;
	}
	
    // posun indexu o krok s pretecenim na druhy konec rozsahu
    public static final int wrapIndex(int index, int start, int end, int step) {
        // An overshoot jumps to the opposite bound instead of wrapping by the remainder. For
        // example, index 3 in range 0..4 with step 2 gives 0, and step 0 keeps the index.
        int result = index + step;
        if (step > 0) {
            if (result > end) result = start;
        } else {
            if (result < start) result = end;
        }
        return result;
    }
    
}
