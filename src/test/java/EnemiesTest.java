import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {

    /** Puts a walker on the player's line of fire, walking left and right along it. */
    private static void inLineOfFire(Monster walker, GameCanvas game) {
        walker.setPosition(game.playerX + 60, game.playerY);
        walker.sheetRow = 3;
        walker.stepCounter = 0;
    }

    @Test
    public void shotWalkersDieWithABurstAndTheWaveMovesOn() throws Exception {
        GameCanvas game = GameHost.play();
        game.nextLevel();
        game.soldierA.active = false;
        game.soldierB.active = false;
        assertTrue(game.zombieA.active);
        assertEquals(6, game.playerDir);
        inLineOfFire(game.zombieA, game);
        game.zombieB.setPosition(game.playerX + 60, game.playerY + 100);
        GameHost.press(53);
        int frames = 0;
        while (!game.zombieA.retreated && frames++ < 100) {
            GameHost.frame();
        }
        assertTrue(game.zombieA.exitTimer < 0);
        assertTrue(game.zombieA.active);
        GameHost.frames(19);
        assertFalse(game.zombieA.active);
        assertEquals(0, game.stepIndex);

        inLineOfFire(game.zombieB, game);
        frames = 0;
        while (game.zombieB.active && frames++ < 150) {
            GameHost.frame();
        }
        assertTrue(game.zombieB.exitTimer < 0);
        GameHost.frame();
        assertEquals(1, game.stepIndex);
        assertTrue(game.zombieA.entering);
    }
}
