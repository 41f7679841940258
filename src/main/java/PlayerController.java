/*
 * Drives the player piece on an 8x8 board of 16-pixel cells: it finds the start cell when a level
 * loads, steps the piece one cell at a time from direction input, and runs a push-and-slide action
 * along a traced line. update is the per-tick entry point. It eases the drawn height, then either
 * runs the action (updateMotion), continues a step (advanceMove), or reads input when nothing is
 * in progress. tracePath leaves probeX, probeY, pathSteps and pathFound set, and startMove reads
 * them, so the two must run in that order. All state is static, and setup must run before
 * loadLevel so that engine and the frame images are assigned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerController {
	
	/**
	 * Stays null until setup runs; every playSound call goes through it.
	 */
	static GameScreen engine = null;

	public static int          walkFrame      = 0;
	public static boolean      drawnThisFrame = false;
	/**
	 * Indexed by facing: 0 is y-1, 1 is x+1, 2 is y+1, 3 is x-1.
	 */
	public static final int[][] DIRECTIONS    = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	public static int          spriteX        = 0;
	public static int          spriteY        = 0;
	/**
	 * Last position written by drawTileRun; updateMotion invalidates the 16x16 area there.
	 */
	public static int          clipX          = 0;
	public static int          clipY          = 0;
	/**
	 * In hundredths of a pixel: render lifts the sprite by shakeAmount/100.
	 */
	public static int          shakeAmount;
	public static int          shakeSpeed;
	private static boolean       shaking             = false;
	private static boolean       shakeSoundPending   = false;
	private static Image[]       frameImages;
	private static boolean       isMoving            = false;
	private static int           idleCount;
	public static int tileX, tileY;
	public static int targetX, targetY;
	/**
	 * moveTimer counts down during a step and is -1 when no step is running; moveLimit is the
	 * pixel length of the push phase.
	 */
	private static int           moveTimer, moveLimit, moveSpeed;
	private static int           speedStep;
	private static int           animTick, frameIndex;
	/**
	 * busy covers the whole action; pushing is the extending phase; sliding is set when the trace
	 * hit something; reverse marks a trace that stopped short.
	 */
	private static boolean       busy, pushing, sliding, reverse;
	private static int           pushProgress, slideProgress;
	private static int           pathLength, pathSteps;
	public static int facing;
	private static int           pauseTicks, flashTicks;
	public static int tileKind;
	public static boolean pathFound;
	private static int           screenBaseX, screenBaseY;
	private static int           probeX       = 0;
	private static int           probeY       = 0;
	/**
	 * Both are in pixels and are subtracted from the sprite's y.
	 */
	private static int           targetHeight, displayHeight;

	public static void setup( GameScreen caller ) {
		engine      = caller;
		frameImages = GameScreen.buttonImages;
		pathLength  = 3;
		facing      = 1;
		moveTimer   = -1;
		busy        = false;
		pushing     = false;
		sliding     = false;
		pauseTicks  = 0;
		flashTicks  = 0;
		animTick    = 0;
		moveSpeed = 16;
	}

	public static void loadLevel() {
		tileX = 0;
		tileY = 0;
		// Scans columns in the outer loop, so the last start value found wins; if none is found
		// the piece stays at 0,0 and tileKind keeps its old value.
		for ( int ci = 0; ci < 8; ci++ ) {
			for ( int ri = 0; ri < 8; ri++ ) {
				byte cellVal = GameBoard.valueAt( ci, ri );
				if ( cellVal >= 20 && cellVal <= 23 ) {
					tileX    = ci;
					tileY = ri;
					// Start values 20..23 give tileKind 0..3.
					tileKind    = cellVal - 20;
				}
			}
		}
		GameBoard.clearTransient();
		targetX = tileX;
		targetY = tileY;
		resetShake( 12, tileX * 16, tileY * 16 );
		// Columns 0-3 face right (1); columns 4-7 face left (3).
		if ( tileX < 4 ) {
			facing = 1;
		}
		else {
			facing = 3;
		}
		pathLength = GameBoard.chainReach();
		busy        = false;
		pushing     = false;
		sliding     = false;
		idleCount   = 0;
		displayHeight = GameBoard.heightAt( tileX, tileY );
		targetHeight  = displayHeight;
		setScreenOffset( tileX * 16, tileY * 16 );
	}

	/**
	 * Offset moves distance pixels toward the target, e.g. from (2,3) to (3,3) with distance 8
	 * gives x 40, y 48.
	 */
	public static void interpolateMove( int distance ) {
		setScreenOffset(
				tileX * 16 + ( targetX - tileX ) * distance,
				tileY * 16 + ( targetY - tileY ) * distance );
	}

	/**
	 * With timer 16 and step 4, the timer runs 12, 8, 4, 0, drawing offsets 4, 8 and 12 before it
	 * snaps onto the target and returns true.
	 */
	public static boolean advanceMove() {
		moveTimer = moveTimer - speedStep;
		if ( moveTimer <= 0 ) {
			tileX    = targetX;
			tileY = targetY;
			moveTimer   = -1;
			setScreenOffset( tileX * 16, tileY * 16 );
			isMoving = false;
			return true;
		}
		else {
			isMoving = true;
			// Alternates 0 and 1 each tick to pick a walk frame.
			walkFrame   = ( walkFrame + 1 ) % 2;
			interpolateMove( moveSpeed - moveTimer );
			return false;
		}
	}

	/**
	 * The push grows by 5 px per tick until it reaches moveLimit. The slide then grows while
	 * pushProgress stays put; without a slide the push shrinks by 5 until it drops below 0. E.g.
	 * moveLimit 32 stops the push at 35, after 7 ticks.
	 */
	private static void updateMotion() {
		if ( pushing ) {
			pushProgress = pushProgress + 5;
			if ( pushProgress >= moveLimit ) {
				pushing = false;
				if ( sliding ) {
					engine.playSound( 5, false );
				}
				else if ( reverse ) {
					engine.playSound( 4, false );
				}
				else {
					engine.playSound( 6, false );
				}
			}
		}
		else if ( sliding ) {
			slideProgress = slideProgress + 5;
			setScreenOffset(
					tileX * 16 + DIRECTIONS[ facing ][ 0 ] * slideProgress,
					tileY * 16 + DIRECTIONS[ facing ][ 1 ] * slideProgress );
			if ( slideProgress >= moveLimit ) {
				busy         = false;
				sliding        = false;
				slideProgress = 0;
				tileX          = targetX;
				tileY          = targetY;
				// tileKind is taken from the cell value before clearCell empties that cell.
				tileKind           = GameBoard.rankOf( GameBoard.valueAt( tileX, tileY ) );
				setScreenOffset( tileX * 16, tileY * 16 );
				GameBoard.clearCell( tileX, tileY );
				if ( GameBoard.matchCount < GameBoard.tileCosts[ GameBoard.levelNumber ] ) {
					engine.playSound( 9, false );
				}
				else {
					engine.playSound( 10, false );
				}
				GameBoard.evaluateBoard();
			}
		}
		else {
			pushProgress = pushProgress - 5;
			if ( pushProgress < 0 ) {
				busy = false;
			}
		}
		drawnThisFrame = true;
		// clipX and clipY are screen coordinates, so the board origin is subtracted before the
		// cells are invalidated.
		invalidateRegion( clipX - GameBoard.boardLeft, clipY - GameBoard.boardTop, 16, 16 );
	}

	public static boolean canEnter( int targetKind ) {
		// Values 0 and 0x13 count as empty here and are skipped during tracing.
		if ( targetKind == 0x13 || targetKind == 0x00 ) {
			return false;
		}
		// Suit 4 on either side matches anything; otherwise the suits must be equal.
		if ( GameBoard.suitOf( targetKind ) != tileKind && GameBoard.suitOf( targetKind ) != 4 && tileKind != 4 ) {
			return false;
		}
		return true;
	}

	/**
	 * tileType is a layer flag, 0 or 1. Each link tile 0x07..0x0a has one direction (its value
	 * minus 0x07) that starts the trace on layer 1; any other cell takes its layer from
	 * isVerticalTile.
	 */
	public static void tracePath( int x, int y, int direction ) {
		byte tileType = 0;
		byte cellType = GameBoard.tileAt( x, y );
		if ( GameBoard.isLinkTile( cellType ) ) {
			if ( cellType == 0x07 ) {
				if ( direction == 0 ) {
					tileType = 1;
				}
				else {
					tileType = 0;
				}
			}
			if ( cellType == 0x09 ) {
				if ( direction == 2 ) {
					tileType = 1;
				}
				else {
					tileType = 0;
				}
			}
			if ( cellType == 0x08 ) {
				if ( direction == 1 ) {
					tileType = 1;
				}
				else {
					tileType = 0;
				}
			}
			if ( cellType == 0x0a ) {
				if ( direction == 3 ) {
					tileType = 1;
				}
				else {
					tileType = 0;
				}
			}
		}
		else {
			tileType = GameBoard.isVerticalTile( cellType );
		}
		for ( int step = 0; step < pathLength; step++ ) {
			// Probes step+1 cells out, so probeX and probeY end on the last cell examined, which
			// startMove uses as the slide target.
			setProbe( x, y, step + 1, direction );
			if ( probeX < 0 || probeY < 0 || probeX >= 8 || probeY >= 8 ) {
				pathSteps  = step;
				pathFound = false;
				return;
			}
			cellType = GameBoard.tileAt( probeX, probeY );
			if ( GameBoard.isLinkTile( cellType ) ) {
				// For example, 0x09 has direction 2, and its opposite is 0.
				int oppositeFacing = ( cellType - 0x07 + 2 ) % 4;
				// Moving along a link's direction on layer 0 climbs to layer 1; moving against it
				// on layer 1 drops back to 0; any other approach blocks the trace.
				if ( tileType == 0 && direction == cellType - 0x07 ) {
					tileType = 1;
				}
				else {
					if ( tileType != 1 || direction != oppositeFacing ) {
						pathSteps  = step;
						pathFound = false;
						return;
					}
					tileType = 0;
				}
			}
			else if ( tileType == 0 ) {
				// On layer 0, a layer-1 cell or 0x0b blocks.
				if ( GameBoard.isVerticalTile( cellType ) == 1 || cellType == 0x0b ) {
					pathSteps  = step;
					pathFound = false;
					return;
				}
			}
			byte tileValue = GameBoard.valueAt( probeX, probeY );
			if ( tileValue == 0x00 || tileValue == 0x13 ) {
				continue;
			}
			// Only a non-empty cell on the same layer ends the trace; a cell on the other layer is
			// passed under or over.
			if ( tileType == GameBoard.isVerticalTile( cellType ) ) {
				if ( canEnter( tileValue ) ) {
					pathSteps  = step + 1;
					pathFound = true;
					return;
				}
				else {
					pathSteps  = step;
					pathFound = false;
					return;
				}
			}
		}
		// Running out of reach fails with the full length.
		pathSteps  = pathLength;
		pathFound = false;
	}

	/**
	 * Cell bounds are inclusive, so x=20 with width 16 touches columns 1 and 2; a cell-aligned
	 * rectangle also touches the next column and row.
	 */
	public static void invalidateRegion( int x, int y, int width, int height ) {
		int firstCol = x / 16;
		int lastCol  = ( x + width ) / 16;
		int firstRow = y / 16;
		int lastRow  = ( y + height ) / 16;
		for ( int row = firstRow; row <= lastRow; row++ ) {
			for ( int col = firstCol; col <= lastCol; col++ ) {
				GameBoard.revealCell( col, row, 0 );
			}
		}
	}

	public static void refreshSprite() {
		// The cell above is included because the sprite is drawn raised by displayHeight+2.
		invalidateRegion( spriteX, spriteY - 16, 16, 16 );
		invalidateRegion( spriteX, spriteY, 16, 16 );
		drawPlayer( GameScreen.offscreenGraphics );
	}

	public static void update() {
		boolean ready = false;
		invalidateRegion( spriteX, spriteY, 16, 16 );
		if ( shakeSoundPending ) {
			engine.playSound( 7, false );
			shakeSoundPending = false;
		}
		// ease the drawn height towards the height of the current cell
		if ( targetHeight > displayHeight ) {
			// Moves by 2 px per tick and clamps, e.g. 0 toward 5 goes 2, 4, 5.
			displayHeight += 2;
			if ( displayHeight > targetHeight ) {
				displayHeight = targetHeight;
			}
		}
		else if ( targetHeight < displayHeight ) {
			displayHeight -= 2;
			if ( displayHeight < targetHeight ) {
				displayHeight = targetHeight;
			}
		}
		// An action takes priority over a step; input is read only when neither is running.
		if ( busy ) {
			updateMotion();
		}
		else if ( moveTimer >= 0 ) {
			ready = advanceMove();
		}
		else {
			ready = true;
		}
		if ( ready ) {
			if ( GameScreen.demoButtonPressed() ) {
				tracePath( tileX, tileY, facing );
				startMove( pathSteps, pathFound );
			}
			else {
				targetX = tileX;
				targetY = tileY;
				int oldFacing = facing;
				int direction = GameScreen.readDemoInput();
				if ( direction == -1 ) {
					idleCount = 0;
				}
				else if ( direction == facing ) {
					// Pressing the current facing steps only when idleCount is zero or below.
					if ( idleCount <= 0 ) {
						targetX = tileX + DIRECTIONS[ direction ][ 0 ];
						targetY = tileY + DIRECTIONS[ direction ][ 1 ];
					}
					else {
						idleCount--;
					}
				}
				else {
					// a new direction only turns the player
					facing    = direction;
					idleCount = 0;
				}
				// A step is tried only if facing did not change this tick, so turning costs one
				// tick.
				if ( oldFacing == facing ) {
					byte destValue = GameBoard.valueAt( targetX, targetY );
					// The destination must connect and hold value 0 or 19.
					if ( GameBoard.canConnect( targetX, targetY, tileX, tileY ) && ( destValue == 0 || destValue == 19 ) ) {
						targetHeight = GameBoard.heightAt( targetX, targetY );
						if ( targetX != tileX ) {
							moveTimer = 16;
							moveSpeed = 16;
							speedStep = 4;
						}
						else {
							moveTimer = 16;
							moveSpeed = 16;
							speedStep = 4;
						}
						// Called at once so the step's first frame happens on this tick.
						advanceMove();
					}
				}
			}
			GameScreen.advanceDemo();
		}
	}

	/**
	 * moveLimit is 16 px per traced step. A miss that stopped short adds 8 px and sets reverse,
	 * e.g. steps 1 of reach 3 gives 24 px and sound 4 at the end of the push.
	 */
	public static void startMove( int steps, boolean hit ) {
		switch ( facing ) {
		case 0x00:
		case 0x02:
			moveLimit = steps * 16;
			break;
		case 0x01:
		case 0x03:
			moveLimit = steps * 16;
			break;
		}
		busy     = true;
		pushing     = true;
		pushProgress = 0;
		if ( hit ) {
			// On a hit the slide target is the probed cell holding the matching value.
			targetX      = probeX;
			targetY      = probeY;
			targetHeight = GameBoard.heightAt( targetX, targetY );
			sliding        = true;
			slideProgress = 0;
		}
		if ( !hit ) {
			if ( steps < pathLength ) {
				moveLimit += 8;
				reverse    = true;
			}
			else {
				reverse = false;
			}
		}
	}

	/**
	 * Plays sound 2 and returns true when the piece stands on a marker.
	 */
	public static boolean checkExit() {
		if ( GameBoard.isMarkerAt( tileX, tileY ) ) {
			engine.playSound( 2, false );
			return true;
		}
		return false;
	}

	public static void setProbe( int x, int y, int distance, int direction ) {
		probeX = x + distance * DIRECTIONS[ direction ][ 0 ];
		probeY = y + distance * DIRECTIONS[ direction ][ 1 ];
	}

	/**
	 * Draws the run only while busy. It starts 8 px past the piece's offset and shortens by
	 * slideProgress, so it is taken in as the piece slides. It is raised by displayHeight like the
	 * sprite.
	 */
	public static void drawPlayer( Graphics gfx ) {
		if ( busy ) {
			int remaining = 8;
			int length    = pushProgress;
			if ( sliding ) {
				length = length - slideProgress;
			}
			int destX = tileX * 16 + ( slideProgress + remaining ) * DIRECTIONS[ facing ][ 0 ];
			int destY = tileY * 16 + ( slideProgress + remaining ) * DIRECTIONS[ facing ][ 1 ] - displayHeight;
			drawTileRun( gfx, GameBoard.boardLeft + destX, GameBoard.boardTop + destY, facing, length );
		}
	}

	public static void setScreenOffset( int sx, int sy ) {
		screenBaseX = sx;
		screenBaseY = sy;
	}

	public static void render( Graphics gfx ) {
		// When facing down the run is drawn after the sprite so it overlaps it; otherwise it is
		// drawn before.
		if ( facing != 0x02 ) {
			drawPlayer( gfx );
		}
		// Frame columns: 0 and 1 walk, 2 idle, 3 action.
		int actionFrame;
		if ( busy ) {
			actionFrame = 3;
		}
		else if ( isMoving ) {
			actionFrame = walkFrame;
		}
		else {
			actionFrame = 2;
		}
		if ( tileKind == 4 ) {
			// Kind 4 cycles frames 0..3, each shown for two renders.
			frameIndex = animTick / 2;
			animTick++;
			if ( animTick >= 8 ) {
				animTick = 0;
			}
		}
		else {
			frameIndex = tileKind;
		}
		spriteX    = screenBaseX;
		spriteY    = screenBaseY - displayHeight - 2;
		// The lift applies to one render only; triggerShake must set shaking again.
		if ( shaking ) {
			spriteY -= shakeAmount / 100;
			shaking = false;
		}
		GameCanvasBase.drawFrame( gfx, spriteX + GameBoard.boardLeft, spriteY + GameBoard.boardTop, 4, 4, facing, actionFrame, frameImages[ frameIndex ] );
		if ( facing == 0x02 ) {
			drawPlayer( gfx );
		}
	}

	/**
	 * Full 16-px segments are drawn while another whole one still fits, then the clipped
	 * remainder. E.g. drawAmount 40 draws two segments, leaving covered 32 and gap 8, so an 8-px
	 * slice remains.
	 */
	public static void drawTileRun( Graphics gfx, int startX, int startY, int facingDir, int drawAmount ) {
		int covered   = 0;
		int strideLen = 16;
		int curX      = startX;
		int curY      = startY;
		// 0 for vertical facings and 1 for horizontal ones.
		int stripFrame = facingDir % 2;
		for ( ; covered + strideLen < drawAmount; covered += strideLen ) {
			GameCanvasBase.drawFrame( gfx, curX, curY, 1, 6, 0x00, stripFrame, GameScreen.chainImage );
			curX = curX + DIRECTIONS[ facingDir ][ 0 ] * strideLen;
			curY = curY + DIRECTIONS[ facingDir ][ 1 ] * strideLen;
		}
		int gap    = strideLen - ( drawAmount - covered );
		int leadX  = curX;
		int leadY  = curY;
		int trailX = curX - DIRECTIONS[ facingDir ][ 0 ] * gap;
		int trailY = curY - DIRECTIONS[ facingDir ][ 1 ] * gap;
		switch ( facingDir ) {
		case 0x00:
			gfx.setClip( leadX, leadY + gap, strideLen, strideLen - gap );
			clipX = leadX;
			clipY = leadY + gap;
			break;
		case 0x01:
			gfx.setClip( leadX, leadY, strideLen - gap, strideLen );
			clipX = leadX;
			clipY = leadY;
			break;
		case 0x02: {
			// When facing down, the clip's bottom is held at y 115.
			if ( leadY + strideLen - gap >= 115 ) {
				gap = strideLen - ( 115 - leadY );
			}
			gfx.setClip( leadX, leadY, strideLen, strideLen - gap );
			clipX = leadX;
			clipY = leadY;
			break;
		}
		case 0x03:
			gfx.setClip( leadX + gap, leadY, strideLen - gap, strideLen );
			clipX = leadX + gap;
			clipY = leadY;
			break;
		}
		// Shifting y by (facingDir+2)*16 places a different 16-px band of the image inside the
		// clip for each direction; the clip stays set on gfx.
		gfx.drawImage( GameScreen.chainImage, trailX, trailY - ( facingDir + 2 ) * strideLen, Graphics.LEFT | Graphics.TOP );
		clipX = trailX;
		clipY = trailY;
	}

	public static void resetShake( int remaining, int holdMs, int dropTickMs ) {
		// Starts at 1600 above row 3 or 3200 otherwise, with speed -125, after the division by 4.
		if ( tileY < 3 ) {
			shakeAmount = 6400;
			shakeSpeed  = -500;
		}
		else {
			shakeAmount = 12800;
			shakeSpeed  = -500;
		}
		shakeAmount = shakeAmount / 4;
		shakeSpeed  = shakeSpeed / 4;
	}

	/**
	 * Each call adds speed to amount, then makes speed 150 more negative. Below zero, amount
	 * resets to 0 and speed flips to 35% upward, e.g. -400 becomes 140. The pending flag makes
	 * update play sound 7 on the next tick after every call.
	 */
	public static void triggerShake( int shakeMs ) {
		shakeSoundPending = true;
		shakeAmount = shakeAmount + shakeSpeed;
		shakeSpeed  = shakeSpeed - 150;
		if ( shakeAmount < 0 ) {
			engine.playSound( 7, false );
			shakeAmount = 0;
			shakeSpeed  = -( 35 * shakeSpeed ) / 100;
		}
		shaking = true;
	}

}
