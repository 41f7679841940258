/*
 * Tests the cutscene timeline and its SmoothMover tracks. Each test writes a script of five-short
 * events into the static events array and calls update once per time step. It then checks which
 * track positions and frames each step leaves behind, and when the scene counts as finished.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CutsceneRulesTest {
    private CutscenePlayer scene;

    @BeforeEach
    void newScene() {
        // Timeline position and flags are static, so each test rewinds them to time 0 and an
        // active, unfinished scene.
        scene = new CutscenePlayer(null);
        scene.setClipRect(0, 50, 128, 78);
        CutscenePlayer.eventIndex = 0;
        CutscenePlayer.frameTime = 0;
        CutscenePlayer.finished = false;
        CutscenePlayer.active = true;
    }

    /** Events of 5 shorts each: opcode, time, track, p1, p2. Slot 1 has no image to load. */
    private static void script(int... events) {
        // The array is overwritten from index 0, and anything past the script is left as it was.
        for (int i = 0; i < events.length; i++) {
            CutscenePlayer.events[i] = (short) events[i];
        }
    }

    @Test
    void timelineEventsRunOnceAtTheirTimeAndTheTerminatorFinishesTheScene() {
        // The script shows slot 1 at time 0, moves track 0 to (500, 600) at time 3, and ends with
        // opcode 99 at time 8.
        script(0, 0, 0, 1, 0,
               1, 3, 0, 500, 600,
               99, 8, 0, 0, 0);
        SmoothMover track = scene.tracks[0];
        for (int t = 0; t < 3; t++) {
            scene.update();
            assertTrue(track.running);
            assertEquals(0, track.currentX, "time " + t);
            assertFalse(CutscenePlayer.finished, "time " + t);
        }
        // The fourth update is time 3: the move lands at once. The scene is already finished,
        // because the terminator is read right after the event before it and its time 8 is not
        // awaited.
        scene.update();
        assertEquals(500, track.currentX);
        assertEquals(600, track.currentY);
        assertTrue(CutscenePlayer.finished, "read right after the last event");
        // The track is put back by hand, and one more update leaves it at 0, so an event never
        // runs twice.
        track.currentX = track.targetX = 0;
        scene.update();
        assertEquals(0, track.currentX, "the snap ran once");
    }

    @Test
    void opcode11RepeatsATracksEventsOverItsWindowForItsLoopCount() {
        // Opcode 11 at time 10 on track 2 has a window of 4 and a count of 3. Frames 7 and 9, set
        // at times 11 and 13, come back at 15 and 17 and again at 19 and 21, three runs in all.
        // After that, frame 9 stays.
        script(0, 0, 2, 1, 0,
               11, 10, 2, 4, 3,
               6, 11, 2, 7, 0,
               6, 13, 2, 9, 0,
               99, 30, 0, 0, 0);
        int[] frames = new int[26];
        for (int t = 0; t < 26; t++) {
            scene.update();
            frames[t] = scene.tracks[2].currentFrame;
        }
        int[] expected = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 9, 9, 7, 7, 9, 9, 7, 7, 9, 9, 9, 9, 9 };
        assertArrayEquals(expected, frames);
    }

    /**
     * Before reset, update and moveTo change nothing. After reset(1), moveTo(25, -25) moves 10 per
     * update and stops at the target: 10, 20, 25, then 25.
     */
    @Test
    void smoothMoverStepsToItsTargetAndAnimatesRangesPathsAndBounces() {
        SmoothMover mover = new SmoothMover();
        mover.update();
        mover.moveTo(25, -25);
        mover.update();
        assertEquals(0, mover.currentX, "does nothing before reset");

        mover.reset(1);
        mover.moveTo(25, -25);
        int[] xs = new int[4];
        int[] ys = new int[4];
        for (int i = 0; i < 4; i++) {
            mover.update();
            xs[i] = mover.currentX;
            ys[i] = mover.currentY;
        }
        assertArrayEquals(new int[] { 10, 20, 25, 25 }, xs);
        assertArrayEquals(new int[] { -10, -20, -25, -25 }, ys);

        // setRange(3, 5) steps one frame per update and wraps from 5 to 3, and setPath walks its
        // list and wraps the same way.
        mover.setRange(3, 5);
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            mover.update();
            frames[i] = mover.currentFrame;
        }
        assertArrayEquals(new int[] { 4, 5, 3, 4 }, frames);
        mover.setPath(new int[] { 7, 8, 9 });
        for (int i = 0; i < 4; i++) {
            mover.update();
            frames[i] = mover.currentFrame;
        }
        assertArrayEquals(new int[] { 7, 8, 9, 7 }, frames);

        // setMotion(6, -2) adds a speed to the offset and then changes the speed by -2 each
        // update: +6, +4, +2, 0, -2, -4, -6. That gives 6, 10, 12, 12, 10, 6, 0, and the motion
        // then rests at 0.
        mover.setMotion(6, -2);
        int[] offsets = new int[8];
        for (int i = 0; i < 8; i++) {
            mover.update();
            offsets[i] = mover.offset;
        }
        assertArrayEquals(new int[] { 6, 10, 12, 12, 10, 6, 0, 0 }, offsets);
    }
}
