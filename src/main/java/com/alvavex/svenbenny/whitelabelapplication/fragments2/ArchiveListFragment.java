/*
 * Shows the downloaded issues as a multi-select list and opens a delete action mode over it as
 * soon as the view exists. Tapping delete collects the checked rows and passes them to a
 * confirmation dialog. On approval the dialog stops audio and drops the reading screen if it shows
 * one of those issues, then removes each issue and clears the saved search result. Ending the
 * action mode pops the back stack, so it also leaves this screen.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alvavex.svenbenny.applib.fragments.IssueFragment;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.pagesuite.umcdroid.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ArchiveListFragment extends Fragment implements AdapterView.OnItemClickListener { 

	public static final String TAG = ArchiveListFragment.class.getSimpleName();
	/**
	 * Reflective handle on the fragment's private child manager field, set once by the static
	 * initializer. It is null on API 21 and above or when the lookup fails, and onDetach then
	 * skips its reset.
	 */
	private static Field mChildFragmentManagerField;
	private AbsListView archiveList;
	/**
	 * These are static so the nested confirmation dialog can reach them. They are assigned only in
	 * onCreateView, so the dialog depends on an instance of this fragment having built its view
	 * first.
	 */
	private static SharedPreferences searchPrefs;
	private static SharedPreferences.Editor searchPrefsEditor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View archiveView = inflater.inflate(R.layout.archive_list_view, null);

		archiveList = (AbsListView) archiveView.findViewById(R.id.archive_list);
		searchPrefs = getActivity().getSharedPreferences("search_file", Context.MODE_PRIVATE);
		searchPrefsEditor = searchPrefs.edit();

		// Copies the manager's issues into a new list that backs the adapter.
		ArrayList<ProductInfo> productInfo = new ArrayList<ProductInfo>(IssueManager.getInstance().loadIssues());
		ProductAdapter adapter = new ProductAdapter(getActivity(), 0, productInfo);
		archiveList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		archiveList.setAdapter(adapter);
		archiveList.setOnItemClickListener(this);

		// don't pause fetching if user scrolling grid
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);

		archiveList.setOnScrollListener(listener);

		return archiveView;
	}

	// making action mode in delete and pereforming up the operations
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() { 

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needs no update after creation.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the action mode pops the back stack, whether the user closed it or finish ran
			// after a delete. The null check covers a fragment that is already detached.
			FragmentManager manager = getFragmentManager();
			if (manager != null) {
				manager.popBackStack();
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.delete_contextual_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode arg0, MenuItem actionItem) {
			switch (actionItem.getItemId()) {
			case R.id.delete:
				// Walks every position below the list count and asks the sparse array about each
				// one. For example, with five rows and rows 1 and 3 checked, only positions 1 and
				// 3 are added.
				int c = archiveList.getCount();
				int i;
				SparseBooleanArray selected = archiveList.getCheckedItemPositions();
				ArrayList<ProductInfo> productsToDelete = new ArrayList<ProductInfo>();
				for (i = 0; i < c; i++) {
					if (selected.get(i) == true) {
						productsToDelete.add((ProductInfo) archiveList.getItemAtPosition(i));
					}
				}
				// With nothing checked, no dialog appears and the action mode stays open.
				if (!productsToDelete.isEmpty()) {
					ArchiveConfirmDialog.newInstance(
							R.string.archive_dialog_title,
							R.string.archive_dialog_message,
							productsToDelete)
							.show(getFragmentManager(), null);
					// Finishing runs onDestroyActionMode, so the back stack is popped right after
					// the dialog is requested.
					arg0.finish(); //close here action mode
				}
				break;
			}
			return true;
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) { 
		archiveList.startActionMode(actionModeCallback);
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * The products travel in the argument bundle, so the dialog still has them if it is recreated.
	 */
	public static class ArchiveConfirmDialog extends DialogFragment {

		public static ArchiveConfirmDialog newInstance(int title, int message, ArrayList<ProductInfo> selectedItems) {
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("msg", message);
			args.putParcelableArrayList("items", selectedItems);
			ArchiveConfirmDialog frag = new ArchiveConfirmDialog();
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Pull the dialog's title string from the arguments
			int title = getArguments().getInt("title");
			int message = getArguments().getInt("msg");
			final List<ProductInfo> items = getArguments().getParcelableArrayList("items");
			// Build the alert dialog
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							for (ProductInfo product : items) {
								// Finds the reading screen by its title tag for each product. A
								// product whose issue directory equals that screen's source URL is
								// the issue currently open.
								IssueFragment fragment = (IssueFragment) getFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title));
								if (fragment != null && !fragment.isRemoving() && fragment.getIssue() != null && product.getIssueDirectory() != null && product.getIssueDirectory().equals(fragment.getIssue().getSourceUrl())) {
									// Create and post AudioPlaylistEvent to EventBus
									AudioPlaylistEvent event = new AudioPlaylistEvent();
									event.mAction = "stop";
									// Posting stop lets audio subscribers halt playback before the
									// issue is removed.
									EventBus.getDefault().post(event);
								}
								//TODO This looks wrong
								if (fragment != null && !fragment.isRemoving() && fragment.getIssue() != null && product.getIssueDirectory() != null && product.getIssueDirectory().equals(fragment.getIssue().getSourceUrl()) && ((WhiteLabelActivity) getActivity()).helpAvailable==false) {
									// Removing the reading screen also requires the host
									// activity's helpAvailable flag to be false. The cast to
									// WhiteLabelActivity runs only after the issue match has
									// passed.
									getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag(getResources().getString(R.string.nowreading_title))).commit();
								} 
								IssueManager.getInstance().removeIssue(product);

								// If searched hot issue is removed then again search result must be removed
								if (searchPrefs.contains("searched_data")) {
									// The stored search result is dropped for every deleted
									// product, not only a matching one. The contains check skips
									// the commit when nothing is stored.
									searchPrefsEditor.remove("searched_data");
									searchPrefsEditor.commit();
								}
							}
						}

					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					}).create();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> aadapterView, View view, int position, long arg3) {
		SparseBooleanArray selected = archiveList.getCheckedItemPositions();
	}

	static {
		// Runs once at class load. Below API 21 it looks up the field and makes it accessible; a
		// lookup failure is logged and leaves the handle null.
		if (Build.VERSION.SDK_INT < 21) {
			Field childFragmentManagerField = null;
			try {
				childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
				childFragmentManagerField.setAccessible(true);
			} catch (NoSuchFieldException e) {
				Logger.error(TAG, "Error getting mChildFragmentManager field", e);
			}

			mChildFragmentManagerField = childFragmentManagerField;
		} else {
			mChildFragmentManagerField = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Sets this instance's child manager field to null after detach, so a later attach does
		// not see the manager from the earlier one. Reflection errors are logged, not thrown.
		if (mChildFragmentManagerField != null) {
			try {
				mChildFragmentManagerField.set(this, null);
			} catch (Exception e) {
				Logger.error(TAG, "Error setting mChildFragmentManager field", e);
			}
		}
	}

}
