/*
 * Plays a timed cue script read from a data pack, where each cue is five shorts (type, time,
 * actor, arg1, arg2) and type 99 ends the list. startScript resets the shared state, loads the
 * script through GameRuntime.readShorts and runs a first tick. Each later tick runs the cues now
 * due through runUntil and runCommand, replays the per-actor looped tracks that buildActorScript
 * copies out for type 11 cues, updates the Animator actors and eases the gauge toward its target.
 * render fills four colored lanes whose boundaries come from setLayout, then draws the active
 * actors, scaling cue units of 0-1200 into the panel area. Most state is static, so panels share
 * it; tick, runUntil, runCommand and render each swallow their exceptions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Heads-up display panel driven by a cue script: colored background lanes
 * plus animated image actors.
 */
class HudPanel {
    /* owning game screen */

    GameScreen game = null;
    /* cached images referenced by the HUD panel script */

    public static Image images[] = null;
    /* image resource ids, -1 where no image is loaded */

    public static final short[] imageIds = {
        -1, -1, -1, 84, -1, -1, -1, -1,
        63, 82, 83, 17, 70, 70, 70, 70,
        62, -1, -1, -1, -1, 64, -1
    };
    /* current position in the loaded cue list */
    public static int scriptPos = 0;
    /* decoded command fields for the current cue */
    public static int cmdType, cmdTime, cmdActor;
    public static int cmdArg1, cmdArg2;
    /* frame width and height of each image */
    public static int[] imageSizes = null;
    /* per-lane screen positions for the bars */
    public static int[] laneY = {
        0, 0, 0, 0, 0
    };
    /* rgb colors for each lane */
    public static int[] laneColors = null;
    /* layout parameters for the lane positions */
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    /* elapsed ticks of the running cue script */
    public static int time;
    /* set once the end cue has been reached */
    public static boolean finished;
    /* whether the panel is active */
    public static boolean running = false;
    /* actor pool for animated panel elements */

    public Animator[] actors;

    /* origin and size of the panel area */

    public static int originX;

    public static int originY;

    public static int areaWidth;

    public static int areaHeight;

    /* path tables selectable for actors */

    public static int[][] actionTables = {
        {
            1, 1, 1, 2, 2, 2, 3, 3, 1, 1,
            1, 4, 4, 2, 2, 2, 3, 3
        }, {
            7, 7, 8, 8
        }, {
            2, 2, 3, 3
        }, {
            2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
            4, 1
        }, {
            0, 1, 2
        }, {
            1, 1, 1, 1, 4, 4, 4, 4, 4, 4
        }, {
            6, 6, 6, 6, 6, 6, 4, 4, 4, 4,
            4, 4
        }, {
            4, 4, 4, 4, 1, 1, 1, 4, 4, 4,
            1, 1, 1, 1, 1
        }
    };
    /* actor index used for the focus effect */

    public static int focusActor;
    /* focus offset in percent of actor size */

    public static int focusOffsetX;
    /**
     * Offset of the focus bar from the focus actor's corner, as a percent of its frame width and
     * height.
     */
    public static int focusOffsetY;
    /* focus gauge settings and animation state */

    public static int gaugeTarget;
    /**
     * Amount the gauge moves toward gaugeTarget on each tick.
     */
    public static int gaugeStep;
    /**
     * In cue units; render turns it into a bar length of gauge*120/1200 pixels.
     */
    public static int gauge;
    /* parsed cue list for the panel animation */

    public static short[] script;

    public static int phase;
    /* palette definitions for panel lanes */

    public static final int[] paletteColors = {
        2454711, 3247318, 5678558, 8107486, 407891, 1396579, 2319220, 3438208,
        15116452, 15973286, 16634285, 16769979, 4142933, 5587305, 7164029, 8282510,
        13004734, 14448059, 15499702, 16160453, 2309981, 2643306, 3173753, 3701894,
        13396374, 15822206, 16743539, 16748927, 5832788, 7996236, 9898302, 11604290
    };
    /* creates a panel and initializes animation buffers */

    public HudPanel(GameScreen owner) {
        running = false;
        game = owner;
        time = 0;
        laneColors = new int[4];
        // Room for 300 cues of five shorts each.
        script = new short[1500];
        // Actor loops elsewhere in this class run over exactly these 20 slots.
        actors = new Animator[20];
        for (int i = 0; i < 20; i++)
            actors[i] = new Animator();

        images = new Image[imageIds.length];
        // Width and height pairs sit at 2*i and 2*i+1; render looks them up by an actor's
        // tileIndex.
        imageSizes = new int[2 * imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            images[i] = null;
            imageSizes[i * 2] = 0;
            imageSizes[i * 2 + 1] = 0;
        }

    }

