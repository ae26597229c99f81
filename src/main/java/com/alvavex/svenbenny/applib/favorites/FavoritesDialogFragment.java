/*
 * Shows the bookmarks of the issue open in the reading IssueFragment as a full-screen list dialog,
 * and lets the user jump to one or bookmark the visible vertical. onCreateDialog takes the issue
 * id from that fragment, and onStart binds FavoritesService. Once connected, the fragment
 * registers its reply Messenger, builds the issue's cursor loader and starts it, feeding the rows
 * into a FavoritesAdapter. Service messages 3 and 4 make the loader reload, and onStop unregisters
 * and unbinds. Jumps and additions are announced as JumpEvent and FavoriteEvent on the default
 * EventBus.
 */
package com.alvavex.svenbenny.applib.favorites;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.applib.IssueActivity;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.adapters.VerticalPagerAdapter;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class FavoritesDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private FavoritesAdapter adapter;
	private SQLiteCursorLoader favoritesLoader;
	private String issueId;
	
    /**
     * Replies sent to this messenger reach IncomingHandler on the Looper of the thread that
     * constructs the fragment.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
    Messenger serviceMessenger;
    boolean serviceBound;	
	
    public static FavoritesDialogFragment newInstance() {
    	
    	FavoritesDialogFragment fragment = new FavoritesDialogFragment();
    	fragment.setStyle(STYLE_NO_TITLE, 0);
    	
    	return fragment;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Returns the loader built in onServiceConnected instead of making one, so restartLoader
    	// must run only after favoritesLoader is assigned; id and args are ignored.
    	return favoritesLoader;
    }
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		// The list stays empty until this first delivers rows.
		adapter.swapCursor(result);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference when the loader resets, so the list stops reading
		// from it.
		adapter.swapCursor(null);		
	}	
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BookmarksAnimationStyle;        
    	dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// The reading fragment is found by the tag held in the nowreading_title string. Without it
    	// or its issue there is no id to load, so the dialog closes at once.
    	IssueFragment issueFragment = (IssueFragment)getFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
    	if(issueFragment != null && issueFragment.getIssue() != null) {
    		issueId = issueFragment.getIssue().getSourceUrl();
    	} else dismissAllowingStateLoss();
    	
    	return dialog;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        Intent intent = new Intent(getActivity(), FavoritesService.class);
        // The connection arrives asynchronously, which is why loading starts in onServiceConnected
        // and not here.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);    	
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        // unregister client and unbind service
        Message msg = Message.obtain(null, 2);
        // Message code 2 unregisters the replyMessenger that code 1 registered on connect.
        msg.replyTo = replyMessenger;            
        try {
            // serviceMessenger is still null if the stop comes before the connection, and the
            // message is then skipped; unbinding still runs to match bindService in onStart.
            if(serviceMessenger != null) 
                serviceMessenger.send(msg);
        } catch (RemoteException e) { }
        getActivity().unbindService(serviceConnection);    	
    }
    
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            
            // register client
            Message msg = Message.obtain(null, 1);
            msg.replyTo = replyMessenger;            
            try { serviceMessenger.send(msg); } catch (RemoteException e) { }
        
            // restartLoader, unlike initLoader, replaces any earlier loader under id 42 with this
            // new one after a reconnect.
            favoritesLoader = FavoritesService.getInstance().createIssueBookmarksLoader(issueId);
            // start loading the issue's bookmarks
            getLoaderManager().restartLoader(42, null, FavoritesDialogFragment.this);        	
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            serviceMessenger = null;
            
        }
    };    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorites_dialog, null);
        
        ListView bookmarksList = (ListView) v.findViewById(R.id.bookmarksListView);
        String from[] = {"bookmark_name"};
        int to[] = {R.id.vertical_name};
        // The adapter starts with no cursor. Only bookmark_name is mapped, to vertical_name;
        // getView fills the other views itself.
        adapter = new FavoritesAdapter(getActivity(),R.layout.favorites_item,null,from,to,
        		2);
        bookmarksList.setAdapter(adapter);
        bookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Cursor c = adapter.getCursor();
        		// The list has no header views, so the click position equals the cursor row, and
        		// vertical_num is the page to jump to.
        		c.moveToPosition(position);
        		int verticalNum = c.getInt(c.getColumnIndex("vertical_num"));
        		
        		JumpEvent event = new JumpEvent();
	  		  	event.mVerticalPosition = verticalNum;
	  		  	EventBus.getDefault().post(event);
	  		  	
	  		  	dismiss();
			}});
        
        ImageView plusButton = (ImageView) v.findViewById(R.id.favorites_plus_button);
        plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
               // The current vertical comes from the activity's pager, so the host window must
               // contain an IssueViewPager whose adapter is a VerticalPagerAdapter.
               IssueViewPager pager = (IssueViewPager) getActivity().getWindow().findViewById(R.id.pager);
               VerticalPagerAdapter pagerAdapter = (VerticalPagerAdapter) pager.getAdapter();
               VerticalFragment verticalFragment = pagerAdapter.getFragmentAt(pager.getCurrentItem());
               String verticalId = verticalFragment.getArticleId();
               FavoritesService favorites = FavoritesService.getInstance();
                           		
               if(favorites.isVerticalBookmarked(issueId, verticalId)) {
                               			
               		Toast.makeText(getActivity(), R.string.favorites_already_added, Toast.LENGTH_SHORT)
               			.show();
                               			
               } else {
                            	   
            	   // The host must be an IssueActivity. Its onDownloadProgress receives the
            	   // vertical's details with 2 and true before the type 1 FavoriteEvent is posted.
            	   String verticalName = verticalFragment.getVerticalName();
            	   int verticalPosition = verticalFragment.getPosition();
            	   
            	   ((IssueActivity)getActivity()).onDownloadProgress(issueId, verticalId,verticalName,verticalPosition,2,true);
            	   
            	   FavoriteEvent event = new FavoriteEvent();
            	   event.mType = 1;
            	   event.mIssueID = issueId;
            	   event.mVerticalID = verticalId;	
            	   event.mVerticalPosition = verticalPosition;
            	   EventBus.getDefault().post(event);
               }
			}
		});
        
        return v;
    }
    
    /**
     * The class is static and holds only a weak reference, so queued messages do not keep a closed
     * fragment alive; messages arriving after collection are dropped.
     */
    static class IncomingHandler extends Handler {
        WeakReference<FavoritesDialogFragment> fragment;
        
        public IncomingHandler(FavoritesDialogFragment fragment) {
            this.fragment = new WeakReference<FavoritesDialogFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FavoritesDialogFragment fm = fragment.get();
            if(fm == null) return;
            
            switch (msg.what) {
                // onContentChanged makes the started loader query again and deliver a fresh cursor
                // through onLoadFinished.
                case 3:
                case 4:
                    // bookmarks changed: reload the list
                    fm.favoritesLoader.onContentChanged();
                    break;                
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
}
