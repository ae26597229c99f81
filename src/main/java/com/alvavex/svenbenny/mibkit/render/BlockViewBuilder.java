package com.alvavex.svenbenny.mibkit.render;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.utils.PdfThumbnailLoader;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ViewportOffsets;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the views of one block (of a slide, a tower or a slide show) and adds them to a panel: each item
 * of the block (text, HTML, image, image sequence, media, slide show, panorama, PDF, clickable area) gets
 * its view, placed inside the block's area. A non-modal popup block is held in one hidden
 * {@link InlinePopupView} with the id of its popup key; a modal popup block gets no view (it opens in a
 * dialog).
 */
public class BlockViewBuilder {

    public static List<View> addBlockViews(Context context, ViewGroup panel, Block block, FrameLayout.LayoutParams params,
                                           float density, DisplayImageOptions options, ViewportOffsets offsets) {
        return addBlockViewsAt(context, panel, block, params, density, options, offsets, -1);
    }

    /**
     * @param index the child index of the panel to insert the views at, or -1 to append them
     * @return the views added to the panel
     */
    public static List<View> addBlockViewsAt(Context context, ViewGroup panel, Block block, FrameLayout.LayoutParams params,
                                             float density, DisplayImageOptions options, ViewportOffsets offsets, int index) {
        List<View> views = new ArrayList<View>();
        PopupInfo popup = block.getPopup();
        // A modal popup opens in a dialog, so nothing is added and the returned list is empty.
        if (popup != null && popup.getType() == PopupInfo.PopupType.MODAL) {
            return views;
        }

        ViewGroup target = panel;
        // Item offsets start from the block's own margins plus its padding, in the panel's
        // coordinates.
        int left = params.leftMargin + block.getPaddingLeft();
        int top = params.topMargin + block.getPaddingTop();
        if (popup != null) {
            InlinePopupView popupView = new InlinePopupView(context);
            // The id is the hash of the popup key, so equal keys give equal ids.
            popupView.setId(RenderUtils.stringHash(block.getPopupKey()));
            popupView.setVisibility(popup.isInitiallyVisible() ? View.VISIBLE : View.GONE);
            addView(panel, popupView, new FrameLayout.LayoutParams(params), index);
            views.add(popupView);
            // Items inside the popup view are placed relative to it, so only the padding is added.
            // They are appended (index -1), because the given index counts the panel's children,
            // not the popup's.
            target = popupView;
            left = block.getPaddingLeft();
            top = block.getPaddingTop();
            index = -1;
        }

        List<AbstractBlockItem> items = block.getItems();
        for (int i = 0; i < items.size(); i++) {
            AbstractBlockItem item = items.get(i);
            View view = item.createView(context);
            if (view == null) {
                continue;
            }
            // An item view without an id gets one from this block's identity hash and the item's
            // position, such as "12345#2" for the third item. The id is stable only while this
            // Block object lives.
            if (view.getId() == View.NO_ID) {
                view.setId(RenderUtils.stringHash(System.identityHashCode(block) + "#" + i));
            }
            FrameLayout.LayoutParams itemParams = itemParams(block, item, params);
            itemParams.leftMargin += left;
            itemParams.topMargin += top;
            // An item may hand back a view that already has a parent; Android throws when adding a
            // view that still has one.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(target, view, itemParams, index);
            // When inserting, each next item goes right after the previous one, so the items keep
            // their order.
            if (index >= 0) {
                index++;
            }
            loadImage(context, item, view, itemParams, options);
            // Views inside a popup are reachable through the popup view, which is already in the
            // list.
            if (target == panel) {
                views.add(view);
            }
        }
        return views;
    }

    private static void addView(ViewGroup panel, View view, FrameLayout.LayoutParams params, int index) {
        if (index >= 0) {
            panel.addView(view, index, params);
        } else {
            panel.addView(view, params);
        }
    }

    /**
     * The size and the offset within the block's content area of an item's view.
     */
    static FrameLayout.LayoutParams itemParams(Block block, AbstractBlockItem item, FrameLayout.LayoutParams blockParams) {
        // The content size is used when positive; otherwise the block's own size.
        int width = block.getContentWidth() > 0 ? block.getContentWidth() : blockParams.width;
        int height = block.getContentHeight() > 0 ? block.getContentHeight() : blockParams.height;
        int x = 0, y = 0;
        if (ClickableAreaBlock.class.isInstance(item)) {
            ClickableAreaBlock area = (ClickableAreaBlock) item;
            x = area.getX();
            y = area.getY();
            width = area.getWidth();
            height = area.getHeight();
        } else if (ImageBlock.class.isInstance(item)) {
            // the parser keeps an image's x, y, height and width in its margins
            ImageBlock image = (ImageBlock) item;
            x = image.getMarginLeft();
            y = image.getMarginTop();
            // The size from the margins replaces the content size only when both values are
            // positive.
            if (image.getMarginBottom() > 0 && image.getMarginRight() > 0) {
                width = image.getMarginBottom();
                height = image.getMarginRight();
            }
        } else if (MediaBlock.class.isInstance(item)) {
            // the parser keeps a media's width as frame height and its height as frame width
            MediaBlock media = (MediaBlock) item;
            x = media.getOffsetX();
            y = media.getOffsetY();
            if (media.getFrameHeight() > 0 && media.getFrameWidth() > 0) {
                width = media.getFrameHeight();
                height = media.getFrameWidth();
            }
        }
        // These margins are relative to the block; addBlockViewsAt adds the block's offset.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    private static void loadImage(Context context, AbstractBlockItem item, View view, FrameLayout.LayoutParams params,
                                  DisplayImageOptions options) {
        // Only items with a URI whose view is an ImageView get an image; other views keep what
        // createView set.
        if (item.getUri() == null || !ImageView.class.isInstance(view)) {
            return;
        }
        if (ImageBlock.class.isInstance(item)) {
            // Without options the loader's default display options apply.
            if (options != null) {
                ImageLoader.getInstance().displayImage(item.getUri().toString(), (ImageView) view, options);
            } else {
                ImageLoader.getInstance().displayImage(item.getUri().toString(), (ImageView) view);
            }
        } else if (PdfBlock.class.isInstance(item)) {
            // A PDF gets a thumbnail sized to its layout params, read from the local file at the
            // URI's path.
            new PdfThumbnailLoader(params.width, params.height, context, (PdfBlock) item).loadThumbnail(
                    new File(item.getUri().getPath()), (ImageView) view, new ImageView(context), item.getUri().toString(), false);
        }
    }
}
