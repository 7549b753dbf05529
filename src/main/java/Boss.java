/*
 * Runs a boss enemy one frame per draw call. While active and not dying, it checks and moves three
 * shots, steps through a walk-right, walk-left, drop and rise cycle, and draws one 36x30 cell from
 * the level's sheet. When hitFlash is set, one draw shows the hit cell and costs a hit point. Once
 * hitPoints goes below zero, dying switches draw to a 19-step explosion that ends with active
 * false and finished true. Shot hits read GameCanvas.collisionMap and write damage straight into
 * game.health.
 */
import javax.microedition.lcdui.Graphics;

public final class Boss {
	public GameCanvas game;
	public boolean active, dying, shotAActive, shotBActive, shotCActive, hitFlash, finished;
	/**
	 * walkCounter counts up on right steps and down on left steps. phaseCounter counts up while
	 * dropping and down while rising. timer counts draws between volleys.
	 */
	public int posX, posY, walkCounter, frameRow, frameCol, state, direction, timer, hitPoints;
	// state: 0= walk right, 1= walk left, 2= rise up, 3= drop down

	public int phaseCounter, shotAX, shotAY;
	/**
	 * stepSize / 2 gives 6 px per draw for most shot moves. moveSpeed is the 5 px the boss moves
	 * per movement step.
	 */
	public int stepSize = 12, shotBX, shotBY, shotCX, shotCY, moveSpeed = 5;
	public int animFrame;

	public Boss(GameCanvas gc, int x, int y) {
		this.game = gc;
		setPosition(x, y);
	}

	/**
	 * Shots are checked and moved before the boss moves, so a new volley starts from the boss
	 * position of the previous draw.
	 */
	public final void draw(Graphics g) {
		if (active) {
			if (dying) {
				drawDeath(g);
			} else {
				drawShots(g);
				updateMovement();
				if (hitFlash) {
					// hit frame
					if (game.levelIndex == 0) {
						// The hit cell is column 1, row 3 of the 36x30 grid: shifting the image 36
						// left and 90 up brings that cell under the clip.
						g.setClip(posX, posY, 36, 30);
						g.drawImage(game.bossImage1, posX - 36, posY - 90, 0);
					} else if (game.levelIndex == 1) {
						g.setClip(posX, posY, 36, 30);
						g.drawImage(game.bossImage2, posX - 36, posY - 90, 0);
					} else if (game.levelIndex == 2) {
						g.setClip(posX, posY, 36, 30);
						g.drawImage(game.bossImage3, posX - 36, posY - 90, 0);
					}
					// Each flagged hit shows the hit cell for one draw and uses up one hit point.
					// Once hitPoints drops below zero, the next draw starts the death animation.
					hitPoints--;
					if (hitPoints < 0) {
						dying = true;
					}
					hitFlash = false;
				} else if (!hitFlash) { // draw boss walk animation
					if (game.levelIndex == 0) {
						g.setClip(posX, posY, 36, 30);
						// Shifting the image by frameCol * 36 and frameRow * 30 brings cell
						// (frameCol, frameRow) under the clip. For example, column 1, row 1 draws
						// the image at posX - 36, posY - 30.
						g.drawImage(game.bossImage1, posX - frameCol * 36, posY - frameRow * 30, 0);
					} else if (game.levelIndex == 1) {
						g.setClip(posX, posY, 36, 30);
						g.drawImage(game.bossImage2, posX - frameCol * 36, posY - frameRow * 30, 0);
					} else if (game.levelIndex == 2) {
						g.setClip(posX, posY, 36, 30);
						g.drawImage(game.bossImage3, posX - frameCol * 36, posY - frameRow * 30, 0);
					}
				}
			}
		}
	}

	/**
	 * animFrame is raised before use, so entries 1 to 19 of explosionOffsetX, explosionOffsetY and
	 * explosionFrames are read. At 19 the boss and its shots are switched off and finished is set.
	 */
	private void drawDeath(Graphics g) {
		// Boss death animation
		if (game.levelIndex == 0) {
			g.setClip(posX, posY, 36, 30);
			g.drawImage(game.bossImage1, posX - frameCol * 36, posY - frameRow * 30, 0);
		}
		if (game.levelIndex == 1) {
			g.setClip(posX, posY, 36, 30);
			g.drawImage(game.bossImage2, posX - frameCol * 36, posY - frameRow * 30, 0);
		}
		if (game.levelIndex == 2) {
			g.setClip(posX, posY, 36, 30);
			g.drawImage(game.bossImage3, posX - frameCol * 36, posY - frameRow * 30, 0);
		}
		animFrame++;
		// The 20x20 clip sits at the explosion offset for this step, and the extra shift picks
		// cell explosionFrames[animFrame] from the 20 px wide strip in bulletImage1.
		g.setClip(posX + game.explosionOffsetX[animFrame], posY + 3 + game.explosionOffsetY[animFrame], 20, 20);
		g.drawImage(game.bulletImage1, posX + game.explosionOffsetX[animFrame] - game.explosionFrames[animFrame] * 20,
				posY + 3 + game.explosionOffsetY[animFrame], 0);

		if (animFrame == 19) {
			animFrame = 0;
			shotBActive = shotAActive = shotCActive = false;
			active = false;
			finished = true;
		}
	}

