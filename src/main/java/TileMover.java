/*
 * Drives the player piece on an 8x8 board and draws the chain it shoots out. update runs once per
 * tick: it eases the vertical lift, advances either a chain shot (updateJump) or a one-tile walk
 * (advanceMove), and once idle reads fire or direction input to start the next action. A shot
 * first calls scanChain, which leaves lastStep, pathFound and the probe cell in shared static
 * fields, and then beginJump, which reads them. paint and paintClipped draw the piece and chain
 * from the same static state, recording clipX/clipY for the next redraw. The shake fields hold a
 * bounce in hundredths of a pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Moves the little player piece and draws the chain system.
 */
public class TileMover {

    private static final int DRAW_PX = 16;
    private static final int JUMP_SPEED = 5;

    /**
     * Current board cell of the piece; targetX/targetY hold the cell it is walking or jumping to,
     * and equal the current cell when idle.
     */
    public static int tileX;
    public static int tileY;
    public static int targetX;
    public static int targetY;

    private static boolean moving = false;
    /**
     * Remaining walk distance in pixels; -1 means no walk is in progress.
     */
    private static int moveTimer;
    public static int frameIndex = 0;
    private static int moveLength;
    private static int moveSpeed;
    private static int turnDelay;
    public static boolean redraw = false;

    /**
     * Vertical pixel raise of the sprite, eased by 2 per tick toward targetLift, which comes from
     * Board.groupAt of the destination cell.
     */
    private static int lift;
    private static int targetLift;

    private static int baseX;
    private static int baseY;

    private static int pixelProgress = 0;
    private static int hopProgress = 0;
    /**
     * Shot phases: busy covers the whole shot, hitting is the chain extending, jumping is the
     * piece sliding along a found path, and busy without either is the chain retracting.
     */
    private static boolean busy = false;
    private static boolean hitting = false;
    private static boolean reverse = false;
    private static boolean jumping = false;
    private static int targetPixel = 0;
    public static int direction;
    private static int stepLimit;
    private static int probeX = 0;
    private static int probeY = 0;
    public static boolean pathFound = false;
    private static int lastStep = 0;
    private static boolean shaking = false;
    private static boolean shakeRequested = false;
    public static int drawX = 0;
    public static int drawY = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static Image[] frames;
    public static int tileKind = 0;
    private static int frameTick = 0;
    private static int drawFrame = 0;
    public static int clipX = 0;
    public static int clipY = 0;

