import javax.microedition.lcdui.Graphics;

class Sprite {
	int state;
	int speed;
	int posX, posY;
	int velX, velY;
	int drawX;
	int drawY;
	int flags;
	int[] attributes;
	int[] hitBox = new int[4];
	int[] altPathBuffer = new int[4];
	int[] collisionBox = new int[4];
	int[] boundsBuf = new int[4];
	int delay;
	SpriteEffect animation;
	SpriteEffect effect;
	SpriteEffect shadow;
	MenuEntry animator;
	int groupId;
	Sprite attacker;
	Sprite linkedActor;
	Sprite target;
	int pendingAction = -1;
	private Vec2 pathNode;
	private Sprite enemy;
	public Vec2 path;
	private static int[] sharedBuf = new int[4];
	private static boolean paused;
	private static boolean paused2;
	private static boolean paused3 = false;
	int[] angleTable;
	private static int baseSpeed = 4;

	/**
	 * attacker is reused as this sprite's prompt overlay. It is created once, then only retargeted
	 * and moved. Returns false for a negative group or when creation fails.
	 */
	final boolean placeOverlay(int groupId, int x, int y) {
		if (groupId < 0)
			return false;

		if (this.attacker == null) {
			int y2 = y;
			int x2 = x;
			int zero1 = 0;
			int zero2 = 0;
			int index = groupId;
			Sprite self = this;
			short[] spawnData;
			(spawnData = new short[15])[0] = 9;
			spawnData[1] = -1;
			spawnData[2] = (short) x2;
			spawnData[3] = (short) y2;
			spawnData[4] = (short) index;
			spawnData[7] = 50;
			spawnData[8] = 50;
			spawnData[9] = 0;
			spawnData[10] = 0;
			spawnData[11] = 0;
			spawnData[5] = 0;
			spawnData[6] = 100;
			spawnData[13] = 0;
			spawnData[14] = 0;
			Sprite unit;
			int made;
			if ((unit = createUnit(9, spawnData)) != null) {
				self.attacker = unit;
				// Behaviour 3 is a no-op in updateState, so the overlay never hides or destroys
				// itself.
				self.attacker.attributes[7] = 3;
				made = 1;
			} else {
				made = 0;
			}
			if (made != 0)
				return true;
		} else if (this.attacker != null) {
			this.attacker.setTarget(groupId, -1);
			this.attacker.posX = x;
			this.attacker.posY = y;
			return true;
		}
		return false;
	}

	/**
	 * showOverlay and hideOverlay are exact inverses over flags 0x10, 8 and 4.
	 */
	final void showOverlay() {
		if (this.attacker != null) {
			this.attacker.flags &= ~0x10;
			this.attacker.flags |= 8;
			this.attacker.flags |= 4;
		}
	}

	final void hideOverlay() {
		if (this.attacker != null) {
			this.attacker.flags |= 0x10;
			this.attacker.flags &= ~8;
			this.attacker.flags &= ~4;
		}
	}

	final void spawnOverlay(int groupId) {
		if (placeOverlay(groupId, this.posX + this.velX, hitBox[1]))
			showOverlay();
	}

