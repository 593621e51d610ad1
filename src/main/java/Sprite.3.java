import javax.microedition.lcdui.Graphics;

// ── SHARED: Sprite — Game Entity (players, enemies, hit boxes, timers) ──
class Sprite
{
	int	state;
	int	subState;
	int	type;
	int	posX;
	int	posY;
	private int	timer;
	private int	counter;
	int drawX;
	int drawY;
	int heightOffset;
	int flags;
	int[] attributes;
	int[] hitBox = new int[4];
	int[] altPathBuffer = new int[4];
	int[] collisionBox = new int[4];
	int[] boundsBuf = new int[4];
	private static int[] tempRect = new int[4];
	private int	mode;
	int	delay;
	SpriteEffect	animation, effect, shadow;
	private SpriteEffect	bubble;
	private SpriteEffect	tile;
	MenuEntry	animator;
	int	sortKey;
	Sprite linkedActor;
	Sprite owner;
	int	groupId = -1;
	static int	numSprites = 0;
	public Actor	actor;
	private static short[] queue = new short[500];
	private static int[] sharedBuf = new int[4];
	private static boolean paused;
	private static int[] screenRect = new int[4];
	private static boolean cheatJustEnabled;
	public static int	totalCount;
	private static boolean teardownInProcess = false;
	int[] particleTrail;
	private static int	baseSpeed = 4;
	private static boolean cancelPending;

