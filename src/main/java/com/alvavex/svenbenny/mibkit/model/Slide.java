/*
 * Models one slide: a title, height, background colour, layout name and an ordered list of Block
 * items. The whole slide, blocks included, can be sent through a Parcel.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Slide implements Parcelable {

    private String title;
    private int height;
    private int backgroundColor;
    /**
     * getBlocks hands back this list itself, so callers add blocks by changing the returned list.
     */
    private ArrayList<Block> blocks = new ArrayList<Block>();
    private String layoutName;

    public static final Creator<Slide> CREATOR = new Creator<Slide>() {

        @Override
        public Slide createFromParcel(Parcel source) {
            return new Slide(source);
        }

        @Override
        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ArrayList<Block> getBlocks() {
        return blocks;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public void setLayoutName(String layoutName) {
        this.layoutName = layoutName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(height);
        dest.writeInt(backgroundColor);
        // writeList writes each Block with its type, so every element must be a type Parcel can
        // write. readFromParcel rebuilds the blocks in the same order.
        dest.writeList(blocks);
        dest.writeString(layoutName);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private void readFromParcel(Parcel in) {
        title = in.readString();
        height = in.readInt();
        backgroundColor = in.readInt();
        // Replaces the list with one rebuilt using Block's class loader.
        blocks = in.readArrayList(Block.class.getClassLoader());
        layoutName = in.readString();
    }

    private Slide(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Creates an empty slide with an empty block list and default fields.
     */
    public Slide() {
    }
}
