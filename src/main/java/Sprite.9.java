class Sprite {
    int state;
     int speed;
     int type;
     int posX;
     int posY;
    private int animFrame;
     int velX;
     int velY;
     int drawX;
     int drawY;
     int flags;
    int[] attributes;
    int[] hitBox = new int[4];
     int[] altPathBuffer = new int[4];
     int[] collisionBox = new int[4];
     int[] boundsBuf = new int[4];
    private static int[] scratch = new int[4];
     SpriteEffect animation;
     SpriteEffect shadow;
     SpriteEffect animation2;
     MenuEntry animator;
     int groupId;
     Sprite attacker;
     Sprite linkedActor;
     Sprite owner;
     int pendingAction = -1;
    private PathNode pathNode;
    static int sharedCount = 0;
    public PathNode path;
    private static int sharedCursor = 0;
    private static boolean sharedFlag;
    private int[][] cellRefs = null;
    public static int totalCount;
    private static int[][] sharedTable;

    /**
     * This dispatches on the action kind looked up from attributes[0], then on the current
     * animation frame. Kinds 29 and 33 break out to the shared switch below; every other kind
     * returns.
     */
    private void updateAction() {
    	switch(Game.actionTable[this.attributes[0]]) {
        case 3:
			switch(this.animation.currentFrame()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				this.engageNearby(50, 3, true);
                if (this.animation.isFinished())
                    this.destroy();
				break;
			case 42:
	  			break;
			case 44: 
				this.setTarget(42, 1);
				break;
			case 68: 
				if (this.animation.isFinished())
		            this.destroy();
				break;
			case 67:
				// With no action pending, getPathNode() is issued again as the target.
				if (this.pendingAction == -1)
                    this.setTarget(this.getPathNode(), 1);
				if (this.animation.isFinished())
					this.setTarget(68, 1);
			    break;
			case 5:
			case 6:
		           this.engageNearby(20, 1, true);
				break;
			case 11:
				this.engageNearby(50, 6, true);
				if (this.animation.isFinished())
                    this.destroy();
				break;
			case 74:
				if (this.animation.isFinished())
                    this.destroy();
				break;
			case 8:
				this.updateBounds(0);
                  // Equal x edges mean an empty box, so no hit is tested.
                  if (this.collisionBox[0] != this.collisionBox[2])
                  {
                      if (Game.overlaps(this.collisionBox, Game.hero.altPathBuffer))
                      {
                          Game.spawnEffect(this.posX, this.posY, -1, false, false, false, 2);
                          this.destroy();
                      }
                  }
				break;
			case 53:
			case 54:
				if (this.pendingAction == -1)
                    this.setTarget(this.getPathNode(), 1);
				if (this.animation.isFinished()) {
                    this.clearIfExpired(false);
					this.setTarget(55, 1);
				}
				break;
			case 55:
				// Zero velocity holds the sprite in place for its last frame.
				this.velX = 0;
				this.velY = 0;
				this.engageNearby(50, 3, false);
				if (this.animation.isFinished()) { 
	                this.destroy();
				}
				break;
			default:
				break;
    		}
    		return;
        case 21:
			switch (this.animation.currentFrame())
	        {
	            case 0:
		            if(this.tryDirectPath(4) && (this.hasAttackerNear() || this.consumeFlag())) {
		            	this.clearIfExpired(false);
		            }
		            break;
	            default:
	                break;
	        }
    		return;
        case 29: 
            break;
        case 33:
			if(getPathNode() == 36) {
				updateBounds(0);
				Game.hero.updateBounds(0);
				if(!Game.isEmpty(this.collisionBox)) {
					if(Game.overlaps(this.collisionBox, Game.hero.collisionBox)) {
						this.attack(Game.hero, this.getCostFor(29), 1, 29);
					}
				}
			}
            break;
        case 37:
			switch (this.animation.currentFrame())
	        {
				case 10:
				case 1:
				case 8:
					if(animation.isFinished())
						destroy();
					break;
	            case 0:
		            if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
						Game.playCue(29);
	            		this.setTarget(1, 1);
	            		this.clearIfExpired(false);
	            	}
					break;
	            case 2:
			        if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
	            		this.setTarget(3, 1);
	            	}
	            	break;
	            case 3:
	            	if(this.animation.isFinished()) 
		            	this.setTarget(4, -1);
	            	break;
	            case 4:
			        if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
						Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
						this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);
						Game.flashAt(this.posX, this.posY, 24, 10);
						this.destroy();
	            	}
	            	break;
	            case 5:
			        if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
	            		this.clearIfExpired(false);
						Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
						this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);
						Game.flashAt(this.posX, this.posY, 24, 10);
						this.destroy();
	            	}
	            	break;
	            case 9:
	            case 6:
	            case 11:
	            	if(!Game.isNight()) {
						// -1280 is 5 << 8: five whole units leftward, applied only outside night.
						this.velX = -1280;
						applyMotion();
					}
	            	computeTile();
					if(this.drawX < -40) {
						if(!tryPathTo(4))
							destroy();
					}
					// Contact damage applies on frame 6 always, and on 9 and 11 only when the
					// hero's state is not 57.
					if(getPathNode() == 6 || ((Sprite) Game.hero).state != 57) {
						updateBounds(0);
						if(!Game.isEmpty(this.collisionBox)) {
							if(Game.overlaps(this.collisionBox, Game.hero.altPathBuffer)) {
								this.attack(Game.hero, this.getCostFor(26), 13, 26);
							}
						}
					}
					if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag()))	{
	            		// Frame 6 explodes. Frames 9 and 11 switch to 10, with the cue played only
	            		// from frame 9.
	            		if(getPathNode() != 9 && getPathNode() != 11) {
							Game.spawnEffect(this.posX, this.posY, -1, true, true, false, 14);
							this.createEffect(1, 20, 0, this.posX, this.posY, 0, 0);                              
							Game.flashAt(this.posX, this.posY, 24, 10);
							this.destroy();		            		
	            		} else {
							if(getPathNode() != 11) {
								Game.playCue(29);
							}
			            	this.setTarget(10, 1);
	            		}
	            		this.clearIfExpired(true);
	            	}

					break;
	            case 7:
		            if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
						Game.playCue(29);
	            		this.setTarget(8, 1);
	            		this.clearIfExpired(false);
	            	}
					break;
	            default:
	                break;
	        }
    		return;
        case 38:
			switch (this.animation.currentFrame())
	        {
		        case 44: 
		        case 46: 
		        case 48: 
		            if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
						Game.playCue(29);
			            this.setTarget(this.getPathNode()+1, 1);
	            		this.clearIfExpired(false);
		            }
		            break;
		        case 45: 
		        case 47: 
		        case 49:
		            if(this.animation.isFinished()) {
		            	this.setTarget(this.getPathNode() + 1, 1);
		            }
		        	break;
	            case 12:
		           // A velX of 0 marks a sprite not yet launched, so the random diagonal is picked
		           // once. setSelected(true) records a leftward launch.
		           if (this.velX == 0)
		            {
		                int i = MathUtil.randomBetween(0, 100);
		                i = i < 50 ? GameConfig.deg315 : GameConfig.deg225;
		                this.velX = MathUtil.cosOf(i) * 10;
		                this.velY = MathUtil.sinOf(i) * 10;
		                if (this.velX < 0) {
		                    this.setSelected(true);
		                }
		                 }
		                this.applyMotion();
		                if(!this.tryPathTo(4)) {
		                    this.destroy();
		                }
	        			break;
	            case 5:
	            	int num;
	            	// The sprite switches to the launch frame once the hero is within 60.
	            	if((num=Game.distanceBetween(this, (Game.hero))) <= 60) {
	            		this.setTarget(12, -1);
	            	}
		        	break;
	            case 37:
	            	updateBounds(0);
		           if (!Game.isEmpty(this.collisionBox))
		                {
		                    for (int i = 0; i < Game.spriteCount; i++)
		                    {
		                    	 Sprite other = Game.sprites[i];
		                        // Only linked type 30 and 31 sprites from other groups are hit.
		                        // Each is turned away from this sprite, selected when this sprite
		                        // is at or left of it.
		                        if (this.groupId != other.groupId)
		                        {
		                            if (other.type == 30 || other.type == 31)
		                            {
		                                if (other.linkedActor == null) {
		                                } else {
		                                    other.updateBounds(0);
		                                    if (!Game.isEmpty(other.collisionBox) && Game.overlaps(this.collisionBox, other.collisionBox)) {
		                                        if (this.posX > other.posX) {
		                                            other.setSelected(false);
		                                        } else {
		                                            other.setSelected(true);
		                                        }
		                                        if (other.type == 30)
		                                        {
		                                            other.attributes[1] = 0;
		                                            other.setPhase(20);
		                                        }
		                                        else {
		                                            other.attributes[1] = 0;
		                                            other.transitionTo(14);
		                                        }
		                                    }
		                                }
		                            }
		                        }
		                    }
		                    // A hero in state 60 inside the box takes 9999, the same value as the
		                    // frame 26 hit.
		                    if (((Sprite) Game.hero).state == 60) {
		                    	Game.hero.updateBounds(0);
			                    if (Game.overlaps(this.collisionBox, Game.hero.collisionBox)) {
									Game.hero.applyHit(this, 9999, 13);
			                    }
		                    }
		                }
	        			break;
	            case 43:
				   if (this.animation.isFinished()) 
			            this.destroy();
	        	break;
	            case 26:
					updateBounds(0);
		                if (Game.isEmpty(this.collisionBox)) {
		                } else if (((Sprite) Game.hero).state == 57) {
		                    Game.hero.updateBounds(1);
		                    if (Game.overlaps(this.collisionBox, Game.hero.altPathBuffer)) {
								Game.hero.applyHit(this, 9999, 0);
		                        this.setTarget(43, 1);
		                    }
		                } 
		        	break;
	            default:
	            	break;
 	        }
    		return;
        case 41:
			switch (this.animation.currentFrame())
	        {
	            case 0:
	            	if(this.pendingAction == -1)
	            		this.setTarget(this.getPathNode(), 1);
	            	if(this.getPathX() == 13) {
	            		Game.setWeather(0, 3, 10);
	            		Game.addScore(300);
	            		Game.playCue(28);
	            	}
	            	if(this.animation.isFinished())
	            		this.setTarget(1, 1);
	            	else {
	            		updateBounds(0);
	            		if(!Game.isEmpty(this.collisionBox)) {
	            			if(Game.overlaps(this.collisionBox, Game.hero.altPathBuffer)) {
	            				this.attack(Game.hero, getCostFor(25), 13, 25);
	            			}
	            		}
	            	}
	        		break;
	            case 1:
	            	if (this.animation.isFinished())
	            		this.destroy();
	            	break;
        		// Frames 47 and 48 wait for hero contact. 49 and 50 return to them with -1 when
        		// finished, so each pair repeats.
        		case 47:
		        	if(Game.overlaps(this.hitBox, Game.hero.altPathBuffer))
		        		this.setTarget(49, 1);
		        	break;
				case 48:
		        	if(Game.overlaps(this.hitBox, Game.hero.altPathBuffer))
		        		this.setTarget(50, 1);
		        	break;
				case 49:
					if (this.animation.isFinished())
			            this.setTarget(47, -1);
					break;
				case 50:
					if (this.animation.isFinished())
						this.setTarget(48, -1);
					break;
				case 55:
				case 57:
				case 59:
				case 53:
					if(this.tryDirectPath(4) ) {
						// A nearby enemy picks 63 at night and 62 otherwise. Without one, an
						// attacker or a consumed flag advances to the next frame and launches an
						// attack.
						if(this.hasNearbyEnemy())
						{
							if (Game.isNight()) {
								this.setTarget(63, 1);
							} else {
								this.setTarget(62, 1);
							}
							this.clearIfExpired(false);
						} else if (this.hasAttackerNear() || this.consumeFlag())
						{
							this.setTarget(this.getPathNode()+1, 1);
							this.launchAttack(false);
						}
					}
					break;
				case 54:
				case 56:
				case 58:
				case 60:
					if (this.animation.isFinished())
			            this.setTarget(this.getPathNode()+1, -1);
					break;
	        	default:
		        	break;
	        	}
    		return;
        default:
        	return;
    	}
    	
    	// frame handling shared by action kinds 29 and 33
    	switch(this.animation.currentFrame()) {
    	case 10:
    		if(this.animation.isFinished())
    			this.setTarget(12, -1);
    		break;
    	case 55:
			if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
				this.setTarget(56, 1);
				this.clearIfExpired(false);
			}
			break;
    	case 56:
    	case 58:
			if (this.animation.isFinished())
                this.destroy();
			break;
    	case 57:
			if(this.tryDirectPath(4) && (this.hasNearbyEnemy() || this.hasAttackerNear() || this.consumeFlag())) {
				this.setTarget(58, 1);
				this.clearIfExpired(false);
			}
			break;
    	default:
    		break;
    	}
    }

    
    private void resetPosition() {
        int i = SpriteEffect.randomRange(4);
        int shift = SpriteEffect.randomBits(4);
        // i must be nonzero or the modulo throws. With non-negative attributes[3] and shift, the
        // offset stays in 0..i-1 before the shift into 8-bit fixed point. Example: i=5,
        // shift=7%5=2 and attributes[3]=1 give (1-2+5)%5=4.
        shift %= i;
        this.posX = Game.mapOffset;
        this.posX += (this.attributes[3] - shift + i) % i;
        this.posX <<= 8;
    }

    private void buildPath() {
        if (this.pathNode == null) {
            return;
        }
        if (this.cellRefs == null) {
            this.cellRefs = new int[10][2];
        }
        // -1 in column 0 marks an empty slot. State 4 treats only non-negative x values as free
        // cells, so a node with a negative fixedX is never handed out.
        for(int i = 0; i < 10; ++i) {
            this.cellRefs[i][0] = -1;
        }

        this.path = this.pathNode;
        int startScore = this.path.score;
        int index = 0;
        // follow the chain until it ends, loops back to its start or fills the buffer
        do {
            this.cellRefs[index][0] = this.path.fixedX;
            this.cellRefs[index][1] = this.path.fixedY;
            this.path = findEntry(this.path.prevIndex);
        } while(this.path != null && startScore != this.path.score && ++index < 10);

        // After this, path is always null. A node reached by looping back or by filling all ten
        // slots is cleared first.
        if (this.path != null) {
            this.path.clearChain();
            this.path = null;
        }
    }

    private static void snapToTrack(Sprite sprite) {
        // Only actors held with bit 16 move. Selected ones go to cellBounds[2], others to
        // cellBounds[0]. The bit stays set for the caller to clear.
        if((sprite.flags&16) != 0) {
         sprite.updateFlags();
        
        if (sprite.isSelected()) {
                sprite.posX = Game.cellBounds[2];
            } else {
            sprite.posX = Game.cellBounds[0];
        }
        }
    }

    private void updatePhase() {
        switch(this.state) {
            case 0: {
                this.attacker = null;
                this.attributes[3] = 0;
                // Only mode 3 survives initialisation; any other mode starts at 0.
                if(this.attributes[5] != 3) {
                    this.attributes[5] = 0;
                }

                if(this.attributes[5] == 3) {
                    Player.pendingReset = false;
                }

                this.state = 1;
                if(this.attributes[4] >= 0) {
                    this.attacker = Game.findSprite(this.attributes[4]);
                }

                // Mode 2 applies when the attacker is type 100 with attributes[0] of 6. It records
                // the current totalCount in attributes[6] as the baseline for the stage thresholds
                // in state 1.
                if(this.attacker != null && this.attacker.type == 100 && this.attacker.attributes[0] == 6) {
                    if(this.attributes[5] != 3) {
                        this.attributes[5] = 2;
                    }

                    this.attributes[6] = totalCount;
                }

                if(this.attributes[10] == 1) {
                    // cellBounds is in 8-bit fixed point; shifting by 8 stores whole units.
                    Game.fieldBox[0] = Game.cellBounds[0] >> 8;
                    Game.fieldBox[2] = Game.cellBounds[0] >> 8;
                    Player.lastBoundsA[0] = Game.cellBounds[0] >> 8;
                    Player.lastBoundsA[2] = Game.cellBounds[2] >> 8;
                }
                if(this.attributes[0x0D] > 0) { //find starting path node
                	pathNode = Sprite.findEntry(this.attributes[0x0D]);
                	buildPath();
                }
                break;
            }

            case 1: {
                // Stage logic runs only while the hero's collision box overlaps this trigger's hit
                // box.
                if(!Game.overlaps(Game.hero.collisionBox, this.hitBox)) {
                } else {
                    int matched = 0;
                    int i;
	                Sprite actor;
                     for(i = 0; i < Game.actorCount; ++i) {
                        actor = Game.actors[i];
                        if(actor.type == 30 || actor.type == 31) {
	                        if(Sprite.isDead(actor)) continue;
                        } else {
                             continue;
                        }

                        // Type 30 keeps group and stage in attributes[8] and [9]; type 31 keeps
                        // them in [7] and [8].
                        if(actor.type == 30) {
                             if(actor.attributes[8] != this.groupId) continue;
	                             if(actor.attributes[9] != this.attributes[3]) continue;
		                            Sprite.snapToTrack(actor);
                         } else if(actor.type == 31) {
                                if(actor.attributes[7] != this.groupId) {
                                    continue;
                                } else if(actor.attributes[8] != this.attributes[3]) {
                                    continue;
                                } else {
                                    Sprite.snapToTrack(actor);
                                }
                            }

	                        if(this.attributes[5] == 3) {
	                            if(this.attacker == null || totalCount <= 0) {
	                                if(this.attacker == null) {
	                                } else {
	                                    this.attacker.destroy();
	                                    this.attacker = null;
	                                }
	                            }
	                        }
	                        // -17 is ~16, so this clears the hold bit after snapToTrack has used
	                        // it.
	                        if((actor.flags&16) != 0) actor.flags &= -17;
                        matched = 1;
                    }

                    // Mode 0 advances a stage only when no matching live actor remains. If
                    // attributes[11] is positive, attributes[12] accumulates deltaTime as a delay
                    // first.
                    if(this.attributes[5] == 0) {
                        if(matched == 0) {
                            if(this.attributes[0x0B] > 0) {
                                this.attributes[12] += MathUtil.deltaTime;
                                if(this.attributes[12] >= this.attributes[0x0B]) {
                                    int[] attrs = this.attributes;
                                    attrs[3] = attrs[3] + 1;
                                    this.attributes[12] = 0;
                                    this.buildPath();
                                }
                            } else {
                                ++this.attributes[3];
                                this.buildPath();
                            }
                        }
                    } else {
                        if(this.attributes[5] == 2) {
                            if(this.attacker == null) {
                            } else {
                                // Each stage's threshold is a share of the starting total. With
                                // attributes[6]=60 and attributes[0]=3 it is 40 at stage 0, 20 at
                                // stage 1 and 0 at stage 2. A stage advances once totalCount falls
                                // to that value. attributes[0] must not be zero here.
                                i = this.attributes[6] * (this.attributes[0] - this.attributes[3]-1) / this.attributes[0];
                                if(totalCount <= i) {
                                    ++this.attributes[3];
                                    this.buildPath();
                                }
                            }
                        } else {
                            // Mode 3 ends as soon as no matching actor remains.
                            if(this.attributes[5] == 3 && matched == 0) {
                                this.state = 2;
                            }
                        }
                    }

                    // The trigger also ends once the stage counter reaches the stage count in
                    // attributes[0].
                    if(this.attributes[3] >= this.attributes[0]) {
                        this.state = 2;
                    }
                }

                break;
            }

            case 2: {
                // This undoes the field and player bounds set in state 0 when attributes[10] is 1.
                if(this.attributes[10] == 1) {
                    Game.flushBox(Game.fieldBox);
                    Player.resetLimitsA();
                }
                this.cellRefs = null;
                this.destroy();
                break;
            }

            case 3: {
                this.state = 4;
                // attributes[8] marks whether the group has engaged yet. The first engagement in
                // state 4 starts the countdown at 120.
                this.attributes[8] = 0;
                this.attributes[9] = 1;
                break;
            }

            case 4: {
                if(Game.overlaps(Game.hero.collisionBox, this.hitBox)) {
                	int released = 0;
                	this.attributes[9] = 1;
                	int noneFound = 1;
	                Sprite actor;
                     for(int i = 0; i < Game.actorCount; ++i) {
                         actor = Game.actors[i];
                        if(actor.type == 1) {
                        	if(actor.attributes[14] != this.groupId || actor.attributes[9] <= 0) {
                        		continue;
                        	}
                        	// move the actor onto a random path cell that is still free
                        	if(this.pathNode != null && this.cellRefs != null && !actor.isLocked()
                        			&& (actor.posX == actor.attributes[3] || actor.posY == actor.attributes[4])) {
                        		boolean anyFree = false;
                        		for(int cell = 0; cell < this.cellRefs.length; ++cell) {
                        			if(this.cellRefs[cell][0] >= 0) {
                        				anyFree = true;
                        				break;
                        			}
                        		}
                        		if(anyFree) {
                        			int cell;
                        			// This loop ends because anyFree guarantees at least one
                        			// non-negative slot. Each chosen slot is set to -1, so no two
                        			// actors get the same cell. randomBetween must return an index
                        			// below cellRefs.length.
                        			do {
                        				cell = MathUtil.randomBetween(0, this.cellRefs.length);
                        			} while(this.cellRefs[cell][0] < 0);
                        			actor.posX = this.cellRefs[cell][0];
                        			actor.posY = this.cellRefs[cell][1];
                        			this.cellRefs[cell][0] = -1;
                        			actor.faceTowards(Game.hero.posX, ((Sprite) Game.hero).posY);
                        		}
                        	}
                            noneFound = 0;
                        	// attributes[7] picks the release side: 0 handles only actors at or
                        	// right of the hero, 1 only those at or left. Skipped actors still
                        	// count as found.
                        	if(this.attributes[7] == 0) {
	                            if(actor.posX < Game.hero.posX) {
	                            	continue;
	                            }
		                        actor.flags |= 4;
	                            if((actor.flags&16) != 0) {
	                                // 10 << 10 equals 40 << 8, so a held actor waits 40 whole
	                                // units past the right edge, in the 8-bit fixed-point scale
	                                // used by posX.
	                                actor.posX = Game.cellBounds[2]+(10 << 10);
	                            }
	                        } else if(this.attributes[7] == 1) {
                        		if(actor.posX > Game.hero.posX) {
                        			continue;
	                            }
		                        actor.flags |= 4;
	                            if((actor.flags&16) != 0) {
	                                // The same 40-unit offset applies past the left edge.
	                                actor.posX = Game.cellBounds[0]-(10 << 10);
	                            }
	                        }
                        	if(this.attributes[8] == 0) {
                                this.attributes[6] = 120;
                            }

	                        this.attributes[8] = 1;
	                        if((actor.flags&32) != 0) {
	                            actor.flags &= -33;
	                        }
	                        // An actor already inside the view without bit 16, or one released
	                        // earlier, sets attributes[9] to 0, which blocks the reload below.
	                        // Otherwise, once the countdown is at zero, at most six held actors
	                        // are released per tick and the rest stay held with bit 16.
	                        if(Game.overlaps(actor.hitBox, Game.cellBounds) && (actor.flags&16) == 0 || actor.attributes[34] == 1) {
	                            this.attributes[9] = 0;
	                        } else if(this.attributes[6] <= 0 && released < 6) {
	                            ++released;
	                            if((actor.flags&16) != 0) {
	                            	actor.flags &= -17;
	                            }
	                            actor.attributes[34] = 1;
	                            actor.flags |= 4;
	                        } else {
	                        	actor.flags |= 16;
	                        }
                        }
                    }
                    // With no matching actor the trigger ends, and the frame update below is
                    // skipped.
                    if(noneFound != 0) {
                        this.state = 2;
                        return;
                    }

                    // The countdown is reloaded only for an engaged group with no matching actor
                    // visible or released.
                    if(this.attributes[9] == 1 && this.attributes[8] == 1 && this.attributes[6] <= 0) { 
                        this.attributes[6] = 120;
                    }

                    if(this.attributes[6] > 0) {
                        this.attributes[6] -= 2;
                    }
                    
                    // Hero movement adjusts the countdown after the fixed decrement of 2. Moving
                    // away from the release side adds 2, cancelling it. Moving toward that side
                    // takes one more, a net drop of 3 per tick.
                    if(this.attributes[8] == 1) {
                    	if(this.attributes[7] == 0) {
	                    if(Game.hero.velX < 0) {
		                    this.attributes[6] += 2;
	                        } else if (Game.hero.velX > 0){
	                            --this.attributes[6];
	                        }
	                    } else if (this.attributes[7] == 1) {
	                    	if(Game.hero.velX > 0) {
		                    this.attributes[6] += 2;
		                } else if(Game.hero.velX < 0) {
		                    --this.attributes[6];
		                }
		            }
                    }
                    // This keeps the countdown in 0..120; the decrement can take 1 down to -1.
                    if(this.attributes[6] < 0) { 
                        this.attributes[6] = 0;
                    } else if(this.attributes[6] > 120) {
                        this.attributes[6] = 120;
                    }
                    // This maps the 0..120 countdown to three frames: 0-39 gives 79, 40-79 gives
                    // 80 and 80-119 gives 81. Exactly 120 would give stage 3, hence the clamp.
                    int stage = this.attributes[6]/40;
                    if(stage > 2) {
                        stage = 2;
                    }
                    this.setTarget(stage+79, -1);
                }
                break;
            }
        	default:
        		break;
        }
    }

    
    /**
     * This is true only for attributes[0] equal to 10 or 11.
     */
    public final boolean isSpecialKind() {
        if(this.attributes[0] != 10 && this.attributes[0] != 11) {
            return false;
        }

        return true;
    }

}
