/*
 * Checks the shop canvas, game.sound. Page 2 lists five items and page 3 confirms one. Screen 50
 * waits on a send whose outcome sendResult sets, screen 30 shows success and screen 20 failure.
 * Paid items change health, ammo, level and the "game" save; pages 0 and 1 are activation and
 * revive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ShopTest {

    /** Opens the item menu from play with the left soft key. */
    private static ShopCanvas openShop(GameCanvas game) {
        // After a purchase the shop closes onto the menu, so item 0 resumes play before -6 opens
        // the item page.
        if (game.screenState != 6) {
            game.menuCursor = 0;
            GameHost.press(-5);
        }
        GameHost.frame();
        GameHost.press(-6);
        assertTrue(ShopCanvas.shopOpen);
        assertEquals(2, game.sound.page);
        return game.sound;
    }

    /** Confirms the page shown, then stands for a message that was sent. */
    private static void paidSend(ShopCanvas shop) {
        GameHost.press(-6);
        assertEquals(50, shop.screen);
        // sendResult 1 stands for a sent message: one frame shows screen 30 and the next closes
        // the shop.
        shop.sendResult = 1;
        GameHost.frame();
        assertEquals(30, shop.screen);
        GameHost.frame();
        assertFalse(ShopCanvas.shopOpen);
    }

    private static void buy(GameCanvas game, int item) {
        ShopCanvas shop = openShop(game);
        shop.selected = item;
        GameHost.press(-6);
        assertEquals(3, shop.page);
        paidSend(shop);
    }

    @Test
    public void itemMenuWrapsConfirmsFailsUnpaidAndLeavesAfterTheWait() throws Exception {
        GameCanvas game = GameHost.play();
        ShopCanvas shop = openShop(game);
        assertEquals(0, game.screenState);
        GameHost.press(-1);
        assertEquals(4, shop.selected);
        GameHost.press(-2);
        assertEquals(0, shop.selected);
        // With sendResult 0, confirming fails to screen 20, and so does a retry. A second -7
        // leaves after 21 frames with health still 50.
        GameHost.press(-6);
        assertEquals(3, shop.page);
        GameHost.press(-6);
        GameHost.frame();
        assertEquals(20, shop.screen);
        GameHost.press(-6);
        GameHost.frame();
        assertEquals(20, shop.screen);
        GameHost.press(-7);
        assertEquals(2, shop.page);
        assertEquals(10, shop.screen);
        GameHost.press(-7);
        GameHost.frames(20);
        assertTrue(ShopCanvas.shopOpen);
        GameHost.frame();
        assertFalse(ShopCanvas.shopOpen);
        assertEquals(50, game.health);
    }

    @Test
    public void itemsThatWouldChangeNothingStayOnTheMenu() throws Exception {
        GameCanvas game = GameHost.play();
        game.health = 99;
        game.rightAmmo = 8;
        game.downAmmo = 8;
        ShopCanvas shop = openShop(game);
        game.levelIndex = 2;
        // With health 99 and both ammo counts at 8, only item 3 reaches confirmation. At
        // levelIndex 2, item 4 is refused too; at levelIndex 1 it is accepted.
        for (int item = 0; item < 5; item++) {
            shop.selected = item;
            GameHost.press(-6);
            assertEquals(item == 3 ? 3 : 2, shop.page);
            shop.page = 2;
        }
        game.levelIndex = 1;
        shop.selected = 4;
        GameHost.press(-6);
        assertEquals(3, shop.page);
    }

    @Test
    public void paidItemsFillHealthAddCappedAmmoSaveAndGoToTheNextLevel() throws Exception {
        GameCanvas game = GameHost.play();
        // Item 0 fills health to 99. Item 1 adds 2 grenades up to 8 (5, 7, 8), and item 2 leaves
        // downAmmo 2.
        buy(game, 0);
        assertEquals(99, game.health);
        game.rightAmmo = 5;
        buy(game, 1);
        assertEquals(7, game.rightAmmo);
        buy(game, 1);
        assertEquals(8, game.rightAmmo);
        buy(game, 2);
        assertEquals(2, game.downAmmo);
        assertEquals("0#0#99#8#2", SaveData.load("game"));
        // Item 3 saves the current level, health and ammo, as health 60 shows.
        buy(game, 3);
        assertEquals("0#0#99#8#2", SaveData.load("game"));
        game.health = 60;
        buy(game, 3);
        assertEquals("0#0#60#8#2", SaveData.load("game"));
        // Item 4 moves to level 1, and the save shows health 100 and ammo 9 and 3.
        buy(game, 4);
        assertEquals(1, game.levelIndex);
        assertEquals(100, game.health);
        assertEquals("0#1#100#9#3", SaveData.load("game"));
    }

    @Test
    public void paidReviveRestoresHealthAndPaidActivationAddsAStoredCoin() throws Exception {
        GameCanvas game = GameHost.play();
        GameHost.frame();
        game.health = 3;
        GameHost.frame();
        assertEquals(1, game.sound.page);
        paidSend(game.sound);
        assertEquals(99, game.health);
        assertFalse(game.playerDying);

        // show() reopens the shop on activation page 0. Paying raises coins from 10 to 11 and
        // stores 11 as record 1 of "charge".
        game.sound.page = 0;
        game.sound.show();
        GameHost.settle();
        paidSend(game.sound);
        assertEquals(11, game.sound.coins);
        RecordStore store = RecordStore.openRecordStore("charge", false);
        int stored = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        assertEquals(11, stored);
    }

    @Test
    public void aLevelWhoseMapIdIsAboveTheCoinCountIsLocked() throws Exception {
        GameCanvas game = GameHost.menu();
        // With one coin, level 1 is playable but the next level is not. Key 52 then opens page 0
        // and leaves playerDir unchanged.
        game.sound.coins = 1;
        GameHost.press(-5);
        GameHost.press(-6);
        assertTrue(game.canPlay);
        game.nextLevel();
        assertFalse(game.canPlay);
        int playerDir = game.playerDir;
        GameHost.press(52);
        assertTrue(ShopCanvas.shopOpen);
        assertEquals(0, game.sound.page);
        assertEquals(playerDir, game.playerDir);
    }
}
