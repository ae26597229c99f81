/*
 * Lays out a list of blocks down one vertical column, indexes each block by its top and bottom
 * edge, and adds or removes the blocks' views in a panel as a y range scrolls. The constructor
 * runs layoutBlocks to fill blockParams, blockIndices, blocksByTop and blocksByBottom, then
 * records maxOverflow. showBlocks and hideBlocks query the two sorted edge maps with a range and a
 * direction, and share visibleViews, keyed by block index, to know what is in the panel and where
 * new views go. Views that are hidden have their hierarchy state kept in viewStates by view id,
 * which is reapplied when they are rebuilt and carried across a Parcel through saveState,
 * restoreState and SavedState.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.render.BlockViewBuilder;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TowerScrollAdapter
{
  private static final String                            TAG            = TowerScrollAdapter.class.getSimpleName();

  protected float                                        density;
  protected Context                                      context;
  protected ViewportOffsets                              layoutSettings;
  /**
   * Only passed unchanged to BlockViewBuilder when block views are built.
   */
  protected DisplayImageOptions                                    imageLoader;
  /**
   * Per-block layout params whose topMargin already includes the running vertical offset and any
   * anchor.
   */
  protected Map<Block, FrameLayout.LayoutParams>         blockParams;
  /**
   * Ordering index per block, used as the key of visibleViews; it decides the child order of views
   * inserted into the panel.
   */
  protected Map<Block, Integer>                          blockIndices;
  /**
   * Keyed by computeMinTop; several blocks can share a key, so each value is a list.
   */
  protected SortedMap<Integer, ArrayList<Block>>         blocksByTop;
  /**
   * Keyed by computeMaxBottom; several blocks can share a key, so each value is a list.
   */
  protected SortedMap<Integer, ArrayList<Block>>         blocksByBottom;
  /**
   * Holds an entry for a block index only while that block's views are in the panel.
   */
  protected SortedMap<Integer, List<View>>               visibleViews;
  /**
   * Saved hierarchy state per view id, filled by hideBlocks and read by showBlocks.
   */
  protected SparseArray<SparseArray<Parcelable>>         viewStates;
  private int                                            maxOverflow    = 0;

  /**
   * Create and initialize the scroll adapter.
   * 
   * @param context
   *          An Android context.
   * @param density
   *          The display density.
   * @param imageLoader
   *          Passed on when the block views are built.
   * @param blocks
   *          A {@see java.util.List} of blocks that should be managed and eventually displayed.
   * @param layoutSettings
   *          Describes the screen's viewport and the offset for the blocks.
   * @param mibVersion
   *          The MIB version, used to pick the layer order mode.
   */
  public TowerScrollAdapter(Context context, float density, DisplayImageOptions imageLoader, List<Block> blocks,
      ViewportOffsets layoutSettings, String mibVersion)
  {
    this.context = context;
    this.density = density;
    this.layoutSettings = layoutSettings;
    this.imageLoader = imageLoader;

    int blockCount = blocks.size();
    blockIndices = new HashMap<Block, Integer>(blockCount);
    blockParams = new HashMap<Block, FrameLayout.LayoutParams>(blockCount);
    blocksByTop = new TreeMap<Integer, ArrayList<Block>>();
    blocksByBottom = new TreeMap<Integer, ArrayList<Block>>();
    visibleViews = new TreeMap<Integer, List<View>>();
    viewStates = new SparseArray<SparseArray<Parcelable>>();

    // Must run before the loop below, because it fills the blockIndices and blockParams that the
    // loop reads.
    layoutBlocks(blocks, mibVersion);

    for (Block block : blockIndices.keySet())
    {
      // Blocks whose popup is modal are skipped; for the rest the value is topMargin + height
      // minus vertical padding, e.g. topMargin 100, height 300, paddings 10 and 20 give 370.
      if (block.getPopup() == null || block.getPopup().getType() != PopupInfo.PopupType.MODAL)
      {
        int blockBottom = blockParams.get(block).topMargin + block.getHeight();
        int scrollArea = blockBottom - (block.getPaddingTop() + block.getPaddingBottom());

        // maxOverflow starts at 0, so it stays 0 when there are no blocks or every value is
        // negative.
        if (scrollArea > maxOverflow)
          maxOverflow = scrollArea;
      }
    }
  }

  /**
   * Builds each block's params and edge keys and picks the index order; the order depends on the
   * layer order mode from resources.
   */
  protected void layoutBlocks(List<Block> blocks, String mibVersion)
  {
    int verticalOffset = 0;
    Configuration config = context.getApplicationContext().getResources().getConfiguration();
    int orientation = config.orientation;
    int layerOrderMode = context.getApplicationContext().getResources().getInteger(R.integer.brand_a_layer_order_mode);
    
    // Mode 0 means the mode comes from mibVersion: "4.2" gives mode 2, "5" gives mode 1, and an
    // unparsable string keeps the 5.0 default and so gives mode 1.
    if(layerOrderMode == 0){
      double version = 5.0;
      try
      {
        version = Double.valueOf(mibVersion);
      }catch(NumberFormatException e)
      {
        Logger.error(TAG, "Unable to parse mib version.", e);
      }     
      if(version < 5.0){
        layerOrderMode = 2;
      }else{
        layerOrderMode = 1;
      }
      
    }
    
    // Mode 2 uses each block's position in the list as its index.
    if (layerOrderMode == 2)
    {
      // In landscape, all blocks move up by the top offset unless the first block's action is 1.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE && blocks.get(0) != null
          && blocks.get(0).getAction() != 1)
      {
        verticalOffset -= layoutSettings.topOffset;
      }

      for (int i = 0; i < blocks.size(); i++)
      {
        Block block = blocks.get(i);
        FrameLayout.LayoutParams params = RenderUtils.createLayoutParams(block, layoutSettings);
        // verticalOffset is the running sum of the heights of unanchored blocks; e.g. after
        // unanchored blocks of height 200 and 300, a block with anchor 50 gets 500 + 50 added to
        // its margin and does not move the offset on.
        params.topMargin += verticalOffset;
        if (block.getAnchor() != -1)
        {
          params.topMargin += block.getAnchor();
        }

        blockIndices.put(block, i);
        blockParams.put(block, params);

        // The top key can lie above topMargin when a clickable area starts earlier than the block.
        int top = computeMinTop(block, params.topMargin);
        ArrayList<Block> topList = blocksByTop.get(top);

        if (topList == null)
        {
          topList = new ArrayList<Block>();
          blocksByTop.put(top, topList);
        }
        topList.add(block);

        int bottom = computeMaxBottom(block, params.topMargin);
        ArrayList<Block> bottomList = blocksByBottom.get(bottom);

        if (bottomList == null)
        {
          bottomList = new ArrayList<Block>();
          blocksByBottom.put(bottom, bottomList);
        }
        bottomList.add(block);

        if (block.getAnchor() == -1)
          verticalOffset += block.getHeight();

        // spacingOuter stores the margin with the top offset added back, i.e. without the
        // landscape shift; the comparator below reads it.
        block.setSpacingOuter(params.topMargin + layoutSettings.topOffset);
      }
    }
    else
    {
      // Every mode other than 2 shifts up in landscape first; the loop after the sort may undo it.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE)
      {
        verticalOffset -= layoutSettings.topOffset;
      }

      ArrayList<Pair<Integer, Block>> sortedBlocks = new ArrayList<Pair<Integer, Block>>(blocks.size());

      for (Block block : blocks)
      {
        FrameLayout.LayoutParams params = RenderUtils.createLayoutParams(block, layoutSettings);
        params.topMargin += verticalOffset;
        if (block.getAnchor() != -1)
        {
          params.topMargin += block.getAnchor();
        }
        // The pair's first value is the offset before this block's height is added; the comparator
        // ignores it.
        sortedBlocks.add(new Pair<Integer, Block>(verticalOffset, block));
        blockParams.put(block, params);

        int top = computeMinTop(block, params.topMargin);
        ArrayList<Block> topList = blocksByTop.get(top);

        if (topList == null)
        {
          topList = new ArrayList<Block>();
          blocksByTop.put(top, topList);
        }
        topList.add(block);

        int bottom = computeMaxBottom(block, params.topMargin);
        ArrayList<Block> bottomList = blocksByBottom.get(bottom);

        if (bottomList == null)
        {
          bottomList = new ArrayList<Block>();
          blocksByBottom.put(bottom, bottomList);
        }
        bottomList.add(block);

        if (block.getAnchor() == -1)
          verticalOffset += block.getHeight();

        block.setSpacingOuter(params.topMargin + layoutSettings.topOffset);
      }

      // Sorts in descending order of spacingOuter minus anchor, then descending paddingLeft, so
      // blocks lower down get lower indices and their views come earlier among the panel's
      // children.
      Collections.sort(sortedBlocks, new Comparator<Pair<Integer, Block>>()
      {
        @Override
        public int compare(Pair<Integer, Block> lhs, Pair<Integer, Block> rhs)
        {
          return compareBlocks(lhs, rhs);
        }

        public int compareBlocks(Pair<Integer, Block> b1, Pair<Integer, Block> b2)
        {

          if (b1.second.getSpacingOuter() - b1.second.getAnchor() < b2.second.getSpacingOuter() - b2.second.getAnchor())
            return 1;

          if (b1.second.getSpacingOuter() - b1.second.getAnchor() > b2.second.getSpacingOuter() - b2.second.getAnchor())
            return -1;

          if (b1.second.getPaddingLeft() < b2.second.getPaddingLeft())
            return 1;

          if (b1.second.getPaddingLeft() > b2.second.getPaddingLeft())
            return -1;

          return 0;
        }
      });

      // In landscape, undo the upward shift when the first sorted block's action is 1.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE && sortedBlocks.get(0) != null
          && sortedBlocks.get(0).second.getAction() == 1)
      {
        // Only the layout params shift back; the blocksByTop and blocksByBottom keys and each
        // spacingOuter keep the values computed with the shift.
        for (FrameLayout.LayoutParams blockParam : blockParams.values())
        {
          blockParam.topMargin += layoutSettings.topOffset;
        }
      }

      // In this mode the index is the sorted position, not the list position.
      for (int i = 0; i < sortedBlocks.size(); i++)
      {
        blockIndices.put(sortedBlocks.get(i).second, i);
      }
    }

  }

  /**
   * Extends the block's top upward to the earliest clickable area, placed at topMargin plus the
   * area's getX(); e.g. topMargin 400 and getX() -30 give 370, while getX() 20 leaves 400.
   */
  int computeMinTop(Block block, int blockTopMargin)
  {
    final List<AbstractBlockItem> items = block.getItems();
    int top = blockTopMargin;

    for (AbstractBlockItem item : items)
    {

      if (ClickableAreaBlock.class.isInstance(item))
      {

        final ClickableAreaBlock caBlock = (ClickableAreaBlock) item;
        final int itemTop = blockTopMargin + caBlock.getX();

        if (top > itemTop)
        {
          // Item starts before the block's top
          top = itemTop;
        }
      }
    }

    return Math.min(blockTopMargin, top);
  }

  /**
   * Takes the larger of the block's bottom without vertical padding and the lowest clickable area
   * bottom (topMargin + getY() + height); e.g. topMargin 400, height 300, paddings 10 and 10 give
   * 680, and an area with getY() 250 and height 100 raises it to 750.
   */
  int computeMaxBottom(Block block, int blockTopMargin)
  {
    int addedHeight = block.getPaddingTop() + block.getPaddingBottom();
    // Starts at 0, so with no clickable areas the block's own bottom wins in the Math.max.
    int bottom = 0;

    for (AbstractBlockItem item : block.getItems())
    {

      if (ClickableAreaBlock.class.isInstance(item))
      {

        final ClickableAreaBlock caBlock = (ClickableAreaBlock) item;
        final int itemTop = blockTopMargin + caBlock.getY();
        final int itemBottom = itemTop + caBlock.getHeight();

        if (bottom < itemBottom)
        {
          // Item sticks after the bottom
          bottom = itemBottom;
        }
      }
    }

    return Math.max(blockTopMargin + block.getHeight() - addedHeight, bottom);
  }

  /**
   * @return The largest block bottom, or 0 if there are no blocks.
   */
  public int getMaxBottom()
  {
    if (blocksByBottom != null && !blocksByBottom.isEmpty())
    {
      return blocksByBottom.lastKey();
    }
    else
    {
      return 0;
    }
  }

  /**
   * Show all blocks between two y offsets in the given viewgroup.
   * 
   * @param minY
   *          The new minimum offset.
   * @param maxY
   *          The new maximum offset.
   * @param panel
   *          The panel to place the views into.
   * @param direction
   *          The scroll direction: positive, negative or 0 to show every block overlapping the range.
   */
  public void showBlocks(int minY, int maxY, ViewGroup panel, int direction)
  {
    // A set, so a block found under several keys is handled once.
    Set<Block> showBlocks = new HashSet<Block>();

    if (direction > 0)
    {
      // Going forward, only blocks whose top key lies in [minY, maxY) are added; subMap includes
      // minY and excludes maxY.
      for (ArrayList<Block> ya : blocksByTop.subMap(minY, maxY).values())
        showBlocks.addAll(ya);
    }
    else if (direction < 0)
    {
      // Going back, only blocks whose bottom key lies in [minY, maxY) are added.
      for (ArrayList<Block> ya : blocksByBottom.subMap(minY, maxY).values())
        showBlocks.addAll(ya);
    }
    else
    {
      // Blocks starting before maxY, minus those ending before minY.
      for (ArrayList<Block> ya : blocksByTop.headMap(maxY).values())
        showBlocks.addAll(ya);

      // e.g. for the range 1000 to 2000, a block with top 800 and bottom 1200 stays, while one
      // with top 500 and bottom 900 is removed.
      for (ArrayList<Block> ya : blocksByBottom.headMap(minY).values())
        showBlocks.removeAll(ya);
    }

    for (Block block : showBlocks)
    {
      int blockIndex = blockIndices.get(block);

      // Blocks that are already shown are skipped, so their views are never added twice.
      if (!visibleViews.containsKey(blockIndex))
      {
        final FrameLayout.LayoutParams params = blockParams.get(block);
        List<View> views;

        if (visibleViews.isEmpty() || visibleViews.lastKey() < blockIndex)
        {
          // No view is showing yet or the block comes after all shown blocks.
          views = BlockViewBuilder.addBlockViews(context, panel, block, params, density, imageLoader, layoutSettings);
        }
        else if (visibleViews.firstKey() > blockIndex)
        {
          // The block comes before all shown blocks: insert its views at position 0.
          views = BlockViewBuilder.addBlockViewsAt(context, panel, block, params, density, imageLoader, layoutSettings, 0);
        }
        else
        {
          // There are shown blocks before and after this one. Find the first content view of a later block.
          int pos = findInsertIndex(panel, visibleViews.tailMap(blockIndex).values());

          // If none is found, insert after the closest content view of an earlier block.
          if (pos == -1)
          {
            // Reversed so that the closest earlier block is searched first.
            ArrayList<List<View>> olders = new ArrayList<List<View>>(visibleViews.headMap(blockIndex).values());
            Collections.reverse(olders);
            int insertposition = findInsertIndex(panel, olders);

            // If that isn't found either, insert at position 0.
            pos = (insertposition == -1) ? 0 : insertposition + 1;

          }

          views = BlockViewBuilder.addBlockViewsAt(context, panel, block, params, density, imageLoader, layoutSettings,
              pos);

        }

        for (View view : views)
        {
          // Views with saved state get it back; hideBlocks saves state only for views that have an
          // id.
          SparseArray<Parcelable> state = viewStates.get(view.getId());

          if (state != null)
            view.restoreHierarchyState(state);
        }

        visibleViews.put(blockIndex, views);
      }
    }

    // Always make sure click areas are on top.
    for (List<View> group : visibleViews.values())
    {
      for (View view : group)
      {
        if (view != null)
        {
          // Make sure that click handlers are on top.
          if (ClickableAreaBlock.ClickableAreaView.class.isInstance(view) || InlinePopupView.class.isInstance(view))
          {
            view.bringToFront();
          }
        }
      }
    }
  }

  /**
   * Returns the panel child index of the first content view in the first list that has one, in the
   * collection's order, or -1 if no list has one.
   */
  int findInsertIndex(ViewGroup panel, Collection<List<View>> views)
  {
    int pos = -1;
    for (List<View> viewsBlock : views)
    {
      for (View view : viewsBlock)
      {
        if (isContentView(view))
        {
          // indexOfChild gives -1 for a view not in the panel, so the search goes on to the next
          // list.
          pos = panel.indexOfChild(view);
          break;
        }
      }
      if (pos != -1)
      {
        return pos;
      }
    }
    return pos;
  }

  /**
   * Content means any view that is not a clickable area, video view or inline popup.
   */
  boolean isContentView(View view)
  {
    return !ClickableAreaBlock.ClickableAreaView.class.isInstance(view) && !AlvaVexVideoView.class.isInstance(view)
        && !InlinePopupView.class.isInstance(view);
  }

  /**
   * @param minY
   *          The new minimum offset.
   * @param maxY
   *          The new maximum offset.
   * @param panel
   *          The panel to remove the views from.
   * @param direction
   *          The scroll direction: positive, negative or 0 to hide every block outside the range.
   */
  public void hideBlocks(int minY, int maxY, ViewGroup panel, int direction)
  {
    Set<Block> hideBlocks = new HashSet<Block>();

    // The mirror of showBlocks: going back drops blocks whose top key is in [minY, maxY), and
    // going forward drops those whose bottom key is in it.
    if (direction < 0)
    {
      for (ArrayList<Block> ya : blocksByTop.subMap(minY, maxY).values())
        hideBlocks.addAll(ya);
    }
    else if (direction > 0)
    {
      for (ArrayList<Block> ya : blocksByBottom.subMap(minY, maxY).values())
        hideBlocks.addAll(ya);
    }
    else
    {
      // Hide everything outside the range
      hideBlocks.addAll(blockIndices.keySet());

      for (ArrayList<Block> ya : blocksByTop.subMap(minY, maxY).values())
        hideBlocks.removeAll(ya);

      for (ArrayList<Block> ya : blocksByBottom.subMap(minY, maxY).values())
        hideBlocks.removeAll(ya);

      // Keep blocks that start before the range and end after it.
      Set<Block> spanning = new HashSet<Block>();
      // e.g. for the range 1000 to 2000, a block with top 500 and bottom 2500 has no edge in range
      // but still covers it, so it is kept.
      for (ArrayList<Block> ya : blocksByBottom.tailMap(maxY).values())
        spanning.addAll(ya);

      for (ArrayList<Block> ya : blocksByTop.headMap(minY).values())
        for (Block block : ya)
          if (spanning.contains(block))
            hideBlocks.remove(block);
    }

    for (Block block : hideBlocks)
    {
      int blockIndex = blockIndices.get(block);
      // Gives null for blocks that were not shown, and for those nothing is done.
      List<View> views = visibleViews.remove(blockIndex);

      if (views != null)
      {
        for (View view : views)
        {
          int viewId = view.getId();

          // State is keyed by view id, so views without an id lose their state, and views that
          // share an id overwrite each other's state.
          if (viewId != View.NO_ID)
          {
            SparseArray<Parcelable> state = new SparseArray<Parcelable>();
            view.saveHierarchyState(state);
            viewStates.put(viewId, state);
          }

          panel.removeView(view);

        }
      }
    }
  }

  /**
   * The largest padding-reduced bottom among blocks whose popup is not modal, or 0.
   */
  public int getMaxOverflow()
  {
    return maxOverflow;
  }

  /**
   * Replaces viewStates wholesale when the saved state carries a map; a null state leaves the
   * current map in place.
   */
  public void restoreState(Parcelable state, ClassLoader loader)
  {
    if (state != null)
    {
      SavedState savedState = (SavedState) state;

      if (savedState.viewStates != null)
      {
        viewStates = savedState.viewStates;
      }
    }
  }

  public Parcelable saveState()
  {
    SavedState savedState = new SavedState();
    // Holds a reference to the live map, so hides that happen before the state is parceled are
    // still written out.
    savedState.viewStates = viewStates;

    return savedState;
  }

  /**
   * Parcel layout: the entry count, then for each entry its view id and a Bundle holding the inner
   * array under "view_state".
   */
  protected static class SavedState implements Parcelable
  {
    SparseArray<SparseArray<Parcelable>> viewStates;

    public SavedState()
    {

    }

    /**
     * Reads in the same order that writeToParcel writes; entries whose bundle reads as null are
     * left out.
     */
    protected SavedState(Parcel source)
    {
      int count = source.readInt();
      viewStates = new SparseArray<SparseArray<Parcelable>>(count);

      for (int i = 0; i < count; i++)
      {
        int pos = source.readInt();
        Bundle bundle = source.readBundle();

        if (bundle != null)
        {
          SparseArray<Parcelable> states = bundle.getSparseParcelableArray("view_state");
          viewStates.put(pos, states);
        }
      }
    }

    public int describeContents()
    {
      return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
      int count = viewStates.size();
      dest.writeInt(count);

      for (int i = 0; i < count; i++)
      {
        int pos = viewStates.keyAt(i);
        dest.writeInt(pos);

        Bundle b = new Bundle();
        b.putSparseParcelableArray("view_state", viewStates.get(pos));
        dest.writeBundle(b);
      }

    }

    public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>()
    {

      public SavedState[] newArray(int size)
      {
        return new SavedState[size];
      }

      public SavedState createFromParcel(Parcel source)
      {
        return new SavedState(source);
      }
    };

    /**
     * Shows only the identity hash, not the stored states.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("TowerScrollAdapter.SavedState{");
      sb.append(Integer.toHexString(System.identityHashCode(this)));
      sb.append("}");
      return sb.toString();
    }
  }
}
