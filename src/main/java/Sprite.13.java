class Sprite {
   int state;
   int speed;
   int kind;
   int posX;
   int posY;
   int velX;
   int velY;
   int accel;
   int drawX;
   int drawY;
   int heightOffset;
   int[] attributes;
	
   int[] hitBox = new int[4];  
   int[] collisionBox = new int[4];
   int[] boundsBuf = new int[4];
	
   private static int[] scratch = new int[4];
	
   private int mode;
	
   int delay;
   SpriteEffect animation;
   SpriteEffect effect;
   SpriteEffect shadow;
	
   private SpriteEffect bubble;
	
   int groupId;
   Options actionSet;
   Sprite linkedActor;
   Sprite owner;
   int[] waypoints;
	
   int pendingAction = -1;
	
   private Sprite enemy;
   static int instanceCounter = 0;
   public SpriteInfo info;
   private static int[] tempBox = new int[4];
   private int[][] reservedTileCoords = null;
   public static int lastIndex;
   private static int boxLength = 4;
   private SpriteInfo savedInfo;
	
   private void updateState2() {      
      if(isLocked())
         return;
      if(tickEffect())
         return;
      if(isAttackingTarget())
         return;
      // Until attributes[27] is set, any state other than 0 spends each frame only on
      // tryDirectPath(4). Once that succeeds the flag stays 1 and this branch is skipped from then
      // on.
      if(attributes[27] == 0 && state != 0) {
         if(tryDirectPath(4))
            attributes[27] = 1;
         return;
      }      
      updateFall();
      // enemy is reset to the hero every frame, so the switch below always reads the hero's
      // current position.
      enemy = Game.hero;
      if(this.isNormalType()) {    
         tryShoot();
         tryStrike();    
         int n;
         // A result of 4 with no linked actor removes the sprite at once instead of letting it
         // play state 20.
         if((n = findTarget()) == 1 || n == 4) {
            if(attributes[1] <= 0) { 
               if(n == 4 && linkedActor == null) {
                  steerTo(posX, posY);
                  destroy();
                  return;
               }
               this.setState(20);
            }
         } else if(n == 2) {
            this.setState(2);
         }
      }      
      // Only states 20, 24, 5 and 13 may keep running with attributes[1] at or below zero. Every
      // other state is forced into 20 here, after the targeting checks above have had their
      // chance.
      if(state != 20 && state != 24 
         && state != 5 && state != 13 && attributes[1] <= 0) {
         this.setState(20);
      }
      switch(state) {
         case 0: {
            if(attributes[7] > 0) {
               actionSet = new Options();
               actionSet.load(Options.forId(attributes[7])); 
               actionSet.start();
            }
            if(hasStatus5()) {
               this.setState(29);
               break;
            }
            // Starting the counter at its threshold lets case 1 act on the very first increment.
            attributes[11] = attributes[12];
            if(attributes[24] == 0) {
               this.setState(6);
               break;
            }
            if(hasStatus2() || hasStatus3() || hasStatus6()) {
               Sprite self = this;
               if(self.linkedActor == null) {
                  // A non-negative attributes[30] selects an existing sprite to link. Only that
                  // sprite gets its owner set here; otherwise a new one is spawned.
                  if(self.attributes[30] >= 0) { 
                     self.linkedActor = Game.getSprite(self.attributes[30]);
                     self.linkedActor.owner = self;
                  } else
                     self.linkedActor = self.spawn(self.posX, self.posY, 1, true); 
                  Sprite linked = self.linkedActor;               
                  if(self.attributes[24] == 3) {
                     linked.attributes[3] = 3; 
                  }                  
               }
               int n;
               // Type 2 rides 80 above and the others 60. The linked actor shares the same offset.
               if(self.attributes[24] == 2)
                  n = -80;
               else
                  n = -60;            
               self.heightOffset = n;
               self.linkedActor.heightOffset = n;
               self.linkedActor.state = 3;    
               if(hasStatus3() || hasStatus2()) {
                  // Starting from -32 makes case 1 wait attributes[12] + 32 frames instead of
                  // attributes[12]. With attributes[12] = 20 that is 52 frames rather than 20.
                  if(Game.hero.state == 74)
                     attributes[11] = -32;
                  else
                     attributes[11] = 0;      
               } else if(hasStatus6()) {
                  this.setState(28);
                  drawX = 0;
                  centerOnTile();
                  break;
               }
               this.setState(1);
            } else
               this.setState(1);             
         	break;
         }
         case 1:
            if(++attributes[11] >= attributes[12]) {
               if(attributes[24] == 0) {
                  Sprite self = this;
                  Sprite s = this;
                  // The 90% test uses integer division: attributes[2] = 55 gives 49, so
                  // attributes[1] must be at most 49. The check then adds a 30% roll.
                  if((self.mode == 2 || self.isFinished()) 
                     && self.attributes[10] != 2 
                     && self.attributes[26] > 0 
                     && self.attributes[1] <= self.attributes[2] * 9 / 10 
                     && MathUtil.random(0, 100) < 30) {
                     this.setState(16);                         
                     break;    
                  }
                  this.setState(7); 
                  break;
               } else if(hasStatus2()) {  
                  if(tryPathTo(0))
                     this.setState(15);
               } else if(hasStatus3()) { 
                  this.setState(7);
                  break;
               } else if(!hasStatus6()) {
                  Sprite self = this;
                  if(self.attributes[24] == 4) {
                     int n = Game.distance(this, enemy);
                     if(Game.hero.isGrabbable() && n <= 213) {
                        if(tryPathTo(0))
                           this.setState(11);
                     }
                  }
               } 
            }
            break;
         case 2:
            // Lowers attributes[4] by 5 per frame down to a floor of 40, which takes 12 frames
            // from 100. Case 4 climbs back to 100 the same way.
            if(attributes[4] > 40) {
               attributes[4] -= 5;
               if(attributes[4] <= 40)
                  attributes[4] = 40;
               break;
            }
            this.setState(3);
            break;
         case 3:
            if(setUp(129, posX, hitBox[1]))
               showOverlay();
            if(this.isMagicReady()) {
               this.setState(5);
               hideOverlay();
               break;
            }
            // Roams for at most 150 frames before backing off to state 4.
            if(++attributes[28] >= 150) {
               this.setState(4);
               hideOverlay();
               break;
            }
            if(++attributes[29] >= 16) {
               attributes[29] = 0;
               velX = (Game.coinFlip() ? 1 : -1) * this.getMaxSpeed();            
               velY = (Game.coinFlip() ? 1 : -1) * this.getMaxSpeed();
               setSelected(velX < 0);   
               break;
            }
            if(!tryStep())
               attributes[29] = 16;    
            break;
         case 4:
            if(attributes[4] < 100) {
               attributes[4] += 5;
               if(attributes[4] >= 100)
                  attributes[4] = 100;
               break;
            }
            attributes[11] = attributes[12];
            attributes[4] = 100; 
            this.setState(1);
            break;
         case 5:
         case 13:
         case 20: {
            if(this.groupId == -1) {
               if(attributes[25] == 1) {
                  attributes[25] = 0;
                  chooseRandomMove();
               }
            } else {
               if(linkTo(attributes[25], true))
                  attributes[25] = -1;
            }
            if(animation.isAnimDone()) {
               delay = ((Sprite)enemy).delay - 1;   
               if(linkedActor == null) {
                  // With no linked actor, the sprite lingers 16 more frames after its animation
                  // ends and is then destroyed.
                  if(++attributes[31] >= 16)
                     destroy();
               }
            }
            Sprite self = this;
            if(self.hasStatus2() || self.hasStatus3()) {
               // Raises heightOffset by 5 per frame and snaps it to 0 once within 5. From -60 this
               // reaches 0 on the 11th frame.
               self.heightOffset += 5;
               if(Math.abs(self.heightOffset) <= 5)
                  self.heightOffset = 0;
               if(self.linkedActor != null) {
                  self.linkedActor.releaseLink();
                  self.linkedActor = null;
                  self.resetPending();                  
               } else if(!self.tryPathTo(4)) 
                  self.destroy();
            } 
            break;
         }
         case 6:
            turnToward(enemy.posX, (((Sprite)enemy)).posY);
            if(!tryPathTo(0)) 
               followPath(enemy.posX, (((Sprite)enemy)).posY, this.getMaxSpeed());
            else {
               clearPath2();
               this.setState(7);
            }
            break;
         case 7: { 
            turnToward(enemy.posX, (((Sprite)enemy)).posY);
            if(!tryPathTo(0)) {
               clearPath2();
               this.setState(6);
               break;
            }
            if(attributes[10] == 2) {
               followPath(enemy.posX, (((Sprite)enemy)).posY, this.getMaxSpeed()); 
               int n;
               if((n = Game.distance(this, enemy)) <= 120) {
                  this.setState(15); 
               }
               break;
            }             
            if(hasStatus3()) {
               int[] p = findSafeSpot(enemy, 6); 
               if(followPath(p[0], p[1], 1024)) 
                  this.setState(27); 
               break;
            }            
            int[] p = findSafeSpot(enemy, 3);
            boolean b = followPath(p[0], p[1], this.getMaxSpeed());
            boolean b2 = false;
            Sprite self = this;
            Sprite s = this;
            if(((self.mode == 1) || self.isFinished()) && self.attributes[10] != 2) {
               int x = MathUtil.random(0, 100); 
               int n = Game.distance(self, self.enemy);
               int f = MathUtil.abs(((Sprite)self.enemy).drawY - self.drawY);
               // A leap needs a distance from 80 to 120, at most 40 of vertical gap, and an 8%
               // roll each frame.
               if(n <= 120 && n >= 80 && f <= 40 && x < 8)
                  b2 = true;
            }
            if(b2) { 
               this.setState(8);      
            } else {
               if(b) {
                  this.setState(14); 
               }
            }   
            break;
         }
         case 8: 
            if(animation.isAnimDone()) {
               attributes[20] = 0;
               this.setState(9);
            }
            break;
         case 9: 
            if(++attributes[20] >= attributes[21]) 
               this.setState(10);
            break;
         case 10: 
            // Ten-step interpolation: step k uses k * unit / 10, so step 5 is the halfway point.
            // Once the counter passes 10, the sprite falls and melee is tried.
            if(++attributes[13] <= 10) { 
               MathUtil.interpolate(attributes[14],
                       attributes[15], 
                       attributes[16], 
                       attributes[17], 
                       attributes[18], 
                       attributes[19],
                       (attributes[13] * MathUtil.unit / 10));
               posX = MathUtil.toFixed(MathUtil.resultX);
               posY = MathUtil.toFixed(MathUtil.resultY);
               break;
            } 
            startFalling(true);
            tryMelee();
            if(animation.isAnimDone()) {
               attributes[11] = 0;
               this.setState(1);
            }
            break;
         case 11: 
            turnToward(enemy.posX, (((Sprite)enemy)).posY);
            if(++attributes[13] <= 10) { 
               MathUtil.interpolate(attributes[14],
                       attributes[15], 
                       attributes[16], 
                       attributes[17], 
                       attributes[18], 
                       attributes[19],
                       (attributes[13] * MathUtil.unit / 10));
               // Unlike case 10, the result goes into drawX/drawY without a fixed-point
               // conversion, followed by centerOnTile.
               drawX = MathUtil.resultX;
               drawY = MathUtil.resultY;
               centerOnTile();
               // Both bounds are refreshed before the overlap test so it uses this frame's
               // positions. An early overlap ends the lunge before step 10.
               enemy.updateBounds(0);
               this.updateBounds(0);
               if(Game.intersects(collisionBox, enemy.collisionBox)) 
                  this.setState(12);
               break;     
            } 
            this.setState(12);
            break;
         case 12: 
            this.setSelected(Game.hero.isSelected());
            Game.hero.setActive(false);
            if(Game.effectsEnabled())
               Game.spawnEffect(2, Game.toScreenX(posX), Game.toScreenY(posY));  
            if(Game.getPhase() == 1) { 
               Game.resetPhase();
               Game.hero.setActive(true);
               this.setState(13); 			
               break;
            }
            delay = ((Sprite)enemy).delay + 1;
            // The enemy's bounds are refreshed so collisionBox[3] is current before it is copied
            // into posY.
            enemy.updateBounds(0);
            posX = enemy.posX + enemy.velX;
            posY = enemy.collisionBox[3];
            // The attack fires once every 16 frames while the hold lasts.
            if(MathUtil.frameCount % 16 == 0)
               this.attack(enemy, 15, 0, 20); 
            break;
         case 14:
         case 27:
            tryMelee();
            if(animation.isAnimDone()) {
               attributes[11] = 0;
               this.setState(1);
            }
            break;
         case 15: 
            tryMelee();
            if(animation.isAnimDone()) {
               attributes[11] = 0;
               this.setState(1);
            }
            break;
         case 16: 
            turnToward(enemy.posX, (((Sprite)enemy)).posY);
            if(animation.isAnimDone()) {
               this.setState(17);
               if(this.bubble == null) {
                  this.bubble = new SpriteEffect(Game.images[25], drawX, drawY);
                  bubble.play(1, -1);
               }
            }
            break;
         case 17: {
            if(MathUtil.frameCount % 5 == 0)
               Game.playSound(42);
            followPath(enemy.posX, (((Sprite)enemy)).posY, this.getMaxSpeed());  
            tryMelee();
            // attributes[26] counts the remaining frames. When it runs out, the bubble reference
            // is dropped.
            if(--attributes[26] <= 0) {
               this.setState(18);
               this.bubble = null;
            }           
            break;
         }
         case 18: 
            if(animation.isAnimDone()) {
               attributes[11] = 0;
               this.setState(1);
            }
            break;
         case 19: 
            if(this.linkedActor == null) 
                tryStep();    
            applyParentOffset();
            if(animation.isAnimDone()) {
               this.setState(1);
               velX = 0;
            }
            break;
         case 21:
            if(getPathX() > 0)
               Game.refreshStatus();
            if(animation.isAnimDone()) {
               attributes[3] = 0;         
               this.setState(1); 
            }
            break;
         case 22:
            if(animation.isAnimDone()) 
               this.setState(23); 
            break;
         case 23: { 
            if(Game.hero.enemy == this)
               beginAction(97);
            else
               hideOverlay();
            if(animation.isAnimDone()) {
               this.setState(25); 
               hideOverlay();
               break;
            }
            int n;
            if((n = getBonusDamage()) > 0) {
               Game.notifyEvent(4);
               attributes[1] = 0; 
               attributes[5] = 1;        
               this.setState(24);  
               hideOverlay();
               Game.score += 50;
               Game.killCounts[0]++;
               hideOverlay();
            } 
            break; 
         }
         case 24: 
            if(animation.isAnimDone()) {
               Game.refreshStatus();
               // This assigns state directly, so speed keeps its older value and no animation or
               // sound is set.
               state = 20;
            }
            break;
         case 25: 
            if(animation.isAnimDone()) 
               this.setState(1); 
            break;
         case 26: { 
            tryStep();
            
            // Friction of 512 per frame toward zero: velX = 2048 becomes 1536, then 1024, then
            // 512, and is then zeroed. A zero velX gets +512 and is zeroed in the same frame.
            velX += velX > 0 ? -512 : 512;
            applyParentOffset();
            if(MathUtil.abs(velX) <= MathUtil.abs(512)) {
               velX = 0;
               if(attributes[1] <= 0) {
                  Game.score += 50;
                  Game.killCounts[0]++;
                  state = 20;
                  break;
               }
               if(animation.isAnimDone()) 
                  this.setState(23); 
            }
            break;
         }
         case 28: 
            setSelected(false);
            // Slides right 4 units per frame and is destroyed once drawX reaches 280.
            drawX += 4;
            centerOnTile();
            if(drawX >= 280)
               destroy();
            break;
         case 29: 
            if(--attributes[20] <= 0)
               this.setState(30);
            break;
         case 30: 
            if(this.canAttackFrom()) {
               this.setState(31);
               break;
            }
            if(--attributes[11] <= 0) {
               this.setState(29);
            }
            break;
         case 31: 
            // attributes[33] limits each attack window to 32 frames. attributes[34] counts frames
            // with canAttackFrom true, and from the 16th such frame triggerAttack runs every one
            // of them. Both counters reset on the return to 29.
            if(++attributes[33] >= 32) {
               this.setState(29);
               attributes[33] = 0;
               
               attributes[34] = 0;
            }
            if(this.canAttackFrom()) { 
               if(++attributes[34] >= 16) {
                  Game.triggerAttack();
               }
            }
            break;
      }
      updateLinkTarget(); 
      Sprite self = this;
      if(self.hasStatus2()) { 
         self.turnToward(self.enemy.posX, self.enemy.posY);   
         if(Game.isCameraLocked()) { 
         
            self.updateTargetWait();
                  
            int dx = 0;
            if(self.state != 15) {
               // 120 / 2 is 60, so the target alternates between 60 and 120 every 100 frames and
               // is approached 2 units per frame. In state 15, accel keeps its previous value.
               dx = MathUtil.frameCount % 200 < 100 ? 120 / 2 : 120;
               if(self.drawX < dx)
                  self.accel = 2; 
               else if(self.drawX > dx)
                  self.accel = -2;    
               else
                  self.accel = 0;   
            }
            self.drawX += self.accel; 
            self.centerOnTile();   
         } else {
            // Without the camera lock, velX follows the hero's scroll speed and the target
            // alternates between 60 and 180.
            self.attributes[32] = Game.hero.scrollSpeed;
            self.velX = self.attributes[32];
            int dx = 0;
            if(self.state != 15) {
               dx = MathUtil.frameCount % 200 < 100 ? 60 : 180;
               if(self.drawX < dx)
                  self.accel = 512; 
               else if(self.drawX > dx)
                  self.accel = -512;  
               else        
                  self.accel = 0;
            }            
            self.applyMotion();
         }
      }
      tryRetreat(); 
   }
	
   private boolean isAggressive() {
      if(mode == 1) 
         return true;
      return false;
   }
	
   public final boolean isDisabled() {
      if(this.attributes[10] == 5)
         return true;
      return false;
   }
	
   private boolean isFleeing() {
      if(this.attributes[10] == 6) 
         return true;
      return false;
   }
	
   /**
    * Range applies only in states 21 to 23, at a distance of 80 or less. State 22 also needs a
    * facing angle between deg60 and deg120, and state 21 the same direction as the enemy.
    */
   private boolean isInAttackRange() {
      if(((Sprite)Game.hero).state == 15)
         return false;
      int dist = Game.distance(this, enemy);
      if(state == 22) {
         int angle = facingAngle();
         if(dist <= 80 
            && (angle >= GameConfig.deg60 && angle <= GameConfig.deg120))
            return true;
      } else if(state == 21) {
         if(dist <= 80 && isSameDirection(enemy)) 
            return true;
      } else if(state == 23) {
         if(dist <= 80) 
            return true;
      }
      return false;
   }
	
   public final boolean isFree() {
      if(tickEffect())
         return false;
      if(isAttackingTarget())
         return false;
      if(isFleeing())
         return false;
      if(this.state != 14 
         && this.state != 0 
         && this.state != 15 
         && this.state != 16 
         && this.state != 19
         && this.state != 2 
         && this.state != 3 
         && this.state != 4 
         && this.state != 5 
         && this.state != 20
         && this.state != 18 
         && this.state != 17)
         return true;
      return false;
   }
	
   private boolean isNotDisabled() {
      if(isDisabled()) 
         return false;
      return true;
   }
	
   private boolean isPatrolling() {
      if(this.state != 2 
         && this.state != 3 
         && this.state != 4 
         && this.state != 5)
         return false;
      return true;
   }
	
   private void takeHit(Sprite attacker, int damage, int knockback) {
      transitionTo(20);
      boolean facingLeft = attacker.isFacingLeft();
      // A kind 7 attacker pushes by relative position rather than by its own facing.
      if(attacker.kind == 7)
         facingLeft = posX < attacker.posX;
      if(facingLeft) {
         setSelected(false);
         this.velX = -knockback;
      } else {
         setSelected(true);
         this.velX = knockback;
      }
      // attributes[1] may drop below zero; updateState2 treats any value <= 0 as defeated.
      attributes[1] -= damage;
   }
	
   /**
    * attributes[3] must be exactly 100, the value set on entering state 3.
    */
   public final boolean canBeSelected() {
      if(!isDisabled() && !isFleeing() 
         && isFree() 
         && linkedActor == null
         && attributes[3] == 100)
         return true;
      return false;
   }
	
   public final void moveTo(int tx, int ty) {
      if(!canBeSelected())
         return;  
      turnToward(tx, ty);
      transitionTo(17);
      // sumPathCosts must be nonzero, because int division by zero throws ArithmeticException. The
      // quotient truncates toward zero.
      velX = (tx - posX) / sumPathCosts();
      velY = (ty - posY) / sumPathCosts();
   }
	
   private int[] findFlankSpot(Sprite target, int range) {
      int[] spot = new int[2];
      int tx = MathUtil.fromFixed(target.posX);
      int ty = MathUtil.fromFixed(target.posY);
      // Positions are fixed-point and tiles are 20 wide. The in-tile offset is kept so the result
      // lands at the same spot within its tile; for example, tx = 135 gives tile 6 with offset 15.
      int tileX = tx / 20;
      int tileY = ty / 20;
      int offX = tx % 20;
      int offY = ty % 20;
      int dx;
      // The direction points from the target toward this sprite, and an equal position counts as
      // +1.
      int dir = (dx = posX - target.posX) < 0 ? -1 : 1;
      int col;
      // If the tile six tiles out is solid, the sprite's own position is returned.
      if(Game.isSolid(col = tileX + dir * 6, tileY)) {
         spot[0] = posX;
         spot[1] = posY;
         return spot;
      }
      // step back toward the target while the tile stays blocked
      for(; isBlocked(Game.tileAt(col, tileY)); col += dir * -1) {
         if(Game.isSolid(col, tileY)) {
            spot[0] = posX;
            spot[1] = posY;
            return spot;
         }
      }
      spot[0] = MathUtil.toFixed(col * 20 + offX);
      spot[1] = MathUtil.toFixed(tileY * 20 + offY);
      clampSpot(spot);
      snapSpot(spot);
      return spot;
   }
	
   /**
    * Sets the entry animation and sound for newState, then stores the state being left in speed
    * before overwriting state. States with no case here change state without setting an animation.
    */
   private void transitionTo(int newState) { 
      switch(newState) {
         case 1:
            if(isDisabled())
               setAnimation(21, -1);
            else
               setAnimation(0, -1);
            break;
         case 2: 
            resetPending();
            setAnimation(0, -1);
            break;
         case 3: 
            attributes[3] = 100;
            attributes[19] = 0; 
            setAnimation(17, -1);
            break;
         case 4: 
            resetPending();
            attributes[3] = 40; 
            setAnimation(0, -1);
            break;
         case 5:
            attributes[1] = 0;
            setAnimation(18, 1);
            Game.playSound(34);
            break;  
         case 11:
            setAnimation(5, 1);
            break;
         case 8:  
            setAnimation(2, 1); 
            break;
         case 9: 
            setAnimation(3, -1);
            break;
         case 10: 
            if(attributes[10] == 0) { 
               setAnimation(4, 1);
               break;   
            } 
            if(isDisabled()) {
               setAnimation(22, 1); 
               break;
            }
            setAnimation(14, 1); 
            break;
         case 6: 
         // A linked sprite keeps its current animation on entering 6, 21 or 7.
         case 21 : 
            if(linkedActor != null)
               break;
            setAnimation(1, -1);
            break;
         case 7:
            if(linkedActor != null) 
               break; 
            setAnimation(1, -1);
            break; 
         case 12: 
            setAnimation(0, -1); 
            break;
         case 13: 
            setPose(0);
            setAnimation(MathUtil.random(6, 8), 1);  
            Game.playSound(36);
            break;
         case 15: 
            setAnimation(9, 1); 
            break;
         case 20:
            setAnimation(9, 1);
            Game.playSound(36);
            break;
         case 14:
            // Every entry into 14 adds 40 points and counts a kill.
            Game.score += 40; 
            Game.killCounts[0]++;
            if(isDisabled()) {
               setAnimation(23, 1);
            } else {
               setAnimation(13, 1);
               Game.playSound(35);
            }
            hideOverlay();
            break;
         case 16:
            setAnimation(10, 1);
            clearPath2();
            break;
         case 17: 
            setAnimation(25, 1);
            break;
         case 18:
            setAnimation(16, 1);    
            break;
         case 19:
            setAnimation(11, 1);
            break;
         case 22:
            setAnimation(19, -1);
            break;  
         case 23: 
            setAnimation(20, -1); 
            endAction(22);
            break;
      }
      // remember the state being left before switching
      this.speed = state; 
      this.state = newState;
   }
}
