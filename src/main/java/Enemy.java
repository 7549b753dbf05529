/*
 * Stationary turret that rises into view, turns one direction step per frame toward the player's
 * sector, then fires a repeating shot that can hurt the player. Once its hit points run out it
 * plays a 19-frame explosion and may leave a pickup. paint is the per-frame entry point and picks
 * one phase from the flags dropping, appearing and engaged, checked in that order. The turret's
 * direction (0 to 7) selects its head sprite column and, through placeByDirection or updateShot,
 * the shot's start point and moveDir velocity. Health, pickups and collision data live in the
 * shared GameCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy {
    /**
     * direction and moveDir share one code: 0 down, 1 down-left, 2 left, 3 up-left, 4 up, 5
     * up-right, 6 right, 7 down-right, matching the velocities in updateShot. stepCounter counts
     * frames since the last shot; riseCounter and dropFrame drive the two animations.
     */
    public int x, y, hitPoints = 5, bulletX, bulletY, direction, moveDir, stepCounter,
            riseCounter, dropFrame;
    /**
     * armed means the current shot can still hurt the player and is drawn; variant is read only
     * when the turret finishes exploding.
     */
    public boolean active, appearing = true, dropping, engaged, hit,
            armed = true, variant;
    public GameCanvas game;

    public Enemy(GameCanvas game, int x, int y) {
        this.game = game;
        this.setPosition(x, y);
        // The initial shot position is the muzzle for direction 0.
        this.setBulletPosition(x + 4, y + 12);
    }

    /**
     * Hit points per level index: 5, 8, 11. Other indexes keep the previous count.
     */
    public final void reset() {
        if (this.game.levelIndex == 0) this.hitPoints = 5;
        if (this.game.levelIndex == 1) this.hitPoints = 8;
        if (this.game.levelIndex == 2) this.hitPoints = 11;
        // Restarts the rise animation from the bottom; the rise runs 16 frames before the turret
        // can fire.
        this.active = true;
        this.appearing = true;
        this.riseCounter = 0;
    }

    // Rotates one step per frame until facing the player's sector, then engages.
    private void turnTowardPlayer() {
        // Sectors use a 30-pixel band around the turret: below-right targets 7, below 0,
        // below-left 1, level-right 6, level-left 2, above-right 5, above 4, above-left 3. A
        // player exactly on a band edge matches no branch, and the turret holds still that frame.
        if (this.game.playerY > this.y + 30) {
            if (this.game.playerX > this.x + 30) {
                // Rotation only counts upward, so reaching the target can take up to seven frames;
                // for example, going from 1 to target 0 passes through 2 to 7 and then wraps.
                if (this.direction != 7) this.direction++;
                else this.engaged = true;
            } else if (this.game.playerX < this.x + 30
                    && this.game.playerX > this.x - 30) {
                if (this.direction != 0) this.direction++;
                else this.engaged = true;
            } else if (this.game.playerX < this.x - 30) {
                if (this.direction != 1) this.direction++;
                else this.engaged = true;
            }
        } else if (this.game.playerY < this.y + 30 && this.game.playerY > this.y - 30) {
            if (this.game.playerX > this.x) {
                if (this.direction != 6) this.direction++;
                else this.engaged = true;
            } else if (this.direction != 2) this.direction++;
            else this.engaged = true;
        } else if (this.game.playerY < this.y - 30) {
            if (this.game.playerX > this.x + 30) {
                if (this.direction != 5) this.direction++;
                else this.engaged = true;
            } else if (this.game.playerX < this.x + 30
                    && this.game.playerX > this.x - 30) {
                if (this.direction != 4) this.direction++;
                else this.engaged = true;
            } else if (this.game.playerX < this.x - 30) {
                if (this.direction != 3) this.direction++;
                else this.engaged = true;
            }
        }
        // Wraps a step past 7 back to 0 in the same frame, so paint never sees direction 8.
        if (this.direction == 8) this.direction = 0;
    }

    public final void paint(Graphics g) {
        if (this.active) {
            if (this.dropping) this.dropAnimation(g);
            else {
                // Turning continues during the rise and after engaging; engaged is never cleared
                // in this class, so once set the turret keeps firing while it re-aims.
                this.turnTowardPlayer();
                if (this.appearing) this.riseAnimation(g);
                else {
                    // Each hit frame uses one hit point. With 5 points, the sixth hit frame drops
                    // the count to -1 and starts the drop sequence.
                    if (this.hit) {
                        this.hitPoints--;
                        if (this.hitPoints < 0) this.dropping = true;
                        g.setClip(this.x, this.y, 16, 16);
                        // Hit frames come from sheet columns 160 and 176; 128 is the base.
                        g.drawImage(this.game.gunImage, this.x - 160, this.y, 0);
                        g.setClip(this.x, this.y + 16, 16, 16);
                        g.drawImage(this.game.gunImage, this.x - 176, this.y + 16, 0);
                        this.hit = false;
                    } else {
                        g.setClip(this.x, this.y, 16, 16);
                        // The head frame is column direction * 16 of the sheet; drawing at x minus
                        // that column, clipped to 16 pixels wide, puts just that cell at x.
                        g.drawImage(this.game.gunImage, this.x - this.direction * 16, this.y,
                                0);
                        // The base uses a 32-wide clip at column 128, so it spans two cells.
                        g.setClip(this.x, this.y + 16, 32, 16);
                        g.drawImage(this.game.gunImage, this.x - 128, this.y + 16, 0);
                    }
                    // checkHit tests the position drawn last frame before updateShot moves it, so
                    // collisions match what was on screen.
                    if (this.engaged) {
                        this.checkHit();
                        this.updateShot();
                        this.drawShot(g);
                    }
                }
            }
        }
    }

    private void riseAnimation(Graphics g) {
        this.riseCounter++;
        // The head slides up one pixel per frame from y + 16, and the clip moves with it.
        g.setClip(this.x, this.y + 16 - this.riseCounter, 16, 16);
        g.drawImage(this.game.gunImage, this.x - this.direction * 16,
                this.y + 16 - this.riseCounter, 0);
        g.setClip(this.x, this.y + 16, 32, 16);
        g.drawImage(this.game.gunImage, this.x - 128, this.y + 16, 0);
        // After the 16th frame the head sits at y and the first shot is placed at the muzzle.
        if (this.riseCounter == 16) {
            this.appearing = false;
            this.placeByDirection();
        }
    }

    private void dropAnimation(Graphics g) {
        g.setClip(this.x, this.y, 16, 16);
        g.drawImage(this.game.gunImage, this.x - this.direction * 16, this.y, 0);
        g.setClip(this.x, this.y + 16, 32, 16);
        g.drawImage(this.game.gunImage, this.x - 128, this.y + 16, 0);
        // dropFrame is incremented before use, so indexes 1 to 19 of the three explosion tables
        // are read and each table needs at least 20 entries.
        this.dropFrame++;
        g.setClip(this.x + this.game.explosionOffsetX[this.dropFrame],
                this.y + 3 + this.game.explosionOffsetY[this.dropFrame], 20, 20);
        // Explosion frames are 20-pixel cells of bulletImage1, chosen by explosionFrames and
        // shifted by the two offset tables.
        g.drawImage(this.game.bulletImage1, this.x + this.game.explosionOffsetX[this.dropFrame]
                - this.game.explosionFrames[this.dropFrame] * 20, this.y + 3
                + this.game.explosionOffsetY[this.dropFrame], 0);
        // Finishing on frame 19 resets dropFrame for reuse and stops the turret from being
        // painted.
        if (this.dropFrame == 19) {
            this.dropFrame = 0;
            this.active = false;
            // Which pickup is dropped at the turret's position depends on pathIndex
            // and variant. pathIndex 7, or a non-matching variant, drops none.
            if (this.game.pathIndex == 0 && !this.variant) {
                this.game.bombPickupActive = true;
                this.game.setBombPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 1 && this.variant) {
                this.game.magicPickupActive = true;
                this.game.setMagicPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 2 && this.variant) {
                this.game.healthPickupActive = true;
                this.game.setHealthPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 3 && !this.variant) {
                this.game.bombPickupActive = true;
                this.game.setBombPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 4 && this.variant) {
                this.game.healthPickupActive = true;
                this.game.setHealthPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 5 && this.variant) {
                this.game.magicPickupActive = true;
                this.game.setMagicPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 6 && this.variant) {
                this.game.bombPickupActive = true;
                this.game.setBombPickup(this.x, this.y);
            }
            if (this.game.pathIndex == 8 && this.variant) {
                this.game.healthPickupActive = true;
                this.game.setHealthPickup(this.x, this.y);
            }
        }
    }

    /**
     * Puts the shot at the muzzle for the current direction without arming it, using the same
     * offsets as updateShot so the first shot starts where later ones do.
     */
    public final void placeByDirection() {
        switch (this.direction) {
            case 0:
                this.setBulletPosition(this.x + 4, this.y + 12);
                this.moveDir = 0;
                this.stepCounter = 0;
                return;
            case 1:
                this.setBulletPosition(this.x - 2, this.y + 12);
                this.moveDir = 1;
                this.stepCounter = 0;
                return;
            case 2:
                this.setBulletPosition(this.x - 6, this.y + 3);
                this.moveDir = 2;
                this.stepCounter = 0;
                return;
            case 3:
                this.setBulletPosition(this.x - 2, this.y - 2);
                this.moveDir = 3;
                this.stepCounter = 0;
                return;
            case 4:
                this.setBulletPosition(this.x + 4, this.y - 6);
                this.moveDir = 4;
                this.stepCounter = 0;
                return;
            case 5:
                this.setBulletPosition(this.x + 12, this.y - 6);
                this.moveDir = 5;
                this.stepCounter = 0;
                return;
            case 6:
                this.setBulletPosition(this.x + 12, this.y + 4);
                this.moveDir = 6;
                this.stepCounter = 0;
                return;
            case 7:
                this.setBulletPosition(this.x + 12, this.y + 12);
                this.moveDir = 7;
                this.stepCounter = 0;
                return;
            default:
        }
    }

    // Re-fires every 16 frames and moves the shot along its direction.
    private void updateShot() {
        // stepCounter runs from 1 to 16; on 16 the shot restarts at the muzzle, is re-armed, and
        // then moves in the same call. That gives 16 moves per cycle: a straight shot covers 160
        // px, a diagonal one 80 px on each axis.
        this.stepCounter++;
        if (this.stepCounter > 15) {
            // Re-firing uses the current direction, while the shot already in flight keeps its old
            // moveDir until then.
            switch (this.direction) {
                case 0:
                    this.setBulletPosition(this.x + 4, this.y + 12);
                    this.moveDir = 0;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 1:
                    this.setBulletPosition(this.x - 2, this.y + 12);
                    this.moveDir = 1;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 2:
                    this.setBulletPosition(this.x - 6, this.y + 3);
                    this.moveDir = 2;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 3:
                    this.setBulletPosition(this.x - 2, this.y - 2);
                    this.moveDir = 3;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 4:
                    this.setBulletPosition(this.x + 4, this.y - 6);
                    this.moveDir = 4;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 5:
                    this.setBulletPosition(this.x + 12, this.y - 6);
                    this.moveDir = 5;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 6:
                    this.setBulletPosition(this.x + 12, this.y + 4);
                    this.moveDir = 6;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
                case 7:
                    this.setBulletPosition(this.x + 12, this.y + 12);
                    this.moveDir = 7;
                    this.stepCounter = 0;
                    this.armed = true;
                    break;
            }
        }
        switch (this.moveDir) {
            case 0:
                this.bulletX += 0;
                this.bulletY += 10;
                break;
            case 1:
                this.bulletX -= 5;
                this.bulletY += 5;
                break;
            case 2:
                this.bulletX -= 10;
                this.bulletY += 0;
                break;
            case 3:
                this.bulletX -= 5;
                this.bulletY -= 5;
                break;
            case 4:
                this.bulletX += 0;
                this.bulletY -= 10;
                break;
            case 5:
                this.bulletX += 5;
                this.bulletY -= 5;
                break;
            case 6:
                this.bulletX += 10;
                this.bulletY += 0;
                break;
            case 7:
                this.bulletX += 5;
                this.bulletY += 5;
                break;
        }
    }

    private void checkHit() {
        // The tile row is tileOriginY + (bulletY - mapShiftY + 32) / 16 and the column uses +5;
        // for example, bulletY 80 with shift 0 and origin 2 gives row 2 + 7 = 9. A solid tile
        // disarms the shot until the next re-fire.
        if (this.game.tileOriginY + (this.bulletY - GameCanvas.mapShiftY + 32) / 16 > 0
                && this.game.tileOriginY
                + (this.bulletY - GameCanvas.mapShiftY + 32) / 16 < 45)
            if (this.game.tileOriginX
                    + (this.bulletX - GameCanvas.mapShiftX + 5) / 16 > 0
                    && this.game.tileOriginX
                    + (this.bulletX - GameCanvas.mapShiftX + 5) / 16 < 45)
                if (GameCanvas.collisionMap[this.game.tileOriginY
                        + (this.bulletY - GameCanvas.mapShiftY + 32) / 16][this.game.tileOriginX
                        + (this.bulletX - GameCanvas.mapShiftX + 5) / 16] != 0)
                    this.armed = false;
        // The 8x8 shot is tested against a 30 by 40 player box at playerX, playerY; the shot is
        // used up even when magicActive blocks the damage.
        if (GameCanvas.rectsOverlap(this.bulletX, this.bulletY, 8, 8, this.game.playerX,
                this.game.playerY, 30, 40) && this.armed) {
            if (!this.game.magicActive) {
                this.game.playerHurt = true;
                this.game.health -= 6;
                // Each hit costs 6 health, and messages appear only when health lands on 48 or 49,
                // or on 16 or 17; for example, 54 becomes 48 and shows message 3, and 22 becomes
                // 16 and shows message 4.
                if (this.game.health < 50 && this.game.health > 47)
                    this.game.showMessage(3);
                else if (this.game.health < 18 && this.game.health > 15)
                    this.game.showMessage(4);
                // Health 0 still counts as alive; only a negative value sets playerDying.
                if (this.game.health < 0) this.game.playerDying = true;
            }
            this.armed = false;
        }
    }

    private void drawShot(Graphics g) {
        if (this.armed) {
            g.setClip(this.bulletX, this.bulletY, 8, 8);
            // Drawing at bulletY - 8 through an 8x8 clip shows the sheet cell at offset (0, 8).
            g.drawImage(this.game.bulletImage0, this.bulletX, this.bulletY - 8, 0);
        }
    }

    private void setBulletPosition(int bulletX, int bulletY) {
        this.bulletX = bulletX;
        this.bulletY = bulletY;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
