/*
 * Plays a scripted animation from a stream of five-short records (opcode, time, track, arg1, arg2)
 * loaded into commands. Each update runs the global records whose time has come, replays the
 * per-track loop scripts that opcode 11 cuts out of the stream, steps every active TimelineEntry
 * and eases the scroll value. paint then draws four colour bands between the laneY boundaries and
 * each active, visible track's image. The static command fields act as one shared register set:
 * runCommands and playTrack fill them and executeCommand reads them. start must run before update
 * or paint do anything, and stop releases the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Timeline {

	MainCanvas app = null;
	
	public static Image[] images;
	
	/**
	 * Maps each image slot to the resource id passed to loadImage; -1 marks a slot with no image.
	 * Its length sizes images and imageSizes.
	 */
	public final static short[] spriteIds = {
	-1,-1,-1,80,-1,-1,-1,-1,63,79,81,70,64,64,64,64,62,69,68,-1,-1,71,-1
	};

/**
 * Next unread record for runCommands; it only moves forward until start resets it.
 */
public static int commandIndex = 0;
public static int commandOpcode;
public static int commandTime;
public static int commandTrack;
public static int commandArg1;
public static int commandArg2;

/**
 * Width and height per slot at 2*slot and 2*slot+1; a width of 0 makes paint draw that image
 * without a per-frame clip.
 */
public static int[] imageSizes;
/**
 * Five y boundaries; band i is drawn from laneY[i] to laneY[i+1].
 */
public static int[] laneY = { 0, 0,0,0, 0 };
public static int[] laneColors;
public static int viewWidth = 0, viewHeight=0;
public static int tick;
public static boolean finished;
public static boolean running=false;

public TimelineEntry[] tracks;
public static int clipX, clipY, clipW, clipH;

/**
 * Rows selected by index through opcode 8 and handed to a track as its sequence.
 */
public static int[][] laneTable = {
	{ 1,1,1, 2,2,2, 3,3, 1,1,1, 4,4, 2,2,2, 3,3 },
	{ 7,7,8,8 },
	{ 2,2,3,3 },
	{ 2,2,2,2,2,3,3,3,3,3,4,1 },
	{ 0,1,2 },

	{ 1,1,1,1,4,4,4,4,4,4 },
	{ 6,6,6,6,6,6,4,4,4,4,4,4 },
	{ 4,4,4,4,1,1,1,4,4,4,1,1,1,1,1 }
	};

public static int focusTrack;
public static int offsetX;
public static int offsetY;
public static int targetScroll;
public static int scrollSpeed;
public static int scrollPos;
/**
 * Room for 300 records of five shorts each.
 */
public static short[] commands;
public static int stepIndex;

// groups of 4 lane colours
public final static int palette[] = {
	2454711, 3247318, 5678558, 8107486,
	407891, 1396579, 2319220, 3438208,
	15116452, 15973286, 16634285, 16769979,
	4142933, 5587305, 7164029, 8282510,
	13004734, 14448059, 15499702, 16160453,
	2309981, 2643306, 3173753, 3701894,
	13396374, 15822206, 16743539, 16748927,
	5832788, 7996236, 9898302, 11604290
	};

public Timeline(MainCanvas app)
{
	running=false;
	this.app=app;
	tick = 0;
	laneColors = new int[4];
	commands = new short[5*300];
	tracks = new TimelineEntry[20];
	for (int i = 0; i != 20; i++)
	{
		tracks[i] = new TimelineEntry();
	}
	
	images = new Image[spriteIds.length];
	imageSizes = new int[2*spriteIds.length];
	for (int i = 0; i < spriteIds.length; i++)
	{
		images[i]=null;
		imageSizes[i*2]=0;
		imageSizes[i*2+1]=0;
	}
}

	/**
	 * Loads a slot lazily and at most once; any failure is swallowed and leaves the slot null,
	 * which paint skips.
	 */
	private void loadImageSlot( int index)
	{
		short id = spriteIds[index];
		if (images[index] != null) return;
		if (spriteIds[index] == -1) return;
		try
		{
			int frameId = spriteIds[index];
			// this sprite has one variant per group of 9 levels
			if (frameId == 64)
			{
				// For example, selectedLevel 20 gives 20/9 = 2, so id 66 is loaded.
				frameId = frameId + (app.selectedLevel/9);
			}
			images[index] = ((GameCanvasBase)app).loadImage(frameId);
		} 
		catch (Exception e) {}
		
	}
	
/**
 * Places the five boundaries at quarter steps from 1.3*width to 1.3*height. With start's (0,100):
 * 0, 32, 65, 97, 131, and 131 is clamped to clipH-1 = 129. The clamp reads clipH, so setClip must
 * come first.
 */
