/**
 * Moves a point toward a target by a fixed step on each update, advances a sprite frame from a
 * looping range or a path array, and integrates a separate offset with velocity and acceleration.
 * Callers reset it with a sprite index, choose a frame source with setRange, setPath or
 * setFixedFrame, start the offset with setMotion, set a target with moveTo or snapTo, then call
 * update once per tick.
 */
class SmoothMover
{
  // ----------------------------------------------------------------
  // State

  public boolean running;
  /**
   * Frame chosen by update from the range or the path, or held by setFixedFrame.
   */
  public int currentFrame;

  // ----------------------------------------------------------------
  // Motion and animation

  public int currentX, currentY;
  public int targetX, targetY;
  public int index;          // Which sprite?
  public int stepSize;       // Distance moved per update
  public int pathPos;        // Position in the animation path
  /**
   * rangeMin -1 means no range animation, and update then falls back to path.
   */
  public int rangeMin, rangeMax;
  public boolean looping;
  public boolean reversed;
  public int speedStep;
  public int velocity;       // Added to offset on each update
  public int acceleration;   // Added to velocity on each update
  public int offset;         // Never drops below zero
  public boolean hold;
  public int[] path;         // Path for linear frame animation
  public int repeats = 0,
period = 0,
startTime = 0;
  public short[] frames;

  /**
   * Constructor
   */
  public SmoothMover() {
    running = false;
    currentX = 0;
    currentY = 0;
    targetX = 0;
    targetY = 0;
    currentFrame = 0;
    index = 0;
    stepSize = 10;
  }

  // ----------------------------------------------------------------
  // Initialization

  /**
   * Reset
   */
  public void reset(int sprite) {
    // Only reset sets running, so update does nothing for a mover that was never reset.
    running = true;
    index = sprite;
    stepSize = 10;
    rangeMin = -1;
    rangeMax = -1;
    pathPos = -1;
    path = null;
    speedStep = 1;
    looping = false;
    reversed = false;
    hold = false;
    offset = 0;
    velocity = 0;
    acceleration = 0;
    repeats = 0;
    period = 0;
    startTime = 0;
    frames = null;
  }

  public void setAnimation(int time, int window, int count, short[] data) {
    repeats = count;
    period = window;
    startTime = time;
    frames = data;
  }

  /**
   * The first update after this shows first + 1: a range of 2–5 gives 3, 4, 5, 2, 3 and so on.
   */
  public void setRange(int first, int last) {
    rangeMin = first;
    rangeMax = last;
    currentFrame = first;
  }

  /**
   * rangeMin is cleared because update checks the range first; pathPos 0 makes the first update
   * show path[0].
   */
  public void setPath(int[] array) {
    rangeMin = -1;
    currentFrame = 0;
    pathPos = 0;
    path = array;
  }

  /**
   * Both frame sources are cleared, so update leaves the frame alone.
   */
  public void setFixedFrame(int frame) {
    currentFrame = frame;
    rangeMin = -1;
    rangeMax = -1;
    path = null;
    pathPos = -1;
  }

  public void setMotion(int speed, int gravity) {
    offset = 0;
    velocity = speed;
    acceleration = gravity;
  }

  // ----------------------------------------------------------------
  // General Motion

  public void snapTo(int targX, int targY) {
    currentX = targX;
    currentY = targY;
    targetX = currentX;
    targetY = currentY;
  }

  public void setSpeed(int speed) {
    stepSize = speed;
  }

  public void moveTo(int targX, int targY) {
    targetX = targX;
    targetY = targY;
  }

  public void update() {
    if (!running) {
      return;
    }
    // Horizontal
    if (targetX > currentX) {
      // Clamping after each step stops overshoot: moving from 0 toward 25 with step 10 gives 10,
      // 20, 25, and the opposite test below then finds the two equal.
      currentX += stepSize;
      if (targetX < currentX) {
        currentX = targetX;
      }
    }
    if (targetX < currentX) {
      currentX -= stepSize;
      if (targetX > currentX) {
        currentX = targetX;
      }
    }
    // Vertical
    if (targetY > currentY) {
      currentY += stepSize;
      if (targetY < currentY) {
        currentY = targetY;
      }
    }
    if (targetY < currentY) {
      currentY -= stepSize;
      if (targetY > currentY) {
        currentY = targetY;
      }
    }
    // Animation
    if (rangeMin != -1) {
      // Range Animation
      currentFrame++;
      if (currentFrame > rangeMax) {
        currentFrame = rangeMin;
      }
      if (currentFrame < rangeMin) {
        currentFrame = rangeMin;
      }
    }
    else if (path != null) {
      // Path Animation
      currentFrame = path[pathPos];
      pathPos++;
      if (pathPos >= path.length) {
        pathPos = 0;
      }
    }
    offset += velocity;
    velocity += acceleration;
    // setMotion(6, -2) gives offsets 6, 10, 12, 12, 10, 6, 0; the next update's -8 is clamped to 0
    // and velocity and acceleration are zeroed, ending the motion.
    if (offset < 0) {
      offset = 0;
      velocity = 0;
      acceleration = 0;
    }
  }
}
