class Sprite {
	int state;

	int speed;

	int type;

	int posX;

	int posY;

	int facing;

	private int timer;

	private int animFrame;

	int drawX;

	int drawY;

	int heightOffset;

	int flags;

	int[] attributes;

	int[] hitBox = new int[4];

	int[] altPathBuffer = new int[4];

	int[] collisionBox = new int[4];

	int[] boundsBuf = new int[4];

	private static int[] scratch = new int[4];

	int delay;

	SpriteEffect animation;

	SpriteEffect effect;

	private SpriteEffect bubble;

	Options actionSet;

	Sprite target;

	Sprite owner;

	int[] waypoints;

	private Vec2 pathNode;

	private static int[] sharedBuf = new int[4];

	private static boolean paused;

	private int[][] cellRefs = null;

	private static boolean paused3 = false;

	private Vec2 brain;

	final void centerOnTile() {
		posX = (drawX + SpriteEffect.cellOffsetX(1)) << 8;
		posY = (drawY + SpriteEffect.cellOffsetY(1)) << 8;
	}

	final int getHealth() {
		return delay;
	}

	public static Sprite createUnit(int type, short[] data) {
		Sprite unit;
		if (type == 0) {
			unit = new Player();
			unit.init(type, data);
			Game.addSprite(unit);
		} else {
			if (type == 2 && Game.unitCount >= 50) {
				return null;
			}
			unit = new Sprite();
			unit.init(type, data);
			if (unit.type == 19 && unit.attributes[0] == 33) {
				Game.trackedItem = unit;
			}
			if (type != 102) {
				Game.addSprite(unit);
			}
		}
		return unit;
	}

	/**
	 * Lazily allocates the 17-entry tile table and fills only entry 8, the tile under the sprite's
	 * position. Positions carry 8 fraction bits and tiles are 20 pixels, so posX 0x2800 (pixel 40)
	 * is column 2.
	 */
	final int computeTileCost() {
		if (waypoints == null) {
			waypoints = new int[17];
		}
		int x = (posX >> 8) / 20, y = (posY >> 8) / 20;
		waypoints[8] = Game.getTile(x, y);
		return waypoints[8];
	}

	/**
	 * The altPathBuffer box (mask 1) must be rebuilt first, because computeNeighborCosts reads its
	 * edges.
	 */
	public final void refresh(boolean ingredientsOnly) {
		updateBounds(1);
		computeNeighborCosts((posX >> 8) / 20, (posY >> 8) / 20, 0, 0);
	}

	/**
	 * Expects altPathBuffer as left, top, right, bottom in 8-bit fixed point. offX shifts the
	 * columns and offY the rows. Table layout: 0-3 are left, up, right and down (the dir used by
	 * canMoveDirection); 4-7 are the corners; 8 is the centre; 9-11 are the row above; 12-13 flank
	 * the centre; 14-16 are the row below.
	 */
	public final void computeNeighborCosts(int x, int y, int offX, int offY) {
		if (waypoints == null) {
			waypoints = new int[17];
		}
		// Despite the names, sxs is the top edge, sys the bottom, sxf the left and syf the right.
		// upx and bottomx are rows, leftx and rightx are columns.
		int sxs = altPathBuffer[0 + 1] >> 8, sys = altPathBuffer[0 + 3] >> 8, sxf = altPathBuffer[0 + 0] >> 8, syf = altPathBuffer[0 + 2] >> 8, upx = sxs / 20 + offY, bottomx = sys / 20 + offY, leftx = sxf / 20 + offX, rightx = syf / 20 + offX;
		waypoints[4] = Game.getTile(leftx, upx);
		adjustCost(4, sxf, sxs);
		waypoints[5] = Game.getTile(rightx, upx);
		adjustCost(5, syf, sxs);
		waypoints[6] = Game.getTile(leftx, bottomx);
		adjustCost(6, sxf, sys);
		waypoints[7] = Game.getTile(rightx, bottomx);
		adjustCost(7, syf, sys);
		waypoints[1] = Game.getTile(x, upx);
		waypoints[3] = Game.getTile(x, bottomx);
		waypoints[0] = Game.getTile(leftx, y);
		waypoints[2] = Game.getTile(rightx, y);
		waypoints[8] = Game.getTile(x, y);
		waypoints[12] = Game.getTile(x - 1, y);
		waypoints[13] = Game.getTile(x + 1, y);
		waypoints[8 + 1] = Game.getTile(x, y - 1);
		waypoints[8 + 1 + 1] = Game.getTile(leftx, y - 1);
		waypoints[8 + 1 + 1 + 1] = Game.getTile(rightx, y - 1);
		waypoints[14] = Game.getTile(x, y + 1);
		waypoints[14 + 1] = Game.getTile(leftx, y + 1);
		waypoints[14 + 1 + 1] = Game.getTile(rightx, y + 1);
	}