	private void drawShots(Graphics g) {
		// Collisions are tested at the shots' old positions before they move, so the drawn shots
		// are one step past the last check.
		checkHits();
		updateShots();

		// draw shots
		if (shotBActive) {
			g.setClip(shotBX, shotBY, 8, 8);
			g.drawImage(game.bulletImage0, shotBX, shotBY - 8, 0);
		}
		if (shotAActive) {
			g.setClip(shotAX, shotAY, 8, 8);
			g.drawImage(game.bulletImage0, shotAX, shotAY - 8, 0);
		}
		if (shotCActive) {
			g.setClip(shotCX, shotCY, 8, 8);
			g.drawImage(game.bulletImage0, shotCX, shotCY - 8, 0);
		}
	}

	private void checkHits() {
		// check collision of shots with map
		if (game.tileOriginY + (shotAY + 32) / 16 > 0
				&& game.tileOriginY + (shotAY + 32) / 16 < 45
				&& game.tileOriginX + (shotAX + 5) / 16 > 0
				&& game.tileOriginX + (shotAX + 5) / 16 < 45) {
			if (GameCanvas.collisionMap[game.tileOriginY + (shotAY + 32) / 16][game.tileOriginX + (shotAX + 5) / 16] != 0) {
				shotAActive = false;
			}
		}
		if (game.tileOriginY + (shotBY + 32) / 16 > 0
				&& game.tileOriginY + (shotBY + 32) / 16 < 45
				&& game.tileOriginX + (shotBX + 5) / 16 > 0
				&& game.tileOriginX + (shotBX + 5) / 16 < 45) {
			if (GameCanvas.collisionMap[game.tileOriginY + (shotBY + 32) / 16][game.tileOriginX + (shotBX + 5) / 16] != 0) {
				shotBActive = false;
			}
		}
		if (game.tileOriginY + (shotCY + 32) / 16 > 0
				&& game.tileOriginY + (shotCY + 32) / 16 < 45
				&& game.tileOriginX + (shotCX + 5) / 16 > 0
				&& game.tileOriginX + (shotCX + 5) / 16 < 45) {
			if (GameCanvas.collisionMap[game.tileOriginY + (shotCY + 32) / 16][game.tileOriginX + (shotCX + 5) / 16] != 0) {
				shotCActive = false;
			}
		}

		// An 8x8 shot box is tested against a 30x40 player box. An inactive shot is ignored, and
		// an active one is used up on contact even when magicActive blocks the damage. Shot A
		// costs 9 health, while B and C cost 3 each.
		if (GameCanvas.rectsOverlap(shotAX, shotAY, 8, 8, game.playerX, game.playerY, 30, 40)) {
			if (shotAActive) {
				if (!game.magicActive) {
					game.playerHurt = true;
					game.health = game.health - 9;
					// A message fires only when health lands on 48-49 or 16-17. For example, 57 -
					// 9 = 48 shows message 3, but a hit that jumps over the window shows nothing.
					if (game.health < 50 && game.health > 47) {
						game.showMessage(3);// half health
					} else if (game.health < 18 && game.health > 15) {
						game.showMessage(4);// health very low
					}
					if (game.health < 0) {
						game.playerDying = true; // for player to die;
					}
				}
				shotAActive = false;
			}
		}
		if (GameCanvas.rectsOverlap(shotBX, shotBY, 8, 8, game.playerX, game.playerY, 30, 40)) {
			if (shotBActive) {
				if (!game.magicActive) {
					game.playerHurt = true;
					game.health = game.health - 3;
					if (game.health < 50 && game.health > 47) {
						game.showMessage(3);// half health
					} else if (game.health < 18 && game.health > 15) {
						game.showMessage(4);// health very low
					}
					if (game.health < 0) {
						game.playerDying = true; // for player to die;
					}
				}
				shotBActive = false;
			}
		}
		if (GameCanvas.rectsOverlap(shotCX, shotCY, 8, 8, game.playerX, game.playerY, 30, 40)) {
			if (shotCActive) {
				if (!game.magicActive) {
					game.playerHurt = true;
					game.health = game.health - 3;
					if (game.health < 50 && game.health > 47) {
						game.showMessage(3);// half health
					} else if (game.health < 18 && game.health > 15) {
						game.showMessage(4);// health very low
					}
					if (game.health < 0) {
						game.playerDying = true; // for player to die;
					}
				}
				shotCActive = false;
			}
		}
	}

