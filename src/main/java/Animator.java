/**
 * Animates one object one step per update call on three independent channels: the position moves
 * toward a target, a value cycles through a counting range or a list of path values, and an
 * accumulator is driven by velocity and acceleration. start activates the object, binds it to a
 * tile index and clears all channels, and the setters then configure them. Until start is called,
 * active stays false and update returns at once.
 */
class Animator {

    public boolean active;
    public int frames;
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    public int value;
    public int tileIndex;
    public int speed;
    public int minValue;
    public int maxValue;
    public int pathPos;
    public int accumulator;
    public int velocity;
    public int acceleration;
    public boolean flag;
    public boolean flagB;
    public boolean looping;
    public int[] path;
    public int frameCount = 0;
    public int startFrame = 0;
    public int frameOffset = 0;
    public short[] frameData;

    public Animator() {
        active = false;
        tileIndex = 0;
        currentX = 0;
        currentY = 0;
        targetX = 0;
        targetY = 0;
        value = 0;
        speed = 10;
    }

    public void start(int index) {
        active = true;
        tileIndex = index;
        speed = 10;
        // A minValue of -1 marks that no counting range is set, and update tests for exactly this
        // value.
        minValue = -1;
        maxValue = -1;
        pathPos = -1;
        path = null;
        frames = 1;
        flag = false;
        flagB = false;
        looping = false;
        accumulator = 0;
        velocity = 0;
        acceleration = 0;
        frameCount = 0;
        startFrame = 0;
        frameOffset = 0;
        frameData = null;
    }

    public void setFrames(int numFrames, int startIdx, int oper, short[] data) {
        frameCount = oper;
        startFrame = startIdx;
        frameOffset = numFrames;
        frameData = data;
    }

    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
        // The cycle starts at min, so the first update already shows min+1.
        value = minValue;
    }

    public void setPath(int[] points) {
        // Clearing minValue is needed because update checks the range before the path, and a range
        // left set would hide the path.
        minValue = -1;
        value = 0;
        pathPos = 0;
        path = points;
    }

    /**
     * Clears both the range and the path, so update leaves the value fixed.
     */
    public void setValue(int val) {
        value = val;
        minValue = -1;
        maxValue = -1;
        path = null;
        pathPos = -1;
    }

    public void setVelocity(int vel, int acc) {
        // The accumulator restarts at zero so earlier motion does not carry over.
        accumulator = 0;
        velocity = vel;
        acceleration = acc;
    }

    public void moveTo(int x, int y) {
        int px = Layout.positions[(2 * tileIndex)] * 1200 / Layout.width;
        int py = Layout.positions[(2 * tileIndex + 1)] * 1200 / Layout.height;
        currentX = x;
        currentY = y;
        targetX = currentX;
        targetY = currentY;
    }

    public void setSpeed(int s) {
        speed = s;
    }

    public void setTarget(int x, int y) {
        int px = Layout.positions[(2 * tileIndex)] * 1200 / Layout.width;
        int py = Layout.positions[(2 * tileIndex + 1)] * 1200 / Layout.height;
        targetX = x;
        targetY = y;
    }

    public void update() {
        if (active == false) {
            return;
        }

        // Position interpolation
        if (targetX > currentX) {
            currentX += speed;
            if (targetX < currentX) {
                currentX = targetX;
            }
        }
        if (targetX < currentX) {
            currentX -= speed;
            if (targetX > currentX) {
                currentX = targetX;
            }
        }
        if (targetY > currentY) {
            currentY += speed;
            if (targetY < currentY) {
                currentY = targetY;
            }
        }
        if (targetY < currentY) {
            currentY -= speed;
            if (targetY > currentY) {
                currentY = targetY;
            }
        }

        if (minValue != -1) {
            // With min 3 and max 5 the value goes 4, 5, 3, 4; the second check pulls a value below
            // min back up to it.
            value += 1;
            if (value > maxValue) {
                value = minValue;
            }

            if (value < minValue) {
                value = minValue;
            }

        } else if (path != null)  {
            // The path must hold at least one element, and it repeats from the start once its end
            // is reached.
            value = path[pathPos];
            pathPos += 1;
            if (pathPos >= path.length) {
                pathPos = 0;
            }

        }

        // With velocity 4 and acceleration -3 the accumulator goes 4, 5, 3, then -2, which resets
        // all three fields to zero.
        accumulator += velocity;
        velocity += acceleration;
        if (accumulator < 0) {
            accumulator = 0;
            velocity = 0;
            acceleration = 0;
        }
    }

}
