import javax.microedition.lcdui.Graphics;

/**
 * Enemy that flickers in during its entrance, then walks a square path and shoots, and plays a
 * death burst once dying is set.
 */
public final class Monster {
	public GameCanvas game;
	public boolean facingRight, active, hit, entering, dying, bulletActive;

	public int posX, posY, frame, animTick, sheetRow, direction, stepCounter, deathFrame;
	public int hitPoints = 5, moveSpeed = 4, bulletX, bulletY, bulletSpeed = 10, shootTimer;

	public Monster(GameCanvas gc, int x, int y) {
		this.game = gc;
		setPosition(x, y);
		sheetRow = 0;
		facingRight = true;
	}

	/**
	 * Number of drawHit calls (8, 11 or 15 by level) before dying is set.
	 */
	public final void startEntrance() {
		if (game.levelIndex == 0) {
			hitPoints = 8;
		}
		if (game.levelIndex == 1) {
			hitPoints = 11;
		}
		if (game.levelIndex == 2) {
			hitPoints = 15;
		}
		entering = true;
		bulletActive = false;
		dying = false;
	}

	public final void draw(Graphics g) {
		if (entering) {
			animTick++;
			g.setClip(posX, posY, 30, 39);
			if (facingRight) {
				g.drawImage(game.enemyRedImage, posX - ((animTick % 2 == 0) ? 0 : -90), posY - sheetRow * 39, 0);
			} else {
				g.drawImage(game.enemyYellowImage, posX - ((animTick % 2 == 0) ? 0 : -90), posY - sheetRow * 39, 0);
			}

			// The entrance lasts 7 draws and alternates between two sheet offsets.
			if (animTick == 7) {
				animTick = 0;
				active = true;
				entering = false;
			}
		} else if (active) {
			if (dying) {
				drawDeath(g);
			} else {
				updateMovement();

				g.setClip(posX, posY, 30, 39);
				if (facingRight) {
					g.drawImage(game.enemyRedImage, posX - GameCanvas.walkFrames[frame] * 30, posY - sheetRow * 39, 0);
				} else {
					g.drawImage(game.enemyYellowImage, posX - GameCanvas.walkFrames[frame] * 30, posY - sheetRow * 39,
							0);
				}
				// hit is a one-shot request: drawHit clears it, so each request costs one
				// hit point. drawHit sets no clip of its own and relies on the one set
				// above.
				if (hit) {
					drawHit(g);
				}
				frame++;
				if (frame > 3) {
					frame = 0;
				}

				drawBullet(g);
			}
		}
	}

	private void drawDeath(Graphics g) {
		g.setClip(posX, posY, 30, 40);
		if (facingRight) {
			g.drawImage(game.enemyRedImage, posX - frame * 30, posY - sheetRow * 39, 0);
		} else {
			g.drawImage(game.enemyYellowImage, posX - frame * 30, posY - sheetRow * 39, 0);
		}
		// deathFrame is raised before use, so entries 1 to 19 are read. At 19 both entering and
		// active are false, and draw does nothing more.
		deathFrame++;
		g.setClip(posX + game.explosionOffsetX[deathFrame], posY + 3 + game.explosionOffsetY[deathFrame], 20, 20);
		g.drawImage(game.bulletImage1, posX + game.explosionOffsetX[deathFrame] - game.explosionFrames[deathFrame] * 20,
				posY + 3 + game.explosionOffsetY[deathFrame], 0);
		if (deathFrame == 19) {
			stepCounter = deathFrame = 0;
			active = false;
		}
	}

	private void drawHit(Graphics g) {
		hitPoints--;
		if (hitPoints < 0) {
			dying = true;
		}
		if (facingRight) {
			g.drawImage(game.enemyRedImage, posX - 90, posY - sheetRow * 39, 0);
		} else {
			g.drawImage(game.enemyYellowImage, posX - 90, posY - sheetRow * 39, 0);
		}
		hit = false;
	}

	private void drawBullet(Graphics g) {
		checkBulletHit();
		updateBullet();
		if (bulletActive) {
			g.setClip(bulletX, bulletY, 8, 8);
			g.drawImage(game.bulletImage0, bulletX, bulletY - 8, 0);
		}
	}

