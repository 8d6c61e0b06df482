/*
 * Robolectric tests for Main, the screen that picks a type, a day and a span of days and turns
 * them into archive folder URLs for ImgList. soho.archive is set to a fixed local base that no
 * test here connects to; only URLs built from it are compared. Tests drive the spinner, date
 * picker, span field and buttons, the menu, storage permission results and the ad and donation
 * parts, and check the intents started and the values kept in the sohoconfig preferences.
 */
package com.pellavio.sohowrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.TimeZone;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String ARCHIVE = "http://127.0.0.1:1/";
    private Application app;

    @Before
    public void setUp() {
        System.setProperty("soho.archive", ARCHIVE);
        app = RuntimeEnvironment.getApplication();
    }

    private Main start() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private void grant() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    private void setSpan(Main main, String text) {
        ((EditText) main.findViewById(R.id.editText1)).setText(text);
    }

    private String span(Main main) {
        return ((EditText) main.findViewById(R.id.editText1)).getText().toString();
    }

    /**
     * month is zero-based as in DatePicker, so 2 is the third month; the search button starts at
     * most one activity, which is read here.
     */
    private Intent search(Main main, int year, int month, int day, String days) {
        ((DatePicker) main.findViewById(R.id.datePicker1)).updateDate(year, month, day);
        setSpan(main, days);
        main.findViewById(R.id.search).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private Intent menu(Main main, int id) {
        shadowOf(main).clickMenuItem(id);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The banner's holder and the donate button both have the given visibility. */
    private static void assertAds(Main main, int visibility) {
        assertEquals(visibility, main.findViewById(R.id.adwrp).getVisibility());
        assertEquals(visibility, main.findViewById(R.id.donate).getVisibility());
    }

    @Test
    public void opensWithEveryPart() {
        Main main = start();
        Spinner spinner = main.findViewById(R.id.spinner1);
        ImageType types = new ImageType();
        assertEquals(types.getCount(), spinner.getCount());
        // Builds drop-down row 3 straight from the adapter and compares its text and icon resource
        // with ImageType's entry 3.
        View row = spinner.getAdapter().getDropDownView(3, null, spinner);
        assertEquals(types.getName(3), ((TextView) row.findViewById(R.id.text)).getText().toString());
        assertEquals(types.getImage(3), shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) main.findViewById(R.id.imageView2)).getDrawable());
        assertNotNull(main.findViewById(R.id.datePicker1));
        assertEquals("0", span(main));
        // The banner is the first child of the ad holder, and both it and the donate button show
        // while nothing is donated.
        assertTrue(((LinearLayout) main.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
        assertAds(main, View.VISIBLE);
    }

    @Test
    public void pickedTypeComesBackOnNextStart() {
        Main main = start();
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(5);
        // The selection listener runs from a looper post, so idling is needed before the stored
        // value is read.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(5, app.getSharedPreferences("sohoconfig", 0).getInt("type", -1));
        assertEquals(5, ((Spinner) start().findViewById(R.id.spinner1)).getSelectedItemPosition());
    }

    @Test
    public void spanButtonsStopAt100() {
        Main main = start();
        // button3 adds 1 and button2 takes 1, clamped to -100 to 100: 105 ups stop at 100, and 205
        // downs from there stop at -100.
        for (int i = 0; i < 105; i++) main.findViewById(R.id.button3).performClick();
        assertEquals("100", span(main));
        for (int i = 0; i < 205; i++) main.findViewById(R.id.button2).performClick();
        assertEquals("-100", span(main));
    }

    @Test
    public void typedSpanOutOfRangeOrNotANumberIsPutBack() {
        Main main = start();
        setSpan(main, "-7");
        // Each bad entry is put back to the last good value, -7; an empty field is let stand, and
        // the next button press counts from -7, giving -6.
        for (String bad : new String[]{"101", "-101", "abc", "-"}) {
            setSpan(main, bad);
            assertEquals("-7", span(main));
        }
        setSpan(main, "");
        assertEquals("", span(main));
        main.findViewById(R.id.button3).performClick();
        assertEquals("-6", span(main));
    }

    @Test
    public void searchSendsOneFolderPerDayOldestFirst() {
        grant();
        Main main = start();
        ((Spinner) main.findViewById(R.id.spinner1)).setSelection(3);
        // The day is the first of the third month; span -1 gives that day and the one before,
        // oldest first, so two URLs; span 3 gives the day and the three after, four URLs.
        Intent intent = search(main, 2020, 2, 1, "-1");
        assertEquals(ImgList.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(2, extras.getInt("urlsize"));
        assertEquals(ARCHIVE + "2020/eit304/20200229/", extras.getString("url_0"));
        assertEquals(ARCHIVE + "2020/eit304/20200301/", extras.getString("url_1"));
        // type carries the spinner name and typeimg its icon resource.
        assertEquals("EIT 304", extras.getString("type"));
        assertEquals(R.drawable.eit304, extras.getInt("typeimg"));

        extras = search(main, 2020, 2, 1, "3").getExtras();
        assertEquals(4, extras.getInt("urlsize"));
        assertEquals(ARCHIVE + "2020/eit304/20200301/", extras.getString("url_0"));
        assertEquals(ARCHIVE + "2020/eit304/20200304/", extras.getString("url_3"));
    }

    @Test
    public void dayShiftCrossesMonthAndYearEnds() {
        Main main = start();
        // getPath(year, zero-based month, day, type index, shift): index 4 is the c2 folder, and a
        // one-day shift crosses a year end both ways and the end of February in a non-leap year.
        assertEquals(ARCHIVE + "2020/c2/20200101/", main.getPath(2019, 11, 31, 4, 1));
        assertEquals(ARCHIVE + "2019/c2/20191231/", main.getPath(2020, 0, 1, 4, -1));
        assertEquals(ARCHIVE + "2021/c2/20210301/", main.getPath(2021, 1, 28, 4, 1));
        TimeZone zone = TimeZone.getDefault();
        // In a zone with clock changes, a shift over the day the clocks go back must still land on
        // the next calendar day; the default zone is put back after.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(ARCHIVE + "2020/c2/20201026/", main.getPath(2020, 9, 25, 4, 1));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchWithoutStorageAsksAndRunsOnceBothAreGranted() {
        Main main = start();
        // Without storage access the search asks for both permissions with request code 114, which
        // Robolectric shows as a REQUEST_PERMISSIONS activity.
        main.findViewById(R.id.search).performClick();
        String[] perms = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        assertEquals(114, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Only one permission granted: no search.
        main.onRequestPermissionsResult(114, perms, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivity());

        grant();
        // A result under another request code starts nothing, even with both granted.
        main.onRequestPermissionsResult(113, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(shadowOf(main).getNextStartedActivity());
        // Both granted under 114: the search runs and ImgList starts.
        main.onRequestPermissionsResult(114, perms, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(ImgList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensGallerySiteWikiMailAndPolicy() {
        Main main = start();
        Intent pick = menu(main, R.id.item1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("file://" + Globals.getSd() + "a_512.jpg");
        // Returning a picked image from the gallery makes Main view that same URI.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picked, view.getData());

        // Menu item2 and the logo image both open the project's website; item3 opens
        // Globals.getLocalWiki() and item4 starts a mail.
        assertEquals("https://sohowww.nascom.nasa.gov/", menu(main, R.id.item2).getDataString());
        main.findViewById(R.id.imageView2).performClick();
        assertEquals("https://sohowww.nascom.nasa.gov/", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(Globals.getLocalWiki(), menu(main, R.id.item3).getDataString());
        assertTrue(menu(main, R.id.item4).getDataString().startsWith("mailto:"));

        // The policy item starts no activity but shows a dialog whose WebView loads the bundled
        // privacy_policy.html asset; its positive button closes it.
        assertNull(menu(main, R.id.pp));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("file:///android_asset/privacy_policy.html", ((ShadowWebView) shadowOf(page)).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Called directly with true, accepting leaves getPP true and getNPA false in
        // Globals.Config.
        Ads.showPrivatePolicy(main, Globals.Config, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(Globals.Config.getPP());
        assertFalse(Globals.Config.getNPA());
    }

    @Test
    public void bannerAsksNonPersonalisedAdsAndFollowsTheScreen() throws Exception {
        // Stored NPA makes the banner built with the screen, and the one added by Ads.show(true),
        // both carry npa=1 in AdMobAdapter's extras.
        new MyConfig(app).setNPA(true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        AdView ad = (AdView) ((LinearLayout) controller.get().findViewById(R.id.ad)).getChildAt(0);
        assertEquals("1", ad.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        new Ads(controller.get(), new MyConfig(app)).show(true);
        AdView shown = (AdView) ((LinearLayout) controller.get().findViewById(R.id.ad)).getChildAt(1);
        assertEquals("1", shown.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // The banner follows the activity: paused on pause, resumed on resume, destroyed on
        // destroy.
        controller.pause();
        assertTrue(ad.isPaused());
        controller.resume();
        assertFalse(ad.isPaused());
        controller.pause().stop().destroy();
        assertTrue(ad.isDestroyed());
    }

    @Test
    public void donatedScreenHasNoBanner() {
        // A stored donation leaves the ad holder empty and hides it and the donate button.
        new MyConfig(app).setDonated(true);
        Main main = start();
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.ad)).getChildCount());
        assertAds(main, View.GONE);
    }

    @Test
    public void unpaidDonationChangesNothing() {
        Main main = start();
        // Without a completed payment the donate click stores nothing and the ads stay.
        main.findViewById(R.id.donate).performClick();
        assertFalse(new MyConfig(app).getDonated());
        assertAds(main, View.VISIBLE);
    }

    /**
     * With the PaidBilling shadow in place the donate click stores the donation and hides both ad
     * parts.
     */
    @Test
    @Config(shadows = PaidBilling.class)
    public void paidDonationIsStoredAndRemovesTheAds() {
        Main main = start();
        main.findViewById(R.id.donate).performClick();
        assertTrue(new MyConfig(app).getDonated());
        assertAds(main, View.GONE);
    }
}