	private void updateShots() {
		// A volley fires on every 16th call, when timer reaches 16 and resets. All three shots
		// restart from posX + 14, posY + 11, even if they are still in flight.
		timer++;
		if (timer > 15) {
			setShotPosition(posX + 14, posY + 11);
			timer = 0;
			shotAActive = true;
			shotBActive = true;
			shotCActive = true;
			// finding direction of attack
			if (posX > game.playerX && posY + 30 > game.playerY && posY - 30 < game.playerY) {
				direction = 0;
			}
			if (posX - 30 > game.playerX && posY + 30 < game.playerY) {
				direction = 1;
			}
			if (posX - 30 < game.playerX && posX + 30 > game.playerX) {
				direction = 2;
			}
			if (posX + 30 < game.playerX && posY + 30 < game.playerY) {
				direction = 3;
			}
			if (posX < game.playerX && posY + 30 > game.playerY && posY - 30 < game.playerY) {
				direction = 4;
			}
			if (posX - 30 < game.playerX && posX + 30 > game.playerX && posY - 30 > game.playerY) {
				direction = 5;
			}
		}
		// update shot position
		switch (direction) {
		case 0: // player to the left
			shotAX = shotAX - stepSize / 2;
			shotBX = shotBX - stepSize / 2;
			shotBY = shotBY - stepSize / 2;
			shotCX = shotCX - stepSize / 2;
			shotCY = shotCY + stepSize / 2;
			break;
		case 1: // player lower left
			shotBX = shotBX - 8;
			shotAX = shotAX - stepSize / 2;
			shotAY = shotAY + stepSize / 2;
			shotCY = shotCY + 8;
			break;
		case 2: // player below
			shotBX = shotBX - stepSize / 2;
			shotBY = shotBY + stepSize / 2;
			shotAY = shotAY + stepSize / 2;
			shotCX = shotCX + stepSize / 2;
			shotCY = shotCY + stepSize / 2;
			break;
		case 3: // player lower right
			shotBY = shotBY + 8;
			shotCX = shotCX + 8;
			shotAX = shotAX + stepSize / 2;
			shotAY = shotAY + stepSize / 2;
			break;
		case 4: // player to the right
			shotBX = shotBX + stepSize / 2;
			shotBY = shotBY + stepSize / 2;
			shotAX = shotAX + stepSize / 2;
			shotCX = shotCX + stepSize / 2;
			shotCY = shotCY - stepSize / 2;
			break;
		case 5: // player above
			shotBX = shotBX - stepSize / 2;
			shotBY = shotBY - stepSize / 2;
			shotAY = shotAY - stepSize / 2;
			shotCX = shotCX + stepSize / 2;
			shotCY = shotCY - stepSize / 2;
			break;
		}
	}

	private void updateMovement() {
		if (state == 0) {
			walkRight();
		} else if (state == 1) {
			walkLeft();
		} else if (state == 2) {
			riseUp();
		} else if (state == 3) {
			dropDown();
		}
	}

	private void walkLeft() {
		frameRow = 0;
		frameCol++;
		if (frameCol > 1) {
			frameCol = 0;
		}
		walkCounter--;
		// when aligned with player, start dropping
		if (game.playerX + 5 > posX && game.playerX - 5 < posX) {
			state = 3;
		}
		if (walkCounter < 0) {
			state = 0;
		}
		posX = posX - moveSpeed;
	}

	private void walkRight() {
		frameRow = 0;

		frameCol = frameCol + 1;
		if (frameCol > 1) {
			frameCol = 0;
		}
		walkCounter++;
		// walkCounter is 31 when the boss turns, so walkLeft needs 32 steps to reach -1 unless a
		// drop cuts in.
		if (walkCounter > 30) {
			state = 1;
		}
		posX = posX + moveSpeed;
	}

	private void dropDown() {
		// phaseCounter is tested before it is raised, so the drop pose (column 0, row 1) shows
		// while it is below 4, and walk frames follow after that.
		if (phaseCounter < 4) {
			frameCol = 0;
			frameRow = 1;
		} else {
			frameRow = 0;
			frameCol++;

			if (frameCol > 1) {
				frameCol = 0;
			}
		}

		phaseCounter++;
		// The first drop, from 0, takes 21 steps (105 px). riseUp then counts 21 down to -1 in 22
		// steps, and each later drop, starting from -1, also takes 22.
		if (phaseCounter > 20) {
			state = 2;
		}
		posY = posY + moveSpeed;
	}

	private void riseUp() {
		if (phaseCounter < 4) {
			frameCol = 1;
			frameRow = 1;
		} else {
			frameRow = 0;
			frameCol++;
			if (frameCol > 1) {
				frameCol = 0;
			}
		}

		phaseCounter--;
		// Rising ends at the first value below 0 and goes back to walking left, with walkCounter
		// unchanged by the drop and rise.
		if (phaseCounter < 0) {
			state = 1;
		}
		posY = posY - moveSpeed;
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * All three shots share one start point, and the direction cases in updateShots then spread
	 * them apart.
	 */
	private void setShotPosition(int x, int y) {
		this.shotAX = x;
		this.shotAY = y;
		this.shotBX = x;
		this.shotBY = y;
		this.shotCX = x;
		this.shotCY = y;
	}
}
