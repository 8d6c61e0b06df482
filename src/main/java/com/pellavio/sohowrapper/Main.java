/*
 * Main screen that collects a date, a signed day span and an image type, turns them into a list of
 * archive folder paths and hands them to ImgList. The spinner, the text field and the plus/minus
 * buttons update the fields type and numdays, and each type selection is written back to
 * Globals.Config. The search button first goes through checkPerms. When storage permission is
 * missing, the request result comes back in onRequestPermissionsResult, which resumes Search. The
 * options menu opens the gallery, web links, mail or the privacy policy.
 */
package com.pellavio.sohowrapper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pellavio.sohowrapper.spinner.SpinnerAdapter;
import com.pellavio.sohowrapper.spinner.SpinnerItem;

import java.util.ArrayList;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class Main extends AppActivity {
    public final int YEAR_MIN = 1996;
    private final static int REQUEST_SD = 113;
    private final static int REQUEST_SD_RUN = 114;
    @SuppressLint("InlinedApi")
    private static final String[] PERM_SD = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Index into ImageType, equal to the spinner position because the spinner list is built in
     * index order; loaded from Globals.Config in onCreate.
     */
    private int type;
    private EditText textEdit;
    private FloatingActionButton searchButton;
    private Spinner spinner;
    private DatePicker datePicker;
    /**
     * Limit of the day span, for the plus/minus buttons and the text field alike.
     */
    public final int MAX_DAYS = 100;
    /**
     * Signed span of days around the picked date, kept within -MAX_DAYS..MAX_DAYS by the buttons
     * and the text watcher; 0 means only the picked day.
     */
    private int numdays = 0;
    private ImageView topImage;
    private ImageType imageType;
    private Button plusButton, minusButton;


    /**
     * True only when both storage permissions in PERM_SD are granted; one of them alone is not
     * enough.
     */
    private boolean canAccessSD() {
        return (checkSelfPermission(PERM_SD[0])
                == PERMISSION_GRANTED && checkSelfPermission(PERM_SD[1])
                == PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_SD_RUN leads to an action. Permissions are checked again instead of read
        // from grantResults, and Search runs only if both are now granted, so a denial leaves the
        // screen as it was.
        switch (requestCode) {
            case REQUEST_SD_RUN:
            case REQUEST_SD:
                switch (requestCode) {

                    case REQUEST_SD_RUN:
                        if (canAccessSD()) {
                            Search();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Returns true when Search may go ahead now. A false return means a request was sent with code
     * req, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkPerms(int req) {
        // Runtime permissions only exist from API 23 on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // This is the actual Android 6.0 (API 23) check for write permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessSD()) {
                // Request permissions
                requestPermissions(PERM_SD, req);
                return false;
            } else return true;
        }
        return true;
    }

    /**
     * Builds the archive folder for the picked date shifted by ofset days: the archive root, then
     * the four-digit year, the type's folder from ImageType, and the date as yyyymmdd, each ending
     * in a slash; month is zero-based, as DatePicker gives it.
     */
    public String getPath(int year, int month, int day, int type, int ofset) {

        Time time = new Time(Time.TIMEZONE_UTC);
        // Time.set takes day, month and year in that order, with month counted from 0.
        time.set(day, month, year);
        // Shifts by whole days of milliseconds in UTC, where every day has 24 hours, so month and
        // year borders roll over. For example, 1 March 2020 with ofset -1 gives 20200229.
        time.set(time.toMillis(false) + (ofset * 86400000L));
        String typestr = imageType.getDir(type);
        String date =  time.format("%Y" + "%m" + "%d");
        // The year folder is taken from the shifted date, so 1 January 2021 with ofset -1 lands
        // under 2020 with date 20201231.
        String y =  time.format("%Y");
        Globals.Log(Globals.getArchive() + y + "/" + typestr + "/" + date + "/");
        return Globals.getArchive() + y + "/" + typestr + "/" + date + "/";
    }

    @Override
    public int getRootView() {
        return R.layout.main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Globals.Config has to be set before type is read from it and before the spinner listener
        // writes to it.
        Globals.Config = new MyConfig(this);
        type = Globals.Config.getType();
        imageType = new ImageType();

        topImage = findViewById(R.id.imageView2);

        spinner = findViewById(R.id.spinner1);
        ArrayList<SpinnerItem> spinnerArray = new ArrayList<>();
        // One row per image type, in index order, so spinner positions equal ImageType indexes.
        for(int i = 0; i<imageType.getCount(); i++) {
            spinnerArray.add(
                    new SpinnerItem(imageType.getName(i), imageType.getImage(i))
            );

        }
        SpinnerAdapter adapter = new SpinnerAdapter(
                this,
                R.layout.spinner_row,
                spinnerArray);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Each selection is saved at once, since setType commits.
                type = position;
                Globals.Config.setType(type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Restores the saved type; the listener set above may then fire with the same position and
        // save it again.
        spinner.setSelection(type);


        searchButton = findViewById(R.id.search);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, Search is deferred to onRequestPermissionsResult
                // under REQUEST_SD_RUN.
                if (checkPerms(REQUEST_SD_RUN)) Search();
            }
        });
        plusButton = findViewById(R.id.button3);
        minusButton = findViewById(R.id.button2);
        textEdit = findViewById(R.id.editText1);
        // Shows the starting span, 0.
        textEdit.setText(Integer.toString(numdays));
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is left alone so the field can be cleared while typing; numdays keeps
                // its last value, and Search later reads the empty field as 0.
                String textVal = textEdit.getText().toString();
                if (textVal.length() > 0) {
                    try {
                        int d = Integer.parseInt(textVal);
                        if (d >= -MAX_DAYS && d <= MAX_DAYS) {
                            numdays = d;
                        } else {
                            // Out-of-range input such as 150 puts back the last accepted value.
                            // That setText call fires this watcher again, but the value is in
                            // range, so it stops there.
                            textEdit.setText(Integer.toString(numdays));
                        }
                    } catch (NumberFormatException e) {
                        // Text that is not a number, such as a lone minus sign, is also replaced
                        // by the last accepted value.
                        textEdit.setText(Integer.toString(numdays));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at MAX_DAYS; setText then passes the new value through the text watcher,
                // which accepts it.
                if (numdays < MAX_DAYS) {
                    numdays++;
                    textEdit.setText(Integer.toString(numdays));
                }
            }
        });
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at -MAX_DAYS, mirroring the plus button.
                if (numdays > -MAX_DAYS) {
                    numdays--;
                    textEdit.setText(Integer.toString(numdays));
                }
            }
        });
        topImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://sohowww.nascom.nasa.gov/");
            }
        });
        datePicker = findViewById(R.id.datePicker1);
    }

    private void mailMe() {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:" + "contact@mail.example"));
        startActivity(emailIntent);
    }

    private void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void openGallery() {
        // The picked image comes back in onActivityResult under request code 1.
        Intent myIntent = new Intent(Intent.ACTION_PICK, Uri.parse("file:/" + Globals.getSd(this)));
        myIntent.setType("image/*");
        startActivityForResult(myIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of openGallery, request code 1, is handled; a cancelled pick gives a
        // result other than RESULT_OK and is ignored.
        if (resultCode == RESULT_OK && requestCode == 1) {
            openImage(data.getData());
        }
    }

    private void openImage(Uri resultUri) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(resultUri, "image/*");
        startActivity(intent);
    }

    /**
     * Collects one folder path per day of the span and starts ImgList with them. The span is read
     * again from the text field, so the value shown is the one used.
     */
    private void Search() {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        try {
            // An empty field gives 0 here, meaning only the picked day.
            numdays = Integer.parseInt(textEdit.getText().toString());
        } catch (NumberFormatException e) {
            numdays = 0;
        }
        ArrayList<String> paths = new ArrayList<>();
        // A span of n gives n+1 paths. For 3 the offsets are 0, 1, 2, 3, and for -3 they are -3,
        // -2, -1, 0. Both run in ascending date order and include the picked day.
        if (numdays >= 0) {
            for (int i = 0; i < Math.abs(numdays) + 1; i++)
                paths.add(getPath(year, month, day, type, i));
        } else {
            for (int i = numdays; i < 1; i++)
                paths.add(getPath(year, month, day, type, i));
        }
        Intent intent = new Intent(this, ImgList.class);
        Bundle bundleData = new Bundle();
        // ImgList reads the count under urlsize and each path under url_0, url_1 and so on, plus
        // the type's name and image.
        bundleData.putInt("urlsize", paths.size());
        for (int i = 0; i < paths.size(); i++) {
            bundleData.putString("url_" + Integer.toString(i), paths.get(i));
        }
        bundleData.putString("type", imageType.getName(type));
        bundleData.putInt("typeimg", imageType.getImage(type));
        intent.putExtras(bundleData);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.url, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu item, known or not, reports the selection as handled.
        switch (id) {
            case R.id.item1:
                openGallery();
                break;
            case R.id.item2:
                openUrl("https://sohowww.nascom.nasa.gov/");
                break;
            case R.id.item3:
                openUrl(Globals.getLocalWiki());
                break;
            case R.id.item4:
                mailMe();
                break;
            case R.id.pp:
                Ads.showPrivatePolicy(this, Globals.Config, false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the picked date under year, month and day, with month zero-based, before the
        // framework saves its own state.
        outState.putInt("year", datePicker.getYear());
        outState.putInt("month", datePicker.getMonth());
        outState.putInt("day", datePicker.getDayOfMonth());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


}