	/**
	 * Draws this sprite for the current frame, choosing how by type. Several cases return instead
	 * of breaking, and so skip the clip pass, stage check and link drawing at the end.
	 */
	public final void render( Graphics g )
	{
		// Every type except 25 refreshes its screen position here. Type 25 draws at whatever drawX
		// and drawY already hold.
		if ( type != 25 ) computeTile();

		// Clears the shared buffer once and resets the flag, so the first sprite rendered after a
		// pause consumes it.
		if ( paused ) 
		{
			sharedBuf[0] = 0;
			sharedBuf[1] = 0;
			sharedBuf[2] = 0;
			sharedBuf[3] = 0;
			paused = false;
		}

		switch ( type )
		{
		case 0:
			if ( Game.focus.splitScreen )
			{
				// The sprite is drawn twice, once clipped to each half of the split view. The clip
				// is then restored to the full 240x320 screen so later draws are not cut off.
				g.setClip( 0, 0, 240, Game.focus.splitHeight );
				paintSprite( g );
				g.setClip( 0, Game.focus.splitOffsetY, 240, 320 - Game.focus.splitOffsetY );
				paintSprite( g );
				g.setClip( 0, 0, 240, 320 );
			}
			else
				paintSprite( g );
			break;
		case 1:
			// The && binds before the ||, so this skips drawing when the focus carries this sprite
			// or when any owner is set.
			if ( Game.focus.linkedActor != null && Game.focus.linkedActor == this 
				|| owner != null ) break;

			drawSpecial( g );
			animation.setPosition( drawX, drawY + heightOffset );
			// The path speed set here is undone by clearPath after the draw, so both calls must
			// stay paired around draw.
			setPathSpeed( attributes[1] );
			animation.setMode( mode );
			animation.draw();
			clearPath();
			playEffect( effect, animation.layer );
			break;
		case 2:
			// Returns rather than breaks, which also skips the trailing steps after the switch.
			if ( attributes[0] == 16 || attributes[0] == 17 ) return;

			if ( effect != null && ( state == 1 || state == 2 && isSpecial() ) )
			{
				if ( attributes[0] != 15 &&
				attributes[0] != 21 &&
				attributes[0] != 30 &&
				!isSpecial() &&
				attributes[0] != 24 ) 
				{
					int weaponId = attributes[0];
					// A trail is drawn only while in view and after the position has moved away
					// from attributes[5] and [6].
					if ( Game.isInView( posX, posY, Game.cameraPos ) && ( attributes[5] != posX || attributes[6] != posY ) )
					{
						drawWeaponTrail( g, posX, posY, weaponId );
						if ( Game.debug )
						{
							int x0 = Game.toScreenX( attributes[8] );
							int y0 = Game.toScreenY( attributes[9] );
							int x1 = Game.toScreenX( attributes[10] );
							int y1 = Game.toScreenY( attributes[11] );
							g.setColor( 0xFF0000 );
							g.drawLine( x0, y0, x1, y1 );
						}
					}
				}
				else
				{
					// mirror the effect when facing left
					if ( attributes[14] > GameConfig.deg90 && attributes[14] < GameConfig.deg270 )
						effect.layer |= 1;
					else effect.layer &= ~1;

					effect.setPosition( drawX, drawY );
					effect.draw();
				}
			}

			if ( animation != null )
			{
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 4:
		case 13:
			animation.getController().setFrame( mode );

			int aidx = Game.kindTable[ attributes[0] ];
	
			animation.setPosition( drawX, drawY );

			if ( aidx == 13 || aidx == 36 || aidx == 18 || aidx == 31 )
			{
				drawSpecial( g );
			}

			animation.draw();
			pushAimCursor();
			break;
		case 5:
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 7:
			switch ( attributes[0] )
			{
			case 3:
				if ( attributes[1] >= 23 && attributes[1] <= 30 )
				{
					for ( int i = 0; i < 5; ++i )
					{
						// Five entries of three ints each start at attributes[10], so e is 10, 13,
						// 16, 19 or 22. The first int of an entry is the part, where 0 means
						// empty, and the next two are world X and Y.
						int e = 10 + ( i * 3 );
						if ( attributes[ e ] == 0 ) continue;
						animation.getController().drawPart( g, attributes[ e ], 0,
						Game.toScreenX( attributes[ e + 1 ] ), Game.toScreenY( attributes[ e + 2 ] ), 0 );
					}
					// This break leaves only the inner switch, so the palette and draw steps below
					// still run.
					break;
				}
				if ( attributes[1] == 39 )
				{
					applyMotion();
					// Leaving the inner switch here skips destroy, so the sprite survives while it
					// overlaps the camera. After destroy, this frame's draw below still happens.
					if ( Game.rectsOverlap( hitBox, Game.cameraPos ) ) break;
				}
				else
				{
					if ( attributes[1] != 40 ) break;
					applyMotion();
					if ( owner != null && ( ( owner.flags &= 0x8000 ) == 0 && ( owner.type != 2 || ((Sprite) owner).state != 2 ) ) ) break;
				}
				destroy();
				break;
			default:
				break;
			}

			if ( attributes[3] > 0 && attributes[3] != 100 )
				animation.setPalette( attributes[3] );
			animation.getController().setFrame( mode );
			animation.setPosition( drawX, drawY );
			// beginEffect and endEffect must bracket the draw with the same argument.
			if ( attributes[0] == 2 ) MathUtil.beginEffect( 6 );
			animation.draw();
			if ( attributes[0] == 2 ) MathUtil.endEffect( 6 );
			// Resets the palette after every draw so the one set above does not carry over.
			animation.setPalette( -1 );
			break;
		case 8:
			{
				Game.effectSprites[11].paint( g, 4, 0, drawX, drawY, 0 );
				Game.drawLine( g, drawX, drawY + heightOffset, drawX, drawY, LevelTables.warmGradient );
				playAnim( animation, drawX, drawY + heightOffset, animation.layer );

				if ( effect == null )
				{
					// Created lazily on first draw and then reused on later frames.
					effect = new SpriteEffect( Game.effectSprites[29], drawX, drawY );
					effect.setAnim(51, -1);
				}

				playAnim( effect, drawX, drawY, 0 );
				break;
			}
		case 9:
			if ( attributes[7] == 2 )
			{
				drawX = Game.toScreenX( Game.focus.posX );
				drawY = Game.toScreenY( ((Sprite)Game.focus).posY );
			}
			else if ( attributes[7] == 5 )
			{
				drawX = Game.toScreenX( Game.focus.posX );
				drawY = Game.toScreenY( Game.focus.hitBox[1] );
			}
			else if ( attributes[7] == 4 )
			{
				drawX = Game.toScreenX( posX );
				// Keeps an off-screen marker pinned 30 pixels inside either edge of the 240-wide
				// screen.
				if ( drawX < 0 ) drawX = 30;
				else if ( drawX > 240 ) drawX = 210; 
				drawY = Game.toScreenY( posY );
			}
			else
				computeTile();
			animation.getController().setFrame( mode );
			animation.setPosition( drawX, drawY );
			animation.draw();
			if ( effect != null ) effect.draw();
			if ( getFacing() == 51 ) { }
			break;
		case 10:
			if ( attributes[6] > 0 && attributes[5] == 1 && attributes[9] == 1 )
			{
				// A value of 0 places it at the right edge and 1 at the left. Any other value
				// keeps the current drawX.
				if ( attributes[7] == 0 ) drawX = 220;
				else if ( attributes[7] == 1 ) drawX = 20;
				drawY = 160;
				animation.getController().setFrame( mode );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 11:
			playEffect( animation, animation.layer );
			playEffect( effect, animation.layer );

			if ( shadow != null )
			{
				// The top 20 rows are excluded while the shadow draws, and the full clip is
				// restored right after.
				MathUtil.setClip( 0, 20, 240, 320 );
				int pixel = ((Sprite) Game.focus.linkedActor).drawY - 80;
				playAnim( shadow, drawX, pixel, animation.layer );
				MathUtil.setClip( 0, 0, 240, 320 ); 
				shadow.advance();
			}

			// small health meter above the carried actor
			if ( Game.canShowHud() && Game.dialog == null && canShowHealth() )
			{
				Game.focus.linkedActor.computeTile();
				int ox = ((Sprite) Game.focus.linkedActor).drawX;
				int oy = ((Sprite) Game.focus.linkedActor).drawY;
				int sx = ox - 10;
				int sy = oy - 55;
				g.setColor( 0xFFFFFF );
				g.fillRect( sx, sy, 20, 4 );
				g.setColor( 0x000000 );
				g.drawRect( sx, sy, 20, 4 );
				g.setColor( 0x00FF00 );
				// attributes[8] is a percentage scaled to the 19-pixel interior. For example, 50
				// gives 9 pixels and 100 gives 19.
				g.fillRect( sx + 1, sy + 1, attributes[8] * 19 / 100, 3 );
			}
			break;
		case 15:
		case 23:
		case 28:
		case 29:
			{
				animation.getController().setFrame( mode );
				animation.setPosition( drawX, drawY );
				boolean flag = true;
				// blink while the effect is about to expire
				if ( type == 15 && attributes[1] == 1 && attributes[2] <= 32 )
					flag = ( MathUtil.frameCounter % 4 >= 2 );
				if ( flag ) animation.draw();
			}
			break;
		case 16:
			{
				animation.getController().setFrame( mode );
				animation.setPosition( attributes[1], attributes[2] );
				animation.draw();
			}
			break;
		case 19:
			if ( attributes[0] == 29 && getFacing() == 5 )
				Game.drawLine( g, drawX, drawY, drawX, drawY - 60, LevelTables.warmGradient );
			animation.getController().setFrame( mode );
			animation.setPosition( drawX, drawY );
			animation.draw();
			if ( attributes[0] == 33 ) spawnShadow();
			break;
		case 20:
			animation.setPosition( drawX, drawY );
			animation.draw();

			if ( state == 3 && attributes[5] != 4 )
				Game.drawLine( g, drawX + attributes[11], drawY + attributes[12], drawX + attributes[13], drawY + attributes[14], LevelTables.laserGradient );
			break;
		case 22:
			drawSpecial( g );
			drawTrail( g );

			playEffect( animation, animation.layer );
			playEffect( effect, animation.layer );
			
			if ( cancelPending )
			{
				// cancelPending is static, so only the first type-22 sprite drawn after it is set
				// acts on it.
				applyTypeData( getTypeData() );
				cancelPending = false;
			} 

			spawnShadow();
			updateAura();
			break;
		case 25:
			if ( state == 0 )
			{
				animation.getController().setFrame( mode );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 26:
		case 27:
		case 30:
		case 31:
			animation.setPosition( drawX, drawY + heightOffset );
		
			if ( type == 30 )
			{
				if ( isCharging() )
					setVariant( 1 );
				else if ( attributes[ 10 ] == 2 )
					setVariant( 2 );
				else
					setVariant( 0 );
				setPathSpeed( attributes[4] );
			}
			else if ( type == 31 )
			{
				int num = attributes[9];

				Controller controller = getTypeData();
				if ( controller != null )
					controller.setInput( num );
				setPathSpeed( attributes[3] );
			} 
			else if ( type == 27 )
			{
				if ( isFleeing2() ) applyMove( 0 );
				else applyMove( -1 );
				setPathSpeed( attributes[3] );
			}

			if ( linkedActor != null ) paintTarget( g );
			else drawSpecial( g );

			boolean flag3 = true;
			
			getTypeData().setFrame( mode );

			if ( type == 30 )
			{
				if ( attributes[5] == 1 ) 
				{
					// Overrides the frame to 4 for exactly one render, then clears the request.
					getTypeData().setFrame( 4 );
					attributes[5] = 0;
				}

				if ( state == 5 || state == 20 )
				{
					if ( animation.isFinished() )
					{
						// While the animation has finished, the sprite is hidden on two frames out
						// of every four, which makes it blink.
						if ( MathUtil.frameCounter % 4 >= 2 ) flag3 = false;
						else flag3 = true;
					}
				}
			}
			else if ( type == 31 )
			{
				if ( attributes[4] == 1 && !isAggressive() ) 
				{ 
					getTypeData().setFrame( 4 ); 
					attributes[4] = 0; 
				}

				if ( state == 5 || state == 14 )
				{
					if ( animation.isFinished() )
					{
						if ( MathUtil.frameCounter % 4 >= 2 ) flag3 = false;
						else flag3 = true;
					}
				}
			}
			else if ( type == 27 )
			{
				if ( attributes[4] == 1 ) { getTypeData().setFrame( 2 ); attributes[4] = 0; }

				if ( state == 16 )
				{
					if ( animation.isFinished() )
					{
						if ( MathUtil.frameCounter % 4 >= 2 ) flag3 = false;
						else flag3 = true;
					}
				} 
			}

			if ( flag3 ) animation.draw();

			if ( type == 30 && isCharging() )
			{
				if ( attributes[ 35 ] == 1 )
				{
					// baseSpeed is used here as a frame index.
					getTypeData().setFrame( baseSpeed );
					if ( getFacing() == 2 ) getTypeData().drawEffectAt( g, 230, drawX, drawY, flags );
					else if ( getFacing() == 0 ) getTypeData().drawEffectAt( g, 231, drawX, drawY, flags );
					attributes[35] = 0;
				}
			}
			if ( type == 31 && isAggressive() && attributes[4] == 1 )
			{
				if ( shadow == null )
				{
					shadow = new SpriteEffect( Game.effectSprites[ 8 ], drawX, drawY );
					shadow.setAnim(0, 1);
				}
				playAnim( shadow, drawX, drawY, animation.layer );
				shadow.advance();
				// Once finished, the shadow is dropped and attributes[4] is cleared so it is not
				// recreated.
				if ( shadow.isFinished() )
				{
					attributes[4] = 0;
					shadow = null;
				}
			}

			clearPath();
			spawnShadow();
			updateAura();

			if ( bubble != null )
			{
				bubble.update( MathUtil.timeDelta );
				if ( bubble.isFinished() ) bubble = null;
				else
				{
					bubble.setPosition( drawX, drawY );
					bubble.draw();
				}
			}

			// Fills collisionBox, which the effect test below reads.
			updateBounds( 0 );
			
			if ( effect != null && !effect.isFinished() && !Game.isOffscreen( collisionBox ) )
			{
				int cx = collisionBox[ 2 ];
				int cy = getCenterYAt( 0 );

				effect.layer = animation.layer;
				int dx = Game.toScreenX( cx );
				int dy = Game.toScreenY( cy );
				effect.setPosition( dx, dy );
				effect.draw();
			}

			pushAimCursor();

			// health bar of the enemy the player is targeting
			if ( Game.focus.target == this && ( type != 31 || state != 16 ) && ( type != 30 || state != 23 )
					&& ( type != 27 || state != 19 ) )
			{
				int barX = drawX - 20;
				int barY = drawY;
				int hp = 0;
				int maxHp = 0;
				int barW = 40;
				int barColor = 0x00FF00;
				boolean showBar = true;
				switch ( type )
				{
				case 26:
					barY += -20 + heightOffset;
					hp = attributes[1];
					maxHp = attributes[2];
					barW = 25;
					barX = drawX - 12;
					break;
				case 27:
					if ( state != 2 && state != 3 && state != 4 && state != 5 )
					{
						barY += -70 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				case 30:
					if ( state != 2 && state != 3 && state != 4 && state != 5 && !isTransformed() )
					{
						barY += -70 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				case 31:
					if ( !isBurrowed() )
					{
						if ( isGrounded() ) barY += -15 + heightOffset;
						else barY += -80 + heightOffset;
						hp = attributes[1];
						maxHp = attributes[2];
					}
					else showBar = false;
					break;
				default:
					break;
				}
				if ( showBar )
				{
					g.setColor( 0x000000 );
					g.drawRect( barX, barY, barW, 3 );
					// The bar turns red at one third of full health or less. For example, with
					// maxHp 90 it is red at 30 or below.
					if ( hp <= maxHp / 3 ) barColor = 0xFF0000;
					g.setColor( barColor );
					int fill;
					// The fill is kept at a minimum of 1 pixel, so even zero health stays visible.
					// For example, hp 10, maxHp 100 and barW 40 give 3. attributes[2] must be
					// nonzero whenever the bar is shown.
					if ( ( fill = hp * ( barW - 1 ) / maxHp ) == 0 ) fill = 1;
					g.fillRect( barX + 1, barY + 1, fill, 2 );
				}
			}

			if ( shadow != null )
			{
				if ( type == 31 && state == 23 || type == 30 && ( state == 31 || state == 29 ) )
				{
					int vx = drawX;
					int vy = Game.toScreenY( hitBox[1] );
					playAnim( shadow, vx, vy, 0 );
					shadow.advance();
				}
			}
			break;
		case 32:
			// Returns rather than breaks, which also skips the trailing steps.
			if ( ((Sprite) Game.focus).state == 22 || ((Sprite) Game.focus).state == 23 ) return;

			if ( Game.rectsOverlap( altPathBuffer, Game.focus.altPathBuffer ))
			{
				animation.getController().setFrame( mode );
				animation.setPosition( drawX, drawY );
				animation.draw();
			}
			break;
		case 33:
			if ( Game.focus.linkedActor != null && Game.focus.linkedActor == this ) break;
			if ( owner != null ) break;

			setPathSpeed( attributes[0] );
			animation.setMode( mode );
			animation.setPosition( drawX, drawY );
			drawSpecial( g );
			animation.draw();
			clearPath();
			break;
		case 34:
			if ( !((Sprite) Game.focus).isMounted() && ((Sprite) Game.focus).state != 74 ) break;
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 35:
			drawSpecial( g );
			animation.setPosition( drawX, drawY );
			setPathSpeed( attributes[0] );
			animation.setMode( mode );
			animation.draw();
			clearPath();
			break;
		case 36:
			animation.setPosition( drawX, drawY );
			setPathSpeed( attributes[0] );
			animation.setMode( mode );
			animation.draw();

			if ( Game.focus.linkedActor == this )
			{
				if ( effect == null ) { effect = new SpriteEffect( Game.effectSprites[ 0 ], drawX, drawY ); effect.setAnim(183, -1); }
				playEffect( effect, animation.layer );
			}
			clearPath();
			break;
		case 37:
			// follow the carried actor
			if ( Game.focus.linkedActor != null && Game.focus.linkedActor.type == 36 )
			{
				Game.focus.linkedActor.computeTile();
				drawX = ((Sprite) Game.focus.linkedActor).drawX;
				drawY = ((Sprite) Game.focus.linkedActor).drawY;
			}
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 38:
		case 39:
			animation.setPosition( drawX, drawY );
			animation.draw();
			break;
		case 100:
			// The delay is set to 100 on every render of this type, whether or not the timer is
			// shown.
			delay = 100;
			if ( attributes[0] == 6 && isActive() )
			{
				// Negative counts are reset to 0, and the timer is hidden.
				if ( totalCount <= 0 )
				{
					totalCount = 0;
					break;
				}

				// remaining time as mm:ss:cc
				int second = totalCount / 1000;

				String strTime = "";
				Game.hudSprites[7].setFrame( 0 );
				
				int min = second / 60; 
				if (min <= 0 ) strTime = strTime + "00" + ':';
				else if (min < 10 )	strTime = strTime + '0' + Integer.toString(min) + ':';
				else strTime = strTime + Integer.toString(min) + ':';
				
				int sec = second % 60;
				if (sec <= 0) strTime = strTime + "00" + ':';
				else if ( sec < 10 ) strTime = strTime + '0' + Integer.toString( sec ) + ':';
				else strTime = strTime + Integer.toString(sec) + ':';
				
				int tsec = totalCount/10 % 100;
				if ( tsec <= 0 ) strTime = strTime + "00";
				else if ( tsec < 10 ) strTime = strTime + '0' + Integer.toString(tsec);
				else strTime = strTime + Integer.toString(tsec);

				// Alpha 0x7f makes the backdrop roughly half transparent.
				MathUtil.setAlpha(0x7f<<24);
				MathUtil.fillBox( g, 88, 300, 55, 15 );
				Game.hudSprites[6].setFrame( 2 );
				Game.hudSprites[6].drawText( g, strTime, 90, 300, 20 );
			}
			break;
		case 108:
			effect.setPosition( drawX, drawY );
			effect.draw();
			break;
		case 200:
			if ( !Game.hasInput( 4096 ) )
			{
				SpriteEffect.drawOverlay( MathUtil.screen, 1 );
				break;
			}

			// This type always draws to MathUtil.screen and ignores the passed Graphics.
			g = MathUtil.screen;

			if ( cheatJustEnabled )
			{
				if ( Game.debug ) 	g.drawRect( MathUtil.scale(screenRect[0] - Game.cameraPos[0]), MathUtil.scale(screenRect[1] - Game.cameraPos[1]),
									MathUtil.scale(screenRect[2] - screenRect[0]), MathUtil.scale(screenRect[3] - screenRect[1]));
				// redraw the tiles of layer 1 covered by the rectangle
				int tx0 = (screenRect[0] >> 8) / 20;
				int ty0 = (screenRect[1] >> 8) / 20;
				int tx1 = (screenRect[2] >> 8) / 20;
				int ty1 = (screenRect[3] >> 8) / 20;
				int gridW = SpriteEffect.tileCols(1);
				int gridH = SpriteEffect.tileRows(1);
				tx0 = Game.clamp(tx0, 0, gridW - 1);
				tx1 = Game.clamp(tx1, 0, gridW - 1);
				ty0 = Game.clamp(ty0, 0, gridH - 1);
				ty1 = Game.clamp(ty1, 0, gridH - 1);
				for (int ty = ty0; ty <= ty1; ty++) {
					for (int tx = tx0; tx <= tx1; tx++) {
						int fx = 0;
						int fy = 0;
						int elementId = SpriteEffect.tileAt(1, tx, ty);
						// A tile value of 255 means there is nothing to draw.
						if (elementId == 255) continue;
						int screenX = tx * 20 - MathUtil.scale(Game.cameraPos[0]);
						int screenY = ty * 20 - MathUtil.scale(Game.cameraPos[1]);
					
						int flags = SpriteEffect.tileFlags( 1, tx, ty );
						
						// Flag bits 1 and 2 shift the anchor by one 20-pixel tile in X and Y
						// respectively.
						if ( ( flags & 1 ) != 0 ) 
							fx += 20;
						if ( ( flags & 2 ) != 0 ) 
							fy += 20;
						Game.fontSprites[ 1 ].drawEffectAt( g, elementId, screenX + fx, screenY + fy, flags );
					}
				}
			}
			break;
		case 201:
			SpriteEffect.drawOverlay( MathUtil.screen, 2 );
			break;
		case 202:
			SpriteEffect.drawOverlay( MathUtil.screen, 4 );
			break;
		case 203:
			SpriteEffect.drawOverlay( MathUtil.screen, 3 );
			break;
		default:
			break;
		}
		
		// Only these types get the extra clipped pass, and cases that returned early never reach
		// it.
		if ( type == 0 || type == 30 || type == 31 || type == 26 || type == 1 || type == 33 )
		{
			drawWithClip();
		}

		if ( animator != null && Game.stage == 15 )
		{
			// The stage is marked done once any sprite with an animator renders during stage 15.
			Game.stageDone = true;
		}

		if ( Game.needsRefresh )
		{
			drawLinks();
		}
	}
}
