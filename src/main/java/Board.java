/*
 * Keeps one 8x8 board in static fields and draws it. cellTypes holds each cell's terrain type,
 * which picks its 22-pixel tile image; cellValues holds what sits on the cell: values 1 to 17 are
 * drawn from carImage, 19 (the value isExitAt tests for) as an animated arrow, and 20 to 23 are
 * erased by clearEffects. animate marks the cells that need redrawing in visible, and paint draws
 * the marked tiles, then the pieces row by row with the Walker between rows, and then clears
 * visible, so cells must be marked again before each frame. solve floods outward from the Walker's
 * cell through canMove to set solvable, and a 36-entry progress array is compared with
 * targetCounts in groups of nine.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
  private static MainCanvas owner = null;
  /**
   * Starts at -1 so the first loadImages call always builds the tile images.
   */
  public static int loadedStage = -1;

  public static int stage = -1;

  /**
   * Indexed by cell type 0 to 11, the same range as the images array.
   */
  public static final byte[] typeWidth = {0, 0, 0, 8, 8, 0, 0, 2, 2, 2, 2, 0};

  /**
   * One target per progress slot; sumCells reads them in groups of nine, so group 0 covers indices
   * 0 to 8.
   */
  public static int[] targetCounts = {14, 10, 22, 15, 12, 11, 13, 14, 14, 8, 18, 17, 18, 11, 12, 17, 10, 16, 14, 16, 11, 13, 25, 21, 14, 7, 20, 15, 18, 14, 11, 22, 17, 19, 17, 12};

  public static int level = 0;
  public static int moveCount = 0;

  public static int offsetX = 0;
  public static int offsetY = 16;

  public static int animFrame;

  public static int animStep;

  public static Image tileImage = null;
  public static Image carImage = null;
  public static Image arrowImage;
  public static int arrowFrame;
  private static int tick = 0;
  private static int counter = 0;
  public static int[] sizes = {1, 1, 1};
  /**
   * Percentage applied by the constructor: group 0 targets sum to 125, so sizes[0] = 90 * 125 /
   * 100 = 112.
   */
  public static int scale = 90;
  public static byte[] progress;
  public static int pendingCount = 0;
  public static boolean initialized = false;

  /**
   * Both grids are indexed [column][row].
   */
  public static byte[][] cellTypes;
  public static byte[][] cellValues;
  /**
   * Per-frame redraw marks, 1 meaning the cell is drawn this frame; paint clears them all
   * afterwards.
   */
  public static byte[][] visible = null;
  public static byte[][] flags;
  public static boolean solvable = false;
  public static boolean firstDraw = true;
  public static int drawnCount = 0;

  public static int pieceX = 3;
  public static int pieceY = 2;
  public static int shiftX = 0;
  public static int shiftY = 0;
  public static Image[] images;

  public Board(MainCanvas canvas) {
    // The fields are static, so only the first Board sets them up; later instances keep the first
    // canvas as owner.
    if (initialized) return;
      progress = new byte[36];
      owner = canvas;
      offsetX = 0;
      // On small screens the board starts below the HUD image, so every tile and piece is drawn
      // that many pixels lower.
      if (MainCanvas.smallScreen && MainCanvas.hudImage != null) offsetY = MainCanvas.hudImage.getHeight();
      else offsetY = 0;
      visible = new byte[8][8];
      flags = new byte[8][8];
      arrowFrame = 0;
      cellTypes = new byte[8][8];
      cellValues = new byte[8][8];
    try {
        stage = 0;
        loadImages();
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    for (int i = 0; i < 3; i++) {
      sizes[i] = scale * sumCells(i, true) / 100;
    }
    initialized = true;
  }

  /**
   * Reloads only when stage has changed since the last load; it cuts tile image 6 + stage into
   * twelve 22x22 images, one per cell type, reusing the Image objects made on the first call.
   */
  public void loadImages() {
    if (loadedStage != stage) {
      tileImage = owner.loadImage(6 + stage);
      if (images == null) {
        images = new Image[12];
      }
      for (int i = 0; i < 12; i++) {
        if (images[i] == null) {
          images[i] = Image.createImage(22, 22);
        }
        Graphics g = images[i].getGraphics();
        owner.drawClipped(g, 0, 0, 1, 12, 0, i, tileImage);
      }
      loadedStage = stage;
    }
  }


  /**
   * Tries all four directions from each cell the flood reached (bit 0x2) and stops at the first
   * one where Walker.checkPath leaves Walker.pushable set.
   */
  private static boolean hasPathToExit() {
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        if ((flags[j][i] & 0x2) != 0)
          for (int k = 0; k < 4; k++) {
            Walker.checkPath(j, i, k);
            if (Walker.pushable) {
              return true;
            }
          }
      }
    }
    return false;
  }


  // Bit 0x1 marks cells still to expand, bit 0x2 cells already reached
  private static boolean floodFill() {
    int flag = 0;
    int i;
    for (i = 0; i < 8; i++) {
      for (int k = 0; k < 8; k++) {
        flags[k][i] = 0;
      }
    }
    // Seeds the flood at the Walker's own cell, which is therefore also tested against the stop
    // condition below.
    flags[Walker.curCol][Walker.curRow] = (byte)(flags[Walker.curCol][Walker.curRow] | 0x1);
    // Repeats full sweeps until a sweep finds no pending cell, so cells marked pending during a
    // sweep are expanded later in the same or the next sweep.
    while (flag == 0) {
      flag = 1;
      for (i = 0; i < 8; i++) {
        int j;
        for (j = 0; j < 8; j++) {
          if ((flags[j][i] & 0x1) != 0) {
            flag = 0;
            flags[j][i] = (byte)(flags[j][i] & 0xFFFFFFFE);
            flags[j][i] = (byte)(flags[j][i] | 0x2);
            byte value = valueAt(j, i);
            // Reaching a blocked cell or a value-19 cell ends the search with true.
            if (Walker.isBlocked(value) || value == 19) {
              return true;
            }
            int k = j, m = i - 1;
            if (m >= 0) markFlood(j, i, k, m);

            k = j; m = i + 1;
            if (m < 8) markFlood(j, i, k, m);

            k = j - 1; m = i;
            if (k >= 0) markFlood(j, i, k, m);

            k = j + 1; m = i;
            if (k < 8) markFlood(j, i, k, m);

          }
        }
      }
    }
    return false;
  }

  /**
   * Spreads only into cells that are empty, blocked or value 19; any other piece stops the flood.
   * A cell already reached is never marked pending again, which ends the loop in floodFill.
   */
  private static void markFlood(int fromCol, int fromRow, int toCol, int toRow) {
    byte value = valueAt(toCol, toRow);
    if (!Walker.isBlocked(value) && value != 0 && value != 19) {
      return;
    }

    if (canMove(toCol, toRow, fromCol, fromRow ) &&
      (flags[toCol][toRow] & 0x2) == 0) {
      flags[toCol][toRow] |= 0x1;
    }
  }


  /**
   * solvable ends up true only when the flood meets neither a blocked nor a value-19 cell and no
   * reached cell gives a push path.
   */
  public static void solve() {
    if (floodFill()) {
      solvable = false;
    } else if (hasPathToExit()) {
      solvable = false;
    } else {
      solvable = true;
    }
  }


  /**
   * Values are grouped four to a row: value 6 gives (6 - 1) / 4 = 1, value 17 is put in row 4, and
   * 19 gives -1, which matches no row.
   */
  public static byte rowOf(int type) {
    if (type == 19) return -1;
    if (type == 17) return 4;
    return (byte)((type - 1) / 4);
  }

  public static int colOf(int type) {
    if (type == 17) return 4;
    return (type - 1) % 4;
  }


  /**
   * Values 20 to 23 are cleared to 0; all other cells keep their value.
   */
  public static void clearEffects() {
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        if (cellValues[x][y] >= 20 && cellValues[x][y] <= 23) {
          cellValues[x][y] = 0;
        }
      }
    }
  }

  public void loadStage(int levelIndex) {
    level = levelIndex;
    moveCount = 0;
    animFrame = 0;
    solvable = false;
    // Nine levels share one stage, so levels 0 to 8 use tile image 6 and levels 9 to 17 use tile
    // image 7.
    stage = levelIndex / 9;
        loadImages();
    loadCells(levelIndex);
  }
  public static void paintTiles(Graphics g) {
    drawnCount = 0;
    // Anchor 0x10 | 0x4 is Graphics.TOP | LEFT. Tiles use offsetX = 0, while pieces add offsetX.
    g.setClip(0, 0, owner.frameCount, owner.scrollY);
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        if (visible[x][y] == 1) {
          g.drawImage(images[cellTypes[x][y]], x * 22, y * 22 + offsetY, 0x10 | 0x4);
          drawnCount++;
        }
      }
    }
  }

  public static void paintPieces(Graphics g, int frame) {
    int flag = 0;
    firstDraw = true;
    g.setClip(0, 0, owner.frameCount, owner.scrollY);
    // Rows go top to bottom so that lower rows are drawn over the raised parts of the row above,
    // and the Walker is painted in turn with its own row.
    for (int y = 0; y < 8; y++) {
      int i = y * 22 + offsetY;
      for (int x = 0; x < 8; x++) {
        int j = x * 22 + offsetX;
        byte value = cellValues[x][y];

        int k = 0;
        int m = 0;
        if (isTallAt(x, y) == 1) {
          // Tall cells (types 3 and 4) lift their content 5 pixels.
          m = 5;
        }
        if (value == 19) {
          if (firstDraw || visible[x][y] == 1) {
            // arrowFrame moves on once per value-19 cell drawn, cycling through 5 frames.
            arrowFrame = (arrowFrame + 1) % 5;
            owner.drawClipped(g, j + shiftX, i + shiftY - m - 3, 1, 5, 0, arrowFrame, arrowImage);
            // drawClipped changes the clip, so the board clip is restored after it.
            g.setClip(0, 0, owner.frameCount, owner.scrollY);
            flag++;
          }
        }
        else if (visible[x][y] == 1 && value > 0 && value < 18) {
          if (matchesMode(value, x, y)) {
            // Horizontal bob offset in -2..2, following the tick
            for (k = tick + x + y; k >= 8; k -= 8) ;
            // Folds tick + x + y (mod 8) into a triangle wave: with tick 3 at (2, 1) the sum is 6,
            // which folds to 2 and then gives an offset of 0.
            if (k > 4) k = 8 - k;
            k -= 2;
          }
          int frameRow, frameCol;
          // Value 17 takes its frame from animStep and moves it on once for each such piece drawn.
          // Other values map to their cell in the 4x4 sheet: value 10 gives column 1 and row 2.
          if (value == 17) {
            frameRow = animStep;
            frameCol = animStep;
            animStep = (animStep + 1) % 4;
          } else {
            frameCol = (value - 1) % 4;
            frameRow = (value - 1 - frameCol) / 4;
          }
          owner.drawClipped(g, j + pieceX + k, i + pieceY - m, 4, 4, frameRow, frameCol, carImage);
          flag++;
        }
      }
      try {
        // When the Walker's target cell holds value 19, the Walker is drawn with the target's row
        // instead of its current row.
        if (Walker.targetRow >= 0 && Walker.targetRow < 8 &&
          Walker.targetCol >= 0 && Walker.targetCol < 8 &&
          cellValues[Walker.targetCol][Walker.targetRow] == 19) {
          if (y == Walker.targetRow) {
            Walker.render(g);
          }
          g.setClip(0, 0, owner.frameCount, owner.scrollY);
        } else {
          if (y == Walker.curRow) {
            Walker.render(g);
          }
          g.setClip(0, 0, owner.frameCount, owner.scrollY);
        }
      } catch (Exception ex) {}
    }
  }
  public static void paint(Graphics g, int frame) {
    paintTiles(g);
    paintPieces(g, frame);
    hideAll();
  }
  public static byte cellType(int x, int y) {
    if (x >= 8 || x < 0) {
      return 0;
    }
    if (y < 0 || y >= 8) {
      return 0;
    }
    return cellTypes[x][y];
  }
  public static byte isTallType(byte type) {
    switch (type) {
      case 3:
      case 4:
        return (byte)1;
    }
    return 0;
  }
  /**
   * Reads typeWidth directly, so a type outside 0 to 11 throws.
   */
  public static byte widthOfType(byte type) {
    return typeWidth[type];
  }
  public static byte isTallAt(int x, int y) {
    if (x >= 8 || x < 0) {
      return 0;
    }
    if (y < 0 || y >= 8) {
      return 0;
    }
    return isTallType(cellType(x, y));
  }
  public static byte widthAt(int x, int y) {
    if (x >= 8 || x < 0) {
      return 0;
    }
    if (y < 0 || y >= 8) {
      return 0;
    }
    return widthOfType(cellType(x, y));
  }

  /**
   * Tests stepping from cell b into cell a. dir is 1 for a step to the right, 3 to the left, 2
   * downward and 0 upward. A blocked type (5, 6, 11) or an off-board a fails, and so does a = b.
   */
  public static boolean canMove(int aCol, int aRow, int bCol, int bRow) {
    byte typeB = cellType(bCol, bRow);
    byte typeA = cellType(aCol, aRow);
    byte tallB = isTallAt(bCol, bRow);
    byte tallA = isTallAt(aCol, aRow);
    int dir;
    if (bCol < aCol) dir = 1;
    else if (bCol > aCol) dir = 3;
    else if (bRow < aRow) dir = 2; else {
      dir = 0;
    }
    if (aCol == bCol && aRow == bRow) return false;
    if (aCol >= 8 || aCol < 0) return false;
    if (aRow < 0 || aRow >= 8) return false;
    if (typeA == 5 || typeA == 6) return false;
    if (typeA == 11) return false;
    // Going from a tall cell onto a double tile (types 7 to 10) works in one direction only: type
    // 7 gives (0 + 2) % 4 = 2, so only a downward step is allowed.
    if (tallB == 1 && isDoubleAt(aCol, aRow)) {
      return ((typeA - 7 + 2) % 4 == dir);
    }
    // Leaving a double tile for a tall cell needs dir = type - 7, so type 7 allows only an upward
    // step. Otherwise both cells must have the same height.
    if (tallA == 1 && isDoubleAt(bCol, bRow)) {
      return (typeB - 7 == dir);
    }
    return (tallB == tallA);
  }
  public static byte valueAt(int x, int y) {
    if (x >= 8 || x < 0) {
      return 0;
    }
    if (y < 0 || y >= 8) {
      return 0;
    }
    return cellValues[x][y];
  }
  public static void removePiece(int x, int y) {
    // Removing a cell that holds -1 does not count as a move.
    if (cellValues[x][y] != -1) {
      moveCount++;
    }
    cellValues[x][y] = 0;
    // Direction 0 lets the redraw spread both up and down through neighbouring tall cells.
    markVisible(x, y, 0);
  }
  public static boolean isExitAt(int x, int y) {
    if (x >= 8 || x < 0) {
      return false;
    }
    if (y < 0 || y >= 8) {
      return false;
    }
    if (cellValues[x][y] == 19) {
      return true;
    }
    return false;
  }
  public static boolean isDoubleTile(int type) {
    if (type == 7 || type == 9 || type == 8 || type == 10) {
      return true;
    }
    return false;
  }
  public static boolean isDoubleAt(int x, int y) {
    if (x >= 8 || x < 0) {
      return false;
    }
    if (y < 0 || y >= 8) {
      return false;
    }
    return isDoubleTile(cellTypes[x][y]);
  }

  public void loadCells(int levelIndex) {
    // The loaded chunk holds 64 type bytes and then 64 value bytes, row-major: cell (3, 2) reads
    // bytes 19 and 83.
    owner.loadChunk(18, levelIndex + 18);
    for (int x = 0; x < 8; x++) {

      for (int y = 0; y < 8; y++) {
        cellTypes[x][y] = owner.dataBuffer[x + y * 8];
          cellValues[x][y] = owner.dataBuffer[x + y * 8 + 64];


      }

    }

  }
  public static int targetOf(int type) {
    return targetCounts[type];
  }
  /**
   * Needs every one of the 36 progress slots to equal its target exactly.
   */
  public static boolean isSolved() {
    for (int i = 0; i < 36; i++) {
      if (progress[i] != targetCounts[i]) {
        return false;
      }
    }
    return true;
  }
  public static void resetProgress() {
    for (int i = 0; i < 36; i++) {
      progress[i] = 0;
    }
  }
  public static int targetSum() {
    int sum = 0;
    for (int i = 0; i < 36; i++) {
      sum += targetCounts[i];
    }
    return sum;
  }
  public static int progressSum() {
    int sum = 0;
    for (int i = 0; i < 36; i++) {
      sum += progress[i];
    }
    return sum;
  }

  /**
   * Only requires each slot to be nonzero, not at its target.
   */
  public static boolean allFilled() {
    for (int i = 0; i < 36; i++) {
      if (progress[i] == 0) {
        return false;
      }
    }
    return true;
  }
  /**
   * Level 0 to 8 gives 2, up to 35 gives 5, and any other level, negative or 36 and above, gives
   * 2.
   */
  public static int sizeClass() {
    if (level < 9) return 2;
    if (level < 18) return 3;
    if (level < 27) return 4;
    if (level < 36) return 5;
    return 2;
  }

  /**
   * Sums the nine slots from group * 9, either targets or progress; groups above 3 run past the 36
   * entries and throw.
   */
  public static int sumCells(int group, boolean targets) {
    int sum = 0;
    for (int i = group * 9; i < (group + 1) * 9; i++) {
      if (targets) sum += targetOf(i); else
        sum += progress[i];
    }
    return sum;
  }
  private static void advanceTick() {
    tick++;
    if (tick >= 8) {
      tick = 0;
    }
  }

  private static boolean matchesMode(int type, int x, int y) {
    // Value 17 always matches. Other values match when the Walker's tileType equals their row or
    // is 4, and value 19 gives row -1.
    if (type == 17 || Walker.tileType == rowOf(type) || Walker.tileType == 4) {
      return true;
    }
    return false;
  }

  public static void animate() {
    advanceTick();

    // animFrame cycles 0 to 7, so animStep changes every second frame, from 0 to 3.
    animFrame = (animFrame + 1) % 8;
    animStep = animFrame / 2;
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        byte value = cellValues[x][y];
        if (value != 0) {
          if (value == 19) {
            // A value-19 cell also redraws the cell above it, with direction -1 so the marking
            // spreads only upward from there.
            markVisible(x, y - 1, -1);
            markVisible(x, y, 1);
          }
          else if (value == 17) {
            markVisible(x, y, 0);
          }
          else if (value > 0 && value < 18 &&
            (Walker.tileType == 4 || Walker.tileType == (value - 1) / 4)) {
            markVisible(x, y, 0);
          }
        }
      }
    }
  }

  /**
   * direction -1 spreads only upward, 1 only downward and 0 both ways, so the recursion never
   * turns back. A filled tall cell spreads upward because its content is drawn 5 pixels into the
   * row above, and a filled tall cell below is marked for the same reason.
   */
  public static void markVisible(int x, int y, int direction) {
    if (x < 0) return;
    if (x >= 8) return;
    if (y < 0) return;
    if (y >= 8) return;
    visible[x][y] = 1;
    if (direction != 1 && cellValues[x][y] != 0 && y > 0 &&
      (cellTypes[x][y] == 3 || cellTypes[x][y] == 4)) {
      markVisible(x, y - 1, -1);
    }
    if (direction != -1) {
      int i = y + 1;
      if (i < 8 && cellValues[x][i] != 0 &&
        (cellTypes[x][i] == 3 || cellTypes[x][i] == 4)) {
        markVisible(x,i, 1);
      }
    }
  }


  public static void showAll() {
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        visible[x][y] = 1;
      }
    }
  }

  public static void hideAll() {
    if (visible == null) return;
    for (int x = 0; x < 8; x++) {
      for (int y = 0; y < 8; y++) {
        visible[x][y] = 0;
      }
    }
  }

  /**
   * True when any top-row cell is marked visible or the Walker stands in row 0.
   */
  public static boolean isComplete() {
    for (int x = 0; x < 8; x++) {
      if (visible[x][0] == 1) {
        return true;
      }
    }
    if (Walker.curRow == 0) {
      return true;
    }
    return false;
  }



}
