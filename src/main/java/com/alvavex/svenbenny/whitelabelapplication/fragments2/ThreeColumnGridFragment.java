/*
 * A column grid fragment fixed at three columns; the column count also serves as its filter, and
 * the title constructor sets its name.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class ThreeColumnGridFragment extends ColumnGridFragment {
    public ThreeColumnGridFragment(String title) {
        this();
        this.name = title;
    }

    public ThreeColumnGridFragment() {
        super();
    }

    @Override
    public Integer getColumns() {
        return 3;
    }

    @Override
    public Object getFilter() {
        return getColumns();
    }
}
