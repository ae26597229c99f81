/*
 * Feeds a fragment pager with one page per vertical of an issue, choosing per position between a
 * download page and a content page. When a download id is set and the vertical's directory is not
 * yet on disk, getItem builds a DownloadFragment and posts a DownloadVerticalEvent for it;
 * otherwise it builds a VerticalFragment from the issue's settings. getItemPosition reports
 * download pages as gone so that a data-set change makes the pager request them again and the
 * check runs anew. Created VerticalFragments are tracked by position in a SparseArray, which
 * instantiateItem and destroyItem keep current and restoreState rebuilds from the saved Bundle.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.dialogs.DownloadFragment;
import com.alvavex.svenbenny.mibkit.dialogs.VerticalFragment;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.interfaces.DownloadCallback;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import de.greenrobot.event.EventBus;

public class VerticalPagerAdapter extends FragmentStatePagerAdapter
{

  /**
   * Kept to look fragments up again by key from the saved Bundle in restoreState.
   */
  private FragmentManager                fragmentManager;
  private MIBIssue           issue;
  private DownloadCallback listener;
  /**
   * Only VerticalFragments are stored here; download pages are never tracked, so getFragmentAt
   * returns null for them.
   */
  private SparseArray<VerticalFragment> fragments;
  private static String TAG = "IssueViewerAdapter";
  private Context context;
  private String downloadId;
  /**
   * When downloadId is null, getItem never builds download pages and always shows content.
   */
  private String downloadKey;
  

  /**
   * PagerAdapter constructor
   * 
   * @param fragmentManager
   *          - the current fragment manager
   * @param mibIssue
   *          - the current MIB Issue
   * @param listener
   *          - a listener that implements the {@see DownloadCallback} interface.
   */
  public VerticalPagerAdapter(FragmentManager fragmentManager, MIBIssue mibIssue, DownloadCallback listener,
      Context context, String downloadId, String downloadKey)
  {
    super(fragmentManager);

    this.fragmentManager = fragmentManager;
    this.issue = mibIssue;
    this.listener = listener;
    this.fragments = new SparseArray<VerticalFragment>();
    this.context = context;
    this.downloadId = downloadId;
    this.downloadKey = downloadKey;
    
  }

  private VerticalFragment createVerticalFragment(int position, VerticalListElement issueVertical)
  {
    // For a source URL "S" and directory "news" this gives "S/verticals/news".
    String verticalPath = issue.getSourceUrl() + "/verticals/" + issueVertical.getDirectory();
    // IssueSize takes height first, then width.
    IssueSize issueSize = new IssueSize(issue.getIssueHeight(), issue.getIssueWidth());
    return VerticalFragment.newInstance(
        position, 
        verticalPath, 
        listener,
        issue.getIssueGUID(), 
        issue.getSourceUrl(), 
        issue.getScale(),
        issueVertical.getTitle(), 
        issueSize, 
        issue.isDeckViewSlideIndicatorsDisabled(), 
        issue.isLocked(), 
        issue.isVisible(), 
        issue.getVersion(),
        issue.getOrientation(),
        issue);
  }

  @Override
  public Fragment getItem(int position)
  {
    Logger.debug(TAG, "getItem: " + position);
    VerticalListElement issueVertical = (VerticalListElement) issue.getVerticals().get(position);
    Fragment fragment;
    if (downloadId != null && !MIBDownloadService.isVerticalDownloaded(issue.getSourceUrl(), issueVertical.getDirectory()))
    {
      DownloadFragment downloadFragment;
      // The last two counts derive from position; with 5 verticals at position 2 they are 3 and 8.
      downloadFragment = DownloadFragment.newInstance(issueVertical.getTitle(), issueVertical.getDirectory(), issue.isLocked(), 
          position, issue.getSourceUrl(), downloadId, downloadKey, getCount() - position, getCount() + 3);
      fragment = downloadFragment;
      
      DownloadVerticalEvent downloadEvent = new DownloadVerticalEvent(
          downloadId, downloadKey, 
          issue.getSourceUrl(), issueVertical.getDirectory(), 
          downloadFragment, getCount() - position);
      // Sent after the fragment exists so whichever code handles the event gets the fragment it is
      // to update.
      EventBus.getDefault().post(downloadEvent);
    }
    else
    {
      fragment = createVerticalFragment(position, issueVertical);
    }
    return fragment;
  }


  @Override
  public int getCount()
  {
    return (issue != null) ? issue.getVerticals().size() : 0;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    Logger.debug(TAG, "destroyItem p: "+ position + " o: " + object.toString());
    super.destroyItem(container, position, object);
    // Runs after the superclass has saved and removed the fragment, so getFragmentAt no longer
    // returns a page that left the pager.
    fragments.remove(position);
    
    if(DownloadFragment.class.isInstance(object))
    {
      DownloadFragment df = (DownloadFragment) object;
      // The vertical's directory is looked up by the destroyed position, so the verticals list
      // must still hold that index.
      EventBus.getDefault().post(new VerticalDownloadListenerEvent(1, df, downloadId, ((VerticalListElement) issue.getVerticals().get(position)).getDirectory()));
    }
    
  }
  
  
  public VerticalFragment getFragmentAt(int position)
  {
    return fragments.get(position);
  }

  @Override
  public int getItemPosition(Object object)
  {
    // POSITION_NONE makes the pager discard a download page on notifyDataSetChanged and call
    // getItem again, which yields a VerticalFragment once the vertical is downloaded; content
    // pages stay in place.
    return DownloadFragment.class.isInstance(object) ? POSITION_NONE : POSITION_UNCHANGED;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    Logger.debug(TAG, "instantiateItem " + position);
    // The superclass may return a fragment recreated from saved state rather than a new one from
    // getItem, so the listener is set here to reach both cases.
    Object object = super.instantiateItem(container, position);
    if (VerticalFragment.class.isInstance(object))
    {
      VerticalFragment fragment = (VerticalFragment) object;
      fragment.setBookmarkListener(listener);
      fragments.put(position, fragment);
    }
    return object;
  }
  
  @Override
  public void restoreState(Parcelable state, ClassLoader loader)
  {
    super.restoreState(state, loader);

    if(state != null)
    {
      Bundle bundle = (Bundle) state;
      fragments.clear();

      // FragmentStatePagerAdapter stores each live fragment under "f" followed by its position;
      // those keys are parsed back into positions here.
      for(String key : bundle.keySet())
      {
        if(key.startsWith("f"))
        {
          int pos = Integer.parseInt(key.substring(1));
          Fragment f = fragmentManager.getFragment(bundle, key);

          // Restored download pages are skipped, matching instantiateItem, which tracks only
          // content pages.
          if (f != null && VerticalFragment.class.isInstance(f))
          {
            fragments.put(pos, (VerticalFragment) f);
          }
        }
      }
    }
  }

}
