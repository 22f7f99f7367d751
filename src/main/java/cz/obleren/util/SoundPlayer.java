/*
 * Plays tone-format sound data through one Sound object that is created on the first call, and
 * decides on each call whether a new request may cut off the current one. A request plays if there
 * is no Sound yet, or if at least MIN_INTERVAL_MS have passed since the last start. Within that
 * window it plays only if its priority is higher than that of the sound last started, and
 * otherwise it is dropped. priority, lastPlayTime and currentData carry this decision from call to
 * call.
 */
package cz.obleren.util;

import com.nokia.mid.sound.Sound;

/**
 * Trida pro zjednoduseni prehravani zvuku
 */
public class SoundPlayer {

    public Sound sound = null;
    public int priority = 0; // aktualni priorita zvuku
    public long lastPlayTime = 0; // cas minuleho prehravani zvuku
    // minimalni interval, po kterem lze pustit zvuk stejne priority (v ms)
    public static final int MIN_INTERVAL_MS = 200;
    
    /**
     * Compared by reference, not by content, so init runs again only when a different array object
     * is passed.
     */
    public byte[] currentData = null;
    
    /**
     * Konstruktor
     */
    public SoundPlayer() {}
    
    /**
     * Spusti, pripadne i priradi pozadovany zvuk.
     * Bude provedeno podle pravidel:
     * - pokud zvuk jeste nebyl inicializovan
     * - od posledniho spusteni uplynula alespon pozadovana doba
     * - jeste neuplynula, ale nove spusteny zvuk ma vetsi prioritu
     * @param newSound   Data zvuku
     * @param pri   Priorita zvuku
     */
    public final void play(byte[] newSound, int pri) {
		long currentTime = System.currentTimeMillis();
        if (this.sound == null) { // inicializace pokud jeste nebylo provedeno
            this.sound = new Sound(newSound, Sound.FORMAT_TONE);
            this.sound.play(1);
            lastPlayTime = currentTime;
            this.priority = pri;
        } else if (System.currentTimeMillis() - lastPlayTime >=
                     MIN_INTERVAL_MS) { 
            // pokud uplynula minimalni doba prehrani zvuku
            if (this.currentData != newSound) {
				// The Sound is reloaded only when the data array changed; replaying the same array
				// just restarts it.
				this.sound.init(newSound, Sound.FORMAT_TONE);
            }
            this.sound.stop();
            this.sound.play(1);
            this.currentData = newSound;
            this.priority = pri;
			lastPlayTime = currentTime;
        } else { // pokud jeste neuplynula potrebna doba pro prekryti zvuku
            // The test is strictly greater, so an equal-priority request inside the window is
            // discarded, and lastPlayTime and priority keep their old values.
            if (this.priority < pri) {
                this.sound.stop();
                if (this.currentData != newSound) {
                    this.sound.init(newSound, Sound.FORMAT_TONE);
                }
                this.sound.play(1);
                this.currentData = newSound;
                this.priority = pri;
				lastPlayTime = currentTime;
            }
        }
    }
    
}
