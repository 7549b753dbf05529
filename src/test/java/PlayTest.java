/*
 * Checks the player's side of level 1: map scrolling and blocking, auto fire against walls,
 * pickups, grenade, armour, damage from each enemy kind, hostage talk and the rectangle test.
 * Enemy shots are placed directly on the player, so one frame settles each hit. quietPlay moves
 * the turrets far off so that only those shots reach the player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlayTest {

    /**
     * Gives world pixels as 16 px tiles from tileOriginX, less mapShiftX, plus the on-screen
     * playerX. For example, tileOriginX 20, mapShiftX 4 and playerX 60 give 376.
     */
    private static int worldX(GameCanvas game) {
        return game.tileOriginX * 16 - GameCanvas.mapShiftX + game.playerX;
    }

    /** Turrets out of the way, so that nothing shoots the player. */
    private static GameCanvas quietPlay() throws Exception {
        GameCanvas game = GameHost.play();
        game.soldierA.setPosition(-1000, -1000);
        game.soldierB.setPosition(-1000, -1000);
        return game;
    }

    /** A walker's shot placed on the player, as the walker's next draw finds it. */
    private static void walkerShotOnPlayer(GameCanvas game) {
        game.zombieA.active = true;
        game.zombieA.bulletActive = true;
        game.zombieA.bulletX = game.playerX + 5;
        game.zombieA.bulletY = game.playerY + 5;
    }

    @Test
    public void walkingScrollsTheMapStopsAtItsEdgeAndAtAClosedDoor() throws Exception {
        GameCanvas game = quietPlay();
        // Holding 52 takes tileOriginX to 5 in one frame and, within 60 frames, to 0 with
        // mapShiftX 0. After that, playerX stops changing.
        GameHost.press(52);
        GameHost.frame();
        assertEquals(5, game.tileOriginX);
        GameHost.frames(60);
        assertEquals(0, game.tileOriginX);
        assertEquals(0, GameCanvas.mapShiftX);
        int edge = game.playerX;
        GameHost.frame();
        assertEquals(edge, game.playerX);
        GameHost.release(52);

        // At the edge, -4 moves the player 6 px in one frame, and the next frame leaves it there.
        GameHost.press(-4);
        GameHost.frame();
        assertEquals(edge + 6, game.playerX);
        GameHost.release(53);
        GameHost.frame();
        assertEquals(edge + 6, game.playerX);

        // Holding 54 for 150 frames scrolls past tile 10 and stops the player where (stop + 24) /
        // 16 is 29, a blocked cell in row 41. For example, stop 440 gives 464 / 16 = 29.
        GameHost.press(54);
        GameHost.frames(150);
        assertTrue(game.tileOriginX > 10);
        int stop = worldX(game);
        assertEquals(29, (stop + 24) / 16);
        assertEquals(1, GameCanvas.collisionMap[41][29]);
        GameHost.frame();
        assertEquals(stop, worldX(game));
    }

    @Test
    public void autoFireHitsATurretInLineButNotThroughAWall() throws Exception {
        GameCanvas game = quietPlay();
        GameHost.press(53);
        assertTrue(game.autoFire);
        game.soldierA.setPosition(game.playerX + 12, 60);
        // A blocked cell at row 39, column 11 stops the shots, so soldierA keeps its 5 hit points.
        // Once the cell is cleared, the shots get through.
        GameCanvas.collisionMap[39][11] = 1;
        GameHost.frames(20);
        assertEquals(5, game.soldierA.hitPoints);

        GameCanvas.collisionMap[39][11] = 0;
        GameHost.frames(20);
        assertTrue(game.soldierA.hitPoints < 5);

        // -5 turns auto fire off, and 40 frames later all four player shots are gone.
        GameHost.press(-5);
        assertFalse(game.autoFire);
        GameHost.frames(40);
        for (int i = 0; i < 4; i++) {
            assertFalse(game.playerShots[i].active);
        }
    }

    @Test
    public void pickupsGiveHealthGrenadesAndArmourWithTheirCallouts() throws Exception {
        GameCanvas game = quietPlay();
        game.health = 50;
        game.healthPickupActive = true;
        // The pickup lies on the player, so the next frame collects it: 50 becomes 70 with callout
        // 5. From 90 it becomes 99, not 110.
        game.setHealthPickup(game.playerX, game.playerY);
        GameHost.frame();
        assertEquals(70, game.health);
        assertEquals(game.shootMessages[5], game.messageBuffer.toString());
        game.health = 90;
        game.healthPickupActive = true;
        GameHost.frame();
        assertEquals(99, game.health);

        // A grenade pickup turns 8 into 9 with callout 6. At 9 a second pickup is consumed but the
        // count stays 9.
        game.rightAmmo = 8;
        game.bombPickupActive = true;
        game.setBombPickup(game.playerX, game.playerY);
        GameHost.frame();
        assertEquals(9, game.rightAmmo);
        assertEquals(game.shootMessages[6], game.messageBuffer.toString());
        game.bombPickupActive = true;
        GameHost.frame();
        assertEquals(9, game.rightAmmo);
        assertFalse(game.bombPickupActive);

        game.magicPickupActive = true;
        game.setMagicPickup(game.playerX, game.playerY);
        GameHost.frame();
        assertEquals(1, game.downAmmo);
        assertEquals(game.shootMessages[7], game.messageBuffer.toString());
    }

    @Test
    public void grenadeShakesThirtySixFramesThenHurtsEveryEnemy() throws Exception {
        GameCanvas game = GameHost.play();
        // The first press of 49 leaves play unchanged. With one grenade, 49 spends it, enters
        // shake state 8 and shows callout 2.
        GameHost.press(49);
        assertEquals(6, game.screenState);
        game.rightAmmo = 1;
        int playerX = game.playerX;
        GameHost.press(49);
        assertEquals(8, game.screenState);
        assertEquals(0, game.rightAmmo);
        assertEquals(game.shootMessages[2], game.messageBuffer.toString());
        // The shake ends on the 36th frame. It hurts every active enemy (soldierA 5 to -5, zombieA
        // to -2, soldierB drops, zombieB dies) but leaves the inactive boss, the player and
        // mapShiftX unchanged.
        GameHost.frames(35);
        assertEquals(8, game.screenState);
        GameHost.frame();
        assertEquals(6, game.screenState);
        assertEquals(-5, game.soldierA.hitPoints);
        assertTrue(game.soldierB.dropping);
        assertFalse(game.soldierA.armed);
        assertEquals(-2, game.zombieA.hitPoints);
        assertTrue(game.zombieB.dying);
        assertEquals(50, game.boss.hitPoints);
        assertEquals(playerX, game.playerX);
        assertEquals(0, GameCanvas.mapShiftX);
    }

    @Test
    public void armourBlocksDamageForEightyOneFramesAndDoesNotStack() throws Exception {
        GameCanvas game = quietPlay();
        // 51 does nothing until downAmmo is set. With 2, it starts armour with callout 1. A press
        // while armour is on leaves 1.
        GameHost.press(51);
        assertFalse(game.magicActive);
        game.downAmmo = 2;
        GameHost.press(51);
        assertTrue(game.magicActive);
        assertEquals(game.shootMessages[1], game.messageBuffer.toString());
        GameHost.press(51);
        assertEquals(1, game.downAmmo);
        walkerShotOnPlayer(game);
        GameHost.frame();
        assertEquals(50, game.health);
        assertFalse(game.zombieA.bulletActive);
        // Armour blocks the shot and is still on after 1 + 79 = 80 frames. It goes off at the
        // 81st, after which a walker shot costs 6 (50 to 44).
        GameHost.frames(79);
        assertTrue(game.magicActive);
        GameHost.frame();
        assertFalse(game.magicActive);
        walkerShotOnPlayer(game);
        GameHost.frame();
        assertEquals(44, game.health);
    }

    @Test
    public void enemyShotsTakeHealthWithCalloutsAtHalfAndVeryLow() throws Exception {
        GameCanvas game = quietPlay();
        // Walker and turret shots cost 6 each and the boss's three cost 5 each: 54, 48, 42, then
        // 42 - 15 = 27. Callout 3 comes at 54 to 48, and callout 4 at 22 to 16.
        game.health = 54;
        walkerShotOnPlayer(game);
        GameHost.frame();
        assertEquals(48, game.health);
        assertEquals(game.shootMessages[3], game.messageBuffer.toString());

        game.soldierA.setPosition(game.playerX + 60, game.playerY);
        game.soldierA.appearing = false;
        game.soldierA.engaged = true;
        game.soldierA.armed = true;
        game.soldierA.bulletX = game.playerX + 5;
        game.soldierA.bulletY = game.playerY + 5;
        GameHost.frame();
        assertEquals(42, game.health);

        game.boss.active = true;
        game.boss.setPosition(game.playerX + 100, game.playerY - 100);
        game.boss.shotAActive = game.boss.shotBActive = game.boss.shotCActive = true;
        game.boss.shotAX = game.boss.shotBX = game.boss.shotCX = game.playerX + 5;
        game.boss.shotAY = game.boss.shotBY = game.boss.shotCY = game.playerY + 5;
        GameHost.frame();
        assertEquals(27, game.health);

        game.health = 22;
        walkerShotOnPlayer(game);
        GameHost.frame();
        assertEquals(16, game.health);
        assertEquals(game.shootMessages[4], game.messageBuffer.toString());
    }

    @Test
    public void keyZeroNearAHostagePlaysTheTalkThenOpensTheGate() throws Exception {
        GameCanvas game = quietPlay();
        Gate hostage = game.hostages[0];
        // Offsets of 20 px right and 30 px down put the hostage in reach of key 48, which starts
        // talk state 11.
        game.playerX = hostage.pixelX + 20;
        game.playerY = hostage.pixelY + 30;
        GameHost.press(48);
        assertEquals(11, game.screenState);
        List<String> lines = new ArrayList<String>();
        lines.add(game.messageBuffer.toString());
        int frames = 0;
        // Collects each distinct callout in order of first appearance over at most 200 frames. The
        // list must equal game.messages, and the gate's cells at tileX and tileX + 1 must end
        // cleared.
        while (game.screenState == 11 && frames++ < 200) {
            GameHost.frame();
            if (!lines.contains(game.messageBuffer.toString())) {
                lines.add(game.messageBuffer.toString());
            }
        }
        assertArrayEquals(game.messages, lines.toArray());
        assertEquals(6, game.screenState);
        assertTrue(hostage.opened);
        assertEquals(0, GameCanvas.collisionMap[hostage.tileY][hostage.tileX]);
        assertEquals(0, GameCanvas.collisionMap[hostage.tileY][hostage.tileX + 1]);
    }

    @Test
    public void rectanglesOverlapWhenTheyTouchButNotWhenApart() {
        // Touching edges count as overlap, so a box starting at 10 meets the 10 px box at 0. Boxes
        // starting at 11, or ending at y -1, do not.
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, 10, 5, 5));
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 0, -6, 5, 5));
    }
}