	// Half-tiles (16: lower half, 17: upper half) count as open depending on which quarter of the tile the point lies in.
	private void adjustCost(int n, int px, int py) {
		// Each 20-pixel tile splits into 10-pixel halves: pixel 35 gives 35/10 = 3, odd, so it is
		// in the second half. fraccode = xfrac + 2*yfrac, so 2 and 3 mean the lower half.
		int yfrac = ((py / 10) % 2), xfrac = ((px / 10) % 2);
		int fraccode = xfrac + (yfrac << 1);
		if (waypoints[n] == 16) {
			if (fraccode == 0x02 || fraccode == 0x03) {
				{
					waypoints[n] = 2;
					return;
				}
			}
		} else if (waypoints[n] == 17) {
			if (fraccode == 0 || fraccode == 1) {
				waypoints[n] = 2;
			}
		}
	}

	/**
	 * mask picks the box: 0 collisionBox, 1 altPathBuffer, 2 boundsBuf, 3 the static scratch
	 * shared by all sprites, 4 hitBox. Sprites without a sheet, and types 9, 10, 32 and 38, take
	 * their boxes from attributes (pixels, shifted into fixed point) and return early.
	 */
	final void updateBounds(int mask) {
		if (animation == null || (animation.getSheet() == null) || type == 9 || type == 10 || type == 32 || type == 38) {
			if (type == 100) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
				if (isSpecialKind()) {
					// From here collisionBox aliases hitBox, so later writes to either change
					// both.
					collisionBox = hitBox;
					return;
				}
			} else if (type == 104 || type == 105) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[0] << 8);
				hitBox[3] = posY + (attributes[1] << 8);
				if (type == 104 && attributes[2] == 2) {
					Game.resetBox(collisionBox);
					Game.resetBox(altPathBuffer);
					if (attributes[3] == 1) {
						collisionBox[0] = hitBox[0];
						// Two 20-pixel squares at opposite corners of the hitBox. attributes[3]
						// chooses which diagonal.
						collisionBox[1] = hitBox[3] - 20 * 256;
						collisionBox[2] = hitBox[0] + 20 * 256;
						collisionBox[3] = hitBox[3];
						altPathBuffer[0] = hitBox[2] - 20 * 256;
						altPathBuffer[1] = hitBox[1];
						altPathBuffer[2] = hitBox[2];
						altPathBuffer[3] = hitBox[1] + 20 * 256;
					} else {
						collisionBox[0] = hitBox[0];
						collisionBox[1] = hitBox[1];
						collisionBox[2] = hitBox[0] + 20 * 256;
						collisionBox[3] = hitBox[1] + 20 * 256;
						altPathBuffer[0] = hitBox[2] - 20 * 256;
						altPathBuffer[1] = hitBox[3] - 20 * 256;
						altPathBuffer[2] = hitBox[2];
						altPathBuffer[3] = hitBox[3];
					}
				}
			} else if (type == 103) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[2] << 8);
				hitBox[3] = posY + (attributes[3] << 8);
			} else if (type == 9) {
				Game.resetBox(hitBox);
				hitBox[0] = posX + (attributes[8] << 8);
				hitBox[1] = posY + (attributes[9] << 8);
				hitBox[2] = hitBox[0] + (attributes[1] << 8);
				hitBox[3] = hitBox[1] + (attributes[2] << 8);
			} else if (type == 10) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
			} else if (type == 2) {
				if (attributes[0] == 8) {
					Game.resetBox(hitBox);
					// 2560 is 10 pixels in fixed point, giving a 20x20 box around the position.
					hitBox[0] = posX - 2560;
					hitBox[1] = posY - 2560;
					hitBox[2] = posX + 2560;
					hitBox[3] = posY + 2560;
					return;
				}
			} else if (type == 106) {
				Game.resetBox(hitBox);
				// 20 pixels either side horizontally and 160 pixels either side vertically.
				hitBox[0] = posX - 5 * 1024;
				hitBox[1] = posY - 80 * 512;
				hitBox[2] = posX + 5 * 1024;
				hitBox[3] = posY + 80 * 512;
			} else if (type == 107) {
				Game.resetBox(hitBox);
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[1] << 8);
				hitBox[3] = posY + (attributes[2] << 8);
			} else if (type == 32) {
				altPathBuffer[0] = posX + (attributes[1] << 8);
				altPathBuffer[1] = posY + (attributes[2] << 8);
				altPathBuffer[2] = altPathBuffer[0] + (attributes[3] << 8);
				altPathBuffer[3] = altPathBuffer[1] + (attributes[4] << 8);
				animation.getSheet().getBounds(hitBox, getPathNode(), getPathX(), 0, 0, flags & 1);
				hitBox[0] += posX >> 8;
				hitBox[1] += posY >> 8;
				hitBox[2] += posX >> 8;
				hitBox[3] += posY >> 8;
				hitBox[0] = hitBox[0] << 8;
				hitBox[1] = hitBox[1] << 8;
				hitBox[2] = hitBox[2] << 8;
				hitBox[3] = hitBox[3] << 8;
				// Clips the frame bounds to the attribute rectangle held in altPathBuffer.
				hitBox[0] = Utils.max(altPathBuffer[0], hitBox[0]);
				hitBox[1] = Utils.max(altPathBuffer[1], hitBox[1]);
				hitBox[2] = Utils.min(altPathBuffer[2], hitBox[2]);
				hitBox[3] = Utils.min(altPathBuffer[3], hitBox[3]);
			} else if (type == 108) {
				if (effect.getSheet() != Game.sheets[3]) {
					collisionBox[0] = posX - (attributes[3] << 8);
					collisionBox[1] = posY - (attributes[4] << 8);
					collisionBox[2] = posX + (attributes[3] << 8);
					collisionBox[3] = posY + (attributes[4] << 8);
				}
				effect.getSheet().getBounds(hitBox, effect.getAnimIndex(), effect.getFrameIndex(), 0, 0, flags & 1);
				hitBox[0] += posX >> 8;
				hitBox[1] += posY >> 8;
				hitBox[2] += posX >> 8;
				hitBox[3] += posY >> 8;
				hitBox[0] = hitBox[0] << 8;
				hitBox[1] = hitBox[1] << 8;
				hitBox[2] = hitBox[2] << 8;
				hitBox[3] = hitBox[3] << 8;
			} else if (type == 38) {
				if (mask == 1) {
					altPathBuffer[0] = posX + (attributes[5] << 8);
					altPathBuffer[1] = posY + (attributes[6] << 8);
					altPathBuffer[2] = posX + ((attributes[5] + attributes[7]) << 8);
					altPathBuffer[3] = posY + ((attributes[6] + attributes[8]) << 8);
				} else if (mask == 4) {
					animation.getSheet().getBounds(hitBox, animation.getAnimIndex(), animation.getFrameIndex(), 0, 0, flags & 1);
					hitBox[0] += posX >> 8;
					hitBox[1] += posY >> 8;
					hitBox[2] += posX >> 8;
					hitBox[3] += posY >> 8;
					hitBox[0] = hitBox[0] << 8;
					hitBox[1] = hitBox[1] << 8;
					hitBox[2] = hitBox[2] << 8;
					hitBox[3] = hitBox[3] << 8;
				}
			} else if (type == 109) {
				hitBox[0] = posX;
				hitBox[1] = posY;
				hitBox[2] = posX + (attributes[0] << 8);
				hitBox[3] = posY + (attributes[1] << 8);
				altPathBuffer[0] = posX + (attributes[2] << 8);
				altPathBuffer[1] = posY + (attributes[3] << 8);
				altPathBuffer[2] = posX + ((attributes[2] + attributes[4]) << 8);
				altPathBuffer[3] = posY + ((attributes[3] + attributes[5]) << 8);
			}
			return;
		}
		// Frame offset of the current animation frame, mirrored/flipped with the sprite.
		if (getPathNode() >= 0 && getPathStep() >= 0) {
			{
				// pf is the absolute frame in the sheet. Flag bit 1 mirrors the X offset and bit 2
				// flips the Y offset.
				int pf = animation.getSheet().animStart[getPathNode()] + getPathStep();
				timer = animation.getSheet().getOffsetX(pf) << 8;
				if ((flags & 1) != 0) {
					timer = -timer;
				}
				animFrame = animation.getSheet().getOffsetY(pf) << 8;
				if ((flags & 2) != 0) {
					animFrame = -animFrame;
				}
			}
		}
		int animID = getPathNode(), frameID = getPathX(), nRects = getPathLength();
		// The chosen box is cleared before filling. If the frame is out of range or the sheet has
		// too few rects, it stays cleared. Other mask values change nothing.
		switch (mask) {
			case 0:
				Game.resetBox(collisionBox);
				break;
			case 1:
				Game.resetBox(altPathBuffer);
				break;
			case 2:
				Game.resetBox(boundsBuf);
				break;
			case 3:
				Game.resetBox(scratch);
				break;
			case 4:
				Game.resetBox(hitBox);
				break;
			default:
				return;
		}
		if (animID >= 0 && frameID >= 0 && frameID <= nRects - 1) {
			int rd = animation.getSheet().getFrameData(animID, frameID);
			switch (mask) {
				case 0:
					if (animation.getSheet().getRectCount(rd) > 0) {
						updateBoundsFor(animID, frameID, 0, collisionBox, flags & 7);
					}
					break;
				case 1:
					if (animation.getSheet().getRectCount(rd) > 1) {
						updateBoundsFor(animID, frameID, 1, altPathBuffer, flags & 7);
					}
					break;
				case 2:
					if (animation.getSheet().getRectCount(rd) > 2) {
						updateBoundsFor(animID, frameID, 2, boundsBuf, flags & 7);
					}
					break;
				case 3:
					if (animation.getSheet().getRectCount(rd) > 3) {
						updateBoundsFor(animID, frameID, 3, scratch, flags & 7);
					}
					break;
				case 4:
					animation.getSheet().getBounds(hitBox, animID, frameID, 0, 0, flags & 1);
					int xs;
					if ((xs = getAttributeValue()) > 0 && xs != 100) {
						// Turns corners into width and height, because scaleBounds adds the scaled
						// size to the scaled origin. Example: at 150%, origin -10 and width 20
						// become -15 plus posX and width 30.
						hitBox[2] -= hitBox[0];
						hitBox[3] -= hitBox[1];
						scaleBounds(xs, 4, hitBox);
					} else {
						hitBox[0] += posX >> 8;
						hitBox[1] += posY >> 8;
						hitBox[2] += posX >> 8;
						hitBox[3] += posY >> 8;
					}
					hitBox[0] = hitBox[0] << 8;
					hitBox[1] = hitBox[1] << 8;
					hitBox[2] = hitBox[2] << 8;
					hitBox[3] = hitBox[3] << 8;
					if (heightOffset != 0) {
						hitBox[1] += heightOffset << 8;
						hitBox[3] += heightOffset << 8;
					}
			}
		}
	}

	// Scale in percent for the bounding boxes; 100 means unscaled.
	private int getAttributeValue() {
		int xs;
		switch (type) {
			case 0:
				xs = attributes[12];
				break;
			case 1:
				xs = attributes[1];
				break;
			case 27:
				xs = attributes[3];
				break;
			case 30:
				xs = attributes[4];
				break;
			case 31:
				xs = attributes[3];
				break;
			case 33:
				xs = attributes[0];
				break;
			case 35:
				xs = attributes[0];
				break;
			case 36:
				xs = attributes[0];
				break;
			default:
				xs = 100;
				break;
		}
		return xs;
	}

	private void scaleBounds(int xs, int mask, int[] buffer) {
		buffer[0] = (((buffer[0] * xs) / 100) + (posX >> 8));
		buffer[1] = (((buffer[1] * xs) / 100) + (posY >> 8));
		// With mask 2 only the origin is scaled and moved; entries 2 and 3 keep the values passed
		// in.
		if (mask != 2) {
			buffer[2] = buffer[0] + (((buffer[2] * xs) / 100));
			buffer[3] = buffer[1] + (((buffer[3] * xs) / 100));
		}
	}

	private void updateBoundsFor(int animID, int frameID, int mask, int[] buffer, int flag) {
		computeBounds(animation, animID, frameID, mask, buffer, flag);
	}

	private void computeBounds(SpriteEffect effect, int animID, int frameID, int mask, int[] buffer, int flag) {
		if (mask == 4) {
			effect.getSheet().getBounds(buffer, animID, frameID, 0, 0, flag & 7);
			buffer[2] -= buffer[0];
			buffer[3] -= buffer[1];
		} else {
			effect.getSheet().getRect(animID, frameID, mask, buffer, flag & 7);
		}
		// The frame offset computed in updateBounds is applied in pixels before scaling.
		buffer[0] += timer >> 8;
		buffer[1] += animFrame >> 8;
		int xs;
		if ((xs = getAttributeValue()) > 0 && xs != 100) {
			scaleBounds(xs, mask, buffer);
		} else {
			buffer[0] += posX >> 8;
			buffer[1] += posY >> 8;
			buffer[2] += buffer[0];
			buffer[3] += buffer[1];
		}
		buffer[0] <<= 8;
		buffer[1] <<= 8;
		buffer[2] <<= 8;
		buffer[3] <<= 8;
		// heightOffset moves every box except altPathBuffer.
		if (heightOffset != 0 && mask != 1) {
			buffer[1] += heightOffset << 8;
			buffer[3] += heightOffset << 8;
		}
	}

	private static int centerX(int[] b) {
		return (b[0] + b[2]) >> 1;
	}

	private static int centerY(int[] b) {
		return (b[1] + b[3]) >> 1;
	}

	final int getCenterXAt(int type2) {
		// Index 3 and unknown values fall back to the hitBox centre; scratch is never used.
		switch (type2) {
			case 0:
				return centerX(collisionBox);
			case 1:
				return centerX(altPathBuffer);
			case 2:
				return centerX(boundsBuf);
			case 3:
				break;
			case 4:
				return centerX(hitBox);
		}
		return centerX(hitBox);
	}

	final int getCenterYAt(int type2) {
		switch (type2) {
			case 0:
				return centerY(collisionBox);
			case 1:
				return centerY(altPathBuffer);
			case 2:
				return centerY(boundsBuf);
			case 3:
				break;
			case 4:
				return centerY(hitBox);
		}
		return centerY(hitBox);
	}

	/**
	 * dir 0-3 is left, up, right, down. Map-edge checks come first. After that, the result depends
	 * on waypoints, which must already hold that entry.
	 */
	boolean canMoveDirection(int dir) {
		switch (dir) {
			case 0:
				if (altPathBuffer[0] >> 8 <= 0) {
					return false;
				}
				break;
			case 1:
				if (hitBox[1] >> 8 <= 0) {
					return false;
				}
				break;
			case 2:
				if (altPathBuffer[2] >> 8 >= Game.mapBounds[2]) {
					return false;
				}
				break;
			case 3:
				if (altPathBuffer[3] >> 8 >= Game.mapBounds[6]) {
					return false;
				}
				break;
		}
		return isOpenTile(waypoints[dir]);
	}

	static boolean isWalkableType(int tileIndex) {
		return (!(tileIndex != 1 && tileIndex != 18 && tileIndex != 4 && tileIndex != 5 && tileIndex != 6 && tileIndex != 7 && tileIndex != 11 && tileIndex != 9 && tileIndex != 10 && tileIndex != 8 && tileIndex != 16 && tileIndex != 17 && tileIndex != 19));
	}

	final boolean isBlocked(int tile) {
		return !isOpenTile(tile);
	}

	/**
	 * Codes 16 and 17 count as open here unless adjustCost has rewritten them to 2.
	 */
	static boolean isOpenTile(int tileIndex) {
		return (tileIndex != 3 && tileIndex != 2 && tileIndex != 0 && tileIndex != 12 && tileIndex != 13 && tileIndex != 14 && tileIndex != 15);
	}

	final boolean hasExtraFlag() {
		return (flags & 0x10000) != 0 || type == 2;
	}

	private boolean applyTileEffect(int tileCode, int destRow, int destCol) {
		switch (tileCode) {
			case 0:
				if (Game.getTile(destRow, destCol) == 2) {
					if (type == 2) {
						attributes[13] = 2;
					}
					return true;
				}
				break;
			case 1:
				// attributes[13] records which tile was hit. The new position is a random pixel
				// inside the destination tile.
				if (Game.getTile(destRow, destCol) == 2 || (Game.getTile(destRow, destCol) == 3 && facing < 2 * 30 * 128)) {
					attributes[13] = Game.getTile(destRow, destCol);
					state = 2;
					if (attributes[3] == 0) {
						posY = ((destCol * 20) + (Utils.random(0, 20))) << 8;
						posY += (attributes[12]);
					} else if (attributes[4] == 0) {
						posX = ((destRow * 20) + (Utils.random(0, 20))) << 8;
					} else if (attributes[3] != 0 && attributes[4] != 0) {
						// Land on the line through the start point with slope attributes[4] / attributes[3].
						int px = destRow * 20 + Utils.random(0, 20);
						// Example: start pixel 100, px 130, attributes[4]/attributes[3] = 1/2, so
						// dr = 15 and posY = attributes[6] + 15 << 8. Division truncates toward
						// zero.
						int dr = px - (attributes[5] >> 8);
						dr = (dr * attributes[4]) / attributes[3];
						posX = px << 8;
						posY = (attributes[6] + (dr << 8));
					}
					return true;
				}
				break;
		}
		return false;
	}

	final boolean isSameDirection(Sprite p2) {
		if (p2 == null) {
			return false;
		}
		// True when mirrored and strictly right of p2, or unmirrored and at or left of p2's x.
		boolean ml = ((flags & 1) != 0), t = ((posX - p2.posX) > 0);
		if (ml && t) {
			return true;
		} else if (!ml && !t) {
			return true;
		}
		return false;
	}

	private void alignTo(Sprite p2) {
		turnToward(p2.posX, p2.posY);
	}

	final boolean isMirrored() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}

	static int valueForType(int type) {
		// The roll is drawn for every type but only doubles the type 8 value.
		int roll = Utils.random(0, 100);
		int factor = 1;
		if (roll > 50) {
			factor = 2;
		}
		switch (type) {
			case 0:
			case 1:
			case 2:
				// GameData.values holds six entries per level; entry 2 of the current level is
				// used.
				return GameData.values[Game.stage.getLevel() * 6 + 2];
			case 3:
				return 0;
			case 4:
			case 5:
				return GameData.values[Game.stage.getLevel() * 6 + 2] * Game.stage.factor;
			case 7:
				return 10;
			case 8:
				return factor * 40;
			case 9:
				return 15;
			case 11:
				return 20;
			case 12:
				return 50;
			case 14:
				return 5;
			case 15:
				return 0;
			case 16:
				return 30;
			case 17:
				return 50;
			case 18:
				return 50;
			case 20:
				return 15;
			case 21:
				return 10;
			case 22:
			case 23:
				return 25;
			case 25:
				return 35;
			case 26:
				return 30;
			case 27:
				return 10;
			case 28:
				return 20;
			case 29:
				return 25;
			case 30:
				return 10;
			case 32:
				return 50;
			case 33:
				return 5;
			case 34:
				return 20;
			default:
				return 0;
		}
	}
}
