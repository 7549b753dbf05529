/*
 * Player projectile that travels up to twelve 10-pixel steps from a muzzle point beside the
 * player, stops being drawn once it hits a solid tile, and snaps back to the muzzle when its run
 * ends. draw is the per-frame entry point. It calls move and tests expiry. On expiry, or while
 * inactive, it reads the player's facing through updateFacing and repositions the shot through
 * reset. The visible flag gates updateFacing, so facing changes only at those reset points and
 * never in flight.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet {
    /**
     * direction uses 2, 4, 6 and 8 for up, left, right and down, where 2 moves y by -speed; any
     * other value leaves dx and dy as they were last set.
     */
    public int x, y, dx, dy, speed = 10, direction = 2, frame;
    /**
     * exploding means the shot is still drawn; it is cleared after the impact frame and restored
     * only by reset.
     */
    public boolean active, visible, hit, exploding = true;
    public GameCanvas game;

    public Bullet(GameCanvas game, int x, int y) {
        this.game = game;
        this.setPosition(x, y);
    }

    // Places the bullet at the muzzle position for the current facing.
    private void reset() {
        this.exploding = true;
        this.hit = false;
        this.frame = 0;
        // Offsets are relative to the player's top-left corner; for example, facing right with the
        // player at (40, 60) puts the shot at (65, 68).
        switch (this.direction) {
            case 2:
                this.setPosition(this.game.playerX + 15, this.game.playerY - 5);
                return;
            case 4:
                this.setPosition(this.game.playerX - 5, this.game.playerY + 8);
                return;
            case 6:
                this.setPosition(this.game.playerX + 25, this.game.playerY + 8);
                return;
            case 8:
                this.setPosition(this.game.playerX + 17, this.game.playerY + 20);
                return;
            default:
        }
    }

    private void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private void updateFacing() {
        if (this.visible) {
            if (this.game.playerDir == 2) this.direction = 2;
            if (this.game.playerDir == 8) this.direction = 8;
            if (this.game.playerDir == 4) this.direction = 4;
            if (this.game.playerDir == 6) this.direction = 6;
        }
    }

    private void move() {
        this.frame++;
        switch (this.direction) {
            case 2:
                this.dx = 0;
                this.dy = -this.speed;
                break;
            case 4:
                this.dy = 0;
                this.dx = -this.speed;
                break;
            case 6:
                this.dy = 0;
                this.dx = this.speed;
                break;
            case 8:
                this.dx = 0;
                this.dy = this.speed;
                break;
        }
        // The tile test below checks the moved position. The row is tileOriginY + (y - mapShiftY +
        // 25) / 16, so y 100 with shift 0 and origin 3 gives row 3 + 7 = 10; row or column 0 is
        // never tested.
        this.x += this.dx;
        this.y += this.dy;
        // Marks a hit when the bullet enters a solid tile of the 45x45 map.
        if (this.game.tileOriginY + (this.y - GameCanvas.mapShiftY + 25) / 16 > 0 && this.game.tileOriginY + (this.y - GameCanvas.mapShiftY + 25) / 16 < 45)
            if (this.game.tileOriginX + (this.x - GameCanvas.mapShiftX + 5) / 16 > 0 && this.game.tileOriginX + (this.x - GameCanvas.mapShiftX + 5) / 16 < 45)
                if (GameCanvas.collisionMap[this.game.tileOriginY + (this.y - GameCanvas.mapShiftY + 25) / 16][this.game.tileOriginX + (this.x - GameCanvas.mapShiftX + 5) / 16] != 0)
                    this.hit = true;
    }

    /**
     * frame counts moves since the last reset, so the shot expires on its 12th move: 12 x 10 px =
     * 120 px of travel.
     */
    private boolean isExpired() {
        return this.frame > 11;
    }

    public final void draw(Graphics g) {
        if (this.active) {
            this.move();
            if (this.isExpired()) {
                this.visible = true;
                this.updateFacing();
                this.reset();
            } else this.visible = false;
            // After a hit clears exploding, move still advances the shot unseen until expiry
            // resets it.
            if (this.exploding) {
                g.setClip(this.x, this.y, 8, 8);
                g.drawImage(this.game.bulletImage0, this.x, this.y, 0);
                if (this.hit) {
                    g.setClip(this.x, this.y, 8, 8);
                    // The impact frame shows the image cell at offset (8, 8) through the same 8x8
                    // clip.
                    g.drawImage(this.game.bulletImage0, this.x - 8, this.y - 8, 0);
                    this.hit = false;
                    this.exploding = false;
                }
            }
        } else {
            // While inactive the shot stays parked at the muzzle; visible is raised only so that
            // updateFacing copies the player's facing.
            this.visible = true;
            this.updateFacing();
            this.reset();
            this.visible = false;
        }
    }
}
