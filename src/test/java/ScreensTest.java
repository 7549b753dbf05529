/*
 * Checks the screens outside play by screenState: logo -1, menu 0, help 3, credits 4, intro 5 and
 * play 6. It also covers the menu's five items, pausing and continuing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

    @Test
    public void logoGivesWayToTheMenuAfterItsFramesOrOnAKeyOnceDone() throws Exception {
        GameCanvas game = GameHost.start();
        game.screenState = -1;
        game.frameCounter = 0;
        game.logoDone = false;
        // While logoDone is false, a key leaves the logo up. The menu comes on the 31st frame, and
        // after that a key such as 50 skips straight to the menu.
        GameHost.press(-5);
        assertEquals(-1, game.screenState);
        GameHost.frames(30);
        assertEquals(-1, game.screenState);
        GameHost.frame();
        assertEquals(0, game.screenState);

        game.screenState = -1;
        GameHost.press(50);
        assertEquals(0, game.screenState);
    }

    @Test
    public void menuCursorWrapsOverFiveItemsAndBothSelectKeysPick() throws Exception {
        GameCanvas game = GameHost.menu();
        // The cursor wraps both ways over items 0 to 4. Two presses of 56 and one of 50 leave it
        // at 1.
        GameHost.press(-1);
        assertEquals(4, game.menuCursor);
        GameHost.press(-2);
        assertEquals(0, game.menuCursor);
        GameHost.press(56);
        GameHost.press(56);
        assertEquals(2, game.menuCursor);
        GameHost.press(50);
        assertEquals(1, game.menuCursor);
        GameHost.frame();
        assertEquals(0, game.screenState);
        // -6 on item 2 opens help, so -6 selects just as -5 does.
        GameHost.press(-2);
        GameHost.press(-6);
        assertEquals(3, game.screenState);
    }

    @Test
    public void newGameShowsTheIntroThenPlaysLevelOneWithCalloutZero() throws Exception {
        GameCanvas game = GameHost.menu();
        // The intro lasts 106 frames, and play starts on the 107th at level 0 with health 50, maps
        // 45 cells across and callout 0.
        GameHost.press(-5);
        assertEquals(5, game.screenState);
        GameHost.frames(106);
        assertEquals(5, game.screenState);
        GameHost.frame();
        assertEquals(6, game.screenState);
        assertEquals(0, game.levelIndex);
        assertEquals(50, game.health);
        assertEquals(45, GameCanvas.groundMap.length);
        assertEquals(45, GameCanvas.overlayMap[0].length);
        assertEquals(45, GameCanvas.collisionMap.length);
        assertTrue(game.messageActive);
        assertEquals(game.shootMessages[0], game.messageBuffer.toString());
        GameHost.frame();
        assertEquals(6, game.screenState);
    }

    @Test
    public void pauseByRightSoftKeyOrHidingKeepsTheGameForResume() throws Exception {
        GameCanvas game = GameHost.play();
        GameHost.frames(3);
        game.playerX = 77;
        // -7 pauses to the menu, and -5 on item 0 resumes with playerX still 77.
        GameHost.press(-7);
        assertEquals(0, game.screenState);
        GameHost.frame();
        GameHost.press(-5);
        assertEquals(6, game.screenState);
        assertEquals(77, game.playerX);

        // Hiding pauses the same way, and -6 resumes.
        game.hideNotify();
        assertEquals(0, game.screenState);
        GameHost.press(-6);
        assertEquals(6, game.screenState);
        assertEquals(77, game.playerX);
    }

    @Test
    public void continueLoadsTheSaveOrStartsANewGameOrRestarts() throws Exception {
        GameCanvas game = GameHost.menu();
        // With no save and no game running, item 1 starts a new game at the intro.
        game.menuCursor = 1;
        GameHost.press(-5);
        assertEquals(5, game.screenState);
        assertEquals(0, game.levelIndex);

        GameHost.menu();
        // With a save present, item 1 continues in play at level 1 with ammo 3 and 4 from the last
        // two fields. Health is 99, not the saved 40, and the level 2 map is loaded.
        SaveData.save("game", "0#1#40#3#4");
        game.menuCursor = 1;
        GameHost.press(-5);
        assertEquals(6, game.screenState);
        assertEquals(1, game.levelIndex);
        assertEquals(99, game.health);
        assertEquals(3, game.rightAmmo);
        assertEquals(4, game.downAmmo);
        assertNotNull(game.mapLevel2Image);
        GameHost.frames(2);

        // Item 1 with a paused game restarts from the intro at level 0.
        GameHost.press(-7);
        game.menuCursor = 1;
        GameHost.press(-5);
        assertEquals(5, game.screenState);
        assertEquals(0, game.levelIndex);
        assertNotNull(game.mapLevel1Image);
    }

    @Test
    public void helpScrollsAndWrapsPastTheEndAndRightSoftKeyGoesBack() throws Exception {
        GameCanvas game = GameHost.menu();
        game.helpScroll = 0;
        game.menuCursor = 2;
        GameHost.press(-5);
        assertEquals(3, game.screenState);
        // -1 at the top keeps the scroll at 0. Each -2 plus a frame moves it on, and the 22nd
        // press wraps it to 0.
        GameHost.press(-1);
        assertEquals(0, game.helpScroll);
        int lines = 0;
        do {
            GameHost.press(-2);
            GameHost.frame();
            lines++;
        } while (game.helpScroll != 0 && lines < 100);
        assertEquals(22, lines);
        GameHost.press(56);
        GameHost.press(-1);
        assertEquals(0, game.helpScroll);
        GameHost.press(-7);
        assertEquals(0, game.screenState);
    }

    @Test
    public void creditsShowAndRightSoftKeyGoesBack() throws Exception {
        GameCanvas game = GameHost.menu();
        game.menuCursor = 3;
        GameHost.press(-5);
        assertEquals(4, game.screenState);
        GameHost.frame();
        // Inside credits -5 does nothing; -7 returns to the menu.
        GameHost.press(-5);
        assertEquals(4, game.screenState);
        GameHost.press(-7);
        assertEquals(0, game.screenState);
    }
}
