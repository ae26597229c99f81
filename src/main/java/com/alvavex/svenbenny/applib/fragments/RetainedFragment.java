/*
 * A headless fragment that keeps one value of any type while its activity is recreated, because it
 * retains its instance. findOrCreate looks the fragment up by tag and, if there is none, adds a
 * new one whose data is null.
 */
package com.alvavex.svenbenny.applib.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainedFragment<T> extends Fragment {
    private T data;
   
    public T getData(){
        return data;
    }
    public void setData(T data){
        this.data = data;
    }
    
    public static <T> RetainedFragment<T> findOrCreate(final FragmentManager mgr, final String tag){
       
        Fragment fragment =  mgr.findFragmentByTag(tag);
         
        if (fragment == null){
            fragment = new RetainedFragment<T>();
            mgr.beginTransaction()
              .add(fragment, tag)
              .commit();
        }
         
        // This cast is unchecked, so every caller using the same tag must agree on T.
        return (RetainedFragment<T>) fragment;
    }
   
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }
}
