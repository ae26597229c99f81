/*
 * Supplies a pager with one SlideView per slide and keeps each slide's view hierarchy state across
 * page recycling and saved instance state. Views on screen are tracked by position in liveViews;
 * when a page is destroyed its state moves into pendingStates under the slide's title, and the
 * next instantiateItem for that title restores and drops it. saveState writes pending and live
 * states into one Bundle keyed by title, and restoreState loads that Bundle back into
 * pendingStates. Slides that share a title therefore share one state entry.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.render.SlideViewFactory;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlideAdapter extends PagerAdapter
{
  private List<Slide>                    slides;
  private Context                        context;
  private IssueSize                      issueSize;
  private float                          scale;
  /**
   * Views currently attached to the container, keyed by adapter position; only these are read live
   * in saveState.
   */
  private SparseArray<SlideView>         liveViews;
  /**
   * Saved hierarchy state of slides not on screen, keyed by slide title; values may be null after
   * restoreState.
   */
  private Map<String, SparseArray<Parcelable>>     pendingStates;

  public SlideAdapter(List<Slide> slides, Context context, IssueSize issueSize, float scale)
  {
    this.slides = slides;
    this.context = context;
    this.issueSize = issueSize;
    this.scale = scale;
    this.liveViews = new SparseArray<SlideView>();
    this.pendingStates = new HashMap<String, SparseArray<Parcelable>>();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    SlideView slideView = SlideViewFactory.createSlideView(this.context, slides.get(position), this.issueSize,
        this.scale);

    // Gives the root view a non-zero id so that saveHierarchyState records its own state, not just
    // its children's.
    slideView.setId(position);

    String key = slides.get(position).getTitle();
    SparseArray<Parcelable> viewState = pendingStates.get(key);

    // Null when the slide was never destroyed or the restored Bundle had no entry for its title.
    if (viewState != null)
    {
      slideView.restoreHierarchyState(viewState);
      pendingStates.remove(key);
    }

    liveViews.put(position, slideView);
    container.addView(slideView);

    return slideView;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader)
  {
    if (state != null)
    {
      Bundle bundle = (Bundle) state;
      bundle.setClassLoader(loader);

      // Each slide's title gets an entry, null when the Bundle lacks that key; instantiateItem
      // skips such nulls.
      for (Slide slide : slides)
      {
        pendingStates.put(slide.getTitle(), bundle.getSparseParcelableArray(slide.getTitle()));
      }
    }
  }

  @Override
  public Parcelable saveState()
  {
    Bundle bundle = null;

    if (pendingStates.size() > 0)
    {
      bundle = new Bundle();

      for (Map.Entry<String, SparseArray<Parcelable>> e : pendingStates.entrySet())
      {
        bundle.putSparseParcelableArray(e.getKey(), e.getValue());
      }
    }

    // Ensures a Bundle is returned even with nothing pending, so live views below always have a
    // target.
    if (bundle == null)
      bundle = new Bundle();

    for (int i = 0; i < liveViews.size(); i++)
    {
      int id = liveViews.keyAt(i);
      SlideView view = liveViews.get(id);
      SparseArray<Parcelable> state = view != null ? new SparseArray<Parcelable>() : null;

      if (view != null)
        view.saveHierarchyState(state);

      if (state != null)
      {
        // Written after the pending entries, so a live view's current state replaces any pending
        // entry with the same title.
        bundle.putSparseParcelableArray(slides.get(id).getTitle(), state);
      }
    }

    return bundle;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    if (SlideView.class.isInstance(object))
    {
      liveViews.delete(position);

      // Captured before removal so the page comes back as it was when the user scrolls back to it.
      SparseArray<Parcelable> viewState = new SparseArray<Parcelable>();
      ((SlideView) object).saveHierarchyState(viewState);
      pendingStates.put(slides.get(position).getTitle(), viewState);

      container.removeView((View) object);
    }
  }

  @Override
  public int getCount()
  {
    return slides == null ? 0 : slides.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    return view == object;
  }

  public Slide getSlide(int position)
  {
    // Out-of-range positions and a null list yield null instead of throwing.
    if ((slides != null) && (position >= 0) && position < slides.size())
    {
      return slides.get(position);
    }

    return null;
  }
}
