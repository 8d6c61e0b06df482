/*
 * Robolectric tests for ImgList, the list of frames of a type over one or more days, run against a
 * real HTTP server over stubs/archive. setUp starts the server and makes AsyncTask work run
 * inline, so a test builds the activity from an intent of day folder URLs, lets the main looper
 * idle for five simulated seconds, and then reads the header, the styled rows, dialogs, toasts,
 * started intents and the files under Globals.getSd(). serve swaps in a temporary folder whose
 * single day page the test writes, for cases the stub archive lacks.
 */
package com.pellavio.sohowrapper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImgListTest {
    private static final String DAY1 = "20200229", DAY2 = "20200301";
    private static final String FRAME = "20200229_0019_eit304_512.jpg";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ArchiveServer archive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Globals.Config = new MyConfig(app);
        // Listing and downloads then run at once on the calling thread, so idling the main looper
        // is enough to see their results.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        archive = new ArchiveServer(new File("stubs/archive"));
    }

    @After
    public void tearDown() throws Exception {
        archive.close();
    }

    private static void idle() {
        // Runs everything the main looper has due within five simulated seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** ImgList started with the folders of the given days of EIT 304, loaded. */
    private ImgList list(String... days) {
        return load(Robolectric.buildActivity(ImgList.class, intent(days)).setup()).get();
    }

    private ActivityController<ImgList> load(ActivityController<ImgList> controller) {
        idle();
        return controller;
    }

    private Intent intent(String... days) {
        // urlsize tells how many url_i extras follow, one folder URL per day in the given order.
        Intent intent = new Intent(app, ImgList.class).putExtra("urlsize", days.length)
                .putExtra("type", "EIT 304").putExtra("typeimg", R.drawable.eit304);
        for (int i = 0; i < days.length; i++) {
            intent.putExtra("url_" + i, Globals.getArchive() + "2020/eit304/" + days[i] + "/");
        }
        return intent;
    }

    private static String header(ImgList list) {
        return ((TextView) list.findViewById(R.id.tw)).getText().toString();
    }

    private static Spanned row(ImgList list, int i) {
        // Adapter items are Spanned; the tests below expect a bold style before a frame is fetched
        // and italic after a tap fetched it.
        return (Spanned) list.getListAdapter().getItem(i);
    }

    private static int style(ImgList list, int i) {
        Spanned row = row(list, i);
        return row.getSpans(0, row.length(), StyleSpan.class)[0].getStyle();
    }

    private static File local(String name) {
        return new File(Globals.getSd() + name);
    }

    private static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the button, then idles so whatever the answer posts has run.
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Serves, in place of stubs/archive, a folder for DAY1 with the given page; returns the folder. */
    private File serve(String page) throws Exception {
        // The same 2020/eit304/DAY1 path as in the stub archive, so intent(DAY1) reaches the
        // written page as that folder's index.html, which http.server serves for the folder URL.
        File day = folder.newFolder("2020", "eit304", DAY1);
        Files.write(new File(day, "index.html").toPath(), page.getBytes());
        // The old server is stopped and a new one started on the temporary root, which also points
        // soho.archive at it.
        archive.close();
        archive = new ArchiveServer(folder.getRoot());
        return day;
    }

    @Test
    public void searchFromMainListsTheFramesOfEachDay() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(3);
        ((DatePicker) main.findViewById(R.id.datePicker1)).updateDate(2020, 2, 1);
        ((EditText) main.findViewById(R.id.editText1)).setText("-1");
        // Spinner entry 3 is EIT 304 and DatePicker months count from 0, so the chosen day is
        // DAY2; a span of -1 adds the day before, DAY1.
        main.findViewById(R.id.search).performClick();
        ActivityController<ImgList> controller =
                Robolectric.buildActivity(ImgList.class, shadowOf(main).getNextStartedActivity()).setup();
        // The progress dialog shows while the folders load and is gone after idling.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        ImgList list = load(controller).get();
        assertFalse(loading.isShowing());
        // Header: type, resolution, then the frame count over both days, here four.
        assertEquals("EIT 304 - 512x512 (4)", header(list));
        assertEquals(FRAME, row(list, 0).toString());
        assertEquals("20200301_1219_eit304_512.jpg", row(list, 3).toString());
        assertEquals(Typeface.BOLD, style(list, 0));
    }

    @Test
    public void unreachableArchiveGivesNetworkErrorThenCloses() throws Exception {
        // With the server stopped the fetch fails, and the negative answer closes the list.
        archive.close();
        ImgList list = list(DAY1);
        assertEquals(app.getString(R.string.neterror), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(list.isFinishing());
    }

    @Test
    public void daysWithoutFramesGiveNothingFoundThenClose() {
        ActivityController<ImgList> controller = load(Robolectric.buildActivity(ImgList.class, intent("20200302")).setup());
        // The message is still expected after a pause and resume.
        controller.pause().resume();
        idle();
        ImgList list = controller.get();
        assertEquals(app.getString(R.string.nothingfound), message());
        // Back on the dialog closes the list too.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void onlyHrefsToFramesAreListedOnePerLine() throws Exception {
        // Of five lines only a and d count: per line the first href naming a 512 jpg frame is
        // taken, so b, the png, the bare name without href and the 1024 frame are left out at 512;
        // the 1024 frame shows once that resolution is picked.
        serve("<a href=\"a_0000_eit304_512.jpg\">a</a> <a href=\"b_0000_eit304_512.jpg\">b</a>\n"
                + "<a href=\"a_0000_eit304_1024.jpg\">a</a>\n"
                + "<a href=\"a_0000_eit304_512.png\">a</a>\n"
                + "c_0000_eit304_512.jpg\n"
                + "<a href=\"../\">up</a> <a href=\"d_0000_eit304_512.jpg\">d</a>\n");
        ImgList list = list(DAY1);
        assertEquals("EIT 304 - 512x512 (2)", header(list));
        assertEquals("a_0000_eit304_512.jpg", row(list, 0).toString());
        assertEquals("d_0000_eit304_512.jpg", row(list, 1).toString());
        shadowOf(list).clickMenuItem(R.id.item1024);
        assertEquals("a_0000_eit304_1024.jpg", row(list, 0).toString());
    }

    @Test
    public void resolutionMenuSwitchesListAndIsStored() {
        ImgList list = list(DAY1, DAY2);
        shadowOf(list).clickMenuItem(R.id.item1024);
        assertEquals("EIT 304 - 1024x1024 (4)", header(list));
        assertEquals("20200229_0019_eit304_1024.jpg", row(list, 0).toString());
        // The choice is stored as res in sohoconfig, so a fresh list opens at 1024 too.
        assertEquals(1024, app.getSharedPreferences("sohoconfig", 0).getInt("res", 0));
        assertEquals("EIT 304 - 1024x1024 (4)", header(list(DAY1, DAY2)));
    }

    @Test
    public void tapDownloadsTheFrameThenOpensIt() throws Exception {
        ImgList list = list(DAY1);
        list.getListView().performItemClick(null, 0, 0);
        // A progress dialog with the animload message covers the download.
        assertEquals(app.getString(R.string.animload), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        idle();
        assertArrayEquals(Files.readAllBytes(new File("stubs/archive/2020/eit304/" + DAY1 + "/" + FRAME).toPath()),
                Files.readAllBytes(local(FRAME).toPath()));
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opens the local file by a file URI, not through the FileProvider.
        assertEquals(Uri.fromFile(local(FRAME)), view.getData());
        assertEquals(Typeface.ITALIC, style(list, 0));
    }

    /** The title of the context menu's only item. */
    private static String contextItem() {
        return ((MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0)).getTitle().toString();
    }

    @Test
    public void longPressOffersDownloadOrDelete() {
        ImgList list = list(DAY1);
        ListView rows = list.getListView();
        // Calls the long-click listener directly; the context menu appears as an alert dialog
        // whose one item depends on whether the frame is on disk.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(app.getString(R.string.download), contextItem());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(local(FRAME).exists());
        // Downloading from the menu opens nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(app.getString(R.string.delete), contextItem());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertFalse(local(FRAME).exists());
    }

    @Test
    public void pathsOutsideTheFolderAreRefused() throws Exception {
        // The listed name climbs out of the day folder, and the server does have that file one
        // level up.
        File day = serve("<a href=\"../out_512.jpg\">x</a>\n");
        Files.write(new File(day.getParentFile(), "out_512.jpg").toPath(), new byte[]{1});
        ImgList list = list(DAY1);
        list.getListView().performItemClick(null, 0, 0);
        idle();
        // Globals.getSd() plus "../out_512.jpg" must stay absent: a tap may not write outside the
        // frame folder.
        assertFalse(local("../out_512.jpg").exists());
    }

    @Test
    public void aFrameThatFailedInDownloadAllDoesNotFailTheNextTap() throws Exception {
        // The page lists FRAME but the temporary day folder has no such file, so download all
        // fails for it.
        File day = serve("<a href=\"" + FRAME + "\">x</a>\n");
        ImgList list = list(DAY1);
        list.findViewById(R.id.btn_3).performClick();
        idle();
        assertFalse(local(FRAME).exists());
        // Once the server has the file, a tap must download and open it rather than carry over the
        // earlier failure.
        Files.write(new File(day, FRAME).toPath(), new byte[]{1});
        list.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void animateDownloadedNeedsFramesOnDisk() {
        ImgList list = list(DAY1, DAY2);
        // Animate downloaded with nothing on disk only shows a toast.
        list.findViewById(R.id.btn_1).performClick();
        idle();
        assertEquals(app.getString(R.string.nodwnimg), ShadowToast.getTextOfLatestToast());
        // Row 2 is DAY2's first frame; tapping downloads it, and its VIEW intent is taken off the
        // queue so the next check sees Animation.
        list.getListView().performItemClick(null, 2, 0);
        idle();
        shadowOf(list).getNextStartedActivity();
        list.findViewById(R.id.btn_1).performClick();
        idle();
        assertEquals(Animation.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Globals.Draw holds only the frames on disk, here the one just fetched.
        assertEquals(1, Globals.Draw.size());
        assertEquals(local("20200301_0019_eit304_512.jpg"), Globals.Draw.get(0));
    }

    @Test
    public void downloadAndAnimateFillsDraw() {
        ImgList list = list(DAY1, DAY2);
        list.findViewById(R.id.btn_2).performClick();
        idle();
        assertEquals(Animation.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // All four rows are fetched and handed over; 512 frames leave bigres false.
        assertEquals(4, Globals.Draw.size());
        for (File frame : Globals.Draw) assertTrue(frame.exists());
        assertFalse(Globals.bigres);
    }

    @Test
    public void downloadAllDownloadsWithoutAnimation() {
        ImgList list = list(DAY1, DAY2);
        list.findViewById(R.id.btn_3).performClick();
        idle();
        // btn_3 only downloads: no activity is started.
        assertNull(shadowOf(list).getNextStartedActivity());
        for (int i = 0; i < 4; i++) assertTrue(local(row(list, i).toString()).exists());
    }

    @Test
    public void cancelStopsTheDownloadChain() {
        ImgList list = list(DAY1, DAY2);
        // The cancel button pressed right after the start leaves a single file in the frame
        // folder.
        list.findViewById(R.id.btn_3).performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, new File(Globals.getSd()).list().length);
    }

    @Test
    public void deleteAllAsksThenDeletesBothResolutions() throws Exception {
        ImgList list = list(DAY1);
        list.findViewById(R.id.btn_4).performClick();
        // With no frames on disk, delete all just says so.
        assertEquals(app.getString(R.string.isclean), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.btn_3).performClick();
        idle();
        // A 1024 frame of the same day, so delete all must remove both resolutions.
        assertTrue(local("20200229_1219_eit304_1024.jpg").createNewFile());
        list.findViewById(R.id.btn_4).performClick();
        assertEquals(app.getString(R.string.delq), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(Globals.getSd()).list().length);
        assertEquals(app.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
        // Unlike back or home, delete all keeps the list open.
        assertFalse(list.isFinishing());
    }

    @Test
    public void backOrHomeWithFramesOnDiskAsksFirst() {
        ImgList list = list(DAY1);
        list.findViewById(R.id.btn_3).performClick();
        idle();
        // Back is consumed and turned into the delete question; no keeps the files but still
        // closes.
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(app.getString(R.string.delq), message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(list.isFinishing());
        assertTrue(local(FRAME).exists());

        list = list(DAY1);
        // Home with frames on disk asks the same, and yes deletes them before closing.
        shadowOf(list).clickMenuItem(android.R.id.home);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        assertFalse(local(FRAME).exists());
    }

    @Test
    public void turningKeepsTheListsWithoutFetching() throws Exception {
        ActivityController<ImgList> controller = load(Robolectric.buildActivity(ImgList.class, intent(DAY1, DAY2)).setup());
        // Server stopped and dialog count noted: recreating must show no loading dialog and fetch
        // nothing, yet keep the header and the four rows.
        archive.close();
        int dialogs = ShadowDialog.getShownDialogs().size();
        ImgList list = load(controller.recreate()).get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("EIT 304 - 512x512 (4)", header(list));
        assertEquals(4, list.getListAdapter().getCount());
    }
}
