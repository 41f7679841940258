/*
 * Holds the 8×8 board as static arrays of floor kinds and tile values, loads both per level from a
 * data chunk, and draws them through a redraw mask. Each tick animate() marks cells in revealed.
 * render() then paints tile images and value sprites for the marked cells plus every marker and
 * the player, and finally hideAll() clears the mask, so tile images are repainted only for cells
 * marked again before the next render. evaluateBoard() floods outward from the player's tile to
 * set deadlocked. The 36-entry collected array is compared with tileCosts to track progress, in
 * four groups of nine.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {

	/**
	 * Shared by all instances; the constructor assigns it through this, and loadImages and
	 * loadFromSource read it.
	 */
	private static GameScreen screen = null;
	/**
	 * Compared with sheetIndex by loadImages; equal values mean cellImages already holds that
	 * sheet.
	 */
	public static int loadedSheet = -1;
	/**
	 * Set to level / 9 by loadLevel, so levels 0–8 use sheet 0 and 9–17 sheet 1.
	 */
	public static int sheetIndex = -1;

	/**
	 * Sprite lift in pixels per floor kind, read by heightOf with tileKinds values 0–11; the
	 * vertical kinds 3 and 4 lift by 6 and the link kinds 7–10 by 2.
	 */
	public static final byte[] heightTable = {
		00, 00, 00, 06,
		06, 00, 00, 02,
		02, 02, 02, 00
	};
        /**
         * Read as four groups of nine by sumRow.
         */
        public static int[] tileCosts = {
                14, 10, 22, 15, 12, 11,
                13, 14, 14, 8, 18, 17,
                18, 11, 12, 17, 10, 16,
                14, 16, 11, 13, 25, 21,
                14, 7, 20, 15, 18, 14,
                11, 22, 17, 19, 17, 12
        };

        /**
         * Selects chainReach's result; set by loadLevel.
         */
        public static int levelNumber = 0;
        /**
         * Counts clearCell calls on cells whose value was not -1; loadLevel resets it.
         */
        public static int matchCount = 0;
	/**
	 * Added to sprite columns in drawSprites only; drawTiles places cell images at x * 16 without
	 * it.
	 */
	public static int boardLeft = 0;
	/**
	 * Pixel offset of row 0; the constructor overwrites this initial 16 with 0.
	 */
	public static int boardTop = 16;
        /**
         * Cycles 0–7 in animate.
         */
        public static int animStep;
        /**
         * 0–3; picks the frame of value-17 sprites and is also advanced once for each such sprite
         * drawn.
         */
        public static int wheelFrame;
	public static Image tileSheet = null, tileImages[];
	public static Image markerImage;
	/**
	 * 0–4; advanced once per marker drawn, so several markers show different frames in the same
	 * pass.
	 */
	public static int markerFrame;

	/**
	 * 0–3, stepped once per four ticks by advanceTick; shifts the wobble pattern in drawSprites.
	 */
	private static int animPhase = 0;
	/**
	 * 0–3; added to a cell's x + y to pick which quarter of the cells may wobble this tick.
	 */
	private static int tickCounter = 0;
        /**
         * The constructor fills it for groups 0–2 only, as scalePercent percent of each group's
         * cost sum.
         */
        public static int targets[] = {1, 1, 1};

	public static int scalePercent = 90;
	/**
	 * One count per tileCosts entry; isComplete needs each to equal its cost, allCollected needs
	 * each to be nonzero.
	 */
	public static byte collected[];

	public static int reserved = 0;
	public static boolean initialized = false;
	/**
	 * Both are indexed [x][y]. tileKinds holds the floor kind 0–11 used for cell images and for
	 * the height, vertical and link tests; tiles holds the value drawn on top: 0 empty, 1–17
	 * sprites, 19 a marker, 20–23 cleared by clearTransient.
	 */
	public static byte[][] tileKinds, tiles;
	// cells to draw this frame
	public static byte[][] revealed = null;
	/**
	 * canMoveAnywhere reads only the visited bit, so the grid is meaningful only after a flood
	 * that ran to completion.
	 */
	public static byte[][] reachable;
	public static boolean deadlocked = false;

	/**
	 * drawSprites sets this true on entry, so its marker branch draws every marker on each call,
	 * whether or not the cell is revealed.
	 */
	public static boolean redraw = true;
        public static int drawnCount = 0;

	/**
	 * Pixel offsets added to every value sprite; markerOffsetX and markerOffsetY do the same for
	 * markers.
	 */
	public static int spriteOffsetX = 1;
	public static int markerOffsetX = 0;
	public static int markerOffsetY = 0;
	public static int spriteOffsetY = 0;

	// dynamic pre-rendered tiles
	public static Image[] cellImages;


	/**
	* The board.
	*/
	public GameBoard(GameScreen screen) {
		// Board state is static, so only the first construction allocates it; later constructions
		// return here without replacing screen.
		if (initialized) {
			return;
		}
		collected = new byte[36];
		this.screen = screen;
		boardLeft = 0;
		boardTop = 0;
		revealed = new byte[8][8];
		reachable = new byte[8][8];
		markerFrame = 0;
		tileKinds = new byte[8][8];
		tiles = new byte[8][8];
		// A failure while loading images is printed and construction goes on, so cellImages may be
		// left null or partly drawn.
		try {
			sheetIndex = 0;
			loadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Group 0's costs sum to 125, so targets[0] = 90 * 125 / 100 = 112 after integer division.
		for (int i = 0; i < 3; i++) {
			targets[i] = (scalePercent *
					sumRow(i, true)) / 100;
		}
		initialized = true;
	}

        // Loads the level's tile sheet and splits it into cell images.
        public void loadImages() {
                // loadedSheet starts at -1, so the first call always loads; later ones only on a
                // sheet change.
                if (loadedSheet != sheetIndex) {
                        // Resource id 77 + sheetIndex, e.g. 78 for levels 9–17.
                        tileSheet = screen.loadImage(77 + sheetIndex);
                        
                        // Created once and reused; a sheet change only repaints the existing 16×16
                        // images.
                        if (cellImages == null) {
                                cellImages = new Image[12];
                        }
                        // pre-render all tiles
                        for (int k = 0; k < 12; k++) {
                                if (cellImages[k] == null) {
                                        cellImages[k] = Image.createImage(16, 16);
                                }

                                Graphics cellGraphics = cellImages[k].getGraphics();
                                // Passing k makes slot k hold the part of the sheet that drawTiles
                                // shows for floor kind k.
                                GameCanvasBase.drawFrame(cellGraphics, 0, 0, 1, 12, 0, k, tileSheet);
                        }
                        // Recorded only after all 12 images are drawn, so an exception midway
                        // leaves the sheet to be loaded again on the next call.
                        loadedSheet = sheetIndex;
                }
        }

        // ------------------------------------------------

	private static boolean canMoveAnywhere() {
                
		// Called only by evaluateBoard after floodReachable returned false, so bit 2 marks every
		// cell the flood reached. Tries all four directions from each such cell with
		// PlayerController.tracePath and stops at the first one that sets pathFound.
		int x, y, direction;
		for (y = 0; y < 8; y++)
			for (x = 0; x < 8; x++) {
				if ((reachable[x][y] & 2) != 0) {
					for (direction = 0; direction < 4; direction++) {
						PlayerController.tracePath(x, y, direction);
						if (PlayerController.pathFound) {
							return true;
						}
					}
				}
			}
		return false;
	}

	/**
	 * Passes repeat until a full pass finds no pending cell, and cells marked later in a pass are
	 * handled in that same pass. A cell becomes pending only while unvisited, so each cell is
	 * processed at most once, giving at most 64 visits. Returns true at the first visited cell
	 * whose value the player can enter or that holds a marker, the player's own tile included.
	 */
	private static boolean floodReachable() {
            
            // Flood fill from the player's tile; bit 1 = pending, bit 2 = visited.
		boolean mapDelta;
		int  x, y;
                
                mapDelta = false;

		for (y = 0; y < 8; y++) {
			for (x = 0; x < 8; x++) {
				// Cleared first so that bits from an earlier evaluation never count.
				reachable[x][y] = 0;
			}
		}
                
                // mark the player's tile as pending.
		reachable[PlayerController.tileX][PlayerController.tileY] |= 1;
		// mapDelta stays true only when a whole pass changed nothing.
		while (mapDelta == false) {
			mapDelta = true;
			for (y = 0; y < 8; y++) {
				for (x = 0; x < 8; x++) {
                                        // pending?
					if ((reachable[x][y] & 1) != 0) {
						mapDelta = false;
						reachable[x][y] &= ~1;
                                                // set visited
						reachable[x][y] |= 2;
                                                // get type of this reachable tile.
						byte value = valueAt(x, y);
						// An early return leaves other cells' bits partly set; evaluateBoard then
						// skips canMoveAnywhere, which is the method that reads them.
						if (PlayerController.canEnter(value) || value == 19) {
                                                        return true;
                                                }
                                                // do for 4 relative side's tiles (up, down, left, right).
						spreadReach(x, y, x, y - 1);
						spreadReach(x, y, x, y + 1);
						spreadReach(x, y, x - 1, y);
						spreadReach(x, y, x + 1, y);
					}
				}
			}
		}
		return false;
	}

	private static void spreadReach(int fromX, int fromY, int toX, int toY) {
                // mark the neighbour pending if it is enterable, empty or a marker, connects and is not yet visited.
                if (toX >= 8 || toY >= 8 || toX < 0 || toY < 0) {
                        return;
                }
		// The bounds test above is needed because valueAt also returns 0 off the board, which this
		// test would treat as an empty, passable cell.
		byte value = valueAt(toX, toY);
		// canConnect gets the neighbour as its source and the visited cell as its target, so the
		// link-direction rules are checked from the neighbour's side.
		if ((PlayerController.canEnter(value) ||
				value == 0 || value == 19) &&
				(canConnect(toX, toY, fromX, fromY)) &&
				((reachable[toX][toY] & 2) == 0)) {
                    // Only the pending bit is set; marking a cell a second time from another side
                    // has the same effect as marking it once.
                    reachable[toX][toY] |= 1;
		}
	}

        // ----------------------------------------------------------------

	public static void evaluateBoard() {
		// The full flood must come before canMoveAnywhere because that method reads the visited
		// bits the flood leaves.
		if (floodReachable()) {
			deadlocked = false;
		} else if (canMoveAnywhere()) {
			deadlocked = false;
		} else {
			deadlocked = true;
		}
	}

	/**
	 * Values 1–4 give 0, 5–8 give 1, 9–12 give 2 and 13–16 give 3; 17 is forced to 4 and 19 to -1.
	 * Value 0 gives 0 because Java truncates -1 / 4 toward zero.
	 */
	public static byte suitOf(int value) {
		if (value == 19) {
			return -1;
		} else if (value == 17) {
			return 4;
		}
		return (byte) ((value - 1) / 4);
	}

	/**
	 * Position within a group of four: value 6 gives (6 - 1) % 4 = 1. Value 0 gives -1, since
	 * Java's % keeps the sign.
	 */
	public static int rankOf(int value) {
		if (value == 17) {
			return 4;
		}
		return (value - 1) % 4;
	}

	/**
	 * Only values 20–23 are emptied; markers and sprites stay.
	 */
	public static void clearTransient() {
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				if (tiles[x][y] >= 20 &&
						tiles[x][y] <= 23) {
					tiles[x][y] = 0;
				}
			}
		}
	}

	/**
	 * The sheet changes every nine levels, so loadImages reloads only when a boundary is crossed,
	 * e.g. going from level 8 to 9. The revealed mask is not touched here.
	 */
	public void loadLevel(int level) {
		levelNumber = level;
		matchCount = 0;
		animStep = 0;
		deadlocked = false;
		sheetIndex = level / 9;
		loadImages();
		loadFromSource(level);
	}

	/**
	 * Paints only the cells marked in revealed, each as cellImages[tileKinds[x][y]] at x * 16, y *
	 * 16 + boardTop; a kind outside 0–11 would throw. drawnCount ends as the number of cells
	 * painted.
	 */
	public static void drawTiles(Graphics gp) {
            
                drawnCount = 0;
                gp.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                int x,y;
                for (x = 0; x < 8; x++) {
                        for (y = 0; y < 8; y++) {
                                if(revealed[x][y] == 1) {
                                        gp.drawImage(cellImages[tileKinds[x][y]], x * 16, y * 16 + boardTop, Graphics.TOP | Graphics.LEFT);
                                        drawnCount ++;
                                }
                        }
                }
        }

	/**
	 * Draws top row first, so sprites on lower rows overlap those above them, and the player is
	 * drawn after the sprites of its row.
	 */
	public static void drawSprites(Graphics gp, int tileKind) {
		int x, y, row = 0, col = 0;
		int dispFrame = 0, dispX = 0;
		byte value, height;
		boolean shift = false;

                redraw = true;
                gp.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);

		for (y = 0; y < 8; y++) {
			row = (y * 16) + boardTop;
			for (x = 0; x < 8; x++) {
				col = x * 16 + boardLeft;
				value = tiles[x][y];
				dispX = 0;
				// Sprites and markers are raised by the floor's height, so a sprite on a kind-3
				// cell is drawn 6 pixels higher.
				height = heightAt(x, y);
				if (value == 19) {
                        // marker
					if (redraw || (revealed[x][y] == 1)) {
                                                // change frame
						markerFrame = (markerFrame + 1) % 5;
						GameCanvasBase.drawFrame(gp, col + markerOffsetX,
								row + markerOffsetY - height - 1, 1, 5,
                                                                0, markerFrame, markerImage);
						// The clip is restored to the full screen after each drawFrame call, as
						// the player drawing below also does, so later images are not cut off.
						gp.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
						dispFrame++;
					}
				} else if ((revealed[x][y] == 1) &&
						((value > 0) && (value < 18))) {
					shift = shouldAnimate(value, x, y);
					if (shift) {
                                            // wobble offset: -1, 0, 1, 0
						dispX = (animPhase + x + y) % 4;
						if (dispX > 2) {
                                                    dispX = (4 - dispX);
						}
						dispX--;
					}
					int i, j;
					// For 17 the sprite index is i + 4 * i = 5 * wheelFrame, so 0, 5, 10 or 15.
					// For 1–16 it works out to value - 1: value 6 gives i 1, j 1, index 5.
					if (value == 17) {
                                                j = i = wheelFrame;
                                                wheelFrame = (wheelFrame + 1) % 4;
					} else {
                                                i = (value - 1) % 4;
                                                j = (value - 1 - i) / 4;
					}
					gp.drawImage(tileImages[i + 4 * j], spriteOffsetX + col + dispX,
                                        spriteOffsetY + row - height, Graphics.TOP | Graphics.LEFT);
                                        dispFrame++;
				}
			}

                        // draw the player on its row
                        try {
                            // When the player's target cell is on the board and holds a marker,
                            // the player is drawn after the target's row instead of its current
                            // row, so it layers with that row. Any exception from this block is
                            // caught and ignored, and the remaining rows still draw.
                            if( PlayerController.targetY >= 0 && PlayerController.targetY < 8 && PlayerController.targetX >= 0 && PlayerController.targetX < 8
                            && tiles[PlayerController.targetX][PlayerController.targetY] == 19) {
                                if( y == PlayerController.targetY) {
                                    PlayerController.render(gp);
                                }
                                gp.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                            } else {
                                if (y == PlayerController.tileY) {
                                    PlayerController.render(gp);
                                }
                                gp.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                            }
                        } catch (Exception ex) {}
		}
	}

	/**
	 * Order matters: tiles go first, sprites over them, and then hideAll empties the mask, so the
	 * next frame repaints only the cells marked again by animate, clearCell or revealCell.
	 */
	public static void render(Graphics graphics, int tileKind) {
		drawTiles(graphics);
		drawSprites(graphics, tileKind);
                hideAll();
	}

	/**
	 * Off the board reads as kind 0, which is neither vertical nor a link and has height 0.
	 */
	public static byte tileAt(int x, int y) {
		if ((x >= 8) || (x < 0) || (y < 0) || (y >= 8)) {
			return 0;
		}
		return tileKinds[x][y];
	}

	/**
	 * Kinds 3 and 4 count as vertical; the byte 1 or 0 lets canConnect compare two results
	 * directly.
	 */
	public static byte isVerticalTile(byte i) {
		if ((i == 3) || (i == 4)) {
			return 1;
		}
		return 0;
	}

	/**
	 * value must be 0–11, the length of heightTable.
	 */
	public static byte heightOf(byte value) {
		return heightTable[value];
	}

	public static byte isVerticalAt(int x, int y) {
		if ((x >= 8) || (x < 0) || (y < 0) || (y >= 8)) {
			return 0;
		}
		return isVerticalTile(tileAt(x, y));
	}

	public static byte heightAt(int x, int y) {
		if ((x >= 8) || (x < 0) || (y < 0) || (y >= 8)) {
			return 0;
		}
		return heightOf(tileAt(x, y));
	}

	/**
	 * direction encodes where the target lies from the source: 0 below, 1 left, 2 above, 3 right.
	 * A source off the board or of kind 5, 6 or 11 never connects. Between a link and a vertical
	 * cell, the link's kind fixes the one side that is open. Any other pair connects exactly when
	 * both cells are vertical or both are not.
	 */
	public static boolean canConnect(int fromX, int fromY, int toX, int toY) {
		byte toVal, fromVal, toVert, fromVert;
		int  direction = 0;
		toVal = tileAt(toX, toY);
		fromVal = tileAt(fromX, fromY);
		toVert = isVerticalAt(toX, toY);
		fromVert = isVerticalAt(fromX, fromY);

                // to tile position relative to from.
		if (toX < fromX) {
                        direction = 1;
                } else if (toX > fromX) {
                        direction = 3;
                } else if (toY < fromY) {
                        direction = 2;
                } else {
                        direction = 0;
                }
                // The same cell would get direction 0 above, so it is rejected before the
                // direction is used.
                if ((fromX  == toX) && (fromY == toY)) {
                    return false;
                } else if ((fromX >= 8) || (fromX < 0) || (fromY < 0) || (fromY >= 8)) {
                    return false;
		} else if ((fromVal == 5) || (fromVal == 6)) {
                    return false;
		} else if (fromVal == 11) {
			return false;
		} else if ((toVert == 1) && isLinkAt(fromX, fromY)) {
			// link tile at the source
			if (((fromVal - 7 + 2) % 4) == direction) {
				return true;
			}
			return false;
		} else if ((fromVert == 1) && isLinkAt(toX, toY)) {
			// link tile at the target
			if ((toVal - 7) == direction) {
				return true;
			}
			return false;
		}
		if ((toVert == fromVert)) {
                    return true;
                }
		return false;
	}

	/**
	 * Off the board returns 0, the same as an empty cell.
	 */
	public static byte valueAt(int x, int y) {
		if ((x >= 8) || (x < 0) || (y < 0) || (y >= 8)) {
                    return 0;
                }
		return tiles[x][y];
	}

	/**
	 * x and y must be on the board, since there is no bounds check here. The left neighbour is
	 * marked for redraw along with the cell, together with any vertical cells revealCell chains
	 * to.
	 */
	public static void clearCell(int x, int y) {
		if (tiles[x][y] != -1) {
                    matchCount++;
                }
		tiles[x][y] = 0;
		if (x > 0) {
                    revealCell(x - 1, y, 0);
                }
		revealCell(x, y, 0);
	}

	public static boolean isMarkerAt(int x, int y) {
		if ((x >= 8) || (x < 0) ||
				(y < 0) || (y >= 8)) {
			return false;
		} else if (tiles[x][y] == 19) {
			return true;
		}
		return false;
	}

	/**
	 * Kinds 7–10; canConnect uses kind - 7 as the link's direction code.
	 */
	public static boolean isLinkTile(int link) {
		if ((link == 7) || (link == 9) ||
				(link == 8) || (link == 10)) {
			return true;
		}
                return false;
	}

	public static boolean isLinkAt(int x, int y) {
		if ((x >= 8) || (x < 0) || (y < 0) || (y >= 8)) {
			return false;
		}
		return isLinkTile(tileKinds[x][y]);
	}

	/**
	 * Reads the chunk for level, then splits GameCanvasBase.dataBuffer into two 64-byte row-major
	 * grids.
	 */
	public void loadFromSource(int level) {
                screen.readPakChunk(0, level);

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				// first 64 bytes: tile kinds
				tileKinds[x][y] = GameCanvasBase.dataBuffer[x + (y * 8)];
				// next 64 bytes: tile values
				tiles[x][y] = GameCanvasBase.dataBuffer[x + (y * 8) + 64];
			}
		}
	}

	/**
	 * Takes an index 0–35 into tileCosts, whatever the parameter name says; sumRow passes group *
	 * 9 + offset.
	 */
	public static int costOf(int level) {
		return tileCosts[level];
	}

	public static boolean isComplete() {
		for (int i = 0; i < 36; i++) {
			if (collected[i] != tileCosts[i]) {
				return false;
			}
		}
		return true;
	}

	public static void clearCollected() {
		for (int i = 0; i < 36; i++) {
			collected[i] = 0;
		}
	}

	/**
	 * Sum of all 36 entries, i.e. the four sumRow cost groups together.
	 */
	public static int totalCost() {
		int cost = 0;
		for (int i = 0; i < 36; i++) {
			cost += tileCosts[i];
		}
		return cost;
	}

	public static int collectedSum() {
		int num = 0;
		for (int i = 0; i < 36; i++) {
			num += collected[i];
		}
		return num;
	}

	/**
	 * Unlike isComplete, this only requires every count to be nonzero.
	 */
	public static boolean allCollected() {
		for (int i = 0; i < 36; i++) {
			if (collected[i] == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Levels 0–8 give 2, 9–17 give 3, 18–26 give 4 and 27–35 give 5; any other level, 36 and above
	 * included, falls back to 2.
	 */
	public static int chainReach() {
		if (levelNumber < 9) {
			return 2;
		} else if (levelNumber < 18) {
			return 3;
		} else if (levelNumber < 27) {
			return 4;
		} else if (levelNumber < 36) {
			return 5;
		}
		return 2;
	}

	// Sums the nine entries of one group, costs or collected counts.
	public static int sumRow(int group, boolean cost) {
		int sum = 0;
		// Group g covers indices 9g to 9g + 8, e.g. group 3 sums indices 27–35.
		for (int i = (group * 9);
                        i < ((group + 1) * 9); i++) {
                    if (cost) {
			sum += costOf(i);
                    } else {
                        sum += collected[i];
                    }
		}
		return sum;
	}

	/**
	 * tickCounter cycles 0–3 and animPhase steps once per full cycle, so the wobble pattern
	 * repeats every 16 ticks.
	 */
	private static void advanceTick() {
                tickCounter ++;
                if (tickCounter >= 4) {
                        tickCounter = 0;
                        animPhase = (animPhase + 1);
                        if (animPhase >= 4) {
                                animPhase = 0;
                        }
                }
	}

	private static boolean shouldAnimate(int value, int col, int row) {
                // + binds tighter than &, so this tests (tickCounter + col + row) mod 4 == 3,
                // which picks every fourth diagonal, a different set each tick. Such a sprite
                // wobbles if it is 17, if its suit matches the player's tileKind, or if that
                // tileKind is 4.
                if ((tickCounter + col + row & 3) == 3) {
                        if ((value == 17) ||
                                        (PlayerController.tileKind == suitOf(value)) ||
                                        (PlayerController.tileKind == 4)) {
                                return true;
                        }
                }
                return false;
	}

        public static void animate() {
                int value, x, y;
                advanceTick();
                animStep = (animStep + 1) % 8;
                // animStep 0–7 maps to 0, 0, 1, 1, 2, 2, 3, 3, so the frame changes every second
                // call.
                wheelFrame = animStep / 2;
                for (x = 0; x < 8; x++) {
                        for (y = 0; y < 8; y++) {
                                value = tiles[x][y];
                                if (value == 0) {
                                        continue;
                                }
                                if (value == 19) {
                                        // The cell above gets -1 so its chain only runs upward;
                                        // the marker itself gets 1 so its chain only runs
                                        // downward.
                                        revealCell(x, y - 1, -1);
                                        revealCell(x, y, 1);
                                        continue;
                                } else if (value == 17) {
                                        // Value 17 is marked on every tick because its sprite
                                        // frame changes every time it is drawn.
                                        revealCell(x, y, 0);
                                        continue;
                                } else if ((value > 0) &&
                                                (value < 18)) {
                                        if ((((tickCounter + x) + y) & 3) ==
                                                        3) {
                                                if ((PlayerController.tileKind ==
                                                                4) ||
                                                                (PlayerController.tileKind
                                                                == ((value - 1) / 4))) {
                                                        // Values 1–16 are marked only on their diagonal tick
                                                        // and when the player's tileKind is 4 or equals
                                                        // their suit; values 18, 20–23 and negatives are
                                                        // never marked.
                                                        revealCell(x, y, 0);
                                                        continue;
                                                } else {
                                                        continue;
                                                }
                                        } else {
                                                continue;
                                        }
                                }
                        }
                }
	}

	/**
	 * direction 0 spreads both ways, -1 only upward and 1 only downward. Each recursive call keeps
	 * its direction, so a chain runs along one column and stops at the edge or at an empty or
	 * non-vertical cell, after at most 8 cells. Example: revealCell(x, 5, 0) with nonempty
	 * vertical cells at rows 6 and 7 marks rows 5, 6 and 7.
	 */
	public static void revealCell(int x, int y, int direction) {
		if (x < 0) {
                    return;
                }
		if (x >= 8) {
                    return;
                }
		if (y < 0) {
                    return;
                }
		if (y >= 8) {
                    return;
                }
		revealed[x][y] = 1;
		if ((direction != 1) &&
				(tiles[x][y] != 0)) {
			// Going up, the current cell must be nonempty and vertical; the cell above is then
			// marked whatever it holds.
			if ((y > 0) && ((tileKinds[x][y] == 3) ||
					(tileKinds[x][y] == 4))) {
				revealCell(x, y - 1, -1);
			}
		}
		if (direction != -1) {
			int below = y + 1;
			if (below < 8) {
				if ((tiles[x][below] != 0) &&
						((tileKinds[x][below] == 3) || (tileKinds[x][below] == 4))) {
					revealCell(x, below, 1);
				}
			}
		}
	}

	/**
	 * Marks every cell so the next render repaints the whole board.
	 */
	public static void revealAll() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				revealed[i][j] = 1;
			}
		}
	}

	public static void hideAll() {
		// revealed is null until the constructor allocates it.
		if (revealed == null) {
                    return;
                }
		for (int i = 0; i < 8; i++) {
                        int j = 0;
			while (j < 8) {
                        revealed[i][j] = 0;
                        j++;
                    }
		}
	}
}
