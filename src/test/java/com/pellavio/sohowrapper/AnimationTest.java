/*
 * Robolectric tests for the Animation activity over four real frames. setUp copies them from
 * stubs/archive into Globals.getSd() and lists them in Globals.Draw, which Animation plays in that
 * order. Each test drives buttons, screen taps and menu items and reads the label, shaped as index
 * then interval, such as "0 (150ms)". Ticks come from a timer that runs in real time and posts to
 * the main looper, so play and playUntil wait and then run what was posted; tearDown pauses any
 * activity a test built.
 */
package com.pellavio.sohowrapper;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    /**
     * Sorted by name, so their indices in the label run 0 to 3 in time order; the first eight
     * characters of each name are its day folder in the stub archive.
     */
    private static final String[] FRAMES = {"20200229_0019_eit304_512.jpg", "20200229_1219_eit304_512.jpg",
            "20200301_0019_eit304_512.jpg", "20200301_1219_eit304_512.jpg"};
    private Application app;
    private ActivityController<Animation> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Globals.Config = new MyConfig(app);
        // Small frames: Animation opens at 150ms here, against 400ms when bigres is true.
        Globals.bigres = false;
        Globals.Draw = new ArrayList<File>();
        new File(Globals.getSd()).mkdirs();
        for (String name : FRAMES) {
            File frame = new File(Globals.getSd() + name);
            Files.copy(new File("stubs/archive/2020/eit304/" + name.substring(0, 8) + "/" + name).toPath(), frame.toPath());
            Globals.Draw.add(frame);
        }
    }

    private static String label(Animation animation) {
        return ((TextView) animation.findViewById(R.id.frame)).getText().toString();
    }

    private static void click(Animation animation, int id, int times) {
        for (int i = 0; i < times; i++) animation.findViewById(id).performClick();
    }

    /** Lets the timer run for the given time, then runs what it posted. */
    private static void play(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // idle only runs what is already queued, so the sleep must come first for the ticks to
        // have been posted.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the timer's posts one by one until frame n shows, and returns the frames on the way. */
    private static String playUntil(Animation animation, int n) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // Only the index before the space is compared, so a change of interval alone never counts
        // as a new frame.
        String last = label(animation).split(" ")[0];
        // Gives up after five seconds of real time and returns what it saw, so a stuck animation
        // fails the caller's assertion instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!last.equals(Integer.toString(n)) && System.currentTimeMillis() < end) {
            // Nothing queued means the timer has not fired yet; wait a little rather than spin.
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // One task at a time, so each frame's label is read before the next tick can replace
            // it.
            shadowOf(getMainLooper()).runOneTask();
            String frame = label(animation).split(" ")[0];
            // Appends only on change, so "123" means frames 1, 2 and 3 shown once each in that
            // order.
            if (!frame.equals(last)) seen.append(frame);
            last = frame;
        }
        return seen.toString();
    }

    /** After a stop (and a tick that was already under way), the label stays as it is. */
    private static void assertStopped(Animation animation) throws InterruptedException {
        // The 50ms lets a tick posted before the stop land; the 400ms after it is longer than
        // either starting interval, so a timer still running would change the label.
        play(50);
        String stopped = label(animation);
        play(400);
        assertEquals(stopped, label(animation));
    }

    private Animation start() {
        controller = Robolectric.buildActivity(Animation.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause();
    }

    @Test
    public void listStartsItOnTheFirstFrame() throws Exception {
        // Removes setUp's copies so ImgList has to download the frames from the archive server;
        // the inline executor runs AsyncTask work at once on the calling thread.
        for (String name : FRAMES) new File(Globals.getSd() + name).delete();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        try (ArchiveServer archive = new ArchiveServer(new File("stubs/archive"))) {
            Intent intent = new Intent(app, ImgList.class).putExtra("urlsize", 1).putExtra("type", "EIT 304")
                    .putExtra("url_0", archive.url + "2020/eit304/20200229/");
            ImgList list = Robolectric.buildActivity(ImgList.class, intent).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            // 1024 frames make the animation big, which is why it opens at 400ms; btn_2 downloads
            // the listed frames and then starts Animation.
            shadowOf(list).clickMenuItem(R.id.item1024);
            list.findViewById(R.id.btn_2).performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            controller = Robolectric.buildActivity(Animation.class, shadowOf(list).getNextStartedActivity()).setup();
            Animation animation = controller.get();
            assertEquals("0 (400ms)", label(animation));
        }
    }

    @Test
    public void playsInTurnWrappingAndStopsByButtonOrTap() throws Exception {
        Animation animation = start();
        assertEquals("0 (150ms)", label(animation));
        // button1 starts from frame 0: it shows 1, 2, 3 and wraps back to 0 before button2 stops
        // it.
        click(animation, R.id.button1, 1);
        assertEquals("123", playUntil(animation, 3));
        assertEquals("0", playUntil(animation, 0));
        click(animation, R.id.button2, 1);
        assertStopped(animation);

        // A tap on the screen toggles: the first starts playing, the second stops it mid-run.
        click(animation, R.id.screen, 1);
        playUntil(animation, 2);
        click(animation, R.id.screen, 1);
        assertStopped(animation);
    }

    @Test
    public void previousAndNextWrapBothWays() {
        Animation animation = start();
        // Previous from 0 wraps to 3; next from 3 wraps to 0, and two more nexts reach 2.
        click(animation, R.id.button3, 1);
        assertEquals("3 (150ms)", label(animation));
        click(animation, R.id.button4, 1);
        assertEquals("0 (150ms)", label(animation));
        click(animation, R.id.button4, 2);
        assertEquals("2 (150ms)", label(animation));
    }

    @Test
    public void slowerAndFasterStayWithinFloorAndCeiling() {
        Animation animation = start();
        // Each slower adds 50ms and each faster takes 50ms away: 150 becomes 200, five fasters
        // stop at the 100ms floor (150, 100, 100, 100, 100), 250 slowers stop at the 10000ms
        // ceiling, and one faster then gives 9950.
        shadowOf(animation).clickMenuItem(R.id.item2);
        assertEquals("0 (200ms)", label(animation));
        for (int i = 0; i < 5; i++) shadowOf(animation).clickMenuItem(R.id.item3);
        assertEquals("0 (100ms)", label(animation));
        for (int i = 0; i < 250; i++) shadowOf(animation).clickMenuItem(R.id.item2);
        assertEquals("0 (10000ms)", label(animation));
        shadowOf(animation).clickMenuItem(R.id.item3);
        assertEquals("0 (9950ms)", label(animation));
    }

    @Test
    public void bigFramesPlaySlowerWithTheirOwnFloor() {
        Globals.bigres = true;
        Animation animation = start();
        assertEquals("0 (400ms)", label(animation));
        // Big frames step by the same 50ms but floor at 300: 400, 350, 300, then it stays.
        for (int i = 0; i < 5; i++) shadowOf(animation).clickMenuItem(R.id.item3);
        assertEquals("0 (300ms)", label(animation));
    }

    @Test
    public void showImageOpensTheShownFrameThroughTheFileProvider() throws Exception {
        Animation animation = start();
        // Next, then play: the animation is running from frame 1 when item1 is clicked, and the
        // frame read right after is the one it must open.
        click(animation, R.id.button4, 1);
        click(animation, R.id.button1, 1);
        shadowOf(animation).clickMenuItem(R.id.item1);
        String shown = label(animation).split(" ")[0];
        Intent view = shadowOf(animation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals("com.pellavio.sohowrapper.fileprovider", uri.getAuthority());
        // Reading through the content resolver proves the URI resolves to the bytes of the
        // Globals.Draw entry at the shown index.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Globals.Draw.get(Integer.parseInt(shown)).toPath()), in.readAllBytes());
        }
        // Showing the image also stops playback, and Up then finishes the activity.
        assertStopped(animation);

        shadowOf(animation).clickMenuItem(android.R.id.home);
        assertTrue(animation.isFinishing());
    }

    @Test
    public void turningKeepsIntervalAndFrameInEitherLayout() {
        Animation animation = start();
        shadowOf(animation).clickMenuItem(R.id.item3);
        click(animation, R.id.button4, 2);
        // item3 set 100ms and two nexts picked frame 2; recreating with a landscape qualifier must
        // keep both and give a layout that still has every control, and next then counts on from
        // 2.
        RuntimeEnvironment.setQualifiers("+land");
        Animation turned = controller.recreate().get();
        assertEquals("2 (100ms)", label(turned));
        for (int id : new int[]{R.id.screen, R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            assertNotNull(turned.findViewById(id));
        }
        click(turned, R.id.button4, 1);
        assertEquals("3 (100ms)", label(turned));
    }
}
