package com.pellavio.sohowrapper.spinner;

/**
 * One row of the type spinner: a name and an icon.
 */
public class SpinnerItem {
    private String name;
    private int image;

    public SpinnerItem(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