    /* loads a panel image resource by id if not already cached */

    private void loadImage(int idx) {
        short num = imageIds[idx];
        // A cached slot is reused, so repeated start cues for the same image load it only once.
        if (images[idx] == null)
        {
            // A slot with id -1 stays null, and render then skips any actor that shows it.
            if (imageIds[idx] == -1)
                return;
            try {
                int seed = imageIds[idx];
                // Id 70 is shifted by the level set, so at level 20 it loads image 72.
                if (seed == 70) {
                    // image depends on the current level set
                    seed += GameScreen.currentLevel / 9;
                }
                // If loading fails, the exception is dropped and the slot stays null.
                images[idx] = ((GameRuntime)game).loadImage(seed);
            } catch (Exception ignored) {}
        }
    }

    /* sets the lane layout */

    public void setLayout(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // The five lane boundaries step from 78% of width to 78% of height in quarters. With
        // startScript's (0, 100) they come out as 0, 19, 39, 58 and 79, and the clamp below lowers
        // 79 to 77.
        laneY[0] = viewWidth * 78 / 100;
        laneY[1] = 78 * (3 * viewWidth + viewHeight) / 400;
        laneY[2] = 78 * (1 * viewWidth + 1 * viewHeight) / 200;
        laneY[3] = 78 * (1 * viewWidth + 3 * viewHeight) / 400;
        laneY[4] = viewHeight * 78 / 100 + 1;
        for (int i = 0; i < 5; i++) {
            if (laneY[i] < 0)
                laneY[i] = 0;
            // The clamp reads areaHeight, so setArea has to run before setLayout.
            if (laneY[i] > areaHeight - 1)
                laneY[i] = areaHeight - 1;
        }
    }

    /* loads and starts a cue script by type */

