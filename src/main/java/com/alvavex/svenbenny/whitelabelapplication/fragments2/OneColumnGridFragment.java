/*
 * A one-column grid tab whose title is set through its constructor. It detaches the adapter when
 * its view is destroyed, so the old ListView no longer observes the adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public class OneColumnGridFragment extends ColumnGridFragment {
    public OneColumnGridFragment(String title) {
        this();
        this.name = title;
    }

    public OneColumnGridFragment() {
        super();
    }

    @Override
    public void onDestroyView() {
        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public Integer getColumns() {
        return 1;
    }

    @Override
    public Object getFilter() {
        return getColumns();
    }

}
