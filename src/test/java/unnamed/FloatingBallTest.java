/*
 * Drives the floating ball overlay through MainHandler's static start, stop and ballView. Starting
 * it shows the match count stored in prefs, a posted BadgeUpdate changes that number, and stop
 * clears ballView. Each test writes its prefs before start and idles the main looper after each
 * step, so queued view work has run before it asserts. The overlay permission is granted in setUp
 * and revoked by one test. tearDown always removes the ball, so the static view never reaches the
 * next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE; this file holds the count and position keys that the
        // tests write before start and read after a drag.
        prefs = context.getSharedPreferences("elveren_preferences", 0);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // ballView is static on MainHandler, so without this a ball left by a failing test would
        // still be there in the next one.
        MainHandler.removeBall();
    }

    @Test
    public void startedBallShowsStoredCountAndBadgeUpdates() {
        prefs.edit().putInt("floating_ball_match_count", 3).apply();
        MainHandler.start(context);
        // Runs whatever start queued on the main looper; before this the ball view and its text
        // may not exist yet.
        shadowOf(Looper.getMainLooper()).idle();

        TextView ball = (TextView) MainHandler.ballView;
        assertEquals("3", ball.getText().toString());
        MainHandler.handler.post(new BadgeUpdate(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", ball.getText().toString());

        MainHandler.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainHandler.ballView);
    }

    @Test
    public void noOverlayPermissionShowsNoBall() {
        ShadowSettings.setCanDrawOverlays(false);
        MainHandler.start(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MainHandler.ballView);
    }

    @Test
    public void savedPositionIsClampedToTheScreen() {
        // Both values lie off screen: x is expected to clamp up to 0 and y down to heightPixels
        // minus the ball's size.
        prefs.edit().putInt("floating_ball_x", -50).putInt("floating_ball_y", 100_000).apply();
        MainHandler.start(context);
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) MainHandler.ballView.getLayoutParams();
        // The ball's size in pixels; at the largest allowed y, the ball's bottom edge sits on the
        // screen's bottom edge.
        int size = MainHandler.dpToPx(context, 40);
        assertEquals(0, params.x);
        assertEquals(context.getResources().getDisplayMetrics().heightPixels - size, params.y);
    }

    @Test
    public void dragKeepsPositionAndTapOpensApp() throws Exception {
        ComponentName launcher = new ComponentName(context, "com.elveren.alert.MainActivity");
        MainHandler.start(context);
        shadowOf(Looper.getMainLooper()).idle();
        TextView ball = (TextView) MainHandler.ballView;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int startX = params.x;
        int startY = params.y;

        // Down at (500,500) and a move to (400,600) shift the ball by -100 in x and +100 in y; the
        // up saves that position and starts no activity.
        touch(ball, MotionEvent.ACTION_DOWN, 500, 500);
        touch(ball, MotionEvent.ACTION_MOVE, 400, 600);
        touch(ball, MotionEvent.ACTION_UP, 400, 600);
        assertEquals(startX - 100, prefs.getInt("floating_ball_x", -1));
        assertEquals(startY + 100, prefs.getInt("floating_ball_y", -1));
        assertNull(shadowOf(context).getNextStartedActivity());

        // Down and up only 1 px apart count as a tap: the saved position stays the same and the
        // launcher activity is started.
        touch(ball, MotionEvent.ACTION_DOWN, 400, 600);
        touch(ball, MotionEvent.ACTION_UP, 401, 600);
        assertEquals(startX - 100, prefs.getInt("floating_ball_x", -1));
        assertEquals(launcher, shadowOf(context).getNextStartedActivity().getComponent());
    }

    /**
     * Sends one synthetic touch with down time and event time both set to now, at x,y in the
     * view's own coordinates.
     */
    private static void touch(TextView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(x, y);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