	private void updateState() {
		switch (this.attributes[7]) {
			case 0:
				// attributes[3] records that the player has touched the sprite. After the player
				// leaves, attributes[4] == 1 destroys it; otherwise it is only hidden.
				if (Game.intersects(Game.player.altPathBuffer, this.hitBox)) {
					this.flags &= ~0x10;
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1) {
					if (this.attributes[4] == 1) {
						destroy();
						this.effect = null;
					} else {
						this.flags |= 0x10;
						this.effect = null;
					}
				}
				break;
			case 1:
				if (Game.intersects(Game.player.altPathBuffer, this.hitBox)) {
					// Flag 0x20 freezes visibility. Otherwise the sprite shows only while the
					// player's own overlay is absent or hidden.
					if ((this.flags & 0x20) == 0)
						if (Game.player.attacker == null || (Game.player.attacker.flags & 0x10) != 0) {
							this.flags &= ~0x10;
						} else {
							this.flags |= 0x10;
						}
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1 && this.attributes[4] == 1) {
					destroy();
					this.effect = null;
				}
				break;
			case 2:
			case 5:
				if (Game.intersects(Game.player.altPathBuffer, this.hitBox)) {
					this.flags &= ~0x10;
					this.attributes[3] = 1;
				} else if (this.attributes[3] == 1) {
					if (this.attributes[4] == 1) {
						destroy();
						this.effect = null;
					} else {
						this.flags |= 0x10;
						this.effect = null;
					}
				}
				break;
			case 4:
				if (Game.isBeyond(this.hitBox, Game.viewBox))
					destroy();
				break;
			case 3:
				break;
		}
	}

	public static Sprite createShot(int x, int y, int type) {
		short[] spawnData;
		(spawnData = new short[9])[0] = 15;
		spawnData[1] = -1;
		spawnData[2] = (short) MathUtil.toFixed(x);
		spawnData[3] = (short) MathUtil.toFixed(y);
		spawnData[4] = (short) type;
		spawnData[7] = 1;
		spawnData[8] = -1;
		spawnData[5] = 0;
		spawnData[6] = 20;
		Sprite shot;
		return shot = createUnit(15, spawnData);
	}

	private void launchAttack(boolean screenSpace) {
		int dir = Game.random(0, 2);
		Sprite shot;
		(shot = createShot(this.posX, this.posY, dir)).state = 2;
		shot.delay = 100;
		// attributes[3] selects screen coordinates (1) or fixed-point world coordinates (0) for
		// the whole arc. updateMovement state 2 reads it back the same way.
		shot.attributes[3] = screenSpace ? 1 : 0;
		if (screenSpace) {
			shot.attributes[4] = Game.toScreenX(getCenterXAt(0));
			shot.attributes[5] = Game.toScreenY(getCenterYAt(0));
			shot.attributes[8] = Game.toScreenX((this.posX + Game.player.posX) / 2);
			// The arc control point sits midway between shooter and player horizontally and 70
			// units above whichever of the two is higher.
			shot.attributes[9] = Game.toScreenY(((this.posY < Game.player.posY) ? this.posY : Game.player.posY)) - 70;
			shot.attributes[6] = Game.toScreenX(Game.player.posX);
			shot.attributes[7] = Game.toScreenY(Game.player.posY);
		} else {
			shot.attributes[4] = MathUtil.toFixed(getCenterXAt(0));
			shot.attributes[5] = MathUtil.toFixed(getCenterYAt(0));
			shot.attributes[8] = MathUtil.toFixed((this.posX + Game.player.posX) / 2);
			shot.attributes[9] = MathUtil.toFixed(((this.posY < Game.player.posY) ? this.posY : Game.player.posY)) - 70;
			shot.attributes[6] = MathUtil.toFixed(Game.player.posX);
			shot.attributes[7] = MathUtil.toFixed(Game.player.posY);
		}
	}