    /**
     * Unit steps indexed by direction: 0 up, 1 right, 2 down, 3 left (screen y grows downward).
     */
    public static final int[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    static GameScreen screen = null;

    public static int shakeAmplitude;
    public static int shakeSpeed;

    public static void setup(GameScreen screen0) {
        screen = screen0;
        frames = GameScreen.buttonImages;
        stepLimit = 3;
        direction = 1;
        moveTimer = -1;
        busy = false;
        hitting = false;
        jumping = false;
        offsetX = offsetY = 0;
        frameTick = 0;
        moveLength = 16;
    }

    /**
     * Scans every cell with x outer and y inner, so if several start cells (ids 20-23) exist the
     * last one scanned wins; with none the piece stays at (0,0) with its previous tileKind.
     */
    public static void startLevel() {
        tileX = 0;
        tileY = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                byte id = Board.cellAt(x, y);
                if (id >= 20 && id <= 23) {
                    tileX = x;
                    tileY = y;
                    tileKind = id - 20;
                }
            }
        }
        Board.clearMarks();
        targetX = tileX;
        targetY = tileY;
        resetShake(25, tileX * 16, tileY * 16);
        // Faces right from the left half of the board and left from the right half.
        if (tileX < 4) {
            direction = 1;
        } else {
            direction = 3;
        }
        stepLimit = Board.levelTier();
        busy = false;
        hitting = false;
        jumping = false;
        turnDelay = 0;
        targetLift = lift = Board.groupAt(tileX, tileY);
        setBase(tileX * 16, tileY * 16);
    }

    /**
     * fraction is pixels travelled; with moveLength 16 a fraction of 16 lands exactly on the
     * target cell.
     */
    public static void placeAtFraction(int fraction) {
        setBase(tileX * 16 + (targetX - tileX) * fraction, tileY * 16 + (targetY - tileY) * fraction);
    }

    /**
     * Walks one tile in moveLength/moveSpeed steps: from 16 at speed 4 the timer goes 12, 8, 4, 0,
     * so the piece sits at 4, 8 and 12 pixels and snaps onto the target on the fourth call,
     * returning true only then.
     */
    public static boolean advanceMove() {
        moveTimer -= moveSpeed;
        if (moveTimer <= 0) {
            tileX = targetX;
            tileY = targetY;
            moveTimer = -1;
            setBase(tileX * 16, tileY * 16);
            moving = false;
            return true;
        }
        moving = true;
        frameIndex = (frameIndex + 1) % 2;
        placeAtFraction(moveLength - moveTimer);
        return false;
    }

    /**
     * Each call advances the current shot phase by JUMP_SPEED pixels. With targetPixel 32,
     * hopProgress reaches 35 on the seventh call, ending the extension; a found path then slides
     * the piece over seven more calls, otherwise the chain retracts until hopProgress drops below
     * zero.
     */
    private static void updateJump() {
        if (hitting) {
            hopProgress += JUMP_SPEED;
            if (hopProgress >= targetPixel) {
                hitting = false;
                if (jumping) {
                    screen.playSound(-1, false);
                } else if (reverse) {
                    screen.playSound(4, false);
                } else {
                    screen.playSound(-1, false);
                }
            }
        } else if (jumping) {
            pixelProgress += JUMP_SPEED;
            setBase(tileX * 16 + DIRECTIONS[direction][0] * pixelProgress, tileY * 16 + DIRECTIONS[direction][1] * pixelProgress);
            if (pixelProgress >= targetPixel) {
                busy = false;
                jumping = false;
                pixelProgress = 0;
                tileX = targetX;
                tileY = targetY;
                // The piece takes its new kind from the cell it lands on, and that cell is then
                // cleared and counted.
                tileKind = Board.variantOf(Board.cellAt(tileX, tileY));
                setBase(tileX * 16, tileY * 16);
                Board.clearCell(tileX, tileY);
                // Sound 6 marks reaching the level's target clear count.
                if (Board.clearedCount < Board.targetCounts[Board.level]) {
                    screen.playSound(5, false);
                } else {
                    screen.playSound(6, false);
                }
                Board.updateSolved();
            }
        } else {
            hopProgress -= JUMP_SPEED;
            if (hopProgress < 0) {
                busy = false;
            }
        }
        redraw = true;
        // clipX/clipY are screen positions left by paintClipped, so the board offset is removed
        // before converting to cells.
        markDirty(clipX - Board.offsetX, clipY - Board.offsetY, 16, 16);
    }

    /**
     * Floor ids 0 and 19 are never passable; otherwise the tile's group must match tileKind, and
     * group 4 on either side matches anything.
     */
    public static boolean canPassTile(int type) {
        if (type == 19 || type == 0) {
            return false;
        }
        if (Board.groupOf(type) == tileKind || Board.groupOf(type) == 4 || tileKind == 4) {
            return true;
        }
        return false;
    }

    /**
     * Walks up to stepLimit cells from (x,y) in dir and reports through lastStep, pathFound and
     * probeX/probeY. golden tracks whether the chain is currently inside a connector; link ids
     * 7-10 each open toward direction id-7 and close from the opposite side.
     */
    public static void scanChain(int x, int y, int dir) {
        int golden = 0;
        byte id = Board.tileAt(x, y);
        if (Board.isLinkType(id)) {
            // On a link tile the start counts as inside only when dir equals id-7, e.g. id 9 with
            // dir 2.
            if (id == 7) {
                if (dir == 0) {
                    golden = 1;
                } else {
                    golden = 0;
                }
            }
            if (id == 9) {
                if (dir == 2) {
                    golden = 1;
                } else {
                    golden = 0;
                }
            }
            if (id == 8) {
                if (dir == 1) {
                    golden = 1;
                } else {
                    golden = 0;
                }
            }
            if (id == 10) {
                if (dir == 3) {
                    golden = 1;
                } else {
                    golden = 0;
                }
            }
        } else {
            golden = Board.isConnector(id);
        }
        // With stepLimit 3 and dir 1 from (2,3) the probes are (3,3), (4,3) and (5,3).
        for (int distance = 0; distance < stepLimit; distance++) {
            setProbe(x, y, distance + 1, dir);
            // Leaving the board stops the scan at the last cell reached.
            if (probeX < 0 || probeY < 0 || probeX >= 8 || probeY >= 8) {
                lastStep = distance;
                pathFound = false;
                return;
            }
            byte forwardId = Board.tileAt(probeX, probeY);
            if (Board.isLinkType(forwardId)) {
                // blocked is the opposite of the link's opening: id 8 opens right (1), so blocked
                // is 3.
                int blocked = (forwardId - 7 + 2) % 4;
                // Entering needs golden 0 and dir equal to id-7; leaving needs golden 1 and dir
                // equal to blocked; any other link in the way ends the scan.
                if (golden != 0 || dir != forwardId - 7) {
                    if (golden == 1 && dir == blocked) {
                        golden = 0;
                    } else {
                        lastStep = distance;
                        pathFound = false;
                        return;
                    }
                } else {
                    golden = 1;
                }
            } else if (golden == 0 && (Board.isConnector(forwardId) == 1 || forwardId == 11)) {
                lastStep = distance;
                pathFound = false;
                return;
            }
            byte floorId = Board.cellAt(probeX, probeY);
            // The first non-empty floor tile whose connector state matches golden ends the scan;
            // lastStep counts cells to it on success, or cells before it on failure.
            if (floorId != 0 && floorId != 19 && golden == Board.isConnector(forwardId)) {
                if (canPassTile(floorId)) {
                    lastStep = distance + 1;
                    pathFound = true;
                    return;
                } else {
                    lastStep = distance;
                    pathFound = false;
                    return;
                }
            }
        }
        // Reaching full length without a target is a miss at maximum reach.
        lastStep = stepLimit;
        pathFound = false;
    }

    /**
     * Converts a pixel rectangle to cells with both ends inclusive: x 20 and width 16 give columns
     * 1 to 2.
     */
    public static void markDirty(int x, int y, int width, int height) {
        int startCol = x / DRAW_PX;
        int endCol = (x + width) / DRAW_PX;
        int startRow = y / DRAW_PX;
        int endRow = (y + height) / DRAW_PX;
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                Board.markLit(col, row, 0);
            }
        }
    }

    public static void refresh() {
        markDirty(drawX, drawY, DRAW_PX, DRAW_PX);
        applyShake(GameScreen.stateTicks);
    }

    /**
     * Marks the sprite's old cells dirty before anything moves so the previous frame is erased.
     */
    public static void update() {
        boolean continueMove = false;
        markDirty(drawX, drawY, DRAW_PX, DRAW_PX);
        if (shakeRequested) {
            screen.playSound(-1, false);
            shakeRequested = false;
        }
        // Lift moves 2 pixels per tick and is clamped so it never passes targetLift.
        if (targetLift > lift) {
            lift += 2;
            if (lift > targetLift) {
                lift = targetLift;
            }
        } else if (targetLift < lift) {
            lift -= 2;
            if (lift < targetLift) {
                lift = targetLift;
            }
        }
        if (busy) {
            updateJump();
        } else if (moveTimer >= 0) {
            continueMove = advanceMove();
        } else {
            // No shot and no walk counts as idle, so input is read this tick.
            continueMove = true;
        }
        // Input is read only when idle or on the tick a walk finishes, so moves chain without a
        // pause.
        if (continueMove) {
            if (GameScreen.isFireHeld()) {
                scanChain(tileX, tileY, direction);
                beginJump(lastStep, pathFound);
            } else {
                targetX = tileX;
                targetY = tileY;
                int oldDirection = direction;
                // A new direction only turns the piece and sets turnDelay 1, so holding it moves
                // on the second tick after the turn; releasing resets the delay.
                int pollDir = GameScreen.pollDirection();
                if (pollDir == -1) {
                    turnDelay = 0;
                } else if (pollDir == direction) {
                    if (turnDelay <= 0) {
                        targetX = tileX + DIRECTIONS[pollDir][0];
                        targetY = tileY + DIRECTIONS[pollDir][1];
                    } else {
                        turnDelay--;
                    }
                } else {
                    direction = pollDir;
                    turnDelay = 1;
                }
                // Walking only happens when the facing did not change this tick, and only onto an
                // empty floor cell (0 or 19) that Board.connects to the current one.
                if (oldDirection == direction) {
                    byte cell = Board.cellAt(targetX, targetY);
                    if (Board.connects(targetX, targetY, tileX, tileY) && (cell == 0 || cell == 19)) {
                        targetLift = Board.groupAt(targetX, targetY);
                        if (targetX != tileX) {
                            moveTimer = 16;
                            moveLength = 16;
                            moveSpeed = 4;
                        } else {
                            moveTimer = 16;
                            moveLength = 16;
                            moveSpeed = 4;
                        }
                        // The first step runs immediately so the piece moves on the same tick the
                        // walk starts.
                        advanceMove();
                    }
                }
            }
            GameScreen.nextDemoCommand();
        }
    }

    /**
     * Expects scanChain to have just run: on a hit its final probe is the landing cell, lastStep
     * cells away, so targetPixel equals the slide distance in pixels.
     */
    public static void beginJump(int distance, boolean hit) {
        switch (direction) {
            case 0:
            case 2:
                targetPixel = distance * DRAW_PX;
                break;
            case 1:
            case 3:
                targetPixel = distance * DRAW_PX;
                break;
            default:
                break;
        }
        busy = true;
        hitting = true;
        hopProgress = 0;
        if (hit) {
            targetX = probeX;
            targetY = probeY;
            targetLift = Board.groupAt(targetX, targetY);
            jumping = true;
            pixelProgress = 0;
        }
        if (!hit) {
            // A miss short of full reach extends 8 extra pixels and sets reverse, so distance 1
            // with stepLimit 3 gives targetPixel 24.
            if (distance < stepLimit) {
                targetPixel += 8;
                reverse = true;
            } else {
                reverse = false;
            }
        }
    }

    public static boolean checkExit() {
        if (Board.isHandAt(tileX, tileY)) {
            screen.playSound(2, false);
            return true;
        }
        return false;
    }

    public static void setProbe(int x, int y, int distance, int dir) {
        probeX = x + distance * DIRECTIONS[dir][0];
        probeY = y + distance * DIRECTIONS[dir][1];
    }

    /**
     * The chain starts 8 pixels ahead of the tile centre line in the facing direction and moves
     * with the sliding piece; drawPixel subtracts pixelProgress so the chain shortens as the piece
     * travels along it.
     */
    public static void paintPlayer(Graphics g) {
        if (busy) {
            int base = 8;
            int drawPixel = hopProgress;
            if (jumping) {
                drawPixel -= pixelProgress;
            }
            paintClipped(g, tileX * 16 + (pixelProgress + base) * DIRECTIONS[direction][0] + Board.offsetX, tileY * 16 + (pixelProgress + base) * DIRECTIONS[direction][1] - lift + Board.offsetY, direction, drawPixel);
        }
    }

    public static void setBase(int x, int y) {
        baseX = x;
        baseY = y;
    }

    /**
     * Facing down, the chain is painted after the piece so it overlaps it; otherwise before.
     */
    public static void paint(Graphics g) {
        if (direction != 2) {
            paintPlayer(g);
        }
        // Frame row: 3 while shooting, 0 or 1 alternating while walking, 2 when idle.
        int drawState = 2;
        if (busy) {
            drawState = 3;
        } else if (moving) {
            drawState = frameIndex;
        }
        // Kind 4 cycles frames 0-3, changing every second paint as frameTick runs 0 to 7.
        if (tileKind == 4) {
            drawFrame = frameTick / 2;
            if (++frameTick >= 8) {
                frameTick = 0;
            }
        } else {
            drawFrame = tileKind;
        }
        int base = 0;
        int push = 0;
        drawX = baseX + base;
        drawY = baseY + push - lift - 2;
        // The shake offset applies for one paint after each applyShake; 6400 hundredths raises the
        // sprite 64 pixels.
        if (shaking) {
            drawY -= shakeAmplitude / 100;
            shaking = false;
        }
        GameRuntime.drawTileFrame(g, drawX + Board.offsetX, drawY + Board.offsetY, 4, 4, direction, drawState, frames[drawFrame]);
        if (direction == 2) {
            paintPlayer(g);
        }
    }

    /**
     * Draws whole 16-pixel segments while another full one fits, then a clipped final segment. For
     * drawPixel 35 two segments are drawn at 0 and 16, remaining is 32, visible becomes 13 and
     * only 3 pixels of the last piece show.
     */
    public static void paintClipped(Graphics g, int x, int y, int dir, int drawPixel) {
        int remaining = 0;
        int size = 16;
        int curX = x;
        int curY = y;
        int type = dir % 2;
        while (remaining + size < drawPixel) {
            GameRuntime.drawTileFrame(g, curX, curY, 1, 6, 0, type, GameScreen.splashImage);
            remaining += size;
            curX += DIRECTIONS[dir][0] * size;
            curY += DIRECTIONS[dir][1] * size;
        }
        int visible = size - (drawPixel - remaining);
        int finalX = curX;
        int finalY = curY;
        // visible here is the hidden part, so the image is pulled back by it and the clip
        // rectangle shows only the exposed end.
        int imageX = finalX - DIRECTIONS[dir][0] * visible;
        int imageY = finalY - DIRECTIONS[dir][1] * visible;
        switch (dir) {
            case 0:
                g.setClip(finalX, finalY + visible, size, size - visible);
                clipX = finalX;
                clipY = finalY + visible;
                break;
            case 1:
                g.setClip(finalX, finalY, size - visible, size);
                clipX = finalX;
                clipY = finalY;
                break;
            case 2:
                // Facing down, the clip is clamped so nothing is drawn at or below y 115.
                if (finalY + size - visible >= 115) {
                    visible = size - (115 - finalY);
                }
                g.setClip(finalX, finalY, size, size - visible);
                clipX = finalX;
                clipY = finalY;
                break;
            case 3:
                g.setClip(finalX + visible, finalY, size - visible, size);
                clipX = finalX + visible;
                clipY = finalY;
                break;
            default:
                break;
        }
        // Anchor 0x10|4 is TOP|LEFT; the image is shifted up by (dir+2)*16 so that row of the
        // strip falls inside the clip.
        g.drawImage(GameScreen.splashImage, imageX, imageY - (dir + 2) * size, 0x10 | 4);
        // These image coordinates are what updateJump passes to markDirty.
        clipX = imageX;
        clipY = imageY;
    }

    /**
     * Starting amplitude depends only on the tile row: 6400 in the top three rows, 12800 below.
     */
    public static void resetShake(int amplitude, int x, int y) {
        if (tileY < 3) {
            shakeAmplitude = 6400;
            shakeSpeed = -500;
        } else {
            shakeAmplitude = 12800;
            shakeSpeed = -500;
        }
    }

    /**
     * Amplitude falls by shakeSpeed each call and the speed grows 350 more negative. On passing
     * zero it bounces back with 35% of the speed reversed: speed -1000 becomes 350. shakeRequested
     * makes the next update play the bounce sound.
     */
    public static void applyShake(int amplitude) {
        shakeRequested = true;
        shakeAmplitude += shakeSpeed;
        shakeSpeed -= 350;
        if (shakeAmplitude < 0) {
            screen.playSound(-1, false);
            shakeAmplitude = 0;
            shakeSpeed = -(35 * shakeSpeed) / 100;
        }
        shaking = true;
    }
}
