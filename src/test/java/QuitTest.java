/*
 * Checks that picking menu item 4 with -5 ends the MIDlet, so the emulator no longer reports
 * start.instance as current.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void menuItemFourEndsTheMidlet() throws Exception {
        GameCanvas game = GameHost.menu();
        assertSame(start.instance, MIDletBridge.getCurrentMIDlet());
        game.menuCursor = 4;
        GameHost.press(-5);
        assertNotSame(start.instance, MIDletBridge.getCurrentMIDlet());
    }
}
