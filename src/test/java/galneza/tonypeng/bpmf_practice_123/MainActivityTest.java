/*
 * Runs MainActivity under Robolectric and advances the main looper's clock by hand, so the
 * layout's delayed steps run at once. Characters are traced by sending synthetic DOWN, MOVE and UP
 * events at the on-screen centres of the point views. The helpers find the layout as the content
 * view's first child, collect its AnimatedTextView children sorted by variant, and find buttons by
 * their text anywhere in the window. Each test covers one mode or feature: ordered, shuffled and
 * single-character practice, pause and resume, saved calibration, and the path-crossing rule.
 */
package galneza.tonypeng.bpmf_practice_123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts MainActivity as the launcher does and traces with a finger's MotionEvents. The default
 * screen is 320 px wide, so the 310 px rows of presetData are in use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static ActivityController<MainActivity> start(int mode, String bpmf) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("mode", mode);
        if (bpmf != null) {
            intent.putExtra("bpmf", bpmf);
        }
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so the views are laid out and can be touched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The name sound, the demo and the 1 s pause before the points come back.
        idle(5);
        return controller;
    }

    private static void idle(int seconds) {
        // Runs every task posted to the main looper that falls due within the given time, without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static BPMFRelativeLayout layout(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MainActivity passes the layout straight to setContentView, which makes it the content
        // view's only child.
        return (BPMFRelativeLayout) content.getChildAt(0);
    }

    private static List<AnimatedTextView> points(MainActivity activity) {
        List<AnimatedTextView> points = new ArrayList<>();
        BPMFRelativeLayout layout = layout(activity);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AnimatedTextView) {
                points.add((AnimatedTextView) layout.getChildAt(i));
            }
        }
        // Sorting by variant puts the points in the order they were created, whatever their child
        // order. trace and the index checks rely on this order.
        points.sort(Comparator.comparingInt(point -> point.variant));
        return points;
    }

    private static String label(MainActivity activity) {
        return layout(activity).bpmfLabel.getText().toString();
    }

    private static Point centre(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    private static void touch(MainActivity activity, long downTime, int action, Point at) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event lets anything the touch posted run before the next event. All
        // events of one gesture share downTime.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DOWN on the first point, then a MOVE to each of the others, as a finger traces the digit.
     */
    private static void trace(MainActivity activity, List<AnimatedTextView> points) {
        long downTime = SystemClock.uptimeMillis();
        touch(activity, downTime, MotionEvent.ACTION_DOWN, centre(points.get(0)));
        // Each MOVE jumps straight to the next point's centre. The segment from the previous event
        // therefore ends inside that point, which the crossing rule counts as a hit.
        for (AnimatedTextView point : points.subList(1, points.size())) {
            touch(activity, downTime, MotionEvent.ACTION_MOVE, centre(point));
        }
        touch(activity, downTime, MotionEvent.ACTION_UP, centre(points.get(points.size() - 1)));
    }

    private static View viewOfType(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    private static Button button(View view, String text) {
        // Depth-first search in which the first match wins; it returns null when no button has the
        // text.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(MainActivity activity, String text) {
        button(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void orderedPracticeTakesThePointsInOrderAndMovesToTheNextCharacter() {
        MainActivity activity = start(0, null).get();
        assertEquals("1", label(activity));
        List<AnimatedTextView> points = points(activity);
        assertEquals(12, points.size());
        assertTrue(points.get(0).isSelected());

        // A point out of turn is not taken.
        touch(activity, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, centre(points.get(1)));
        assertEquals(View.VISIBLE, points.get(1).getVisibility());

        trace(activity, points);
        for (AnimatedTextView point : points) {
            assertEquals(View.GONE, point.getVisibility());
        }
        // The layout's first ImageView child is shown once every point is gone. After 3 s the
        // practice moves on to "2".
        ImageView like = (ImageView) viewOfType(layout(activity), ImageView.class);
        assertEquals(View.VISIBLE, like.getVisibility());
        idle(3);
        assertEquals("2", label(activity));
    }

    @Test
    public void shuffledPracticeStartsOnTheGivenCharacterAndShowsEachOnceARound() {
        // The first points of "7" and "3" in the 310 px rows. Two starts, as the shuffle may put a
        // character at its own index.
        MainActivity activity = null;
        // Each row gives the character, then the expected left and top margins of its first point.
        // The loop leaves activity on the second start, with "3".
        for (int[] character : new int[][]{{7, 15, 104}, {3, 19, 114}}) {
            activity = start(1, String.valueOf(character[0])).get();
            assertEquals(String.valueOf(character[0]), label(activity));
            RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) points(activity).get(0).getLayoutParams();
            assertEquals(character[1], first.leftMargin);
            assertEquals(character[2], first.topMargin);
        }

        Set<String> shown = new HashSet<>();
        // Each round traces the character, then waits 3 s for the move-on and 5 s, as start does,
        // for the next character's opening. Ten distinct labels in ten rounds means each character
        // came up once. The label then being "3" again shows the order wraps round to the start.
        for (int i = 0; i < 10; i++) {
            shown.add(label(activity));
            trace(activity, points(activity));
            idle(3 + 5);
        }
        assertEquals(10, shown.size());
        assertEquals("3", label(activity));
    }

    @Test
    public void oneCharacterPracticeClosesWhenTheCharacterIsTraced() {
        MainActivity activity = start(2, "3").get();
        assertEquals("3", label(activity));
        // "3" has 20 points in the 310 px rows.
        assertEquals(20, points(activity).size());
        trace(activity, points(activity));
        idle(3);
        // finish() is called by the listener MainActivity registers, which isFinishing reports.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsTheMusicAndTheMoveOnAndResumeRestartsTheMusic() {
        // Every media source reports a 2000 ms duration and no preparation delay, so the name
        // sound takes 2 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Built without extras, so it runs in mode 0 from "1". The test idles by itself so it can
        // pause during the sound.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Paused and resumed during the 2 s name sound, the demo still follows it.
        controller.pause();
        idle(3);
        controller.resume();
        idle(6);
        MainActivity activity = controller.get();
        // The private player is read by reflection to check whether it is playing.
        MediaPlayer music = ReflectionHelpers.getField(layout(activity), "bgMusicPlayer");
        List<AnimatedTextView> points = points(activity);
        assertEquals(12, points.size());

        // The music starts on the child's first point.
        touch(activity, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, centre(points.get(0)));
        assertTrue(music.isPlaying());
        controller.pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());

        // trace sends its DOWN on point 1, the next point after the DOWN above, and finishes the
        // character. Pausing at once and idling 5 s, more than the 3 s the ordered test waits,
        // must keep the label on "1".
        trace(activity, points.subList(1, points.size()));
        controller.pause();
        idle(5);
        assertEquals("1", label(activity));
    }

    @Test
    public void calibrationIsSavedAndLoadedOnTheNextStart() {
        MainActivity activity = start(0, null).get();
        Point before = centre(points(activity).get(0));
        click(activity, "Edit");
        click(activity, "Right");
        click(activity, "+");
        click(activity, "OK");

        String saved = activity.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("FontInfo", "");
        String row = null;
        for (String entry : saved.split(";")) {
            // The loop keeps the last matching row for the 310 px width, so a later entry wins.
            if (entry.startsWith("0,310,")) {
                row = entry;
            }
        }
        // Every point one px to the right, and a copy of the last point at the end.
        assertTrue(row, row.matches("0,310,\\d+,\\d+,25,25,33,138,52,122,.*,84,305,84,305"));

        // The preferences written above stay in place within this test, so the second start loads
        // the edited row. It gets 13 points, with the first one 1 px to the right.
        MainActivity next = start(0, null).get();
        List<AnimatedTextView> points = points(next);
        assertEquals(13, points.size());
        assertEquals(before.x + 1, centre(points.get(0)).x);
        assertEquals(before.y, centre(points.get(0)).y);

        // Deleting every point and pressing OK keeps the saved points.
        click(next, "Edit");
        // In edit mode a DOWN on point 0 picks it before the 13 Del presses.
        touch(next, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, centre(points(next).get(0)));
        for (int i = 0; i < 13; i++) {
            click(next, "Del");
        }
        click(next, "OK");
        assertEquals(13, points(next).size());
    }

    /**
     * The tracing rule: a MOVE takes the point when its path since the last event crosses it.
     */
    @Test
    public void pathCrossesAPointOnlyWhenItMeetsIt() {
        // The rect spans 10 to 20 on both axes. Expected true: a horizontal line through it, a
        // segment wholly inside, and a zero-length segment inside. Expected false: a line that
        // stays at y 5 or less and one at y 25.
        Rect point = new Rect(10, 10, 20, 20);
        assertTrue(BPMFRelativeLayout.lineIntersectsRect(new Point(0, 15), new Point(30, 15), point));
        assertTrue(BPMFRelativeLayout.lineIntersectsRect(new Point(12, 12), new Point(14, 14), point));
        assertTrue(BPMFRelativeLayout.lineIntersectsRect(new Point(15, 15), new Point(15, 15), point));
        assertFalse(BPMFRelativeLayout.lineIntersectsRect(new Point(0, 0), new Point(30, 5), point));
        assertFalse(BPMFRelativeLayout.lineIntersectsRect(new Point(0, 25), new Point(30, 25), point));
    }
}
