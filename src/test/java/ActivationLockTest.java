/*
 * Checks the activation lock. Record 1 of the "charge" store holds the coin count as an int and
 * reads back as 10. Once the coins are zeroed, a new level reports canPlay false, and key 53 opens
 * the shop on page 0 instead of turning autoFire on. Declining with -7 keeps this MIDlet current,
 * and within the next 21 frames the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ActivationLockTest {

    @Test
    public void aLockedLevelAsksForActivationAndDecliningEndsTheMidlet() throws Exception {
        GameCanvas game = GameHost.menu();
        RecordStore store = RecordStore.openRecordStore("charge", false);
        assertEquals(10, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
        assertEquals(10, game.sound.coins);

        game.sound.coins = 0;
        GameHost.press(-5);
        GameHost.press(-6);
        assertFalse(game.canPlay);
        GameHost.press(53);
        assertTrue(ShopCanvas.shopOpen);
        assertEquals(0, game.sound.page);
        assertFalse(game.autoFire);
        GameHost.press(-7);
        assertSame(start.instance, MIDletBridge.getCurrentMIDlet());
        GameHost.frames(21);
        assertNotSame(start.instance, MIDletBridge.getCurrentMIDlet());
    }
}
