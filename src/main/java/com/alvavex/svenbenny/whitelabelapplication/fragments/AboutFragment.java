/*
 * Shows an About screen: it sets the action bar title, inflates the layout, wires a button that
 * opens a license dialog, and fills two text views with the app's version code and the UUID from
 * the fulfillment service singleton, all within onCreateView.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.fragments.BaseFragment;
import com.alvavex.svenbenny.applib.fragments.LicenseDialogFragment;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.pagesuite.umcdroid.R;

public class AboutFragment extends BaseFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setActionBarTitle(R.string.about_title);
        View v = inflateLayout(R.layout.about_fragment, container, false);
        // Returning true consumes every touch on the root view, so taps don't fall through to any
        // view lying behind this layout.
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        Button licenseButton = (Button) v.findViewById(R.id.license_button);
        licenseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new dialog is built on each click, and the tag names it in the fragment
                // manager.
                LicenseDialogFragment licFrag = LicenseDialogFragment.newInstance();
                licFrag.show(getFragmentManager(), "licenseDialogFragment");
            }
        });

        TextView buildText= (TextView) v.findViewById(R.id.build_no);

        String buildNo = "";
        PackageInfo package_info = null;

        try
        {
            // Flags 0 requests only the basic package info, which is enough to read versionCode
            // below.
            package_info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Concatenating with an empty string turns the int into text, so a version code of 42
        // becomes "42".
        buildNo = package_info.versionCode+"";

        buildText.setText(getResources().getString(R.string.about_build_no_string) + " " + buildNo);
        TextView fcmToken = (TextView)v.findViewById(R.id.device_id);
        fcmToken.setText(FulfillmentService.getInstance().getAppUuid());

        return v;

    }
}
