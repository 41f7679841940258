/*
 * Moves one piece around an 8x8 board of 22-pixel cells, keeping all of its state in static
 * fields. update is the per-tick driver. It eases currentLevel toward targetLevel, then runs one
 * of three things: animate while a strip move is active, advance while a one-cell step is in
 * progress, or input handling when the piece is free. On fire, checkPath fills stepIndex, pushable
 * and nextCol/nextRow, and beginMove turns them into an extend, slide or retract animation. render
 * and drawStrip draw the piece each frame, and drawStrip leaves clipX/clipY for animate to mark
 * cells for redraw. setGame must run first, because animate and update call game.playSound.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker {

    static MainCanvas game = null;

    // Animation frames and state
    private static Image[] frames;
    /**
     * Turn delay set to 1 on a direction change. The next poll in that same direction spends it
     * instead of stepping.
     */
    private static int idleCount;
    public static int curCol, curRow;
    public static int targetCol, targetRow;
    /**
     * -1 means no step is in progress. Otherwise it counts down by moveSpeed in advance.
     */
    private static int moveTimer;
    private static boolean reversed;
    private static int maxSteps;
    /**
     * Pixel length the strip must reach. progress grows toward it by 5 per tick and then shrinks
     * below zero.
     */
    private static int targetDist;
    private static int progress;
    private static int slideOffset;
    private static boolean isMoving;
    private static boolean isPending;
    private static boolean isSliding;
    public static int direction;
    private static int pendingX, pendingY;
    private static int animTick;
    private static int frameIndex;
    private static int moveDuration;
    private static int moveSpeed;
    private static int baseX, baseY;
    /**
     * Vertical lift in pixels taken from Board.widthAt. currentLevel follows targetLevel by 2 per
     * update.
     */
    private static int targetLevel;
    private static int currentLevel;

    // Walking state
    private static boolean isWalking = false;
    public static int walkFrame = 0;
    public static boolean needsRedraw = false;
    /**
     * Written by setNextCell. After checkPath it holds the last cell examined, which beginMove
     * uses as the slide target.
     */
    private static int nextCol = 0;
    private static int nextRow = 0;
    private static boolean shakeActive = false;
    private static boolean bumpPending = false;

    // Direction deltas: up, right, down, left
    public static final int[][] DIRS = new int[][]{
        {0, -1},
        {1, 0},
        {0, 1},
        {-1, 0}
    };

    // Screen position & clip region
    public static int screenX = 0;
    public static int screenY = 0;
    public static int clipX = 0;
    public static int clipY = 0;

    // Jump/shake state
    public static int shakeAmp;
    public static int shakeVel;
    /**
     * Outputs of checkPath. stepIndex is how many cells the strip reaches, and pushable is true
     * when the last of them holds a piece to slide onto.
     */
    public static boolean pushable;
    public static int tileType;
    private static int stepIndex;

    public static void setGame(MainCanvas canvas) {
        game = canvas;
        frames = MainCanvas.buttonImages;
        maxSteps = 3;
        direction = 1;
        // -1 keeps update from calling advance until a real step is set up.
        moveTimer = -1;
        isMoving = false;
        isPending = false;
        isSliding = false;
        pendingX = 0;
        pendingY = 0;
        animTick = 0;
        moveDuration = 16;
    }

    public static void startLevel() {
        curCol = 0;
        curRow = 0;

        // Find player start position on board
        for (int col = 0; col < 8; col++) {
            for (int row = 0; row < 8; row++) {
                byte cell = Board.valueAt(col, row);
                // Board values 20..23 mark the start, so tileType is 0..3. If several match, the
                // last one in the column-major scan wins.
                if (cell >= 20 && cell <= 23) {
                    curCol = col;
                    curRow = row;
                    tileType = cell - 20;
                }
            }
        }

        Board.clearEffects();
        targetCol = curCol;
        targetRow = curRow;
        // initShake picks its amplitude from curRow, so it must run after the scan has set curRow.
        initShake(25, curCol * 22, curRow * 22);

        // Initial direction based on column position
        if (curCol < 4) {
            // Columns 0..3 face right (1), and columns 4..7 face left (3).
            direction = 1;
        } else {
            direction = 3;
        }

        maxSteps = Board.sizeClass();
        isMoving = false;
        isPending = false;
        isSliding = false;
        idleCount = 0;
        targetLevel = currentLevel = Board.widthAt(curCol, curRow);
        setBasePos(curCol * 22, curRow * 22);
    }

    /**
     * step is the pixel offset toward a neighbouring target. Example: cur (2,3), target (3,3),
     * step 8 gives base (52,66).
     */
    public static void interpolatePos(int step) {
        setBasePos(
            curCol * 22 + (targetCol - curCol) * step,
            curRow * 22 + (targetRow - curRow) * step
        );
    }

    /**
     * With moveTimer 22 and speed 4, the calls leave 18, 14, 10, 6, 2 and then -2, so the sixth
     * call lands on the target and returns true. That lets update accept input in the same tick.
     */
    public static boolean advance() {
        moveTimer -= moveSpeed;
        if (moveTimer <= 0) {
            curCol = targetCol;
            curRow = targetRow;
            moveTimer = -1;
            setBasePos(curCol * 22, curRow * 22);
            isWalking = false;
            return true;
        }
        isWalking = true;
        walkFrame = (walkFrame + 1) % 2;
        interpolatePos(moveDuration - moveTimer);
        return false;
    }

    /**
     * Runs in three phases. Pending extends the strip 5 px per tick. Sliding then moves the piece
     * 5 px per tick along it. Otherwise the strip retracts 5 px per tick until progress drops
     * below zero.
     */
    private static void animate() {
        if (isPending) {
            progress += 5;
            if (progress >= targetDist) {
                isPending = false;
                if (isSliding) {
                    // The sound marks how the extension ended: 4 for a push, 3 for a short reach
                    // and 5 for full reach.
                    game.playSound(4, false);
                } else if (reversed) {
                    game.playSound(3, false);
                } else {
                    game.playSound(5, false);
                }
            }
        } else if (isSliding) {
            slideOffset += 5;
            setBasePos(
                curCol * 22 + DIRS[direction][0] * slideOffset,
                curRow * 22 + DIRS[direction][1] * slideOffset
            );
            if (slideOffset >= targetDist) {
                isMoving = false;
                isSliding = false;
                slideOffset = 0;
                curCol = targetCol;
                curRow = targetRow;
                // The landing cell's board value sets the new tileType before that piece is
                // removed from the board.
                tileType = Board.colOf(Board.valueAt(curCol, curRow));
                setBasePos(curCol * 22, curRow * 22);
                Board.removePiece(curCol, curRow);
                if (Board.moveCount < Board.targetCounts[Board.level]) {
                    game.playSound(7, false);
                } else {
                    game.playSound(14, false);
                }
                Board.solve();
            }
        } else {
            progress -= 5;
            if (progress < 0) {
                isMoving = false;
            }
        }
        needsRedraw = true;
        // clipX/clipY are screen coordinates left by drawStrip, so the board offset is subtracted
        // before converting to cells.
        markArea(clipX - Board.offsetX, clipY - Board.offsetY, 22, 22);
    }

    /**
     * 0 and 19 count as empty. Otherwise it returns true when the tile's row matches tileType or
     * either one is 4, and checkPath then reports pushable.
     */
    public static boolean isBlocked(int tile) {
        if (tile == 19 || tile == 0) {
            return false;
        }
        if (Board.rowOf(tile) == tileType || Board.rowOf(tile) == 4 || tileType == 4) {
            return true;
        }
        return false;
    }

    public static void checkPath(int col, int row, int dir) {
        byte state = 0;
        byte cell = Board.cellType(col, row);

        // Double tiles 7..10 pair with directions 0..3. Starting on one sets state 1 only when dir
        // equals cell - 7.
        if (Board.isDoubleTile(cell)) {
            if (cell == 7) {
                state = dir == 0 ? (byte)1 : (byte)0;
            }
            if (cell == 9) {
                state = dir == 2 ? (byte)1 : (byte)0;
            }
            if (cell == 8) {
                state = dir == 1 ? (byte)1 : (byte)0;
            }
            if (cell == 10) {
                state = dir == 3 ? (byte)1 : (byte)0;
            }
        } else {
            state = (byte)Board.isTallType(cell);
        }

        for (int step = 0; step < maxSteps; ++step) {
            setNextCell(col, row, step + 1, dir);
            if (nextCol < 0 || nextRow < 0 || nextCol >= 8 || nextRow >= 8) {
                stepIndex = step;
                pushable = false;
                return;
            }

            byte nextCell = Board.cellType(nextCol, nextRow);
            if (Board.isDoubleTile(nextCell)) {
                // The opposite direction. Example: cell 9 pairs with dir 2, so expected is (2 + 2)
                // % 4 = 0.
                int expected = (nextCell - 7 + 2) % 4;
                // Entering a double tile in its own direction sets state to 1. Leaving requires
                // state 1 and the opposite direction, which resets state to 0, and anything else
                // stops the strip.
                if (state == 0 && dir == nextCell - 7) {
                    state = 1;
                } else {
                    if (state != 1 || dir != expected) {
                        stepIndex = step;
                        pushable = false;
                        return;
                    }
                    state = 0;
                }
            } else if (state == 0 && (Board.isTallType(nextCell) == 1 || nextCell == 11)) {
                stepIndex = step;
                pushable = false;
                return;
            }

            byte value = Board.valueAt(nextCol, nextRow);
            // Empty cells never stop the strip.
            if (value == 0 || value == 19) {
                continue;
            }
            // A piece only matters when its tall type matches the current state. Otherwise the
            // strip passes over it.
            if (state == Board.isTallType(nextCell)) {
                if (isBlocked(value)) {
                    stepIndex = step + 1;
                    pushable = true;
                    return;
                }
                stepIndex = step;
                pushable = false;
                return;
            }
        }

        // The loop ran out with nothing found, so the strip reaches full length.
        stepIndex = maxSteps;
        pushable = false;
    }

    /**
     * Converts a pixel rectangle to an inclusive cell range. Example: x 30, w 22 covers columns
     * 1..2. Java division truncates toward zero, so -5 maps to column 0.
     */
    public static void markArea(int x, int y, int w, int h) {
        int startCol = x / 22;
        int endCol = (x + w) / 22;
        int startRow = y / 22;
        int endRow = (y + h) / 22;
        for (int row = startRow; row <= endRow; ++row) {
            for (int col = startCol; col <= endCol; ++col) {
                Board.markVisible(col, row, 0);
            }
        }
    }

    public static void drawHighlight() {
        // Marks the sprite's 20x23 area, then resets the defaults through setGame.
        markArea(screenX, screenY, 20, 23);
        setGame(MainCanvas.stateTime);
    }

    public static void update() {
        boolean moved = false;

        // Marks the old sprite area before anything moves, so its previous position gets redrawn.
        markArea(screenX, screenY, 20, 23);

        if (bumpPending) {
            game.playSound(6, false);
            bumpPending = false;
        }

        if (targetLevel > currentLevel) {
            // Example: from 0 toward 5, the level goes 2, 4, then 5 after the clamp.
            currentLevel += 2;
            if (currentLevel > targetLevel) {
                currentLevel = targetLevel;
            }
        } else if (targetLevel < currentLevel) {
            currentLevel -= 2;
            if (currentLevel < targetLevel) {
                currentLevel = targetLevel;
            }
        }

        if (isMoving) {
            animate();
        } else if (moveTimer >= 0) {
            moved = advance();
        } else {
            // A free piece reads input in every tick, and so does a step that finished in this
            // tick, which lets walking chain without a pause.
            moved = true;
        }

        if (moved) {
            if (MainCanvas.pollFire()) {
                checkPath(curCol, curRow, direction);
                beginMove(stepIndex, pushable);
            } else {
                targetCol = curCol;
                targetRow = curRow;
                int oldDirection = direction;
                int newDirection = MainCanvas.pollDirection();
                // A new direction only turns the piece. Holding it spends idleCount on the next
                // poll and steps on the one after. Releasing input clears the delay.
                if (newDirection == -1) {
                    idleCount = 0;
                } else if (newDirection == direction) {
                    if (idleCount <= 0) {
                        targetCol = curCol + DIRS[newDirection][0];
                        targetRow = curRow + DIRS[newDirection][1];
                    } else {
                        idleCount--;
                    }
                } else {
                    direction = newDirection;
                    idleCount = 1;
                }
                
                if (oldDirection == direction) {
                    byte cell = Board.valueAt(targetCol, targetRow);
                    // The step needs Board.canMove to allow it and a destination value of 0 or 19.
                    if (Board.canMove(targetCol, targetRow, curCol, curRow) && (cell == 0 || cell == 19)) {
                        targetLevel = Board.widthAt(targetCol, targetRow);
                        if (targetCol != curCol) {
                            moveTimer = 22;
                            moveDuration = 22;
                            moveSpeed = 4;
                        } else {
                            moveTimer = 22;
                            moveDuration = 22;
                            moveSpeed = 4;
                        }
                        // Calling advance here right away makes the first movement frame show in
                        // this tick.
                        advance();
                    }
                }
            }
            
            MainCanvas.advanceDemo();
        }
    }

    public static void beginMove(int steps, boolean pushed) {
        switch (direction) {
            case 0: // up
            case 2: // down
                // Both direction groups use 22 px per reached cell.
                targetDist = steps * 22;
                break;
            case 1: // right
            case 3: // left
                targetDist = steps * 22;
                break;
        }

        isPending = true;
        isMoving = true;
        progress = 0;

        if (pushed) {
            // checkPath left nextCol/nextRow on the found piece, so the slide ends there.
            targetCol = nextCol;
            targetRow = nextRow;
            targetLevel = Board.widthAt(targetCol, targetRow);
            isSliding = true;
            slideOffset = 0;
        }

        if (!pushed) {
            if (steps < maxSteps) {
                // A short reach adds half a cell (11 px). reversed then selects sound 3 at full
                // extension.
                targetDist += 11;
                reversed = true;
            } else {
                reversed = false;
            }
        }
    }

    public static boolean checkGoal() {
        // Plays sound 1 and returns true when Board.isExitAt reports the current cell.
        if (Board.isExitAt(curCol, curRow)) {
            game.playSound(1, false);
            return true;
        }
        return false;
    }

    public static void setNextCell(int col, int row, int distance, int dir) {
        // Example: (3,4) at distance 2 in dir 3 gives (1,4).
        nextCol = col + distance * DIRS[dir][0];
        nextRow = row + distance * DIRS[dir][1];
    }

    public static void drawPiece(Graphics graphics) {
        if (isMoving) {
            // The strip starts half a cell from the cell origin. While sliding, it is shortened by
            // slideOffset so it starts ahead of the piece.
            int offset = 11;
            int stripLength = progress;
            if (isSliding) {
                stripLength -= slideOffset;
            }
            drawStrip(graphics,
                curCol * 22 + (slideOffset + offset) * DIRS[direction][0] + Board.offsetX,
                curRow * 22 + (slideOffset + offset) * DIRS[direction][1] - currentLevel + Board.offsetY,
                direction,
                stripLength
            );
        }
    }

    public static void setBasePos(int x, int y) {
        baseX = x;
        baseY = y;
    }

    public static void render(Graphics graphics) {
        // Facing down, the strip is drawn after the sprite and so covers it. In other directions
        // the sprite is drawn over the strip.
        if (direction != 2) {
            drawPiece(graphics);
        }

        int frame;
        if (isMoving) {
            // Frame 3 is used during a strip move, walkFrame 0/1 while walking and frame 2 at
            // rest.
            frame = 3;
        } else if (isWalking) {
            frame = walkFrame;
        } else {
            frame = 2;
        }

        if (tileType == 4) {
            // Type 4 cycles frameIndex 0..3, changing every second render.
            frameIndex = animTick / 2;
            animTick++;
            if (animTick >= 8) {
                animTick = 0;
            }
        } else {
            frameIndex = tileType;
        }

        int xOffset = 1;
        int yOffset = 0;
        screenX = baseX + xOffset;
        screenY = baseY + yOffset - currentLevel - 2;
        // The shake lift lasts one render only, because shakeActive is cleared here and stepShake
        // sets it again.
        if (shakeActive) {
            screenY -= shakeAmp / 100;
            shakeActive = false;
        }

        GameCanvasBase.drawClipped(graphics, screenX + Board.offsetX, screenY + Board.offsetY, 4, 4, direction, frame, frames[frameIndex]);

        if (direction == 2) {
            drawPiece(graphics);
        }
    }

    public static void drawStrip(Graphics graphics, int x, int y, int dir, int length) {
        int drawn = 0;
        int tile = 22;
        int px = x;
        int py = y;
        // 0 for vertical and 1 for horizontal directions, passed to drawClipped.
        int flip = dir % 2;

        // Draws whole tiles while more than a tile remains. Example: length 55 draws tiles at 0
        // and 22, leaving 11 px for the clipped tail.
        while (drawn + tile < length) {
            GameCanvasBase.drawClipped(graphics, px, py, 1, 6, 0, flip, MainCanvas.demoImage);
            px += DIRS[dir][0] * tile;
            py += DIRS[dir][1] * tile;
            drawn += tile;
        }

        // Example: length 55 gives rest 22 - 11 = 11. With length 44, rest is 0 and the tail is a
        // full tile.
        int rest = tile - (length - drawn);
        int edgeX = px;
        int edgeY = py;
        // Shifting the image back by rest lines its far edge up with the strip's end, and the clip
        // shows only the 22 - rest px inside.
        int imgX = px - DIRS[dir][0] * rest;
        int imgY = py - DIRS[dir][1] * rest;

        switch (dir) {
            case 0:
                graphics.setClip(edgeX, edgeY + rest, tile, tile - rest);
                clipX = edgeX;
                clipY = edgeY + rest;
                break;
            case 1:
                graphics.setClip(edgeX, edgeY, tile - rest, tile);
                clipX = edgeX;
                clipY = edgeY;
                break;
            case 2:
                if (edgeY + tile - rest >= 192) {
                    // Downward clips stop at pixel row 192, so rest is recomputed to give a height
                    // of 192 - edgeY.
                    rest = tile - (192 - edgeY);
                }
                graphics.setClip(edgeX, edgeY, tile, tile - rest);
                clipX = edgeX;
                clipY = edgeY;
                break;
            case 3:
                graphics.setClip(edgeX + rest, edgeY, tile - rest, tile);
                clipX = edgeX + rest;
                clipY = edgeY;
                break;
        }

        // The vertical offset (dir + 2) * tile picks the image section for this direction. The
        // anchor 16 | 4 is TOP | LEFT.
        graphics.drawImage(MainCanvas.demoImage, imgX, imgY - (dir + 2) * tile, 16 | 4);
        // The image origin set here is what animate later reads.
        clipX = imgX;
        clipY = imgY;
    }

    public static void initShake(int col, int row, int level) {
        // Rows 0..2 start at 88 px of lift and lower rows at 176 px, both rising at -500.
        if (curRow < 3) {
            shakeAmp = 8800;
            shakeVel = -500;
        } else {
            shakeAmp = 17600;
            shakeVel = -500;
        }
    }

    /**
     * Each call adds velocity and then pulls it down by 350. Example: 8800 and -500 become 8300
     * and -850. It also sets bumpPending, so update plays sound 6 on the next tick.
     */
    public static void stepShake(int step) {
        bumpPending = true;
        shakeAmp += shakeVel;
        shakeVel -= 350;
        if (shakeAmp < 0) {
            game.playSound(6, false);
            shakeAmp = 0;
            // On reaching the ground, the rebound keeps 35% of the speed. Example: -3000 becomes
            // 1050.
            shakeVel = -(35 * shakeVel) / 100;
        }
        shakeActive = true;
    }
}