    public void startScript(int type) {
        try {

            time = 0;
            finished = false;
            loadPalette(0);
            // Runs before setLayout because the lane clamp depends on areaHeight.
            setArea(0, 50, 128, 78);
            setLayout(0, 100);
            focusActor = 0;
            focusOffsetX = 50;
            focusOffsetY = 50;
            gaugeTarget = 0;
            gaugeStep = 100;
            gauge = 0;
            for (int i = 0; i < 20; i++) {
                actors[i].active = false;
                // Clearing frameData means no looped track from the previous script gets replayed.
                actors[i].frameData = null;
            }

            scriptPos = 0;
            int rand = GameRuntime.random.nextInt();
            if (rand < 0)
                rand = -rand;
            // Types 0 and 3 each pick one of three variants at random: 0 to 2, or 3 to 5.
            if (type == 3 || type == 0)
                type += rand % 3;
            // Read the command script for this type from the data pack.
            ((GameRuntime)game).readShorts(54, type, script);
            phase = 0;
            // The first tick therefore runs only cues stamped below zero, and then leaves time at
            // 0 for the next game tick.
            time = -1;
            running = true;
            try {
                tick();
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }
    /* sets the drawing area for the panel */

    public void setArea(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        areaWidth = width;
        areaHeight = height;
    }
    /* executes the decoded cue command fields */

    public void runCommand() {
        try {
            // Cue types that have no case here do nothing.
            switch (cmdType) {
            case 0: /* 0 */
                // A start cue for image slots 4, 5 or 11 leaves the actor untouched and loads
                // nothing.
                if ((cmdArg1 != 4) &&
                    (cmdArg1 != 5) &&
                    (cmdArg1 != 11))
                {
                    actors[cmdActor].start(cmdArg1);
                    loadImage(cmdArg1);
                }
                break;

            case 1: /* 1 */
                actors[cmdActor].moveTo(cmdArg1, cmdArg2);
                break;

            case 2: /* 2 */
                actors[cmdActor].setTarget(cmdArg1, cmdArg2);
                break;

            case 4: /* 4 */
                actors[cmdActor].setSpeed(cmdArg1);
                break;

            case 5: /* 5 */
                // Unlike type 12, this writes the size pair at the actor's index, not at an image
                // slot.
                imageSizes[2 * cmdActor] = cmdArg1;
                imageSizes[2 * cmdActor + 1] = cmdArg2;
                break;

            case 6: /* 6 */
                // When an actor is in tile mode, arg1 selects image slot 17 onward instead of
                // setting its value.
                if (actors[cmdActor].tileMode) {
                    actors[cmdActor].tileIndex = 17 + cmdArg1;
                } else {
                    actors[cmdActor].setValue(cmdArg1);
                }
                break;

            case 7: /* 7 */
                actors[cmdActor].setAcceleration(cmdArg1, cmdArg2);
                break;

            case 9: /* 9 */
                actors[cmdActor].numFrames = cmdArg1;
                break;

            case 8: /* 8 */
                // set the table to use when processing the actor's actions
                if(cmdArg1 == -1)
                {
                    actors[cmdActor].setPath(null); // clear its path
                } else {
                    actors[cmdActor].setPath(actionTables[cmdArg1]);
                }
                break;

            case 10: /* 10 */
                actors[cmdActor].setVelocity(cmdArg1, cmdArg2);
                break;

            case 12: /* 12 */
                // Frame height is the image height divided by arg2. A zero arg2 or an image that
                // is not loaded throws, and the exception is dropped.
                imageSizes[2 * cmdArg1] = images[cmdArg1].getWidth();
                imageSizes[2 * cmdArg1 + 1] = images[cmdArg1].getHeight() /
                    cmdArg2;
                break;

            case 15: { /* 15 */
                int h = images[actors[cmdActor].tileIndex].getHeight();
                // Image height minus one is converted from pixels into cue units (1200 per
                // areaHeight). For h=21 and areaHeight 78 that is 20*1200/78 = 307, so arg2 1000
                // places the actor at 693.
                int offsetY = cmdArg2 - ((h - 1) * 1200) / areaHeight;
                actors[cmdActor].moveTo(cmdArg1, offsetY);

                break;
            }
            case 16: /* 16 */
                setLayout(cmdArg1, cmdArg2);
                break;

            case 17: { /* 17 */
                // The high byte chooses the lane and the low byte times 18 plus arg2 gives the
                // value. arg1 0x0203 with arg2 5 sets lane 2 to 59.
                int idx = cmdArg1 / 256;
                int col = (cmdArg1 & 0xff) * 18 + cmdArg2;

                laneColors[idx] = col;
                break;
            }
            case 19: /* 19 */
                focusActor = cmdArg1;
                break;

            case 0x14: /* 20 */
                focusOffsetX = cmdArg1;
                focusOffsetY = cmdArg2;
                break;

            case 21: /* 21 */
                gaugeTarget = cmdArg1;
                break;

            case 22: /* 22 */
                gaugeStep = cmdArg1;
                break;

            case 24: /* 24 */
                loadPalette(cmdArg1);
                break;

            case 25: /* 25 */
                actors[cmdActor].flag = true;
                break;

            case 26: /* 26 */
                actors[cmdActor].flagB = true;
                break;
            }
        } catch (Exception ignored) {}
    }
    /* draws the panel bars and visible actors */
    public void render(Graphics g) {
        int amount = 0;
        int drawy, tile_height, tile_width;

        boolean flag = false;
        if(!running)
            return;

        try {

            int baseX = originX;
            int baseY = originY;

            // The clip is fixed at 128x78 whatever setArea has set.
            g.setClip(baseX, baseY, 128, 78);
            for (int idx = 0; idx < 4; idx++) {
                g.setColor(laneColors[idx]);
                // Lane idx is filled from boundary idx down to boundary idx+1, so the four lanes
                // use all five boundaries.
                g.fillRect(0 + baseX, laneY[idx] + baseY, 128,
                           laneY[idx + 1] - laneY[idx]);
            }

            int px = 0;
            int py = 0;
            for (int idx = 0; idx < 20; idx++) {

                // Only actors whose numFrames is 1 (set by cue type 9) are drawn.
                if (!actors[idx].active || actors[idx].numFrames != 1)
                    continue;

                // tileIndex serves as the image slot for both imageSizes and images.
                int tile = 2 * actors[idx].tileIndex;
                tile_width = imageSizes[tile];
                tile_height = imageSizes[tile + 1];

                // scale cue coordinates (0-1200) to screen pixels
                if(actors[idx].flag) {
                    px = actors[idx].currentX;
                    px = px * 120;
                    px /= 1200;
                } else {
                    px = actors[idx].currentX;
                    px = (px * 120) / 1200;
                    px += 4;
                }

                if(actors[idx].flagB) {
                    // The accumulator, in hundredths, is taken off before scaling to 78 pixels.
                    // For example, y 600 with accumulator 0 gives 39.
                    py = actors[idx].currentY;
                    py -= (actors[idx].accumulator/100);
                    py = py * 78 / 1200;
                } else {
                    py = actors[idx].currentY;
                    py -= (actors[idx].accumulator/100);
                    py = (py * 78) / 1200;
                    py += 0;
                }

                if(idx == focusActor)
                {
                    // A bar is drawn only while the gauge is above zero. For example, gauge 600
                    // gives a length of 60 pixels at the percent offset into the actor's frame.
                    if(gauge > 0)
                    {
                        int ox = (focusOffsetX * imageSizes[tile]) / 100;
                        int oy = (focusOffsetY * imageSizes[tile + 1]) / 100;
                        ox += px;
                        oy += py;
                        int length = (gauge * 120) / 1200;
                        TileMover.paintClipped(g, originX + ox - 4, originY + oy - 4, 1, length);
                        flag = false;
                    } else {
                        // A gauge of zero or below is pinned to zero.
                        gauge = 0;
                    }
                }
                // The focus bar above is still drawn for an actor whose image is not loaded.
                if(images[actors[idx].tileIndex] == null)
                    continue;
                // A known frame size means one frame row is shown. The clip keeps a band h pixels
                // tall, and the image is drawn value*tile_height pixels higher, so value 2 with
                // height 10 shows rows 20 to 29.
                if (tile_width != 0) {

                    int x = actors[idx].currentX;
                    if (x + originX < 0)
                        x = 0;
                    else
                        x += baseX;
                    drawy = py;
                    int w = tile_width;
                    int h = tile_height;
                    // A frame that starts above the area is cut at the top. For example, py -3
                    // with h 10 gives a clip from 0 that is 7 pixels tall.
                    if (drawy < 0) {
                        h += drawy;
                        drawy = 0;
                    }
                    int limit = areaWidth;
                    int extra = w + actors[idx].currentX;
                    extra = limit - extra;
                    if (extra < 0)
                        w += extra;

                    g.setClip(0, drawy + baseY, areaWidth, h);

                    int offset2 = actors[idx].value * tile_height;
                    g.drawImage(images[actors[idx].tileIndex], px + baseX,
                                py + baseY - offset2, 0x10 | 4);
                    flag = false;
                } else {
                    // The whole-area clip is set once for a run of unsized images. The flag is
                    // cleared after sized draws and after the focus bar, because each of those
                    // changes the clip.
                    if(!flag) {
                        g.setClip(baseX, baseY, areaWidth, areaHeight);
                        flag = true;
                    }

                    g.drawImage(images[actors[idx].tileIndex], px + baseX, py + baseY, 4 | 16);

                }
            }

        } catch(Exception e) {
        }
    }

    /* advances the panel cue and overlay effects */

    public void tick() {
        int idx = 0;
        try {
            if(!running) {
                return;
            }

            // Main cues run first, then the actor tracks, then the movement updates, so commands
            // stamped for this tick take effect before actors move.
            runUntil(time);

            for (int idx2 = 0; idx2 < 20; idx2++)
                if (actors[idx2].active)
                    runActorTrack(idx2, time);

            for (idx = 0; idx < 20; idx++)
                if (actors[idx].active)
                    actors[idx].update();

            // The gauge moves by gaugeStep without passing its target. Starting at 0 with target
            // 250 and step 100, it goes 100, 200, 250.
            if (gauge < gaugeTarget) {
                gauge += gaugeStep;
                if (gauge > gaugeTarget)
                    gauge = gaugeTarget;
            }

            if (gauge > gaugeTarget) {
                gauge -= gaugeStep;
                if (gauge < gaugeTarget)
                    gauge = gaugeTarget;
            }

            time += 1;
        } catch (Exception ignored) {}
    }

    /* builds a temporary track for a specific actor */

    public void buildActorScript(int actor, int startTime, int duration, int flag) {
        int index = -1;
        int count = 0;
        short[] data = null;
        int pos = 0;
        // Pass 0 only counts the matching cues. Pass 1 allocates one extra cue for the end marker
        // and copies the matches.
        for (int stage = 0; stage < 2; stage++) {
            if (stage == 1)
                data = new short[5 * (count + 1)];
            count = 0;
            int idx = 0;
            boolean flag3 = false;
            while (!flag3) {
                pos = idx * 5;
                int cmd = script[pos + 0];
                int time = script[pos + 1];
                // Cues stamped before startTime are passed over.
                if (time >= startTime) {
                    // A nonzero flag limits the copy to the window starting at startTime that is
                    // duration ticks long; a zero flag copies up to the end cue.
                    if (flag != 0 && time >= startTime + duration)
                        flag3 = true;
                    else {
                        int act = script[pos + 2];
                        if (act == actor) {
                            if (stage == 1) {
                                int arg1 = script[pos + 3];
                                int arg2 = script[pos + 4];
                                data[5 * count + 0] = (short) cmd;
                                data[5 * count + 1] = (short) time;
                                data[5 * count + 2] = (short) act;
                                data[5 * count + 3] = (short) arg1;
                                data[5 * count + 4] = (short) arg2;
                            }
                            count++;
                        }
                    }
                    // An end cue stamped at or after startTime stops the scan.
                    if (cmd == 99)
                        flag3 = true;
                }
                idx++;
            }

        }

        // The appended end marker is what ends runActorTrack's loop over this track.
        data[5 * count + 0] = 99;
        data[5 * count + 1] = 0;
        data[5 * count + 2] = 0;
        data[5 * count + 3] = 0;
        data[5 * count + 4] = 0;
        actors[actor].setFrames(startTime, duration, flag, data);
    }
    /* runs main script commands up to the given time */

    public void runUntil(int now) {
        int idx = -1;
        boolean flag = false;
        try {

            while (!flag) {
                // Runs every cue stamped at or before now, in order. It stops on the first later
                // cue or the end cue without consuming it, so a later cue runs on a later call.
                int pos = scriptPos * 5;

                // The cue is decoded into the shared cmd fields, which runCommand reads.
                cmdType = script[pos + 0];
                cmdTime = script[pos + 1];
                cmdActor = script[pos + 2];
                cmdArg1 = script[pos + 3];
                cmdArg2 = script[pos + 4];

                if (now < cmdTime || cmdType == 99)
                    flag = true;
                else {
                    // For a type 11 cue, arg1 is the duration and arg2 is the window flag passed
                    // to buildActorScript.
                    if (cmdType == 11)
                        buildActorScript(cmdActor, cmdTime, cmdArg1,
                                         cmdArg2);
                    else
                        runCommand();
                    scriptPos++;
                }
                // The end cue is never consumed, so scriptPos stays on it and every later call
                // sets finished again.
                if (cmdType == 99)
                    finished = true;
            }
        } catch (Exception ignored) {}
    }


    /* runs an actor's looped track commands for the current time */

    public void runActorTrack(int actor, int time) {
        boolean flag = false;
        if (actors[actor].frameData != null) {
            // Nothing runs at or before frameOffset. When frameCount is nonzero, nothing runs
            // after frameCount loops of startFrame ticks either; a zero frameCount loops without
            // end.
            if (time <= actors[actor].frameOffset || actors[actor].frameCount != 0 &&
                time >= actors[actor].frameOffset + actors[actor].startFrame *
                actors[actor].frameCount)
                return;
            // Position within the loop. With frameOffset 10, startFrame 8 and time 27 it is 1, so
            // track cues stamped 11 or 19 run now.
            int frame = (time - actors[actor].frameOffset) %
                        actors[actor].startFrame;
            for (int i = 0; !flag; i++) {
                int pos = i * 5;
                // This overwrites the shared cmd fields; tick calls it only after runUntil has
                // finished with them.
                cmdType = actors[actor].frameData[pos + 0];
                cmdTime = actors[actor].frameData[pos + 1];
                cmdActor = actors[actor].frameData[pos + 2];
                cmdArg1 = actors[actor].frameData[pos + 3];
                cmdArg2 = actors[actor].frameData[pos + 4];
                if (frame ==
                    (cmdTime - actors[actor].frameOffset) %
                    actors[actor].startFrame)
                    runCommand();
                // The loop depends on the 99 marker that buildActorScript appends to every track.
                if (cmdType == 99)
                    flag = true;
            }

        }
    }
    /* stops panel playback and clears cached images */

    public void stop() {
        // finished is set even when the panel is not running; images are released only on the
        // first stop.
        finished = true;
        if (running) {
            running = false;
            for (int i = 0; i < images.length; i++)
                images[i] = null;

        }
    }

    /**
     * Loads the lane colors for the current level set.
     *
     * @param palNum palette variant within the level set
     */
    public void loadPalette(int palNum) {
        // Each set of 9 levels has two palettes of four colors. Level 10 with palNum 1 gives base
        // 12, which is colors 12 to 15; the 32-entry table covers level sets 0 to 3.
        int base = (GameScreen.currentLevel / 9 * 2 + palNum) * 4;
        laneColors[0] = paletteColors[base];
        laneColors[1] = paletteColors[base + 1];
        laneColors[2] = paletteColors[base + 2];
        laneColors[3] = paletteColors[base + 3];
    }

}
