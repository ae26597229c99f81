/*
 * Shows saved bookmarks in a grid and lets them be opened, re-downloaded, bought or deleted. On
 * start it binds to FavoritesService. Once connected, it registers its Messenger with the service
 * and starts a cursor loader whose rows feed the FavoritesAdapter. Tapping a row opens the issue
 * or jumps within it; for issues that are not available, it posts events to switch to the issues
 * screen and to download or purchase. Long-press selection collects positions, and deleting sends
 * one message per row to the service, whose reply through FavoritesHandler makes the loader
 * reload.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.favorites.FavoritesAdapter;
import com.alvavex.svenbenny.applib.fragments.BaseFragment;
import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.pagesuite.umcdroid.R;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment implements
		LoaderCallbacks<Cursor>, OnItemClickListener
{

	private static final String logTag = FavoritesFragment.class.getSimpleName();
	// This is the Adapter being used to display the list's data.
	private FavoritesAdapter adapter;

	/**
	 * Cursor positions currently checked in the multi-choice action mode; cleared whenever a new
	 * action mode starts and read by deleteSelectedFavorites.
	 */
	private final ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	/**
	 * Loader obtained from FavoritesService once the service connects; null before that, and
	 * FavoritesHandler calls onContentChanged on it to force a reload.
	 */
	private com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader favorites;

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
	{
		// Hands back the loader already built in onServiceConnected instead of creating one, so
		// initLoader must only run after favorites has been assigned there.
		return favorites;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor)
	{
		// Swap the new cursor in.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
		// Drops the adapter's reference to the old cursor so the grid stops reading from it once
		// the loader releases it.
		adapter.swapCursor(null);
	}

	/**
	 * Messenger to the bound service; null until onServiceConnected runs and again after
	 * onServiceDisconnected.
	 */
	Messenger mService;
	/**
	 * True between onServiceConnected and onServiceDisconnected; onStop only unregisters and
	 * unbinds while it is set.
	 */
	boolean mBound;

	/**
	 * Reply channel placed in the register and unregister messages, so that replies from the
	 * service reach FavoritesHandler.
	 */
	final Messenger mMessenger = new Messenger(new FavoritesHandler(this));

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the favorites service, talk to it through a Messenger
			mService = new Messenger(service);
			mBound = true;

			// Register this fragment as a client
			Message msg = Message.obtain(null, 1);
			msg.replyTo = mMessenger;
			try
			{
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has
				// crashed.
			}

			// Load the Cursor.
			favorites = FavoritesService.getInstance()
					.createAllBookmarksLoader();
			try
			{
				// If a loader with id 43 already exists, initLoader returns it without calling
				// onCreateLoader, so favorites is reassigned to that existing loader; if
				// initLoader throws IllegalStateException, the error is only logged and favorites
				// keeps the freshly created loader.
				favorites = (com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader) getLoaderManager()
						.<Cursor> initLoader(43, null, FavoritesFragment.this);
			}
			catch (IllegalStateException e)
			{
				Log.e(logTag, "Unable to init loader", e);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mService = null;
			mBound = false;
		}
	};;

	private MultiChoiceModeListener multiChoiceListener = new MultiChoiceModeListener()
	{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// Respond to clicks on the actions in the CAB
			switch (item.getItemId())
			{
				case R.id.delete:
					deleteSelectedFavorites();
					mode.finish(); // Action picked, so close the CAB
					return true;
				default:
					return false;
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate the menu for the CAB
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.delete_contextual_menu, menu);
			// Starting a new selection discards positions left over from the previous one.
			selectedPositions.clear();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		// Removal uses Integer.valueOf so the list drops the matching value rather than the
		// element at that index; for example, unchecking position 3 removes the entry 3 wherever
		// it sits in the list.
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked)
		{
			// Keep track of the selected positions
			if (checked)
				selectedPositions.add(position);
			else
				selectedPositions.remove(Integer.valueOf(position));
		}

	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Binding on each start pairs with the unbind in onStop; BIND_AUTO_CREATE creates the
		// service if it is not already running.
		getActivity().bindService(
				new Intent(getActivity(), FavoritesService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Unbind from the service
		if (mBound)
		{
			// Unregister this fragment as a client
			Message msg = Message.obtain(null, 2);
			msg.replyTo = mMessenger;
			try
			{
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				// There is nothing special we need to do if the service has
				// crashed.
			}
			getActivity().unbindService(mConnection);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setActionBarTitle(R.string.favorites_title);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.favorites_fragment, null);

		AbsListView grid = (AbsListView) v.findViewById(R.id.favoritesGridView);
		// For the cursor adapter, specify which columns go into which views
		String[] fromColumns =
			{ "bookmark_name" };
		int[] toViews =
			{ R.id.vertical_name }; // The TextView in favorites_item

		adapter = new FavoritesAdapter(getActivity(), R.layout.favorites_item,
				null, // Initially empty
				fromColumns, toViews, 1);

		grid.setAdapter(adapter);

		// Multiple-modal choice lets a long press start the contextual action bar handled by
		// multiChoiceListener, while plain taps still go to onItemClick.
		grid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		grid.setMultiChoiceModeListener(multiChoiceListener);
		grid.setOnItemClickListener(this);
		return v;
	}

	/**
	 * For each checked position, reads the row's issue id, vertical id and vertical number from
	 * the adapter's cursor, sends a delete request to the service and posts a FavoriteEvent with
	 * the same values; needs mService to be set, and the grid itself refreshes only when the
	 * service replies with code 4.
	 */
	private void deleteSelectedFavorites()
	{
		AbsListView favoritesGrid = (AbsListView) getView().findViewById(
				R.id.favoritesGridView);
		FavoritesAdapter gridAdapter = (FavoritesAdapter) favoritesGrid
				.getAdapter();
		Cursor cursor = gridAdapter.getCursor();
		String issueID;
		String verticalID;
		int verticalNum;
		for (int pos : selectedPositions)
		{
			cursor.moveToPosition(pos);
			issueID = cursor.getString(cursor
					.getColumnIndex("issue_id"));
			verticalID = cursor.getString(cursor
					.getColumnIndex("vertical_id"));
			verticalNum = cursor.getInt(cursor
					.getColumnIndex("vertical_num"));
			// Delete message
			Message msg = Message.obtain(null, 4);
			Bundle data = new Bundle();
			data.putString("issueID", issueID);
			data.putString("verticalID", verticalID);
			msg.setData(data);
			try
			{
				mService.send(msg);
			}
			catch (RemoteException e)
			{
			}
			FavoriteEvent fe = new FavoriteEvent();
			fe.mIssueID = issueID;
			fe.mVerticalID = verticalID;
			fe.mVerticalPosition = verticalNum;
			EventBus.getDefault().post(fe);
		}
	}

	/**
	 * Confirmation dialog for re-downloading a favorite's issue; title and message are string
	 * resource ids and path is the row's issue_id, all kept in the arguments Bundle so they
	 * survive the dialog being recreated.
	 */
	public static class FavoritesDownloadDialog extends DialogFragment
	{
		public static FavoritesDownloadDialog newInstance(int title,
				int message, String path)
		{

			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("msg", message);
			args.putString("path", path);

			FavoritesDownloadDialog ddd = new FavoritesDownloadDialog();
			ddd.setArguments(args);

			return ddd;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			int title = getArguments().getInt("title");
			int message = getArguments().getInt("msg");
			final String path = getArguments().getString("path");
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									EventBus.getDefault()
											.post(new SwitchFragmentEvent(
													getResources()
															.getString(R.string.issues_title)));
									long productId = -1;
									try
									{
										// The product id is the text after the last File.separator
										// in path, so "issues/123" gives 123; a non-numeric tail
										// throws NumberFormatException and nothing is downloaded,
										// though the switch to the issues screen has already been
										// posted.
										productId = Long.valueOf(path
												.substring(path
														.lastIndexOf(File.separator) + 1));

										IssueManager.getInstance()
												.downloadById(productId);

									}
									catch (NumberFormatException e)
									{

									}

								}

							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									dialog.cancel();
								}
							}).create();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		Logger.debug(logTag, "Item clicked: " + position);
		AbsListView favoritesGrid = (AbsListView) getView().findViewById(
				R.id.favoritesGridView);
		FavoritesAdapter favoritesAdaper = (FavoritesAdapter) favoritesGrid
				.getAdapter();
		Cursor cursor = favoritesAdaper.getCursor();

		cursor.moveToPosition(position);
		// An issue_available value of 1 leads to opening the issue; any other value leads to the
		// download or purchase path.
		int issueAvailable = cursor.getInt(cursor
				.getColumnIndex("issue_available"));
		if (issueAvailable == 1)
		{

			int verticalPosition = cursor.getInt(cursor
					.getColumnIndex("vertical_num"));
			String issuePath = cursor.getString(cursor
					.getColumnIndex("issue_id"));

			// First check if the issue is already open
			FragmentManager fragMan = getFragmentManager();
			IssueFragment issueFrag = (IssueFragment) fragMan
					.findFragmentByTag(getResources().getString(R.string.nowreading_title));
			// currentMIB is null when no reading fragment is found or it holds no issue, so the
			// equals check then posts LoadNewMIBEvent.
			String currentMIB = issueFrag != null && issueFrag.getIssue() != null ? issueFrag.getIssue().getSourceUrl() : null;
			if (!issuePath.equals(currentMIB))
			{
				LoadNewMIBEvent ne = new LoadNewMIBEvent();
				ne.mMIBPath = issuePath;
				ne.mStartVertical = verticalPosition;
				EventBus.getDefault().post(ne);
			}
			else
			{
				// Jump to the correct position
				JumpEvent jmpEvent = new JumpEvent();
				// The issue is already open, so only a JumpEvent to the vertical position is
				// needed; this fragment is then removed and the reading screen is shown.
				jmpEvent.mVerticalPosition = verticalPosition;
				EventBus.getDefault().post(jmpEvent);
				fragMan.beginTransaction().remove(this).commit();

				EventBus.getDefault().post(
						new SwitchFragmentEvent(getResources().getString(
								R.string.nowreading_title)));
			}
		}
		else
		{
			// We need to download the issue, but first get confirmation from the
			// user
			EventBus.getDefault().post(
					new SwitchFragmentEvent(getResources().getString(
							R.string.issues_title)));
			String path = cursor.getString(cursor
					.getColumnIndex("issue_id"));
			// Same parsing as in the dialog, so "issues/57" gives 57; with no separator,
			// lastIndexOf returns -1 and the whole string is parsed.
			long productId = -1;
			try
			{
				productId = Long.valueOf(path.substring(path
						.lastIndexOf(File.separator) + 1));
			}
			catch (NumberFormatException e)
			{
				// A non-numeric id shows a toast and ends the tap, after the switch to the issues
				// screen above has already been posted.
				Toast.makeText(getActivity(),
						R.string.favorite_download_failure_string,
						Toast.LENGTH_LONG).show();
				return;
			}
			// Looks up the product with type 0; a null result means the tap does nothing further.
			// State 1 opens the re-download dialog, state 0 posts a purchase event, and any other
			// state does nothing.
			ProductInfo productInfo = IssueManager.getInstance()
					.getProducts().findProductByIdAndType(productId, 0);
			if (productInfo != null)
			{
				// Purchased issues need re-download
				if (productInfo.getState() == 1)
				{
					FavoritesDownloadDialog f = FavoritesDownloadDialog
							.newInstance(R.string.favorites_download_title,
									R.string.favorites_download_message, path);
					f.show(getFragmentManager(), null);
				}
				// The product is not purchased, so start a purchase
				if (productInfo.getState() == 0)
				{
					PurchaseProductEvent purchaseProductEvent = new PurchaseProductEvent(
							productInfo);
					EventBus.getDefault().post(purchaseProductEvent);
				}
			}
		}
	}

	/**
	 * Receives replies from the service on the fragment's Messenger; holding the fragment through
	 * a WeakReference keeps queued messages from keeping it alive, and messages that arrive after
	 * it has been collected are ignored.
	 */
	static class FavoritesHandler extends Handler
	{
		WeakReference<FavoritesFragment> fragmentRef;

		public FavoritesHandler(FavoritesFragment fragment)
		{
			this.fragmentRef = new WeakReference<FavoritesFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FavoritesFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				switch (msg.what)
				{
					// A bookmark was deleted, reload the favorites
					case 4:
					{
						// Marking the loader's content as changed makes it query again, and the
						// new cursor arrives through onLoadFinished.
						fragment.favorites.onContentChanged();
						break;
					}
					default:
						super.handleMessage(msg);
				}
			}
		}
	};

}
