import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoGivesWayToMenuThenNewGameLoadsLevelOne() throws Exception {
        GameCanvas game = GameHost.start();
        game.screenState = -1;
        game.frameCounter = 0;
        game.logoDone = false;
        GameHost.frames(30);
        assertEquals(-1, game.screenState);
        GameHost.frame();
        assertEquals(0, game.screenState);

        GameHost.press(-5);
        assertEquals(5, game.screenState);
        GameHost.press(-6);
        assertEquals(6, game.screenState);
        assertEquals(0, game.levelIndex);
        assertEquals(50, game.health);
        assertEquals(45, GameCanvas.groundMap.length);
        assertEquals(45, GameCanvas.overlayMap[0].length);
        assertEquals(45, GameCanvas.collisionMap.length);
        assertTrue(game.canPlay);
        GameHost.frame();
        assertEquals(6, game.screenState);
    }
}
