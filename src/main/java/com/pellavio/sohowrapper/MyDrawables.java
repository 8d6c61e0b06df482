/*
 * Loads image files from the folder returned by Globals.getSd into scaled drawables. It keeps them
 * in one list and their file names in another, so get(i) and getImg(i) refer to the same image.
 * readBitmap opens each file through ImgList's content resolver, decodes it at reduced size and
 * scales it to a square whose side depends on the size argument.
 */
package com.pellavio.sohowrapper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MyDrawables {
    private ArrayList<Drawable> bitmaps;
    private Context context;
    private ImgList imgList;
    private ArrayList<String> imageNames;

    MyDrawables(Context ct) {
        context = ct;
    }
    MyDrawables(Context ct, ImgList imgList) {
        context = ct;
        this.imgList = imgList;
        bitmaps = new ArrayList<>();
        imageNames = new ArrayList<>();
    }

    /**
     * A failed load, from running out of memory or from a null descriptor or bitmap, skips the
     * image without adding its name, which keeps both lists the same length.
     */
    public void add(String img, int size) {
            try {
                bitmaps.add(readBitmap(Globals.getSd(context) + img, size));
            } catch (OutOfMemoryError e) {
                Globals.Log(e.toString());
                return;
            } catch (NullPointerException e) {
                return;
            }
            imageNames.add(img);
    }
    public Drawable get(int num) {
        return bitmaps.get(num);
    }
    public int size() {
        return bitmaps.size();
    }
    public void clear() {
        bitmaps.clear();
        imageNames.clear();
    }
    public String getImg(int num) {
        return imageNames.get(num);
    }

    private Drawable readBitmap(String fl, int size) {
        Uri selectedImage = Uri.fromFile(new File(fl));
        Bitmap bitmap = null;
        AssetFileDescriptor fileDescriptor = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half the width and height, a quarter of the pixels, before any resizing.
        options.inSampleSize = 2;
        try {
            fileDescriptor = imgList.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            Globals.Log("JPG not FOUND!");
            e.printStackTrace();
        } finally {
            // a missing file leaves the descriptor null; the resulting NPE is handled by add()
            try (AssetFileDescriptor closing = fileDescriptor) {
                bitmap = BitmapFactory.decodeFileDescriptor(
                        fileDescriptor.getFileDescriptor(), null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The output is square, so the source's aspect ratio is not kept. A decode that returns
        // null makes getResizedBitmap throw, which add also catches.
        BitmapDrawable d = new BitmapDrawable(
                getResizedBitmap(bitmap, getSize(size), getSize(size)));

        return d;

    }
    /**
     * Scales each axis on its own to the target: a 256 by 128 bitmap with target 160 gets factors
     * 0.625 and 1.25.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();

        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;

    }
    /**
     * A larger num gives a smaller side: 120 falls in the 111 to 150 band and gives 160, while 80
     * or less gives 240.
     */
    private int getSize(int num) {
        if (num > 150) return 100;
        if (num > 110) return 160;
        if (num > 100) return 180;
        if (num > 80) return 200;
        return 240;
    }
}
