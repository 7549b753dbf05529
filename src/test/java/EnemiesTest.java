/*
 * Checks the enemies' life cycles by driving frames through GameHost. Walkers hit by auto fire
 * pass through a dying state before going inactive. Turrets appear, turn, fire and leave a pickup.
 * Forced clears of each wave open one door at a time until the boss arrives. The boss cycles
 * through its states and volleys until its hit points are gone. Enemies are placed by hand with
 * setPosition, so outcomes don't depend on the level's own placement.
 */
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
        // The turrets are switched off, so only walkers face the player's fire on this level.
        game.nextLevel();
        game.soldierA.active = false;
        game.soldierB.active = false;
        assertTrue(game.zombieA.active);
        assertEquals(6, game.playerDir);
        inLineOfFire(game.zombieA, game);
        // zombieB sits 100 px below the firing line, so auto fire reaches zombieA alone.
        game.zombieB.setPosition(game.playerX + 60, game.playerY + 100);
        // Key 53 turns auto fire on, and the loop waits up to 100 frames for zombieA's hit points
        // to fall below zero.
        GameHost.press(53);
        int frames = 0;
        while (!game.zombieA.dying && frames++ < 100) {
            GameHost.frame();
        }
        assertTrue(game.zombieA.hitPoints < 0);
        // A dying walker stays active for its burst and is gone after 19 more frames. stepIndex
        // stays 0 because zombieB is still alive.
        assertTrue(game.zombieA.active);
        GameHost.frames(19);
        assertFalse(game.zombieA.active);
        assertEquals(0, game.stepIndex);

        inLineOfFire(game.zombieB, game);
        frames = 0;
        while (game.zombieB.active && frames++ < 150) {
            GameHost.frame();
        }
        assertTrue(game.zombieB.hitPoints < 0);
        // One frame after the second walker goes, stepIndex moves from 0 to 1 and zombieA returns
        // in its entering state.
        GameHost.frame();
        assertEquals(1, game.stepIndex);
        assertTrue(game.zombieA.entering);
    }

    @Test
    public void turretsRiseTurnFireAndDropWithAPickupWhenOutOfShots() throws Exception {
        GameCanvas game = GameHost.play();
        // soldierA is 100 px right on the player's row. soldierB is 12 px right at y 60, the spot
        // PlayTest uses for a turret in auto fire's line.
        game.soldierA.setPosition(game.playerX + 100, game.playerY);
        game.soldierB.setPosition(game.playerX + 12, 60);
        GameHost.press(53);
        // soldierB is still appearing after 15 frames and done on the 16th. Eight frames later
        // soldierA has engaged, with direction 2.
        GameHost.frames(15);
        assertTrue(game.soldierB.appearing);
        GameHost.frame();
        assertFalse(game.soldierB.appearing);
        GameHost.frames(8);
        assertTrue(game.soldierA.engaged);
        assertEquals(2, game.soldierA.direction);
        int frames = 0;
        // Runs at most 200 frames until soldierB leaves. Its hit points stop at -1, return fire
        // has cut health below 50, and only the grenade pickup drops, at soldierB's x.
        while (game.soldierB.active && frames++ < 200) {
            GameHost.frame();
        }
        assertEquals(-1, game.soldierB.hitPoints);
        assertTrue(game.health < 50);
        assertTrue(game.bombPickupActive);
        assertEquals(game.soldierB.x, game.bombPickupX);
        assertFalse(game.magicPickupActive || game.healthPickupActive);
    }

    @Test
    public void clearedWavesOpenTheDoorsOneByOneAndTheBossComesLast() throws Exception {
        GameCanvas game = GameHost.play();
        int frames = 0;
        int doorsOpened = 0;
        // Each frame forces every active turret to drop and every walker to die, so waves clear
        // without combat. A frame in which phase rises by one counts as a door.
        while (!game.boss.active && frames++ < 2000) {
            Enemy[] turrets = {game.soldierA, game.soldierB};
            for (int i = 0; i < 2; i++) {
                if (turrets[i].active && !turrets[i].dropping) {
                    turrets[i].dropping = true;
                }
            }
            Monster[] walkers = {game.zombieA, game.zombieB};
            for (int i = 0; i < 2; i++) {
                if (walkers[i].active && !walkers[i].dying) {
                    walkers[i].dying = true;
                }
            }
            int phase = game.phase;
            GameHost.frame();
            if (game.phase == phase + 1) {
                doorsOpened++;
            }
        }
        assertTrue(game.boss.active);
        // Six doors open before the boss. Row 42, column 29 stays blocked until ten more frames
        // bring phase 7.
        assertEquals(6, doorsOpened);
        assertEquals(8, game.pathIndex);
        assertEquals(7, game.stepIndex);
        assertEquals(0, GameCanvas.collisionMap[32][24]);
        assertEquals(1, GameCanvas.collisionMap[42][29]);
        GameHost.frames(10);
        assertEquals(7, game.phase);
        assertEquals(0, GameCanvas.collisionMap[42][29]);
    }

    @Test
    public void bossWalksDropsFiresVolleysAndDiesAfterItsHits() throws Exception {
        GameCanvas game = GameHost.play();
        game.soldierA.setPosition(-1000, -1000);
        game.soldierB.setPosition(-1000, -1000);
        assertEquals(50, game.boss.hitPoints);
        game.health = 99;
        game.boss.active = true;
        // The boss is given state 1, walkCounter 20 and only 8 hit points, so auto fire can end it
        // within 100 frames. Health 99 lets the player survive its volleys.
        game.boss.setPosition(game.playerX + 30, game.playerY - 100);
        game.boss.state = 1;
        game.boss.walkCounter = 20;
        game.boss.hitPoints = 8;
        GameHost.press(53);
        boolean dropped = false;
        boolean volley = false;
        int frames = 0;
        while (game.boss.active && frames++ < 100) {
            GameHost.frame();
            dropped |= game.boss.state == 3;
            volley |= game.boss.shotAActive && game.boss.shotBActive && game.boss.shotCActive;
        }
        assertTrue(dropped);
        assertTrue(volley);
        assertTrue(game.boss.hitPoints < 0);
        assertTrue(game.boss.finished);
    }
}
