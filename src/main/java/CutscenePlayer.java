import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cutscene animation engine driven by a scripted event timeline.
 * Animates up to 20 sprite tracks over a four-band gradient background.
 * <p>Image indices in {@link #spriteIndexTable}: -1 = unused slot, otherwise an image index.
 */
class CutscenePlayer {
	GameScreen host = null;
	// --- Sprite slots ---
	public static Image[] sprites;
	/**
	 * Slot 9 (image 61) and slot 10 (image 63) use the multi-image frame sets. Slots 17..20 are -1
	 * here and are filled with board tiles in startScene().
	 */
	public static final short[] spriteIndexTable = new short[]{-1, -1, -1, 62, -1, -1, -1, -1, 60, 61, 63, 71, 47, 47, 47, 47, 58, -1, -1, -1, -1, 59, -1};
	/** Sprite slot whose frames are drawn from frameSetA. -2 = none. */
	public static int frameSetAIndex = -2;
	/**
	 * Indexed by a track's currentFrame, so that frame must stay below 3 here and below 4 for
	 * frameSetB.
	 */
	public static Image[] frameSetA = {null, null, null};
	/** Sprite slot whose frames are drawn from frameSetB. -2 = none. */
	public static int frameSetBIndex = -2;
	public static Image[] frameSetB = {null, null, null, null};

	/** Current position in the events[] timeline. */
	public static int eventIndex = 0;

	// --- Fields of the event currently being run ---
	/** The current event's opcode (see case blocks in {@link #runEvent()}). */
	public static int opCode;
	/** Timestamp at which this event fires. */
	public static int eventTime;
	/** Track index (or sprite slot, depending on the opcode) the event applies to. */
	public static int trackIndex;
	/** First parameter for the current event opcode. */
	public static int param1;
	/** Second parameter for the current event opcode. */
	public static int param2;
	/** Frame width and height per sprite slot. */
	public static int[] spriteSizes;
	/** Pixel edges of the four background gradient bands. */
	public static int[] bandEdges = new int[]{0, 0, 0, 0, 0};
	/** Colours of the four background gradient bands. */
	public static int[] gradientColors;
	// --- Gradient extent ---
	/** Top of the gradient, as a percentage of the 78-pixel band height. */
	public static int gradientTop = 0;
	/** Bottom of the gradient, as a percentage of the 78-pixel band height. */
	public static int gradientBottom = 0;
	// --- Playback state (scene frame counter, finish flag, active flag) ---
	public static int frameTime;
	/** Set when the timeline's terminating opcode 99 is read, or by stop(). */
	public static boolean finished;
	/** True while a scene is loaded and playing. */
	public static boolean active;
	public SmoothMover[] tracks;
	// --- Rendering parameters ---
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	/** Paths used by opcode 8. */
	public static int[][] actionTable;

	/** Track that gets the focus highlight. */
	public static int focusTrack;
	/** Highlight position within the focused sprite, in percent of its frame size. */
	public static int focusOffsetX;
	public static int focusOffsetY;
	/** Target value for highlightSize. */
	public static int highlightTarget;
	/** Step by which highlightSize approaches highlightTarget each update. */
	public static int highlightSpeed;
	/** Current size of the focus highlight; nothing is drawn while it is 0. */
	public static int highlightSize;
	/**
	 * Flat event timeline for the current scene.
	 * Each event = 5 consecutive shorts: [opcode, timestamp, trackId, param1, param2].
	 * Terminated by opcode 99. Fixed capacity 1,500 shorts = 300 events.
	 */
	public static short[] events;
	/** Reset to 0 when a scene starts. */
	public static int stepCounter;
	/** Eight sets of four gradient colours. */
	public static final int[] palette;

	/**
	 * @param host GameScreen owning this cutscene; used by loadImage() calls.
	 */
	public CutscenePlayer(GameScreen host) {
		active = false;
		this.host = host;
		frameTime = 0;
		gradientColors = new int[4];
		// 300 events of 5 shorts; a scene chunk over 3000 bytes overruns it in readShortTable().
		events = new short[1500];
		tracks = new SmoothMover[20];
		for (int i = 0; i < 20; ++i) {
			tracks[i] = new SmoothMover();
		}
		sprites = new Image[spriteIndexTable.length];
		// Two ints per slot: [2*i] is the frame width and [2*i+1] the frame height.
		spriteSizes = new int[2 * spriteIndexTable.length];
		for (int i = 0; i < spriteIndexTable.length; ++i) {
			sprites[i] = null;
			spriteSizes[i * 2] = 0;
			spriteSizes[i * 2 + 1] = 0;
		}
	}

	private void loadSprite(int slot) {
		// Already loaded slots are skipped, so repeated opcode 0 events cost nothing.
		if (sprites[slot] != null) {
			return;
		}
		if (spriteIndexTable[slot] == -1) {
			return;
		}
		try {
			int imgIdx = spriteIndexTable[slot];
			// Slots 12..15 pick one image per level group of 9, e.g. selectedLevel 20 loads image
			// 49.
			if (imgIdx == 47) {
				imgIdx += GameScreen.selectedLevel / 9;
			}
			// Loads the frame images that go with this sprite and records the slot, so draw() can
			// pick a frame image instead of cropping a strip.
			if (imgIdx == 63) {
				if (frameSetA[0] == null) {
					frameSetA[0] = this.host.loadImage(64);
				}
				if (frameSetA[1] == null) {
					frameSetA[1] = this.host.loadImage(65);
				}
				if (frameSetA[2] == null) {
					frameSetA[2] = this.host.loadImage(66);
				}
				frameSetAIndex = slot;
			}
			if (imgIdx == 61) {
				if (frameSetB[0] == null) {
					frameSetB[0] = this.host.loadImage(67);
				}
				if (frameSetB[1] == null) {
					frameSetB[1] = this.host.loadImage(68);
				}
				if (frameSetB[2] == null) {
					frameSetB[2] = this.host.loadImage(69);
				}
				if (frameSetB[3] == null) {
					frameSetB[3] = this.host.loadImage(70);
				}
				frameSetBIndex = slot;
			}
			sprites[slot] = this.host.loadImage(imgIdx);
		}
		catch (Exception ex) {}
	}

	/**
	 * Called by opcode 16 and when a scene starts. Stores the top and bottom of the
	 * background gradient and precomputes the five band edges, clamped to the clip height.
	 */
	public void setGradientBounds(int top, int bottom) {
		gradientTop = top;
		gradientBottom = bottom;
		// Bands interpolate between top% and bottom% of 78 at the quarter points; (0, 100) gives
		// 0, 19, 39, 58, 79.
		bandEdges[0] = gradientTop * 78 / 100;
		bandEdges[1] = 78 * (3 * gradientTop + gradientBottom) / 400;
		bandEdges[2] = 78 * (gradientTop + gradientBottom) / 200;
		bandEdges[3] = 78 * (1 * gradientTop + 3 * gradientBottom) / 400;
		// The +1 makes the last band reach the bottom row.
		bandEdges[4] = gradientBottom * 78 / 100 + 1;
		for (int i = 0; i < 5; ++i) {
			if (bandEdges[i] < 0) {
				bandEdges[i] = 0;
			}
			// Clamps against the clipHeight currently set, so the result depends on setClipRect()
			// having run first; with 78 the last edge becomes 77.
			if (bandEdges[i] > clipHeight - 1) {
				bandEdges[i] = clipHeight - 1;
			}
		}
	}

	/**
	 * Bootstrap the state machine for a fresh cutscene or restart.
	 * Resets all tracks, loads an event timeline, and sets up visual effect defaults.
	 * Scenes 0 and 3 are randomly remapped among +0..+2 by the RNG.
	 */
	public void startScene(int scene) {
		try {
			this.frameTime = 0;
			finished = false;
			setPalette(0);
			setClipRect(0, 50, 128, 78);
			setGradientBounds(0, 100);
			this.focusTrack = 0;
			this.focusOffsetX = 50;
			this.focusOffsetY = 50;
			this.highlightTarget = 0;
			this.highlightSpeed = 100;
			this.highlightSize = 0;
			for (int track = 0; track < 20; ++track) {
				tracks[track].running = false;
				tracks[track].frames = null;
			}
			CutscenePlayer.eventIndex = 0;
			int r = GameCanvasBase.random.nextInt();
			if (r < 0) {
				r = -r;
			}
			// For non-negative r, scene 0 becomes 0..2 and scene 3 becomes 3..5.
			if (scene == 0 || scene == 3) {
				scene += r % 3;
			}
			this.host.readShortTable(36, scene, events);
			CutscenePlayer.stepCounter = 0;
			// The first update() runs only events with negative timestamps and then advances
			// frameTime to 0.
			this.frameTime = -1;
			active = true;
			try {
				update();
			}
			catch (Exception error) {}
			// Set after the first update; loadSprite() never loads these slots because their table
			// entries are -1.
			sprites[17] = GameBoard.tileImages[0];
			sprites[18] = GameBoard.tileImages[5];
			sprites[19] = GameBoard.tileImages[10];
			sprites[20] = GameBoard.tileImages[15];
		}
		catch (Exception ex) {}
	}

	public void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	/**
	 * Execute the current event stored in (opCode, param1, param2, trackIndex).
	 * <ul>
	 *   <li>Opcode 0: reset the track to sprite slot param1 and load its image</li>
	 *   <li>Opcode 1: instant X/Y position snap</li>
	 *   <li>Opcode 2: schedule smooth motion via SmoothMover</li>
	 *   <li>Opcode 4: set the track's speed</li>
	 *   <li>Opcode 5: set the frame size of sprite slot trackIndex</li>
	 *   <li>Opcode 6: jump to a specific frame</li>
	 *   <li>Opcode 7: set the track's range</li>
	 *   <li>Opcode 8: set a path from actionTable[] (-1 clears it)</li>
	 *   <li>Opcode 9: set the track's speedStep (tracks are drawn only when it is 1)</li>
	 *   <li>Opcode 10: set the track's motion</li>
	 *   <li>Opcode 12: frame size from image width and frame count</li>
	 *   <li>Opcode 15: vertical snap with pixel correction</li>
	 *   <li>Opcode 16: background gradient bounds</li>
	 *   <li>Opcode 17: set the colour of one gradient band</li>
	 *   <li>Opcode 19: select the focus track</li>
	 *   <li>Opcode 20: set the focus highlight offsets</li>
	 *   <li>Opcode 21: set the target size of the focus highlight</li>
	 *   <li>Opcode 22: set the speed at which the highlight reaches it</li>
	 *   <li>Opcode 24: set color palette for the background</li>
	 *   <li>Opcode 25: mark the track as looping</li>
	 *   <li>Opcode 26: mark the track as reversed</li>
	 * </ul>
	 */
	public void runEvent() {
		try {
			switch (opCode) {
				case 12: {
					// Frame height = image height / frame count, e.g. 64 pixels with 4 frames
					// gives 16. A param2 of 0 throws, and the exception is swallowed.
					if (param1 != 21) {
						Image t = sprites[param1];
						spriteSizes[2 * param1] = t.getWidth();
						spriteSizes[2 * param1 + 1] = t.getHeight() / param2;
					}
					break;
				}
				case 0: {
					// Opcode 0 leaves the track untouched for slots 4, 5, 8, 11 and 16.
					if (param1 == 4 || param1 == 5) break;
					if (param1 == 11) break;
					if (param1 == 8 || param1 == 16) break;
					// Slot 21 stands for the board-tile slots; opcode 6 then picks slot 17+param1
					// on a held track.
					if (param1 == 21) {
						tracks[trackIndex].reset(17);
						tracks[trackIndex].hold = true;
						break;
					}
					tracks[trackIndex].reset(param1);
					loadSprite(param1);
					break;
				}
				case 1: {
					tracks[trackIndex].snapTo(param1, param2);
					break;
				}
				case 2: {
					tracks[trackIndex].moveTo(param1, param2);
					break;
				}

				case 4: {
					tracks[trackIndex].setSpeed(param1);
					break;
				}
				case 6: {
					if (tracks[trackIndex].hold) {
						tracks[trackIndex].index = 17 + param1;
					}
					else {
						tracks[trackIndex].setFixedFrame(param1);
					}
					break;
				}
				case 7: {
					tracks[trackIndex].setRange(param1, param2);
					break;
				}
				case 8: {
					if (param1 == -1) {
						tracks[trackIndex].setPath(null);
					}
					else {
						tracks[trackIndex].setPath(actionTable[param1]);
					}
					break;
				}

				case 10: {
					tracks[trackIndex].setMotion(param1, param2);
					break;
				}
				case 16: {
					setGradientBounds(param1, param2);
					break;
				}
				case 17: {
					// The high byte of param1 is the band (0..3); the low byte times 18 plus
					// param2 is the colour, e.g. param1 515 and param2 5 set band 2 to 59.
					int i = param1 / 256;
					int b = (param1 & 0xFF) * 18 + param2;
					gradientColors[i] = b;
					break;
				}
				case 25: {
					tracks[trackIndex].looping = true;
					break;
				}
				case 26: {
					tracks[trackIndex].reversed = true;
					break;
				}
				case 20: {
					focusOffsetX = param1;
					focusOffsetY = param2;
					break;
				}
				case 21: {
					highlightTarget = param1;
					break;
				}
				case 22: {
					highlightSpeed = param1;
					break;
				}
				case 19: {
					focusTrack = param1;
					break;
				}
				case 9: {
					tracks[trackIndex].speedStep = param1;
					break;
				}
				case 5: {
					spriteSizes[2 * trackIndex] = param1;
					spriteSizes[2 * trackIndex + 1] = param2;
					break;
				}
				case 24: {
					setPalette(param1);
					break;
				}
				case 15: {
					Image t = sprites[tracks[trackIndex].index];
					// Converts the sprite's height to 1200-unit space so param2 becomes its bottom
					// row, e.g. 40 pixels with clipHeight 78 subtracts 600.
					int b = param2 - (t.getHeight() - 1) * 1200 / clipHeight;
					tracks[trackIndex].snapTo(param1, b);
					break;
				}
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Render one frame: background gradient bands, focus highlight,
	 * then each active track at its scaled screen position.
	 * <p>Key scaling factors: x * 120 / 1200, y * 78 / 1200
	 * (converts logical 0-1200 space to the viewport).
	 */
	public void draw(Graphics g) {
		int viewportClipSet = 0;
		if (!active) {
			return;
		}
		try {
			g.setClip(clipX, clipY, 128, 78);
			for (int c = 0; c < 4; ++c) {
				g.setColor(gradientColors[c]);
				// Band c fills rows bandEdges[c] up to bandEdges[c+1].
				g.fillRect(clipX, bandEdges[c] + clipY, 128, bandEdges[c + 1] - bandEdges[c]);
			}
			for (int t = 0; t < 20; ++t) {
				// Only tracks whose speedStep is exactly 1 are drawn.
				if (!tracks[t].running || tracks[t].speedStep != 1) continue;
				int fw = spriteSizes[2 * tracks[t].index];
				int fh = spriteSizes[2 * tracks[t].index + 1];
				// Logical 0..1200 maps to 0..120 pixels across and 0..78 down, e.g. (600, 600)
				// with offset 0 gives (60, 39).
				int rx = tracks[t].currentX * 120 / 1200;
				int ry = (tracks[t].currentY - tracks[t].offset / 100) * 78 / 1200;
				// Tracks not marked looping by opcode 25 are drawn 4 pixels further right.
				if (!tracks[t].looping) {
					rx += 4;
				}
				if (t == focusTrack) {
					if (highlightSize > 0) {
						int dx = rx + focusOffsetX * spriteSizes[2 * tracks[t].index] / 100;
						int dy = ry + focusOffsetY * spriteSizes[2 * tracks[t].index + 1] / 100;
						// Highlight length in pixels is highlightSize/10, e.g. 300 gives 30.
						int len = 120 * highlightSize / 1200;
						PlayerController.drawTileRun(g, dx + clipX - 4, dy + clipY - 4, 1, len);
						viewportClipSet = 0;
					}
					else {
						highlightSize = 0;
					}
				}
				if (sprites[tracks[t].index] == null) continue;
				// viewportClipSet records whether the full-viewport clip is already set; it is
				// cleared after any other clip so the next draw restores it.
				if (tracks[t].index == frameSetAIndex) {
					if (viewportClipSet == 0) {
						g.setClip(clipX, clipY, clipWidth, clipHeight);
						viewportClipSet = 1;
					}
					g.drawImage(frameSetA[tracks[t].currentFrame], rx + clipX, ry + clipY, Graphics.TOP | Graphics.LEFT);
					continue;
				}
				if (tracks[t].index == frameSetBIndex) {
					if (viewportClipSet == 0) {
						g.setClip(clipX, clipY, clipWidth, clipHeight);
						viewportClipSet = 1;
					}
					g.drawImage(frameSetB[tracks[t].currentFrame], rx + clipX, ry + clipY, Graphics.TOP | Graphics.LEFT);
					continue;
				}
				// A nonzero width marks a vertical strip: the image is shifted up by
				// currentFrame*fh and clipped to one frame's height.
				if (fw != 0) {
					int cy0 = ry;
					int ch0 = fh;
					if (cy0 < 0) {
						ch0 += cy0;
						cy0 = 0;
					}
					g.setClip(0, cy0 + clipY, clipWidth, ch0);
					viewportClipSet = 0;
					g.drawImage(sprites[tracks[t].index], rx + clipX, ry + clipY - tracks[t].currentFrame * fh, Graphics.TOP | Graphics.LEFT);
					continue;
				}
				if (viewportClipSet == 0) {
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					viewportClipSet = 1;
				}
				g.drawImage(sprites[tracks[t].index], rx + clipX, ry + clipY, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Main simulation tick: process events, advance tracks, move the highlight size
	 * towards its target.
	 */
	public void update() {
		int i = 0;
		try {
			if (!active) {
				return;
			}
			// Timeline events run first, then per-track events, then motion, so events due this
			// tick affect this tick's movement.
			processEvents(frameTime);
			for (i = 0; i < 20; ++i) {
				if (!tracks[i].running) continue;
				fireTrackEvents(i, frameTime);
			}
			for (i = 0; i < 20; ++i) {
				if (!tracks[i].running) continue;
				tracks[i].update();
			}
			// Moves by highlightSpeed toward the target and clamps, e.g. target 300 at speed 100
			// arrives in 3 updates.
			if (highlightSize < highlightTarget) {
				highlightSize += highlightSpeed;
				if (highlightSize > highlightTarget) {
					highlightSize = highlightTarget;
				}
			}
			if (highlightSize > highlightTarget) {
				highlightSize -= highlightSpeed;
				if (highlightSize < highlightTarget) {
					highlightSize = highlightTarget;
				}
			}
			// An exception returns before this line, so frameTime does not advance for that tick.
			++frameTime;
		}
		catch (Exception error) {
			return;
		}
	}

	/**
	 * Collects the events of one track from the timeline, starting at startTime and,
	 * if repeats is nonzero, ending before startTime + window. The first pass counts
	 * matching entries, the second copies them into a buffer terminated by opcode 99,
	 * which is then handed to the track's SmoothMover.
	 */
	public void buildTrack(int targetTrack, int startTime, int window, int repeats) {
		// Two passes: the first counts the matching events, the second copies them into an exactly
		// sized buffer.
		int count = 0;
		short[] animBuffer = null;
		for (int pass = 0; pass < 2; ++pass) {
			if (pass == 1) {
				// One extra 5-short row for the opcode 99 terminator.
				animBuffer = new short[(count + 1) * 5];
			}
			count = 0;
			boolean done = false;
			int p = 0;
			while (!done) {
				int base = p * 5;
				short time = events[base + 1];
				if (time >= startTime) {
					short eventOp = events[base];
					// With repeats 0 the window is no bound and collection runs to the timeline's
					// terminator.
					if (repeats != 0 && time >= startTime + window) {
						done = true;
					}
					else {
						short track = events[base + 2];
						if (track == targetTrack) {
							if (pass == 1) {
								short data0 = events[base + 3];
								short data1 = events[base + 4];
								animBuffer[count * 5] = eventOp;
								animBuffer[count * 5 + 1] = time;
								animBuffer[count * 5 + 2] = track;
								animBuffer[count * 5 + 3] = data0;
								animBuffer[count * 5 + 4] = data1;
							}
							++count;
						}
					}
					if (eventOp == 99) {
						done = true;
					}
				}
				++p;
			}
		}
		// fireTrackEvents() stops at this terminator row.
		animBuffer[count * 5] = 99;
		animBuffer[count * 5 + 1] = 0;
		animBuffer[count * 5 + 2] = 0;
		animBuffer[count * 5 + 3] = 0;
		animBuffer[count * 5 + 4] = 0;
		tracks[targetTrack].setAnimation(startTime, window, repeats, animBuffer);
	}

	/**
	 * Walk the global event timeline from {@link #eventIndex} forward,
	 * running every event whose timestamp is not later than {@code index}.
	 * Opcode 11 builds a track's own event list instead of running an event.
	 */
	public void processEvents(int index) {
		boolean done = false;
		try {
			while (!done) {
				int base = eventIndex * 5;
				opCode = events[base];
				eventTime = events[base + 1];
				trackIndex = events[base + 2];
				param1 = events[base + 3];
				param2 = events[base + 4];
				// eventIndex persists across calls, so each timeline event runs once; the loop
				// stops at the first event still in the future or at the terminator.
				if (index >= eventTime && opCode != 99) {
					// For opcode 11, param1 is the window and param2 the repeat count.
					if (opCode == 11) {
						buildTrack(trackIndex, eventTime, param1, param2);
					}
					else {
						runEvent();
					}
					eventIndex++;
				}
				else {
					done = true;
				}
				// finished is set as soon as the terminator is read, whether or not its time has
				// come.
				if (opCode == 99) {
					finished = true;
				}
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Fire a track's own repeating events for one tick. The track's event list repeats
	 * every period ticks after startTime, repeats times (0 = forever); each event
	 * whose phase within the period matches the current tick is run.
	 */
	public void fireTrackEvents(int targetTrack, int index) {
		boolean done = false;
		if (tracks[targetTrack].frames == null) {
			return;
		}
		// Example: startTime 10, period 4, repeats 3 runs ticks 11..21, and an event at
		// time 12 fires at 12, 16 and 20.
		if (index <= tracks[targetTrack].startTime) {
			return;
		}
		if (tracks[targetTrack].repeats != 0 && index >= tracks[targetTrack].startTime + tracks[targetTrack].period * tracks[targetTrack].repeats) {
			return;
		}
		int phase = (index - tracks[targetTrack].startTime) % tracks[targetTrack].period;
		int p = 0;
		while (!done) {
			int base = p * 5;
			opCode = tracks[targetTrack].frames[base];
			eventTime = tracks[targetTrack].frames[base + 1];
			trackIndex = tracks[targetTrack].frames[base + 2];
			param1 = tracks[targetTrack].frames[base + 3];
			param2 = tracks[targetTrack].frames[base + 4];
			if (phase == (eventTime - tracks[targetTrack].startTime) % tracks[targetTrack].period) {
				runEvent();
			}
			if (opCode == 99) {
				done = true;
			}
			++p;
		}
	}

	/** Terminate the cutscene and release its sprite images. */
	public void stop() {
		finished = true;
		if (active) {
			active = false;
			// The frame-set images are kept, so loadSprite() reuses them on the next scene.
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = null;
			}
			frameSetAIndex = -2;
			frameSetBIndex = -2;
		}
	}

	/** Copy a four-colour set from the palette, chosen by level group and paletteIndex, into the gradient slots. */
	public void setPalette(int paletteIndex) {
		// Level group (selectedLevel/9) times 2 plus paletteIndex picks one of 8 sets, e.g. level
		// 20 with index 1 uses set 5, base 20.
		int base = (GameScreen.selectedLevel / 9 * 2 + paletteIndex) * 4;
		gradientColors[0] = palette[base];
		gradientColors[1] = palette[base + 1];
		gradientColors[2] = palette[base + 2];
		gradientColors[3] = palette[base + 3];
	}

	static {
		// Eight paths, selected by opcode 8 with param1 0..7.
		actionTable = new int[][]{{1, 1, 1, 2, 2, 2, 3, 3, 1, 1, 1, 4, 4, 2, 2, 2, 3, 3}, {7, 7, 8, 8}, {2, 2, 3, 3}, {2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 1}, {0, 1, 2}, {1, 1, 1, 1, 4, 4, 4, 4, 4, 4}, {6, 6, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 1, 1, 1, 4, 4, 4, 1, 1, 1, 1, 1}};
		palette = new int[]{2454711, 3247318, 5678558, 8107486, 407891, 1396579, 2319220, 3438208, 15116452, 15973286, 16634285, 16769979, 4142933, 5587305, 7164029, 8282510, 13004734, 14448059, 15499702, 16160453, 2309981, 2643306, 3173753, 3701894, 13396374, 15822206, 16743539, 16748927, 5832788, 7996236, 9898302, 11604290};
	}
}
