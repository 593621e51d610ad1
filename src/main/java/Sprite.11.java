class Sprite {

	int state;
	int eventRow;
	int type;
	int cellCol;
	int cellRow;
	private int attackWindow;
	int velX;
	int velY;
	int drawX;
	int drawY;
	int[] vars;

	int[] hitBox = new int[4];
	int[] altPathBuffer = new int[4];
	int[] collisionBox = new int[4];
	public static Vec2[] entries = new Vec2[1000];
	int[] boundsBuf = new int[4];
	private static int[] scratch = new int[4];
	private int motionMode;
	int movePattern;

	// Overlay effects
	SpriteEffect overlay; SpriteEffect hitEffect; SpriteEffect hazardEffect; SpriteEffect auraEffect; MenuEntry extraFx;

	int layerId; Sprite targetActor; Sprite parent; Sprite owner;
	int pendingExitMode = -1;
	public Vec2 rope;
	private static int consecutiveFrameCount = 0;

	private static int[] sharedBuf = new int[4];

	private static boolean mwLinked;

	private static int[] dragRect = new int[4];

	private static boolean groupLinked;

	private static boolean swimmerLinked = false;

	int[] angleTable;

	private static int[][] boxTable;

	private static int[] indexTable;

	final boolean isDoorMoving() {
		int node;
		if (vars[0] == 29 && ((node = getPathNode()) == 62 || node == 60)) {
			return true;
		}

		return false;
	}

	/**
	 * Per-kind behaviour keyed on vars[0]. Kind 29 runs a node-driven sequence, and kinds 33 and
	 * 20 step through their own small state machines.
	 */
	private void updateByKind() {
		switch (vars[0]) {
		case 29:
			Game.player.updateBounds(1);
			updateBounds(1);
			int node = getPathNode();
			// Node 60 slides right 5 units per update from 0 and is removed once past 280. Node 62
			// mirrors it, running leftward from 240 and being removed at -40.
			if (node == 60) {
				drawX += 5;
				centerOnTile();
				if (tryDirectPath(4) && (hasAttackerNear() || consumeFlag())) {
					launchAttack(true);
				}

				if (drawX >= 280) {
					destroy();
				}
			} else if (node == 62) {
				drawX -= 5;
				centerOnTile();
				if (tryDirectPath(4) && (hasAttackerNear() || consumeFlag())) {
					launchAttack(true);
				}

				if (drawX <= -40) {
					destroy();
				}
			} else {
				// Nodes 61 and 59 only place the sprite at its start edge and hand over to the
				// matching moving node. They return at once, so no movement happens on that
				// update.
				if (node == 61) {
					drawX = 240;
					setTarget(62, -1);
					centerOnTile();
					return;
				}

				if (node == 59) {
					drawX = 0;
					setTarget(60, -1);
					centerOnTile();
					return;
				}

				if (node == 53) {
					if (overlay.isFinished()) {
						setTarget(4, -1);
					}
				} else if (node == 54) {
					if (overlay.isFinished()) {
						setTarget(5, -1);
					}
				} else if (node == 4) {
					// Touching the player or any sprite of type 30, 31 or 27 on another layer
					// switches to node 54. Node 54 later becomes node 5.
					if (Game.boxesOverlap(Game.player.altPathBuffer, altPathBuffer)) {
						setTarget(54, 1);
					} else {
						for (int i = 0; i < Game.spriteCount; ++i) {
							Sprite other = Game.sprites[i];
							if (layerId != other.layerId
									&& (other.type == 30 || other.type == 31 || other.type == 27)) {
								other.updateBounds(1);
								if (Game.boxesOverlap(altPathBuffer, other.altPathBuffer)) {
									setTarget(54, 1);
								}
							}
						}
					}
				} else if (node == 5) {
					if (Game.boxesOverlap(altPathBuffer, Game.player.altPathBuffer)) {
						attack(Game.player, 27, 1, 31);
						Game.player.startCooldown(16);
					} else {
						for (int i = 0; i < Game.spriteCount; ++i) {
							Sprite other = Game.sprites[i];
							if (layerId != other.layerId
									&& (other.type == 30 || other.type == 31 || other.type == 27)) {
								other.updateBounds(1);
								if (Game.boxesOverlap(altPathBuffer, other.altPathBuffer)) {
									other.attack(other, 27, 5, 31);
								}
							}
						}
					}
				} else if (node == 109 || node == 110 || node == 111) {
					// The chain 109 to 110 to 111 advances one node per finished overlay. Node 111
					// emits an effect and removes the sprite.
					if (overlay.isFinished()) {
						if (node == 111) {
							Game.emitEffect(cellCol, cellRow, -1, true, true, false, 15);
							destroy();
						} else {
							setTarget(node + 1, 1);
						}
					}
				}
			}
		default:
			break;
		case 33:
			switch (state) {
			case 0:
				addFlags(48);
				setTarget(0, 1);
				return;
			case 1:
				if (overlay.isFinished()) {
					state = 2;
					startFalling(true);
					setTarget(1, 1);
					vars[5] = 51;
					return;
				}

				return;
			case 2:
				if (MathUtil.gameFrameNumber % 16 == 0) {
					Game.playSfx(11);
				}

				updateFall();
				Game.shakeScreen(2, 4, 2);
				// Screen shake climbs by vars[5], which state 1 sets to 51: 0, 51, 102 and so on
				// up to 255. After that the step is negated so the shake falls back.
				Game.screenShake += vars[5];
				if (Game.screenShake >= 255) {
					vars[5] = -vars[5];
				} else if (Game.screenShake <= 0) {
					Game.screenShake = 0;
				}

				if (overlay.isFinished()) {
					state = 3;
				}

				updateBounds(0);
				Game.player.updateBounds(0);
				if (!Game.isBlockedBox(collisionBox) && Game.boxesOverlap(collisionBox, Game.player.collisionBox)) {
					attack(Game.player, getCostFor(29), 0, 29);
				}

				return;
			case 3:
				// State 3 resets to 0 and falls through to return, so the cycle restarts on the
				// next update.
				state = 0;
			default:
				return;
			}
		case 20:
			switch (state) {
			case 0:
				if (overlay.isFinished()) {
					state = 1;
					setTarget(1, 1);
				}

				return;
			case 1:
				if (!Game.boxesOverlap(hitBox, Game.viewBox) || overlay.isFinished()) {
					destroy();
				}

				return;
			default:
				return;
			}
		}
	}

	public static void stopLinked(int id) {
		// Follows the chain of type-20 sprites linked through vars[9]. It stops at the first
		// missing id or at a sprite of another type.
		for (Sprite sprite = Game.findSprite(id); sprite != null
				&& sprite.type == 20; sprite = Game.findSprite(sprite.vars[9])) {
			sprite.setState2(3);
		}

	}

	public final boolean isRetreating() {
		if (vars[5] == 2 && state == 1) {
			return true;
		}

		return false;
	}

	public final boolean canAttack(Sprite other) {
		// Only state 3 can hit. For the player, vars[4] picks the rule: 0 hits only outside
		// combat, 1 only in combat, 2 only outside combat but against altPathBuffer.
		if (state != 3) {
			return false;
		}

		if (other == Game.player) {
			boolean combat = Game.player.isCombat();
			if (vars[4] == 0) {
				if (!combat) {
					return Game.touchesBox(this, Game.player.collisionBox);
				}
			} else if (vars[4] == 1) {
				if (combat) {
					return Game.touchesBox(this, Game.player.collisionBox);
				}
			} else if (vars[4] == 2 && !combat) {
				return Game.touchesBox(this, Game.player.altPathBuffer);
			}
		} else if (other.type == 30 || other.type == 31 || other.type == 26 || other.type == 27) {
			return Game.touchesBox(this, other.collisionBox);
		}

		return false;
	}

	public final void updateScreenBounds() {
		updateBounds(0);
		updateBounds(1);
		updateBounds(2);
		// Subtraction binds tighter than the shift, so each value is a whole-unit offset from the
		// 8-bit fixed-point position. For example, (2560 - 512) >> 8 = 8.
		vars[11] = boundsBuf[0] - cellCol >> 8;
		vars[12] = boundsBuf[1] - cellRow >> 8;
		vars[13] = boundsBuf[2] - cellCol >> 8;
		vars[14] = boundsBuf[3] - cellRow >> 8;
	}

	private void setState2(int mode) {
		switch (mode) {
		case 1:
			setTarget(vars[2], -1);
			break;
		case 2:
			setTarget(vars[0], 1);
			updateScreenBounds();
			break;
		case 3:
			setTarget(vars[1], -1);
			updateScreenBounds();
			if (vars[5] == 2) {
				Sprite linked = Game.findSprite(vars[9]);
				linked.updateFlags();
			}
			break;
		case 4:
			setTarget(vars[3], 1);
		}

		// The state is stored after setTarget and the bounds refresh, so those calls still see the
		// previous state.
		state = mode;
	}

	/**
	 * vars[5] selects the cycle. Mode 0 stays in state 3. Mode 1 alternates on a timer, with
	 * vars[8] counting down and reloading from vars[7] or vars[6]. Mode 2 waits for a trigger.
	 * Mode 3 fires once after a countdown. Mode 5 moves toward vars[10].
	 */
	private void updateMovement2() {
		switch (state) {
		case 0:
			if (vars[5] == 0) {
				setState2(3);
				return;
			}

			if (vars[5] == 1) {
				if (vars[8] <= 0) {
					vars[8] += vars[5];
					setState2(3);
					return;
				}

				setState2(1);
				return;
			}

			if (vars[5] == 2) {
				setState2(1);
				return;
			}

			if (vars[5] == 3) {
				setState2(1);
				return;
			}

			if (vars[5] == 4) {
				setState2(3);
				return;
			}

			if (vars[5] == 5) {
				rope = findEntry(vars[9]);
				setState2(3);
				return;
			}
			break;
		case 1:
			if (vars[5] == 1) {
				vars[8] -= MathUtil.gameTickDelta;
				if (vars[8] <= 0) {
					// The reload is added rather than assigned, so overshoot carries over. A
					// remaining -2 with vars[7] = 20 gives 18.
					vars[8] += vars[7];
					setState2(2);
					return;
				}
			} else if (vars[5] == 2) {
				if (hasAttackerNear() || consumeFlag()) {
					setState2(2);
					return;
				}
			}
			break;
		case 2:
			if (overlay.isFinished()) {
				setState2(3);
				return;
			}
			break;
		case 3:
			if (vars[5] == 1) {
				vars[8] -= MathUtil.gameTickDelta;
				if (vars[8] <= 0) {
					vars[8] += vars[6];
					setState2(1);
					return;
				}
			} else if (vars[5] == 3) {
				vars[8] -= MathUtil.gameTickDelta;
				if (vars[8] <= 0) {
					vars[8] = 0;
					setState2(1);
					return;
				}
			} else if (vars[5] == 5) {
				// vars[10] is in whole units, and the shift brings it into the same fixed-point
				// scale as cellCol.
				advanceTowardX(vars[10] << 8, MathUtil.gameTickDelta);
				updateBounds(2);
			}
			break;
		default:
			break;
		case 4:
			if (overlay.isFinished()) {
				setState2(1);
			}
		}

	}

	private void updateRiding() {
		updateBounds(0);
		if (Game.containsPoint(Game.player.cellCol, Game.player.cellRow, collisionBox)
				&& Game.player.targetActor == null) {
			Game.player.targetActor = this;
			Game.player.setAction(35);
			Game.setPlayerMode(3);
			Game.player.velX = 0;
			Game.player.velY = 0;
		} else if (!Game.containsPoint(Game.player.cellCol, Game.player.cellRow, collisionBox)
				&& Game.player.targetActor == this) {
			Game.player.targetActor = null;
		}

		if (Game.player.targetActor != null && Game.player.targetActor == this) {
			// Addition binds before the shift, so the rider sits at the vertical middle of the
			// box. For example, (1000 + 2000) >> 1 = 1500.
			Game.player.cellRow = collisionBox[1] + collisionBox[3] >> 1;
		}

		if (velX != 0 && velY != 0) {
			vars[4] = 1;
			vars[5] = 1;
		}

		applyMotion();
	}

	private void updateTargeting() {
		switch (state) {
		case 0:
			if (vars[1] > 0) {
				// Game.cachedTarget is shared by all sprites. It is only looked up when empty, so
				// a stale target stays until something clears it.
				if (Game.cachedTarget == null) {
					Game.cachedTarget = Game.findSprite(vars[1]);
				}

				if (Game.cachedTarget == null) {
					state = 1;
					return;
				}

				cellCol = Game.cachedTarget.cellCol;
				cellRow = Game.cachedTarget.cellRow;
				if (Game.containsPoint(cellCol, cellRow, Game.viewBox)) {
					state = 2;
					return;
				}
			} else if (Game.containsPoint(cellCol, cellRow, Game.viewBox)) {
				state = 1;
				return;
			}

			// Parenthesised as (offset + 120) << 8, this gives the view origin in fixed point.
			int originX = Game.mapOffsetX + 120 << 8;
			int originY = Game.mapOffsetY + 160 << 8;
			int angle = MathUtil.angleOf(cellCol - originX, cellRow - originY);
			// Adding half a sector (deg23) before dividing by deg45 rounds to the nearest
			// 45-degree sector. The later % 9 keeps it in 0..8.
			int sector = (angle + GameConfig.deg23) / GameConfig.deg45;
			int distance = Game.pathDistance(originX, originY, cellCol, cellRow);
			int band = distance / 240;
			int range;
			// Distance bands 240 units wide: band 0 gives range 2, bands 1 and 2 give range 1, and
			// anything farther gives range 0.
			if (band > 2) {
				range = 0;
			} else if (band >= 1 && band <= 2) {
				range = 1;
			} else {
				range = 2;
			}

			sector %= 9;
			// Nine entries per range row. For example, sector 3 at range 1 gives 52 + 3 + 9 = 64.
			vars[2] = 52 + sector + range * 9;
			// 7680 is 30 << 8, so the clip rectangle is the view inset by 30 units on every side.
			// 15360 covers both sides.
			int clipX = Game.viewBox[0] + 7680;
			int clipY = Game.viewBox[1] + 7680;
			int clipWidth = Game.viewBox[2] - Game.viewBox[0] - 15360;
			int clipHeight = Game.viewBox[3] - Game.viewBox[1] - 15360;
			int hitX = 0;
			int hitY = 0;
			// Find where the line from the view origin to the target crosses the clip rectangle
			if (MathUtil.traceBlockers(originX, originY, cellCol, cellRow, clipX, clipY, clipWidth, clipHeight) != 0) {
				// Of the two crossings, keep the one lying on the target's side of the origin on
				// each axis. If nothing crosses, both stay 0.
				if (originX > cellCol) {
					if (MathUtil.blockerPoints[0][0] < originX) {
						hitX = MathUtil.blockerPoints[0][0];
					} else if (MathUtil.blockerPoints[1][0] < originX) {
						hitX = MathUtil.blockerPoints[1][0];
					}
				} else if (originX < cellCol) {
					if (MathUtil.blockerPoints[0][0] > originX) {
						hitX = MathUtil.blockerPoints[0][0];
					} else if (MathUtil.blockerPoints[1][0] > originX) {
						hitX = MathUtil.blockerPoints[1][0];
					}
				} else {
					hitX = originX;
				}

				if (originY > cellRow) {
					if (MathUtil.blockerPoints[0][1] < originY) {
						hitY = MathUtil.blockerPoints[0][1];
					} else if (MathUtil.blockerPoints[1][1] < originY) {
						hitY = MathUtil.blockerPoints[1][1];
					}
				} else if (originY < cellRow) {
					if (MathUtil.blockerPoints[0][1] > originY) {
						hitY = MathUtil.blockerPoints[0][1];
					} else if (MathUtil.blockerPoints[1][1] > originY) {
						hitY = MathUtil.blockerPoints[1][1];
					}
				} else {
					hitY = originY;
				}
			}

			drawX = Game.snapToGridX(hitX);
			drawY = Game.snapToGridY(hitY);
			setTarget(vars[2], -1);
			return;
		case 1:
			destroy();
			return;
		// Without a target id, state 2 falls through and simply stays as it is.
		case 2:
			if (vars[1] > 0) {
				if (Game.cachedTarget == null) {
					Game.cachedTarget = Game.findSprite(vars[1]);
				}

				if (Game.cachedTarget == null) {
					state = 1;
					return;
				}

				cellCol = Game.cachedTarget.cellCol;
				cellRow = Game.cachedTarget.cellRow;
				if (!Game.containsPoint(cellCol, cellRow, Game.viewBox)) {
					state = 0;
					return;
				}
			}
		default:
		}
	}

	public final void updateWhenIdle() {
		switch (type) {
		case 33:
			if (hasNoTarget()) {
				setTarget(0, -1);
				return;
			}

			if (getPathNode() != 15) {
				setTarget(1, -1);
			}
		default:
			return;
		}
	}

	/**
	 * Spawns a type-33 unit with this sprite as owner. State 4 of updateAi tracks that owner's
	 * position.
	 */
	public final Sprite spawn(int x, int y, int spanX, int spanY, boolean flag) {
		short[] params = new short[12];
		params[0] = 33;
		params[1] = -1;
		params[2] = (short) MathUtil.toFixed(x);
		params[3] = (short) MathUtil.toFixed(y);
		params[4] = 1;
		params[5] = 0;
		params[6] = 0;
		params[7] = 20;
		params[8] = 100;
		params[9] = 1;
		params[10] = -1;
		params[11] = 0;
		Sprite unit = createUnit(33, params);
		unit.owner = this;
		return unit;
	}

	private boolean isInWalkState() {
		if (getPathNode() == 14) {
			return true;
		}

		if (getPathNode() < 0 || getPathNode() > 7) {
			return false;
		}

		return true;
	}

	public final boolean hasNoTarget() {
		if (vars[1] == 0) {
			return true;
		}

		return false;
	}

	private boolean isFollowing() {
		if (vars[4] == 1) {
			return true;
		}

		return false;
	}

	private void updateJumpOffset() {
		vars[6] = Game.player.maxSpeed;
		// Speed is drawn between two thirds of the player's top speed and the full value. A top
		// speed of 1536 gives 1024 to 1536. The sign follows mirroring.
		int speed = MathUtil.randomBetween((vars[6] << 1) / 3, vars[6]);
		velX = this.isMirrored() ? -speed : speed;
	}

	private static void triggerEffect() {
		Game.playEvent(0, 1, 1, 1, 16);
	}

	private void updateChase() {
		if (hasNoTarget()) {
			return;
		}

		if (Game.player.isHoldingItem() && Game.player.nearestEnemy == this && state == 3) {
			if (placeOverlay(92, cellCol + velX, hitBox[1])) {
				this.performAction();
			}
		} else {
			this.hideOverlay();
		}

	}

	private void updateAi() {
		switch (state) {
		case 0:
			if (hasNoTarget()) {
				// swimmerLinked is static and shared by every type-33 sprite. Clearing it here
				// restarts the all-stranded check for the whole group.
				swimmerLinked = false;
				state = 2;
				if (isFollowing()) {
					Game.playSoundEffect(Game.sfxId, 0);
					this.updateJumpOffset();
					vars[5] = 2;
					return;
				}
			} else {
				if (Game.leader == this) {
					state = 3;
					vars[6] = Game.player.maxSpeed + 1536;
					velX = vars[6];
					return;
				}

				state = 1;
			}

			return;
		case 1:
			if (Game.player.isHoldingItem()) {
				updateChase();
				return;
			}

			if (placeOverlay(34, cellCol, cellRow)) {
				this.performAction();
			}

			if (Game.player.targetActor == null && Game.boxesOverlap(Game.player.collisionBox, hitBox)) {
				if (placeOverlay(15, Game.player.cellCol, Game.player.cellRow)) {
					this.performAction();
				}

				if (Game.isKeyDown(16416)) {
					Game.player.attachSprite(this);
					this.hideOverlay();
				}
			}

			return;
		case 2:
			updateChase();
			if (Game.leader == this) {
				this.computeTile();
				if (drawX < -40 && !tryPathTo(4)) {
					state = 0;
					addFlags(32);
					addFlags(16);
				}
			}

			applyMotion();
			if (!this.isFollowing() && drawX < -40) {
				tryPathTo(4);
			}

			if (this.isFollowing()) {
				if (tryPathTo(1)) {
					triggerEffect();
				}

				if (!swimmerLinked) {
					// The flag ends true only if every following type-33 sprite is off the left
					// edge with no path. The first one that is not stranded breaks out with false.
					boolean allStranded = false;

					for (int i = 0; i < Game.activeCount; ++i) {
						Sprite other;
						if ((other = Game.activeSprites[i]).type == 33 && other.isFollowing()) {
							if (other.drawX < -40 && !other.tryPathTo(4)) {
								allStranded = true;
							} else {
								allStranded = false;
								break;
							}
						}
					}

					swimmerLinked = allStranded;
				}

				if (!swimmerLinked) {
					if (motionMode == 1 && MathUtil.gameFrameNumber % 32 == 0) {
						Game.playSfx(38);
					}
				} else if (drawX < -40 && !tryPathTo(4)) {
					// vars[3] counts updates up to vars[2], and vars[5] is the number of respawns
					// left. The sprite is removed when vars[5] runs out.
					if (++vars[3] >= vars[2]) {
						Game.shakeCamera(16);
						triggerEffect();
						if (--vars[5] <= 0) {
							destroy();
						} else {
							vars[3] = 0;
							updateJumpOffset();
							Game.playSoundEffect(Game.sfxId, 0);
							// Respawn lands 480 to 720 units right. cellCol is the fixed-point
							// form of that x plus a small jitter.
							drawX = MathUtil.randomBetween(240, 480) + 240;
							cellCol = drawX + SpriteEffect.jitter(1) << 8;
							overlay.setFrame(MathUtil.randomBetween(0, overlay.frameCount()));
							if (motionMode == 1) {
								Game.playSfx(38);
							}
						}
					}
				} else if (motionMode == 1 && MathUtil.gameFrameNumber % 32 == 0) {
					Game.playSfx(38);
				}
			}

			if (Game.player.state != 57 && hasNoTarget()) {
				updateBounds(2);
				if (!Game.isBlockedBox(boundsBuf)) {
					if (Game.boxesOverlap(boundsBuf, Game.player.collisionBox)) {
						attack(Game.player, getCostFor(25), 13, 25);
					}
				}
			}

			return;
		case 3:
			updateChase();
			this.computeTile();
			if (drawX >= 144) {
				vars[6] = Game.player.maxSpeed;
				velX = vars[6];
			}

			this.applyMotion();
			return;
		case 4:
			if (Game.player.targetActor == this) {
				cellCol = Game.player.cellCol;
				cellRow = Game.player.cellRow;
				return;
			}

			if (this.owner != null) {
				cellCol = this.owner.cellCol;
				cellRow = this.owner.cellRow;
				return;
			}

			// With neither the player nor an owner to follow, state 4 drops back to state 1.
			state = 1;
		default:
		}
	}

	final void startFalling(boolean force) {
		// A new fall only starts once both phases of the previous one have finished
		if (angleTable != null && (angleTable[0] != 1 || angleTable[1] != 1)) {
			return;
		}

		// Arrays shorter than 7 entries are replaced before being written.
		if (angleTable == null || angleTable != null && angleTable.length < 7) {
			angleTable = null;
			angleTable = new int[7];
		}

		// angleTable[0] and [1] mark phase one and phase two as done. [2] is a speed growing by
		// [4] until it passes [5]. [3] is a tint shrinking by [6]. From 100 in steps of 10, phase
		// one ends after 7 updates at 170, leaving the tint at 30.
		angleTable[0] = 0;
		angleTable[1] = 1;
		angleTable[2] = 100;
		angleTable[3] = 100;
		angleTable[4] = 10;
		angleTable[5] = 160;
		angleTable[6] = 10;
		if (!Game.isOffscreen()) {
			this.createEffect(1, 20, 0, cellCol, cellRow, 0, 0);
		}

		Game.shakeScreen(5, 5, 10);
		Game.fadeOut(300);
	}

	final void updateFall() {
		if (angleTable != null && (angleTable == null || angleTable.length >= 7)) {
			if (angleTable[0] == 0) {
				angleTable[2] += angleTable[4];
				angleTable[3] -= angleTable[6];
				if (angleTable[2] > angleTable[5]) {
					angleTable[0] = 1;
					angleTable[1] = 0;
					if (Game.effectFrames[25] != null) {
						if (hitEffect == null) {
							hitEffect = new SpriteEffect(Game.effectFrames[25], drawX, drawY);
						} else {
							hitEffect.setFrames(Game.effectFrames[25]);
						}

						hitEffect.play(0, 1);
					} else {
						// With no frames for effect 25, phase two is marked done at once, so the
						// next startFalling is not blocked.
						angleTable[1] = 1;
					}
				}
			}

			// Phase two ends when the hit effect finishes. Its reference is dropped so a later
			// fall builds a fresh one.
			if (angleTable[1] == 0 && hitEffect != null && hitEffect.isFinished()) {
				angleTable[1] = 1;
				hitEffect = null;
			}

		}
	}

	private void syncEffect() {
		if (angleTable != null && (angleTable == null || angleTable.length >= 7)) {
			// The hit effect only follows the sprite while phase two is still running.
			if (angleTable[1] != 1) {
				if (Game.effectFrames[25] != null) {
					if (hitEffect != null) {
						hitEffect.setPosition(drawX, drawY);
						hitEffect.update();
					}
				}

			}
		}
	}

	private void spawnShadow() {
		if (angleTable != null && (angleTable == null || angleTable.length >= 7)) {
			// The shadow is drawn only during phase one, using the current speed and tint from
			// angleTable.
			if (angleTable[0] != 1) {
				if (Game.effectFrames[25] != null) {
					if (hazardEffect == null) {
						hazardEffect = new SpriteEffect(Game.effectFrames[25], drawX, drawY);
					} else {
						hazardEffect.setFrames(Game.effectFrames[25]);
					}

					Game.tintEffect(hazardEffect.getLayer(), 0, angleTable[3]);
					hazardEffect.setSpeed(angleTable[2]);
					hazardEffect.setPosition(drawX, drawY);
					hazardEffect.play(2, -1);
					hazardEffect.update();
					hazardEffect.setSpeed(-1);
					hazardEffect.getLayer().setOffset(0, 1);
				}
			}
		}
	}

	private void updateFollow() {
		switch (state) {
		case 0:
			setTarget(5, -1);
			if (Game.player.nearbyTarget != null && Game.player.nearbyTarget == this) {
				state = 1;
			}
			break;
		case 1:
			setTarget(vars[0], -1);
			if (Game.player.nearbyTarget != null && Game.player.nearbyTarget == this) {
				return;
			}

			state = 0;
		}

	}

	private void applyParentOffset() {
		// Only a parent of type 38 confines the position, clamped into that parent's
		// altPathBuffer.
		if (parent != null && parent.type == 38) {
			cellCol = Game.clampInt(cellCol, parent.altPathBuffer[0], parent.altPathBuffer[2]);
			cellRow = Game.clampInt(cellRow, parent.altPathBuffer[1], parent.altPathBuffer[3]);
		}

	}

	private void applyParentOffsetTo(int[] point) {
		if (parent != null && parent.type == 38) {
			point[0] = Game.clampInt(point[0], parent.altPathBuffer[0], parent.altPathBuffer[2]);
			point[1] = Game.clampInt(point[1], parent.altPathBuffer[1], parent.altPathBuffer[3]);
		}

	}

	private static void clampToHero(int[] point) {
		// Clamps the point into the current view box on both axes.
		point[0] = Game.clampInt(point[0], Game.viewBox[0], Game.viewBox[2]);
		point[1] = Game.clampInt(point[1], Game.viewBox[1], Game.viewBox[3]);
	}
}
