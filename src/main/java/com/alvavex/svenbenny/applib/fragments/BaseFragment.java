/*
 * Fragment base with two helpers for subclasses: setting the framework action bar title and
 * inflating a layout with the activity's inflater.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BaseFragment extends Fragment {

    protected void setActionBarTitle(int titleId) {
        // Needs an attached fragment, because getActivity() is used without a check; an activity
        // without an action bar is left unchanged.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    protected View inflateLayout(int layoutId, ViewGroup container, boolean attachToRoot) {
        return LayoutInflater.from(getActivity()).inflate(layoutId, container, attachToRoot);
    }
}