	private void updateBullet() {
		shootTimer++;
		// Fires every 11 draws from a point chosen by sheetRow. direction persists, so the bullet
		// keeps moving 10 pixels a frame between shots.
		if (shootTimer > 10) {
			switch (sheetRow) {
			case 0: // down
				setBulletPosition(posX + 16, posY + 12);
				direction = 0;
				shootTimer = 0;
				bulletActive = true;
				break;
			case 1: // left
				setBulletPosition(posX + 2, posY + 9);
				direction = 1;
				shootTimer = 0;
				bulletActive = true;
				break;
			case 2: // UP
				setBulletPosition(posX + 16, posY + 3);
				direction = 2;
				shootTimer = 0;
				bulletActive = true;
				break;
			case 3: // right
				setBulletPosition(posX + 17, posY + 9);
				direction = 3;
				shootTimer = 0;
				bulletActive = true;
				break;
			}
		}

		switch (direction) {
		case 0:
			bulletY = bulletY + bulletSpeed;
			break; // DOWN
		case 1:
			bulletX = bulletX - bulletSpeed;
			break; // LEFT
		case 2:
			bulletY = bulletY - bulletSpeed;
			break; // UP
		case 3:
			bulletX = bulletX + bulletSpeed;
			break; // RIGHT
		}
	}

	/**
	 * Walks in the current direction and turns to the opposite direction every
	 * 20 steps.
	 */
	private void updateMovement() {
		// Rows pair as 0/2 and 1/3, so each 20-step leg of 80 pixels is undone by the next one.
		switch (sheetRow) {
		case 0:
			stepCounter++;
			posY = posY + moveSpeed;
			if (stepCounter == 20) {
				stepCounter = 0;
				sheetRow = 2;
			}
			break;
		case 1:
			stepCounter++;
			if (stepCounter == 20) {
				stepCounter = 0;
				sheetRow = 3;

			}

			posX = posX - moveSpeed;
			break;
		case 2:
			stepCounter++;
			if (stepCounter == 20) {
				stepCounter = 0;
				sheetRow = 0;
			}
			posY = posY - moveSpeed;
			break;
		case 3:
			stepCounter++;
			if (stepCounter == 20) {
				stepCounter = 0;
				sheetRow = 1;
			}
			posX = posX + moveSpeed;
			break;
		}
	}

	/**
	 * Bullet positions have mapShiftX/Y subtracted before the tile lookup.
	 */
	private void checkBulletHit() {
		// check collision of shots with map
		if (game.tileOriginY + (bulletY - GameCanvas.mapShiftY + 32) / 16 > 0
				&& game.tileOriginY + (bulletY - GameCanvas.mapShiftY + 32) / 16 < 45
				&& game.tileOriginX + (bulletX - GameCanvas.mapShiftX + 5) / 16 > 0
				&& game.tileOriginX + (bulletX - GameCanvas.mapShiftX + 5) / 16 < 45) {
			if (GameCanvas.collisionMap[game.tileOriginY + (bulletY - GameCanvas.mapShiftY + 32) / 16][game.tileOriginX
					+ (bulletX - GameCanvas.mapShiftX + 5) / 16] != 0) {
				bulletActive = false;
			}
		}
		// The player box here is 24 wide. A hit costs 6 health unless magicActive is set, and the
		// bullet is spent either way.
		if (GameCanvas.rectsOverlap(bulletX, bulletY, 8, 8, game.playerX, game.playerY, 24, 40)) {
			if (bulletActive) {
				if (!game.magicActive) {
					game.playerHurt = true;
					game.health = game.health - 6;
					if (game.health < 50 && game.health > 47) {
						game.showMessage(3);// half health
					} else if (game.health < 18 && game.health > 15) {
						game.showMessage(4);// health very low
					}
					if (game.health < 0) {
						game.playerDying = true; // for player to die;
					}
				}
				bulletActive = false;
			}
		}
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	private void setBulletPosition(int x, int y) {
		this.bulletX = x;
		this.bulletY = y;
	}
}
