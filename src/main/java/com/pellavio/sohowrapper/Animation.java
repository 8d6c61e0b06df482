/*
 * Plays the images listed in Globals.Draw as a looping flipbook, one decoded bitmap per file, with
 * play, stop, step and speed controls. One Timer runs at most one TimerTask at a time; each tick
 * posts Next to the UI thread, which advances curent, wraps it and draws that frame through
 * showFrame. A non-null anim is the playing state, so Start and Stop go through it, and reTime
 * restarts the task to apply a new period. The frame index and period are kept across rotation
 * through the saved instance state.
 */
package com.pellavio.sohowrapper;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Timer;
import java.util.TimerTask;

public class Animation extends AppActivity {

    private ImageView screen;
    private TextView frame;
    private Button playButton;
    private Button stopButton;
    private Button prevButton;
    private Button nextButton;

    /**
     * MIN_MS is the shortest tick period and DELTA the step of each Faster or Slower; onCreate
     * triples and doubles them when Globals.bigres is set, so the starting period is 150 ms
     * normally and 400 ms there.
     */
    private int MIN_MS = 100;
    private boolean block = false;
    private int DELTA = 50;
    private int time = MIN_MS;
    private int frames = 0;
    private int curent = 0;
    private boolean play = true;
    private Timer timer = new Timer();
    private TimerTask anim = null;

    @Override
    public int getRootView(){
        if (getResources().getConfiguration().orientation == // portrait vs land
                Configuration.ORIENTATION_PORTRAIT){
            return R.layout.anim;
        } else {
            return R.layout.anim_land;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Globals.bigres){
            MIN_MS = MIN_MS * 3;
            DELTA = DELTA * 2;
        }
        time = MIN_MS + DELTA;

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);


        // frames is read once here; Next and Prew keep the index within 0 to frames - 1.
        frames = Globals.Draw.size();

        screen = findViewById(R.id.screen);
        frame = findViewById(R.id.frame);
        playButton = findViewById(R.id.button1);
        stopButton = findViewById(R.id.button2);
        prevButton = findViewById(R.id.button3);
        nextButton = findViewById(R.id.button4);


        // Tapping the image toggles playback, using anim as the playing flag.
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anim != null) Stop();
                else Start();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Start();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stop();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping by hand stops playback first, so the timer does not move the frame
                // again right afterwards.
                Stop();
                Prew();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stop();
                Next();
            }
        });


        // Draws the first frame without starting the timer, so the screen opens paused.
        showFrame(curent);

        anim = null;
    }


    @Override
    public void onPause() {
        // Playback stops when the activity leaves the foreground and is not restarted on resume.
        Stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the Timer ends its background thread; it cannot schedule tasks after this.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void reTime(){
        Stop();
        Start();
    }

    private void Start(){

        // Does nothing if a task is already running, so repeated Start calls never stack two
        // tasks.
        if (anim != null) return;

        anim = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!block) Next();
                    }
                });
            }
        };

        int ctime = time > 0 ? time : MIN_MS;

        // A zero delay makes the first tick run at once, so pressing play advances a frame
        // immediately; later ticks follow every ctime ms.
        timer.schedule(anim, 0, ctime);

    }

    private void Stop(){
        if (anim == null) return;
        anim.cancel();
        anim = null;
        System.gc();
    }

    private void Faster(){
        time = time - DELTA;
        // Below the minimum the period is clamped and the method returns without rescheduling;
        // with MIN_MS 100 and DELTA 50, 150 becomes 100 and restarts, but a further call computes
        // 50, sets 100 and returns.
        if (time < MIN_MS ){time = MIN_MS; return;}

        if (anim != null) reTime();
        else showFrame(curent);


    }

    private void Slower(){
        time = time + DELTA;

        // The upper limit is 100 times MIN_MS, 10000 ms normally; going past it clamps and returns
        // without rescheduling. When paused, the frame is redrawn only to refresh the period in
        // the label.
        if (time > MIN_MS * 100 ){time = MIN_MS * 100; return;}

        if (anim != null) reTime();
        else showFrame(curent);

    }



    private void Next(){
        curent++;
                // Past the last frame the index returns to 0; with 3 frames, index 2 becomes 3 and
                // is reset to 0.
                if (curent > frames - 1) {
                    curent = 0;
                    System.gc();
                }
        showFrame(curent);
    }

    private void Prew(){
        curent--;
        // Stepping back from 0 goes to frames - 1, for example 2 with 3 frames.
        if  (curent < 0) {
            curent = frames - 1;
            System.gc();
        }
        showFrame(curent);
    }

    /**
     * Decodes frame n's file from disk on every call and sets the label to "n (periodms)", for
     * example "4 (150ms)". If the file does not exist, the previous image and label stay. block is
     * true while this runs, and a timer tick that finds it set skips its Next.
     */
    private void showFrame(int n) {
        block = true;
        final Bitmap bitmap;
        if (Globals.Draw.get(n).exists()) {
            bitmap = BitmapFactory.decodeFile(Globals.Draw.get(n).getAbsolutePath());
            screen.setImageBitmap(bitmap);
            frame.setText(Integer.toString(n) + " (" + Integer.toString(time) + "ms)");
        }
        block = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the period, frame index and play flag under the keys that onRestoreInstanceState
        // reads back.
        savedInstanceState.putInt("time", time);
        savedInstanceState.putInt("curent", curent);
        savedInstanceState.putBoolean("play", play);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has already drawn frame 0, so the restored frame is drawn again.
        time = savedInstanceState.getInt("time");
        curent = savedInstanceState.getInt("curent");
        play = savedInstanceState.getBoolean("play");
        showFrame(curent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.anim, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, including ids not matched below.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.item1:
                showImage();
                break;
            case R.id.item2:
                Slower();
                break;
            case R.id.item3:
                Faster();
                break;
        }
        return true;
    }

    private void showImage(){
        // When playing, the task is stopped and the current frame redrawn before the viewer opens,
        // so the image handed off matches the one on screen.
        if (anim == null) {
            openImage();
            return;
        }
        Stop();
        showFrame(curent);
        openImage();
    }

    private void openImage(){
        // Opens the current frame in an external image viewer; the read-grant flag lets that app
        // read the Uri built by Utils.getUri.
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Utils.getUri(this, Globals.Draw.get(curent)), "image/*");
        startActivity(intent);
    }

}
