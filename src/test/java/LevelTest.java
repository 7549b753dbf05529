/*
 * Checks what follows the end of a level. A win shows banner state 9, then story state 5 of the
 * next level. The last level's win ends in the menu. An unrevived death leads through state 10 to
 * the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

    /**
     * Meets the win condition: the boss is finished and all four hostages are opened.
     */
    private static void win(GameCanvas game) {
        game.boss.finished = true;
        for (int i = 0; i < 4; i++) {
            game.hostages[i].open();
        }
        GameHost.frame();
        assertEquals(9, game.screenState);
    }

    @Test
    public void winningALevelShowsTheBannerThenTheNextStory() throws Exception {
        GameCanvas game = GameHost.play();
        win(game);
        // The banner holds 30 frames and gives way on the 31st, with levelIndex 1 and the boss's
        // finished flag cleared.
        GameHost.frames(30);
        assertEquals(9, game.screenState);
        GameHost.frame();
        assertEquals(5, game.screenState);
        assertEquals(1, game.levelIndex);
        assertEquals(false, game.boss.finished);
    }

    @Test
    public void winningTheLastLevelPlaysTheEndingThenTheMenu() throws Exception {
        GameCanvas game = GameHost.play();
        game.nextLevel();
        game.nextLevel();
        win(game);
        // After the third level's win, 31 frames reach state 5 with levelIndex 3. The ending then
        // runs 86 frames, and the next frame returns the menu with gameTicks and levelIndex at 0.
        GameHost.frames(31);
        assertEquals(5, game.screenState);
        assertEquals(3, game.levelIndex);
        GameHost.frames(86);
        assertEquals(5, game.screenState);
        GameHost.frame();
        assertEquals(0, game.screenState);
        assertEquals(0, game.gameTicks);
        assertEquals(0, game.levelIndex);
    }

    @Test
    public void deathOpensReviveAndDecliningUnpaidEndsInTheLoseBannerAndMenu() throws Exception {
        GameCanvas game = GameHost.play();
        GameHost.frame();
        // Health 5 makes the next frame open the shop on revive page 1 with the player dying.
        game.health = 5;
        GameHost.frame();
        assertTrue(ShopCanvas.shopOpen);
        assertEquals(1, game.sound.page);
        assertTrue(game.playerDying);
        assertEquals(0, game.screenState);
        // sendResult is left at 0 by menu, so confirming fails to screen 20.
        GameHost.press(-6);
        GameHost.frame();
        assertEquals(20, game.sound.screen);
        GameHost.press(-7);
        GameHost.frames(21);
        assertFalse(ShopCanvas.shopOpen);
        assertEquals(120, game.health);

        GameHost.press(-5);
        assertEquals(6, game.screenState);
        // Resumed play lasts 18 frames before state 10, which lasts 33 frames before the menu.
        GameHost.frames(18);
        assertEquals(6, game.screenState);
        GameHost.frame();
        assertEquals(10, game.screenState);
        GameHost.frames(33);
        assertEquals(10, game.screenState);
        GameHost.frame();
        assertEquals(0, game.screenState);
        assertEquals(0, game.gameTicks);
    }
}
