/**
 * Makes two neighbouring tiles solid by writing 58 into collisionMap, and draws a 34x28 image
 * there while visible. open clears both tiles to 0 and hides the image, so setTile must run first.
 * The pixel position is fixed from tileOrigin when setTile runs.
 */
public final class Gate {
	public GameCanvas game;
	public boolean visible, opened, triggered;
	public int pixelX, pixelY, tileX, tileY;

	public Gate(GameCanvas gc) {
		this.game = gc;
		visible = true;
	}

	public final void reset() {
		opened = false;
		visible = true;
		triggered = false;
	}

	public final void setTile(int tx, int ty) {
		this.tileX = tx;
		this.tileY = ty;
		pixelX = (tx - game.tileOriginX) * 16;
		pixelY = (ty - game.tileOriginY) * 16;
		GameCanvas.collisionMap[ty][tx] = 58;
		GameCanvas.collisionMap[ty][tx + 1] = 58;
	}

	public final void open() {
		opened = true;
		visible = false;
		triggered = false;
		GameCanvas.collisionMap[tileY][tileX] = 0;
		GameCanvas.collisionMap[tileY][tileX + 1] = 0;
	}

	public final void draw() {
		if (visible) {
			game.drawImageAt(pixelX, pixelY, 34, 28, 0, 0, game.peopleImage);
		}
	}
}
