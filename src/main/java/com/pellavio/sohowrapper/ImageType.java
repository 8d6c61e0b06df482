/*
 * Maps an image-kind index to its archive folder, display name and icon by reading the same
 * position of three parallel arrays, whose length getCount reports.
 */
package com.pellavio.sohowrapper;

/**
 * The archive's image kinds: folder name, display name and icon, in spinner order.
 */
public class ImageType {
    /**
     * Entry k of all three arrays must describe one kind, so any addition goes into each array at
     * the same position.
     */
    private static final String[] DIRS = {"eit171", "eit195", "eit284", "eit304", "c2", "c3",
            "hmiigr", "hmimag", "mdiigr", "mdimag"};
    private static final String[] NAMES = {"EIT 171", "EIT 195", "EIT 284", "EIT 304", "LASCO C2",
            "LASCO C3", "HMI Continuum", "HMI Magnetogram", "MDI Continuum", "MDI Magnetogram"};
    private static final int[] IMAGES = {R.drawable.eit171, R.drawable.eit195, R.drawable.eit284,
            R.drawable.eit304, R.drawable.c2, R.drawable.c3, R.drawable.hmiigr, R.drawable.hmimag,
            R.drawable.mdiigr, R.drawable.mdimag};

    public int getCount() {
        return DIRS.length;
    }

    public String getDir(int type) {
        return DIRS[type];
    }

    public String getName(int type) {
        return NAMES[type];
    }

    public int getImage(int type) {
        return IMAGES[type];
    }
}