	private void setAnimationFor(int kind) {
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 10:
				setBounds(40, 48);
				break;
			case 7:
			case 9:
			case 13:
			case 15:
			case 16:
				setBounds(185, 60);
				break;
		}
	}

	public static void applyItemEffect(int itemCode) {
		switch (itemCode) {
			case 0:
				Game.score += 10;
				Game.stats[2]++;
				Game.playSound(40);
				break;
			case 1:
				Game.score += 50;
				Game.stats[2]++;
				Game.playSound(40);
				break;
			case 2:
				Game.score += 100;
				Game.stats[2]++;
				Game.playSound(40);
				break;
			case 3:
				// Heals a share of max health attributes[1]; integer division truncates. With a
				// max of 150, item 3 adds 30. The result is clamped to the max after the switch.
				Game.player.attributes[2] += Game.player.attributes[1] * 20 / 100;
				Game.playSound(39);
				break;
			case 4:
				Game.player.attributes[2] += Game.player.attributes[1] * 30 / 100;
				Game.playSound(39);
				break;
			case 5:
				Game.player.attributes[2] += Game.player.attributes[1] * 40 / 100;
				Game.playSound(39);
				break;
			case 6:
				Game.player.attributes[2] += Game.player.attributes[1] * 80 / 100;
				Game.playSound(39);
				break;
			case 10:
				Game.player.attributes[2] += Game.player.attributes[1] * 100 / 100;
				Game.playSound(39);
				break;
			case 7:
				Game.player.setSlotState(2);
				break;
			case 9:
				Game.player.setWeapon(1);
				Game.playSound(41);
				break;
			case 15:
				Game.player.setSlotState(5);
				break;
			case 16:
				Game.player.setSlotState(4);
				break;
			case 13:
				Game.player.setSlotState(3);
				break;
			case 14:
				Game.playSound(41);
				break;
		}
		if (Game.player.attributes[2] > Game.player.attributes[1])
			Game.player.attributes[2] = Game.player.attributes[1];
	}

	/**
	 * toItemCode and fromItemCode are inverse mappings between slot kinds 2..5 and item codes. Any
	 * other value gives -1.
	 */
	public static int toItemCode(int kind) {
		if (kind == 2)
			return 7;
		if (kind == 3)
			return 13;
		if (kind == 4)
			return 16;
		if (kind == 5)
			return 15;
		return -1;
	}

	public static int fromItemCode(int itemCode) {
		if (itemCode == 7)
			return 2;
		if (itemCode == 13)
			return 3;
		if (itemCode == 16)
			return 4;
		if (itemCode == 15)
			return 5;
		return -1;
	}

	private void updateMovement() {
		switch (this.state) {
			case 0:
				updateBounds(0);
				int[] targetBuf = Game.player.altPathBuffer;
				if (Game.player.isGrabbing() && this.groupId == -1)
					targetBuf = Game.player.hitBox;

				if (Game.intersects(this.collisionBox, targetBuf) && Game.player.state != 20 && Game.player.state != 21) {
					// fromItemCode returns -1 for every plain item, so this branch takes instant
					// pickups. Slot items (7, 13, 15, 16) need a key press, except 16, which is
					// taken on contact.
					if (fromItemCode(this.attributes[0]) <= 0) {
						applyItemEffect(this.attributes[0]);
						setAnimationFor(this.attributes[0]);
						this.state = 1;
						this.delay = 100;
					} else {
						// A slot item cannot be taken while the player's attributes[11] is
						// positive.
						if (Game.player.attributes[11] > 0)
							break;
						if ((Game.isKeyDown(16416) || this.attributes[0] == 16) && Game.player.state != 85) {
							int val = this.attributes[0];
							Sprite self = this;

							if (fromItemCode(val) >= 0)
								switch (val) {
									case 7:
										Game.player.startAttackOn(self, 2);
										Game.playSound(41);
										break;
									case 15:
										Game.player.startAttackOn(self, 5);
										Game.playSound(41);
										break;

									case 16:
										Game.player.startAttackOn(self, 4);
										Game.playSound(41);
										break;
									case 13:
										Game.player.startAttackOn(self, 3);
										Game.playSound(41);
										break;
								}
							setAnimationFor(this.attributes[0]);
							this.state = 1;
							this.delay = 100;
							// The key is consumed so the same press cannot also collect a second
							// item this frame.
							Game.clearKey(16416);
							Game.player.setAction(85);
							hideOverlay();
						} else if (placeOverlay(15, Game.player.posX, Game.player.posY)) {
							showOverlay();
						}
					}
				} else {
					hideOverlay();
				}
				// With attributes[1] == 1 the item expires: attributes[2] counts down each tick,
				// and at 0 the item moves to state 3 and is destroyed on the next update.
				if (this.attributes[1] == 1 && --this.attributes[2] <= 0) {
					this.state = 3;
					break;
				}
				break;

			case 3:
				destroy();
				break;

			case 2:
				this.attributes[10]++;
				MathUtil.bezier(this.attributes[4], this.attributes[5], this.attributes[8], this.attributes[9],
						this.attributes[6], this.attributes[7], this.attributes[10] * MathUtil.fixedOne / 8);
				if (this.attributes[3] == 1) {
					this.drawX = MathUtil.resultX;
					this.drawY = MathUtil.resultY;
					centerOnTile();
				} else {
					this.posX = MathUtil.fromFixed(MathUtil.resultX);
					this.posY = MathUtil.fromFixed(MathUtil.resultY);
				}

				// An 8-step throw arc. When it ends the sprite becomes collectable (state 0) with
				// a delay of 20.
				if (this.attributes[10] >= 8) {
					this.state = 0;
					this.delay = 20;
					this.attributes[10] = 0;
				}
				break;

			case 1:
				// The link is made only on the first frame of the fly-off. After 8 steps the
				// sprite goes to state 3.
				if (this.attributes[10] == 0)
					linkTo(this.attributes[13], false);
				this.attributes[10]++;
				MathUtil.bezier(this.drawX, this.drawY, this.attributes[8], this.attributes[9], this.attributes[6],
						this.attributes[7], this.attributes[10] * MathUtil.fixedOne / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				centerOnTile();
				if (this.attributes[10] >= 8) {
					this.state = 3;
					break;
				}
				break;
		}
	}

	private void setBounds(int width, int height) {
		this.attributes[6] = width;
		this.attributes[7] = height;
		// Control point at one quarter of the x span and three quarters of the y span. With width
		// 40 and drawX 120 it is (40+120)/4 = 40; with height 48 and drawY 100 it is 148*3/4 =
		// 111.
		this.attributes[8] = (this.attributes[6] + this.drawX) / 4;
		this.attributes[9] = (this.attributes[7] + this.drawY) * 3 / 4;
	}

	public final boolean isSpecial() {
		if (this.attributes[0] == 22 || this.attributes[0] == 23)
			return true;
		return false;
	}

	public final boolean isSpecialReady() {
		if (isSpecial() && this.effect.getFrame() == 10)
			return true;
		return false;
	}

	private void drawTrail(Graphics graphics, int x, int y, int kind) {
		if (this.effect != null) {
			Controller ctrl = this.effect.getController();
			if (kind == 0 || kind == 1 || kind == 34 || kind == 2 || kind == 3 || kind == 8 || kind == 9
					|| kind == -1) {
				// For these kinds a heading strictly between 90° and 270° points left, so the
				// effect is flipped horizontally.
				if (this.attributes[14] > GameConfig.deg90 && this.attributes[14] < GameConfig.deg270) {
					this.effect.transform |= 0x1;
				} else {
					this.effect.transform &= ~0x1;
				}
				this.effect.setPosition(this.drawX, this.drawY);
				this.effect.update();
			} else {
				int stepX = -2 * MathUtil.cos(this.attributes[14]);
				int stepY = -2 * MathUtil.sin(this.attributes[14]);
				int curX = x;
				int curY = y;

				// Within this angle band the ghost count shrinks by 2 per call, with a floor of 2.
				if (this.attributes[14] > GameConfig.trailAngleMin && this.attributes[14] < GameConfig.trailAngleMax)
					this.attributes[18] -= 2;
				if (this.attributes[18] < 2)
					this.attributes[18] = 2;
				// Fading copies behind the head, then the head at full opacity
				for (int step = 0; step < this.attributes[18]; step++) {
					// Ghost alpha falls off linearly from 128. With attributes[18] = 4 the copies
					// get 128, 96, 64 and 32, each 2 units further back along the heading.
					ctrl.setAlpha(0, 128 * (this.attributes[18] - step) / this.attributes[18]);
					curX += stepX;
					curY += stepY;
					ctrl.draw(graphics, 2, 0, Game.toScreenX(curX), Game.toScreenY(curY), 0);
				}
				ctrl.setAlpha(0, 255);
				ctrl.draw(graphics, 3, 0, Game.toScreenX(x), Game.toScreenY(y), 0);
			}
		}
	}

	private void updateBehavior() {
		switch (this.attributes[1]) {
			case 17:
			case 32:
			case 36:
			case 16:
				// Clearing and then re-setting the same node makes the current path restart.
				if (this.pendingAction == 1) {
					int node = getPathNode();
					setTarget(-1, -1);
					setTarget(node, -1);
				}
				// The check comes before the increment, so the arc is drawn for t = 0..8 (nine
				// ticks). After that the sprite switches to its paired follow-up kind.
				if (this.attributes[2] > 8) {
					if (this.attributes[1] == 17) {
						this.attributes[1] = 19;
						setTarget(19, 1);
						break;
					}
					if (this.attributes[1] == 16) {
						this.attributes[1] = 18;
						setTarget(18, 1);
						break;
					}
					if (this.attributes[1] == 32) {
						this.attributes[1] = 33;
						setTarget(33, 1);
						break;
					}

					if (this.attributes[1] == 36) {
						this.attributes[1] = 37;
						setTarget(37, 1);
					}
					break;
				}
				MathUtil.bezier(Game.toScreenX(this.attributes[4]), Game.toScreenY(this.attributes[5]),
						Game.toScreenX(this.attributes[6]), Game.toScreenY(this.attributes[7]),
						Game.toScreenX(this.attributes[8]), Game.toScreenY(this.attributes[9]),
						this.attributes[2] * MathUtil.fixedOne / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				centerOnTile();
				this.attributes[2]++;
				break;

			case 18:
			case 19:
				if (this.animation.isFinished()) {
					Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 15);
					destroy();
					hideOverlay();
					break;
				}
				if (Game.intersects(Game.player.altPathBuffer, this.hitBox) && Game.player.target == null
						&& Game.player.linkedActor == null) {
					if (placeOverlay(84, Game.player.posX, Game.player.posY))
						showOverlay();
					if (Game.isKeyPressed(524288)) {
						Game.player.setAction(42);
						destroy();
						hideOverlay();
						break;
					}
				}
				break;

			case 37:
				if (this.animation.isFinished()) {
					Game.spawnEffect(this.posX, this.posY, -1, false, true, false, 38);
					destroy();
				}
				break;

			case 5:
			case 9:
			case 10:
				setTarget(this.attributes[1], -1);
				engageNearby(20, 1, true);
				if (!Game.intersects(this.hitBox, Game.viewBox))
					destroy();
				break;

			case 11:
				engageNearby(50, 6, true);
				break;

			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				// Shift the recorded trail positions back by one slot
				for (int i = 4; i != 0; i--) {
					int base = i * 3;
					this.attributes[base + 10] = this.attributes[base + 10 - 3];
					this.attributes[base + 10]++;
					if (this.attributes[base + 10] >= 22)
						this.attributes[base + 10] = 22;
					this.attributes[base + 10 + 1] = this.attributes[base + 10 - 3 + 1];
					this.attributes[base + 10 + 2] = this.attributes[base + 10 - 3 + 2];
				}
				if (this.attributes[2] > 20 || Game.intersects(Game.player.collisionBox, this.hitBox)) {
					Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 14);
					destroy();
					break;
				}
				// While the counter is negative it rises by 2 per tick. Velocity is cleared only
				// when the first increment lands exactly on 0, which happens only when the counter
				// was odd.
				if (this.attributes[2] < 0) {
					applyMotion();
					this.attributes[2]++;
					if (this.attributes[2] == 0)
						this.velX = this.velY = 0;
					this.attributes[2]++;
					break;
				}
				MathUtil.bezier(Game.toScreenX(this.attributes[4]), Game.toScreenY(this.attributes[5]),
						Game.toScreenX(this.attributes[6]), Game.toScreenY(this.attributes[7]),
						Game.toScreenX(this.attributes[8]), Game.toScreenY(this.attributes[9]),
						this.attributes[2] * MathUtil.fixedOne / 20);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				centerOnTile();
				this.attributes[10] = 20;
				this.attributes[11] = this.posX;
				this.attributes[12] = this.posY;

				this.velX++;
				if (this.velX > 3) {
					this.velY++;
					if (this.velY >= 4)
						this.velY = 4;
				}
				if (this.velY <= 0)
					this.velY = 1;
				// Progress speed starts at 1 and reaches 4 once velX passes 3, so the arc runs
				// slowly at first. The sprite is destroyed once attributes[2] passes 20.
				this.attributes[2] += this.velY;
				// Up to t = 10/20 the sprite faces along start→control; after that it faces the
				// endpoint.
				if (this.attributes[2] <= 10) {
					this.animation.setAnimation(23 + directionIndex(MathUtil.angleOf(this.attributes[6] - this.attributes[4],
							this.attributes[7] - this.attributes[5])), -1);
					break;
				}
				this.animation.setAnimation(23 + directionIndex(MathUtil.angleOf(this.attributes[8] - this.posX,
						this.attributes[9] - this.posY)), -1);
				break;

			case 46:
				this.drawX = this.attributes[4];
				centerOnTile();
				applyMotion();
				if (this.attributes[2] >= 0) {
					// Post-increment: the switch to kind 48 happens on the ninth tick from a
					// counter of 0.
					if (this.attributes[2]++ >= 8) {
						this.attributes[1] = 48;
						setTarget(48, 1);
					}
				} else {
					// A negative counter means drifting left by 8 per tick with no countdown. Kind
					// 48 re-enters here with -1 and halves velY.
					this.attributes[4] -= 8;
				}

				if (Game.intersects(this.hitBox, Game.player.altPathBuffer)) {
					Game.spawnEffect(this.posX, this.posY, -1, false, true, false, 49);
					destroy();
					break;
				}
				if (this.posX < Game.viewBox[0] || this.posY > Game.viewBox[3])
					destroy();
				break;

			case 48:
				this.drawX = this.attributes[4];
				this.attributes[4] -= 4;
				centerOnTile();
				if (this.animation.isFinished()) {
					this.attributes[2] = -1;
					this.attributes[1] = 46;
					setTarget(46, 1);
					this.delay = Game.player.delay;
					this.velY >>= 1;
				}
				break;

			case 49:
				this.velX = 0;
				this.velY = 0;
				updateBounds(0);
				// A zero-width collision box means no active hit frame.
				if (this.collisionBox[0] != this.collisionBox[2] && Game.intersects(this.collisionBox, Game.player.collisionBox)) {
					attack(Game.player, 50, 3, 3);
					Game.player.startCooldown(5);
				}
				break;

			case 41:
			case 52:
				updateBounds(0);
				if (this.collisionBox[0] != this.collisionBox[2]) {
					int idx = 0;
					for (idx = 0; idx < Game.enemyCount; idx++) {
						// Enemy bounds are refreshed first so the overlap test uses this frame's
						// positions.
						Game.enemies[idx].updateBounds(1);
						if (Game.intersects(this.collisionBox, Game.enemies[idx].altPathBuffer))
							attack(Game.enemies[idx], 50, 3, 3);
					}
				}
				break;

			case 61:
			case 59:
			case 43:
				if (this.pendingAction == 1) {
					int node = getPathNode();
					setTarget(-1, -1);
					setTarget(node, -1);
				}
				MathUtil.bezier(this.attributes[4], this.attributes[5], this.attributes[6], this.attributes[7],
						this.attributes[8], this.attributes[9], this.attributes[2] * MathUtil.fixedOne / 8);
				this.drawX = MathUtil.resultX;
				this.drawY = MathUtil.resultY;
				centerOnTile();
				this.attributes[2]++;
				if (this.attributes[2] > 8) {
					if (this.attributes[1] == 59) {
						this.attributes[1] = 60;
						setTarget(60, 1);
						break;
					}
					if (this.attributes[1] == 61) {
						Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 49);
						destroy();
						break;
					}
					if (this.attributes[1] == 43) {
						Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 49);
						destroy();
					}
				}
				break;

			case 56:
				int doubled = this.animation.getDuration() << 1;
				// Fade step is 255 / (2 × duration), capped at 255. A duration of 10 adds 12 per
				// tick.
				if ((Game.fadeLevel += 255 / doubled) >= 255)
					Game.fadeLevel = 255;
				if (this.animation.isFinished())
					destroy();
				break;

			case 33:
			case 35:
			case 39:
			case 40:
			case 50:
			case 47:
			case 45:
				break;
			default:
				engageNearby(50, 3, true);
				break;
		}
	}

	private void fadeOut() {
		switch (this.state) {
			case 0:
			case 1:
				Controller ctrl = getTypeData();
				int total = getPathLength();
				ctrl.setAlpha(0, (total - getPathStep()) * 255 / total);
				if (this.animation != null && this.animation.isFinished()) {
					destroy();
					// effectCount is decremented only for effects destroyed in state 0.
					if (this.state == 0)
						Game.effectCount--;
				}
				break;
		}
	}

	private void checkStrike() {
		switch (this.attributes[0]) {
			case 0:
			case 3:
				if (Game.player.state == 2 || Game.player.state == 1) {
					boolean atk = false;
					if (Game.containsPoint(Game.player.posX, Game.player.posY, this.hitBox)) {
						Sprite self = this;
						// Directions 1 and 3 require a mirrored player and 0 and 2 an unmirrored
						// one, so the strike only fires when the player faces the right way.
						if ((this.attributes[3] == 1 || self.attributes[3] == 3)
								&& Game.player.isMirrored() ||
								(self.attributes[3] == 0 || self.attributes[3] == 2)
										&& !Game.player.isMirrored())
							atk = true;
						if (atk) {
							Game.playSound(27);
							if (this.attributes[0] == 0) {
								Game.player.targetPoint = findEntry(this.attributes[4]);
								Game.player.setAction(31);
								if (this.attributes[3] == 1 || this.attributes[3] == 0) {
								} else if (this.attributes[3] == 2 || this.attributes[3] == 3) {
									// The sum is taken before the shift because + binds tighter
									// than >>. This snaps the player to the box's horizontal
									// centre.
									Game.player.posX = this.hitBox[0] + this.hitBox[2] >> 1;
								}
								Game.player.progress = 0;
							}
						}
					}
				}
				break;
		}
	}

	private static Sprite createEffect(int kind, int x, int state, int targetX, int targetY, int arg, int lifetime) {
		short[] spawnData;
		(spawnData = new short[9])[0] = 19;
		spawnData[1] = -1;
		// The low 8 bits of the target position are dropped before it is stored as a short.
		spawnData[2] = (short) (targetX >> 8);
		spawnData[3] = (short) (targetY >> 8);
		spawnData[5] = (short) kind;
		spawnData[4] = (short) x;
		spawnData[6] = 0;
		spawnData[7] = (short) lifetime;
		Sprite fx;
		if ((fx = createUnit(19, spawnData)) != null) {
			// Only type 20 gets its state and target set here.
			if (x == 20) {
				fx.state = state;
				fx.setTarget(kind, 1);
			}
			return fx;
		}
		return null;
	}

}