public void setViewSize(int width, int height)
{
	viewWidth=width;
	viewHeight=height;
	laneY[0] = viewWidth*130/100;
	laneY[1] = 130*(3*viewWidth + viewHeight)/400;
	laneY[2] = 130*(viewWidth + viewHeight)/200;
	laneY[3] = 130*(1*viewWidth + 3*viewHeight)/400;
	laneY[4] = viewHeight*130/100 +1;
	
	for (int i = 0; i < 5; i++)
	{
		if(laneY[i] < 0)
		{
			laneY[i] = 0;
		}
		if(laneY[i] > clipH - 1)
		{
			laneY[i] = clipH - 1;
		}
	}
}

public void start(int trackId)
{
	try
	{
		tick = 0;
		finished = false;
		loadPalette(0);
		setClip(0,62,176,130);
		setViewSize(0, 100);
		focusTrack = 0;
		offsetX = 50;
		offsetY = 50;
		targetScroll = 0;
		scrollSpeed = 100;
		scrollPos = 0;
		for (int i = 0; i < 20; i++)
		{
			tracks[i].active = false;
			tracks[i].script = null;
		}
		commandIndex = 0;
		int i = GameCanvasBase.random.nextInt();
		if (i < 0) i = -i;
		// tracks 0 and 3 have three variants, one is picked at random
		if (trackId == 0		
		|| trackId == 3)
		{
			// For example, trackId 3 becomes 3, 4 or 5.
			trackId += i%3;
		}
		
		((GameCanvasBase)app).readShorts(54, trackId, commands);
		
		stepIndex = 0;
		// With tick at -1 the update below runs only records timed at or before -1, then leaves
		// tick at 0.
		tick = -1;
		running = true;
		try
		{
			update();
		}
		catch(Exception e2) 
		{
		}
	}
	catch (Exception e3)
	{
	}
}

public void setClip(int x, int y, int w, int h)
{
	clipX = x;
	clipY = y;
	clipW = w;
	clipH = h;
}

/**
 * Acts on the current register values; opcodes without a case do nothing, and exceptions such as a
 * null image or a bad index are swallowed so playback continues.
 */
public void executeCommand()
{
	try
	{
		switch (commandOpcode)
		{
			case 0:
				// Slots 4 and 5 are never assigned to a track this way.
				if (commandArg1 != 4 && commandArg1 != 5)
				{
					tracks[commandTrack].setImage(commandArg1);
					loadImageSlot(commandArg1);
				}
				break;

			case 1:
				tracks[commandTrack].setPosition(commandArg1,commandArg2);
				break;
			
			case 2:
				tracks[commandTrack].setTarget(commandArg1,commandArg2);
				break;
				
			case 4:
				tracks[commandTrack].setMode(commandArg1);
				break;

			case 5:
				imageSizes[2*commandTrack] = commandArg1;
				imageSizes[2*commandTrack+1] = commandArg2;
				break;

			case 6:
				if (tracks[commandTrack].directImage)
				{
					// Tracks with directImage take slot 17+arg1 directly instead of letting the
					// entry choose.
					tracks[commandTrack].imageSlot = 17 + commandArg1;
				}
				else
				{
					tracks[commandTrack].selectImage(commandArg1);
				}
				break;

			case 7:
				tracks[commandTrack].animate(commandArg1,commandArg2);
				break;

			case 8:
				if (commandArg1 == -1)
				{
					tracks[commandTrack].setSequence(null);
				}
				else
				{
					tracks[commandTrack].setSequence(laneTable[commandArg1]);
				}
				break;

			case 9:
				tracks[commandTrack].visible = commandArg1;
				break;

			case 10:
				tracks[commandTrack].setLoop(commandArg1,commandArg2);
				break;

			case 12:
				// arg2 is the frame count, so a 60 px tall strip with 3 frames stores a frame
				// height of 20; paint shifts the image up by frame*h.
				imageSizes[2*commandArg1] = images[commandArg1].getWidth();
				imageSizes[2*commandArg1+1] = images[commandArg1].getHeight() / commandArg2;
				break;

			case 15:
			{
					// Lifts y by the image height converted into 1200 units per clipH: a 31 px
					// image with clipH 130 gives 30*1200/130 = 276.
					int yy = (commandArg2- (images[tracks[commandTrack].imageSlot].getHeight()-1)*1200 / clipH);
					tracks[commandTrack].setPosition(commandArg1,yy);
			}
				break;

			case 16:
				setViewSize(commandArg1, commandArg2);
				break;

			case 17:
			{
				// high byte selects the lane, the rest builds its colour
				int n = commandArg1/256;
				// For example, arg1 0x0203 and arg2 5 set lane 2 to 3*18+5 = 59.
				int m = (commandArg1 & 0xff)*18 + commandArg2;
				laneColors[n] = m;
			}
				break;

			case 19:
				focusTrack = commandArg1;
				break;

			case 20:
				offsetX = commandArg1;
				offsetY = commandArg2;
				break;

			case 21:
				targetScroll = commandArg1;
				break;
				
			case 22:
				scrollSpeed = commandArg1;
				break;

			case 24:
				loadPalette(commandArg1);
				break;

			case 25:
				tracks[commandTrack].fixedX = true;
				break;

			case 26:
				tracks[commandTrack].fixedY = true;
				break;

			default:
			break;
		}
	}
	catch (Exception e)
	{
	}
}

public void paint( Graphics g)
{
	int i = 0;
	boolean b = false;
	if (!running) return;
	try
	{			
		g.setClip(clipX,clipY,176,130);

		for (i = 0; i < 4; i++)
		{
			g.setColor(laneColors[i]);
			// Each band spans the gap between two boundaries across the 176 px width.
			g.fillRect(0+clipX, laneY[i]+clipY, 176, laneY[i+1]-laneY[i]);
		}
				
		for (i = 0; i != 20; i++)
		{
			if (tracks[i].active == false) continue;
			if (tracks[i].visible == 1)
			{
				int w = imageSizes[2*tracks[i].imageSlot];
				int h = imageSizes[2*tracks[i].imageSlot+1];

				// Positions use 1200 units per axis, scaled to 120 by 78 pixels; posX 600 gives x
				// 60, plus 28 unless fixedX.
				int x = (int)((tracks[i].posX * 120)/1200);
				// Elevation is subtracted from posY at 1/100 scale before conversion.
				int ys=(tracks[i].posY-tracks[i].elevation / 100);
				int y = (int)((ys * 78)/1200);
				if (tracks[i].fixedX == false)
				{
					x += 28;
				}
				if (!tracks[i].fixedY) y += 35;
				
				if (i == focusTrack)
				{
					if (scrollPos > 0)
					{
						// The strip is anchored at offsetX and offsetY percent of the image size;
						// its length is 120*scrollPos/1200, so 600 draws 60.
						int fx = x + (offsetX*imageSizes[2*tracks[i].imageSlot]/100);
						int fy = y + (offsetY*imageSizes[2*tracks[i].imageSlot+1]/100);
						Walker.drawStrip(g, (fx+clipX-4),(fy+clipY-8), 1, ((120*scrollPos)/1200));
						b = false;
					}
					else
					{
						scrollPos = 0;
					}
				}
				
				if (images[tracks[i].imageSlot] != null)
				{				
					if (w!=0)
					{
						int sx = 0;
						if (tracks[i].posX+clipX < 0) sx = 0;
						else sx = (tracks[i].posX+clipX);
						int sw = w;
						int sy = y;
						int sh = h;
						if (sy < 0)
						{
							sy = 0;
							sh = h + y;
						}
						int rightGap = clipW-(tracks[i].posX+w);
						if (rightGap < 0)
						{
							sw = w+rightGap;
						}
						
						// Limits drawing to one frame-high band at y so only the current frame of
						// a stacked strip shows; when y is negative the band's top is cut to 0 and
						// its height shortened by the same amount.
						g.setClip(0,sy+clipY,clipW,sh);
						b = false;
						g.drawImage (images[tracks[i].imageSlot],x+clipX, (y-(tracks[i].frame) * h)+clipY,
								Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						// b records that the full clip is already set, so consecutive unsized
						// images skip setClip; sized images and the focus strip clear it.
						if (b == false)
						{
							g.setClip(clipX,clipY,clipW,clipH);
							b = true;
						}
						g.drawImage(images[tracks[i].imageSlot],x+clipX, y+clipY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
	catch (Exception e2) {}
}

/**
 * Order matters: global commands may build or change track scripts before those scripts are
 * replayed, and tracks step only after both have run.
 */
public void update()
{
	int i = 0;
	try
	{
		if (!running) return;
		runCommands(tick);
		for (i = 0; i != 20; i++)
		{
			if (tracks[i].active)
			{
				playTrack(i,tick);
			}
		}
		for (i = 0; i != 20; i++)
		{
			if (tracks[i].active)
			{
				tracks[i].update();
			}
		}
		// move the scroll position towards the target by scrollSpeed
		if (scrollPos < targetScroll)
		{
			// For example, from 0 toward 250 at speed 100 the value goes 100, 200, 250.
			scrollPos += scrollSpeed;
			if (scrollPos > targetScroll) scrollPos = targetScroll;
		}
		if (scrollPos > targetScroll)
		{
			scrollPos -= scrollSpeed;
			if (scrollPos < targetScroll) scrollPos = targetScroll;
		}
		tick ++;
	}
	catch (Exception e2)
	{}
}

/**
 * Copies every record for track tr timed from aTime on. Mode 0 keeps going to the end marker; any
 * other mode stops at the first record at or after aTime+len. The first pass counts, so the second
 * can size tmp exactly, with one spare record.
 */
public void buildTrack(int tr, int aTime, int len, int mode)
{
    // go through commands to find relevant ones; first pass counts, second pass copies
    int index = -1;
	int pass = 0, oLen = 0;
	boolean end = false;
	short[] tmp = null;
	for (pass = 0; pass != 2; pass++)
	{
		if (pass == 1)
		{
			tmp = new short[(oLen+1)*5];
		}
		index = 0;
		oLen = 0;
	    end = false;
	    while (!end)
	    {
	      if (commands[index*5+1] >= aTime)
	      {
	        if (mode != 0
	        && commands[index*5+1] >= aTime + len)
	        {
		    	end = true;
	        }
	        else if (commands[index*5+2] == tr)
	        {
				if (pass == 1)
				{
		          for (int i = 0; i != 5; i++)
		          {
		            tmp[oLen*5+i] = commands[index*5+i];
		          }
				}
				oLen++;
	        }
		    // assume commands has the end of stream command always
		    if (commands[index*5] == 99)
		    	end = true;
	      }
	      index++;
	    }
	}
	// The appended end marker is what stops playTrack's loop.
	tmp [oLen*5] = (short)99;
	tmp [oLen*5+1] = (short)0;
	tmp [oLen*5+2] = (short)0;
	tmp [oLen*5+3] = (short)0;
	tmp [oLen*5+4] = (short)0;

	tracks[tr].setScript(aTime, len, mode, tmp);
}

/**
 * Runs, in order, every record timed at or before aTime and stops at the first later one, so
 * records are read as sorted by time. On the end marker it sets finished and leaves commandIndex
 * there, so later calls stop at once.
 */
public void runCommands(int aTime)
{
	int oldTime = -1;
	boolean end = false;
	try
	{
		while (!end)
		{
			int i = commandIndex;
			commandOpcode = commands[i*5+0];
			commandTime = commands[i*5+1];
			commandTrack = commands[i*5+2];
			commandArg1 = commands[i*5+3];
			commandArg2 = commands[i*5+4];
	
			if (aTime >= commandTime && commandOpcode != 99)
			{
				if (commandOpcode == 11)
				{
					buildTrack(commandTrack,commandTime,commandArg1,commandArg2);
				}
				else
				{
					executeCommand();
				}
				commandIndex++;
			}
			else
			{
				end = true;
			}
			if (commandOpcode == 99)
			{
				finished = true;
			}
		}
	}
	catch (Exception e) {}
}

/**
 * Replays a track only after its startTime and, when loopCount is non-zero, before loopCount loops
 * have passed. Each tick it runs the script records whose offset modulo loopLength matches the
 * current phase. Example: startTime 10, loopLength 4, aTime 17 gives phase 3, so a record timed 13
 * runs and one timed 14 does not.
 */
public void playTrack(int trackNum, int aTime)
{
	boolean end = false;
	if (tracks[trackNum].script != null
	&& aTime > tracks[trackNum].startTime
	&& (tracks[trackNum].loopCount == 0
	|| aTime < tracks[trackNum].startTime
	+ tracks[trackNum].loopLength *tracks[trackNum].loopCount))
	{
		int phase = 
		(aTime-tracks[trackNum].startTime)
		% tracks[trackNum].loopLength;
		int i = 0;
		while (!end)
		{
			commandOpcode = tracks[trackNum].script[i*5+0];
			commandTime = tracks[trackNum].script[i*5+1];
			commandTrack = tracks[trackNum].script[i*5+2];
			commandArg1 = tracks[trackNum].script[i*5+3];
			commandArg2 = tracks[trackNum].script[i*5+4];
			if (phase == (commandTime
			-tracks[trackNum].startTime) % tracks[trackNum].loopLength)
			{
				executeCommand();
			}
			if (commandOpcode == 99)
			{
				end = true;
			}
			i++;
		}
	}
}

   /**
    * Images are released only when playback was running; finished is set in any case.
    */
   public void stop()
   {
	         finished = true;
	         if (running)
	         {
	                 running = false;
	                 for (int i = 0; i < images.length; i++)
	                 {
	                         images[i] = null;
	                 }
	         }
   }


public void loadPalette(int palID)
{
	// Each palette id picks four colours, and every 9 levels shift by two ids. For example, palID
	// 1 at level 12 gives (1+2)*4 = 12, so colours 12 to 15 are used.
	int baseIndex = (palID + 2*(app.selectedLevel/9))*4;
	laneColors[0] = palette[baseIndex+0];
	laneColors[1] = palette[baseIndex+1];
	laneColors[2] = palette[baseIndex+2];
	laneColors[3] = palette[baseIndex+3];
}

}
