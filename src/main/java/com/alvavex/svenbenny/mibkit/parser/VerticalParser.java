/*
 * Reads a vertical's XML layout with Android's SAX element listeners and builds the Vertical
 * model: a portrait tower of blocks and, when the file holds both vertical_v and vertical_h
 * sections, a landscape tower too, plus decks of slides and the items inside each block (images,
 * PDFs, clickable areas, media, HTML, popups, slideshows, panoramas, HTML text and image
 * sequences). parsePlaylist makes a lighter pass over the same file. It only sums block and slide
 * heights and collects media marked for the playlist, and it also resets the slide-block index and
 * the overlay-flag map for the current IntValueStore value. parseVertical then moves static cursor
 * fields through the document: start listeners create model objects from attributes, and end
 * listeners attach them to the open block, slideshow, tower or deck. isNonOverlay and getBlocksFor
 * read the maps these two passes fill.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.net.Uri;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlTextBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.TransitionSpec;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.utils.IntValueStore;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * All parse state is held in static fields, so one parse must finish before another starts; two
 * parses running at once would overwrite each other's cursors and maps.
 */
public class VerticalParser {

	/**
	 * Overlay flag for each vertical-id, written by readVerticalAttributes while IntValueStore
	 * holds 0. Only parsePlaylist creates this map, so it stays null until parsePlaylist has run
	 * with that value.
	 */
	private static HashMap<String, Boolean> overlayFlagsDefault = null;
	/**
	 * The same per-vertical-id overlay flags, for IntValueStore value 1; also created only by
	 * parsePlaylist.
	 */
	private static HashMap<String, Boolean> overlayFlagsDual = null;
	/**
	 * Slide blocks grouped under the vertical-id of their vertical, in document order.
	 * parsePlaylist replaces it with an empty map and addBlock fills it during parseVertical, so
	 * it must exist before any slide block is read.
	 */
	private static HashMap<String, ArrayList<Block>> blocksByKey = null;
	/**
	 * Result of parsePlaylist; no model objects are built for it.
	 */
	public static class PlaybackInfo {
		/**
		 * Larger of the summed tower block heights and the summed slide heights, taken from the
		 * attributes as written, with no density scaling.
		 */
		public float maxHeight = 0;
		/**
		 * Stays null when no media element asks to be added to the playlist; the list is created
		 * with its first item.
		 */
		public List<PlaylistItem> playlist = null;
		/**
		 * The vertical-id attribute of the root element.
		 */
		public String verticalId;
	}

	/**
	 * Block whose element is currently open. Item end listeners append to it, and the slideshow
	 * block listener swaps it out and back around a nested block.
	 */
	static Block currentBlock;
	/**
	 * This and the following item cursors each hold the object built by the latest start listener
	 * of its kind; the matching end listener reads it, so each is only meaningful between those
	 * two events.
	 */
	static ImageBlock currentImageBlock;
	static PdfBlock currentPdfBlock;
	static ClickableAreaBlock currentClickableArea;
	static MediaBlock currentMedia;
	static HtmlBlock currentHtml;
	static PopupInfo currentPopup;
	static Slide currentSlide;
	static SlideShowBlock currentSlideShow;
	static HtmlTextBlock currentHtmlText;
	static TransitionSpec currentTransition;
	static PanoramaBlock currentPanorama;
	static ImageSequenceBlock currentImageSequence;
	/**
	 * Set when a tower transition element is read and cleared when a block without a hang
	 * attribute takes the transition, so one transition may wait across several hanging blocks.
	 */
	static boolean transitionPending = false;
	/**
	 * Multiplier applied by parseScaledInt; parseVertical sets it to the display density, or to 1
	 * when scaling is off.
	 */
	static float scale;
	/**
	 * Cache directory under which shared assets are resolved.
	 */
	static String sharedDir;
	/**
	 * Directory holding the vertical file; relative assets resolve in its assets folder. Only
	 * parseVertical sets it, while readVerticalAttributes and readClickableArea read it.
	 */
	static String verticalDir;
	/**
	 * Copied onto every clickable area as its issue.
	 */
	static String partName;
	/**
	 * Density suffix built from the root element's device and mib-version attributes; applied to
	 * img sources and cleared after a successful parseVertical.
	 */
	static String verticalBase = null;
	
	/**
	 * Folder names joined between a base directory and an asset path.
	 */
	static final String assetsPath = File.separator + "assets" + File.separator;
	static final String sharedAssetsPath = File.separator + "shared_assets" + File.separator;
	static final String verticalsPath = File.separator + "verticals" + File.separator;
	
	/**
	 * Only "false" in any case, "0" and a missing value read as false; any other text, including
	 * "", "1" or "yes", reads as true. Boolean.valueOf in readVerticalAttributes differs, since
	 * there "1" gives false.
	 */
	static private boolean parseFlag(String value) {
		if ("true".equalsIgnoreCase(value))
			return true;
		else if ("false".equalsIgnoreCase(value))
			return false;
		else if (value == null)
			return false;
		else if ("0".equalsIgnoreCase(value))
			return false;
		else
			return true;
	}
	
	/**
	 * A missing value or text that is not an integer, such as "12.5" or "abc", gives 0 instead of
	 * throwing.
	 */
	static private int parseIntOrZero(String string) {
		int result = 0;
		if (string != null) {
			try {
				result = Integer.valueOf(string);
			} catch (NumberFormatException exception) { }
		}
		return result;
	}
	
	/**
	 * Rounds to the nearest whole pixel: 3 at scale 1.5 is 4.5, which becomes 5.
	 */
	static private int scalePixels(int pixels) {
		return Math.round(pixels * scale);
	}
	
	/**
	 * At scale 1 the multiply and rounding are skipped. Otherwise "100" at scale 2 gives 200, and
	 * a missing or non-integer value stays 0.
	 */
	static private int parseScaledInt(String string) {
        if (scale==1)
            return parseIntOrZero(string);
        else
		    return scalePixels(parseIntOrZero(string));
	}
	
	static private Uri resolveAssetUri(String path, boolean cached) {
		if (cached)
			return Uri.parse("file://" + sharedDir + sharedAssetsPath + path);
		else
			return Uri.parse("file://" + verticalDir + assetsPath + path);
	}
	
	/**
	 * Same folder layout as resolveAssetUri, but appends the string form of an already parsed Uri.
	 */
	static private Uri resolveUri(Uri uri, boolean cached) {
		if (cached)
			return Uri.parse("file://" + sharedDir + sharedAssetsPath + uri);
		else
			return Uri.parse("file://" + verticalDir + assetsPath + uri);
	}

	/**
	 * Returns null when the file cannot be opened or read; a SAXException from malformed XML
	 * reaches the caller.
	 */
	public static PlaybackInfo parsePlaylist(final String fileName, final int orientation, String title) throws SAXException {
		FileInputStream inputStream = null;
		PlaybackInfo result;
		final List<Float> maxBlockHeights = new ArrayList<Float>();
		final List<Float> maxSlideHeights = new ArrayList<Float>();
		result = new PlaybackInfo();
		// Because the index starts empty here, getBlocksFor only returns slide blocks from
		// parseVertical calls made after this pass, and those calls need this map to exist.
		blocksByKey = new HashMap<String, ArrayList<Block>>();
		// Only the map for the current value is recreated. readVerticalAttributes, which both
		// passes call, writes into whichever map matches the value at that moment, and that map
		// must already exist.
		if (IntValueStore.getInstance().getValue() == 0) {
			overlayFlagsDefault = new HashMap<String, Boolean>();
		} else if (IntValueStore.getInstance().getValue() == 1) {
			overlayFlagsDual = new HashMap<String, Boolean>();
		}
		final PlaybackInfo info = result;
		final RootElement verticalElement = new RootElement("vertical");
		final Vertical vertical = new Vertical();
		// The shared attribute reader also stores the overlay flag and checks sharing-url against
		// verticalDir, which only parseVertical sets, so here it uses the directory of the last
		// vertical parsed.
		StartElementListener verticalListener = new StartElementListener() {
			public void start(Attributes attributes) {
				readVerticalAttributes(vertical, attributes);
				info.verticalId = vertical.getTitle();
			}
		};
		verticalElement.setStartElementListener(verticalListener);
		Element platformRoot;
		// In a dual-layout file only the section for the requested orientation is walked: 2
		// selects vertical_h, and any other value selects vertical_v.
		if (isDualLayout(fileName)) {
			if (orientation == 2) {
				platformRoot = verticalElement.getChild("vertical_h");
			} else {
				platformRoot = verticalElement.getChild("vertical_v");
			} 
		} else {
			platformRoot = verticalElement; 
		}
		// The path must contain '/'; with none, lastIndexOf gives -1 and substring throws.
		final String baseDir = fileName.substring(0, fileName.lastIndexOf('/'));
		// One listener serves both tower media and slide media.
		final StartElementListener mediaListener = new StartElementListener() {
			public void start(Attributes attributes) {
				// Only media whose add-to-playlist reads true under parseFlag become playlist
				// items.
				if (parseFlag(attributes.getValue("add-to-playlist"))) {
					if (info.playlist == null)
						info.playlist = new ArrayList<PlaylistItem>();
					Uri uri = Uri.parse(attributes.getValue("src"));
					String scheme = uri.getScheme();
					// A source with no scheme, or with any scheme but lowercase http or https, is
					// taken as a path under this file's assets folder. The comparison is
					// case-sensitive.
					if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
						uri = Uri.parse("file://" + baseDir + assetsPath + uri);
					}
					PlaylistItem item = new PlaylistItem();
					item.uri = uri;
					// The item's enabled flag mirrors repeat-media-at-end.
					item.enabled = parseFlag(attributes.getValue("repeat-media-at-end"));
					info.playlist.add(item);
				}
			}
		};
		final Element blockElement = platformRoot.getChild("tower").getChild("block");
		blockElement.getChild("media").setStartElementListener(mediaListener);
		// Tower blocks with a hang attribute are left out of the sum. Every other tower block
		// needs a height attribute that parses as a number, or Float.valueOf throws.
		blockElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (attributes.getValue("hang") == null) {
					maxBlockHeights.add(Float.valueOf(attributes.getValue("height")));
				}
			}
		});
		// Every slide height counts, with no hang exception; slides of 1024 and 768 add up to
		// 1792.
		final Element slide = platformRoot.getChild("deck").getChild("slide");
		slide.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				maxSlideHeights.add(Float.valueOf(attributes.getValue("height")));
			}
		});
		slide.getChild("block").getChild("media").setStartElementListener(mediaListener);
		try {
			inputStream = new FileInputStream(fileName);
			Xml.parse(inputStream, Xml.Encoding.UTF_8, verticalElement.getContentHandler());
			float maxBlockHeight = 0;
			for (Float height : maxBlockHeights) {
				maxBlockHeight += height;
			}
			float maxSlideHeight = 0;
			for (Float height : maxSlideHeights) {
				maxSlideHeight += height;
			}
			// Tower blocks of 300 and 200 sum to 500; against slides summing to 1024, maxHeight
			// becomes 1024.
			info.maxHeight = Math.max(maxBlockHeight, maxSlideHeight);
		} catch (IOException e) {
			return null;
		} finally {
			MibUtils.closeQuietly(inputStream);
		}
		return result;
	}

	// A file holding both "vertical_v" and "vertical_h" sections has separate portrait and landscape layouts.
	private static boolean isDualLayout(String fileName) {

		// Loads the whole file into memory as text and searches it. The two names therefore match
		// anywhere in the text, not only as element names.
		BufferedInputStream bis = null;
		byte[] buf = new byte[8192];
		StringBuffer sb = null;
		int v = -1;
	    int h = -1;
		try {
			bis = new BufferedInputStream(new FileInputStream(fileName));

			sb = new StringBuffer();

			// Each 8192-byte chunk is decoded with the platform default charset before the search.
			while (bis.read(buf) != -1) {
				String strVal = new String(buf);
	            sb.append(strVal);
			}
			v = sb.indexOf("vertical_v");
			h = 	sb.indexOf("vertical_h");
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Both names must be found past offset 0. A read failure leaves both at -1, so the file
		// counts as a single layout.
		if (v > 0 && h > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static Vertical parseVertical(String path, final int orientation, boolean shouldScale, float displayDensity, String cacheDir, String currentPartName) throws SAXException {
		// Clearing the cursors stops items left from an earlier parse from being attached to this
		// vertical.
		currentBlock = null;
		currentImageBlock = null;
		currentPdfBlock = null;
		currentClickableArea = null;
		currentMedia = null;
		currentHtml = null;
		currentPopup = null;
		currentSlide = null;
		currentSlideShow = null;
		currentTransition = null;
        currentPanorama=null;
        currentImageSequence=null;

		// With scaling off, every parseScaledInt value is the raw attribute number.
		if (!shouldScale)
			displayDensity = 1;
		scale = displayDensity;
		sharedDir = cacheDir;
		// Same '/' requirement as parsePlaylist; this directory feeds every relative asset path
		// resolved during the parse.
		verticalDir = path.substring(0, path.lastIndexOf('/'));
		partName = currentPartName;

		Vertical result = new Vertical();
		final Vertical vertical = result;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(path);
			// currentMap indexes blocks that carry a popup by their id attribute; secondaryMap
			// indexes blocks by the mediaid of media they contain. Both are handed to the Vertical
			// after parsing.
			final HashMap<String, Block> currentMap = new HashMap<String, Block>();
			final HashMap<String, Block> secondaryMap = new HashMap<String, Block>();
			RootElement verticalElement = new RootElement("vertical");
			// The root start event comes before any child event, so verticalBase, the cover URL
			// and the caption are set before img and clickable_area elements read them.
			verticalElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					readVerticalAttributes(vertical, attributes);
					verticalBase = MibUtils.getDensitySuffix(vertical.getResolution(), vertical.getLabel());
				}
			});
			Element rootNode;
			// The landscape flag records whether the file is dual-layout, not which orientation
			// was requested; the requested orientation is stored separately.
			vertical.setLandscape(isDualLayout(path));
			vertical.setOrientation(orientation);
			if (vertical.getLandscape()) {
				Logger.log("VerticalParser", "Vertical is dual layout");
				// Both sections are bound: vertical_v as platform 1 and vertical_h as platform 2.
				// They fill the portrait and landscape towers and decks and share the two lookup
				// maps.
				rootNode = verticalElement.getChild("vertical_v");
				final Element secondaryNode = verticalElement.getChild("vertical_h");
				bindListeners(vertical, rootNode, currentMap, secondaryMap, 1);
				bindListeners(vertical, secondaryNode, currentMap, secondaryMap, 2);
			} else {
				rootNode = verticalElement;
				// Platform 0 sends every block and slide to the portrait tower and deck.
				bindListeners(vertical, rootNode, currentMap, secondaryMap, 0);
			}

			Xml.parse(inputStream, Xml.Encoding.UTF_8, verticalElement.getContentHandler());
			vertical.setBlockMap(currentMap);
			vertical.setSecondaryBlockMap(secondaryMap);
		} catch (IOException e) {
			// An unreadable file returns null; the statics keep whatever this call set.
			return null;
		} finally {
			MibUtils.closeQuietly(inputStream);
		}
		// Cleared so a later call does not apply this vertical's suffix before its own root
		// element sets one.
		verticalBase = null;
		return result;
	}

	/**
	 * Registers listeners for four block contexts: tower blocks, blocks nested in a tower
	 * slideshow, slide blocks and blocks nested in a slide slideshow. The same listener objects
	 * serve every context. platform matters only for dual-layout verticals, where 2 sends closing
	 * blocks and slides to the landscape containers and other values to the portrait ones.
	 */
	protected static void bindListeners(final Vertical vertical, final Element platformRoot, 
			final HashMap<String, Block> currentMap, final HashMap<String, Block> secondaryMap,
			final int platform) {
		ElementListener imageListener = new ElementListener() {
			// Remembers at start whether the source was a PDF so that end attaches the right
			// object. No listener is registered inside img, so each img start is followed by its
			// own end before the next one begins.
			int kind = 0;
			public void end() {
				// When the open block already holds a slideshow, the image or PDF joins the first
				// one as a new block sized by computeBlockPosition, and is not added to the open
				// block itself.
				for (AbstractBlockItem item: currentBlock.getItems()) {
					if (SlideShowBlock.class.isInstance(item)) {
						Block block = new Block();
						if (kind == 1) {
							block.getItems().add(currentPdfBlock);
						} else {
							block.getItems().add(currentImageBlock);
						}
						Pair<Integer, Integer> pair = computeBlockPosition();
						int width = pair.first;
						int height = pair.second;
						block.setWidth(width);
						block.setHeight(height);
						((SlideShowBlock) item).addBlock(block);
						return;
					}
				}
				if (kind == 1) {
					currentBlock.getItems().add(currentPdfBlock);
				} else {
					currentBlock.getItems().add(currentImageBlock);
				}
			}
			public void start(Attributes attributes) {
				Uri uri = Uri.parse(MibUtils.addDensitySuffix(attributes.getValue("src"), verticalBase));
				String path = uri.toString();
				// Any source whose text contains ".pdf" is read as a PDF page, for example
				// "doc.pdf" but also "a.pdf.png".
				if (path.contains(".pdf")) {
					kind = 1;
					currentPdfBlock = readPdf(vertical, attributes);
				} else {
					kind = 0;
					currentImageBlock = readImage(vertical, attributes);
				}
			}
		};
		
		ElementListener clickableListener = new ElementListener() {
			public void end() {
				currentBlock.getItems().add(currentClickableArea);
			}
			public void start(Attributes attributes) {
				currentClickableArea = readClickableArea(vertical, attributes);
			}
		};
		
		ElementListener mediaListener = new ElementListener() {
			public void end() {
				currentBlock.getItems().add(currentMedia);
				// Maps the media's mediaid to the block that holds it; a repeated mediaid keeps
				// the last block.
				secondaryMap.put(currentMedia.getMediaName(), currentBlock);
			}
			public void start(Attributes attributes) {
				currentMedia = readMedia(vertical, attributes);
			}
		};
		
		ElementListener htmlListener = new ElementListener() {
			public void end() {
				currentBlock.getItems().add(currentHtml);
			}
			public void start(Attributes attributes) {
				currentHtml = readHtml(vertical, attributes);
			}
		};
		
		ElementListener popupListener = new ElementListener() {
			public void end() {
				currentBlock.setPopup(currentPopup);
				// Registers the block under its id attribute; a later block with the same id
				// replaces the earlier one.
				currentMap.put(currentBlock.getPopupId(), currentBlock);
				// The popup title becomes the URI of the last image already in the block. Images
				// that appear after the popup element are not seen.
				for (AbstractBlockItem item : currentBlock.getItems()) {
					if (item instanceof ImageBlock) {
						currentPopup.setTitle(item.getUri().toString());
					}
				}
			}
			public void start(Attributes attributes) {
				currentPopup = readPopup(currentBlock, attributes);
			}
		};
		
		ElementListener slideShowListener = new ElementListener() {
			public void end() {
				// Images already added to the block are moved into the slideshow, each wrapped in
				// a new block sized from the open block's pinning. instanceof also matches
				// subclasses. They come after any blocks nested inside the slideshow element,
				// since those closed first.
				List<AbstractBlockItem> hideables = new ArrayList<AbstractBlockItem>();
				for (AbstractBlockItem item : currentBlock.getItems()) {
					if (item instanceof ImageBlock) {
						hideables.add(item);
					}
				}
				for (int i=0; i<hideables.size(); i++) {
					Block block = new Block();
					block.getItems().add(hideables.get(i));
					Pair<Integer, Integer> pair = computeBlockPosition();
					int width = pair.first;
					int height = pair.second;
					block.setWidth(width);
					block.setHeight(height);
					currentSlideShow.addBlock(block);
				}
				// After the images are removed, the slideshow is appended as one item of the
				// block.
				currentBlock.getItems().removeAll(hideables);
				currentBlock.getItems().add(currentSlideShow);
			}

			public void start(Attributes attributes) {
				currentSlideShow = readSlideShow(attributes);					
			}
		};

        ElementListener panoramaListener = new ElementListener() {
            public void end() {
               // Appended only at end, after every img inside the panorama has added its URL.
               currentBlock.getItems().add(currentPanorama);
            }

            public void start(Attributes attributes) {
                currentPanorama = readPanorama(attributes);
            }
        };

        ElementListener panoramaImageListener = new ElementListener() {
            public void end() {
            }

            // Each img inside a panorama adds one image URL. addDensitySuffix gets no suffix here,
            // and only sources without a scheme are resolved as assets.
            public void start(Attributes attributes) {
                Uri panoramaImage = Uri.parse(MibUtils.addDensitySuffix(attributes.getValue("src"), null));
                if (panoramaImage.getScheme() == null) {
                    panoramaImage = resolveUri(panoramaImage, parseFlag(attributes.getValue("shared-asset")));
                }
                currentPanorama.addImageUrl(panoramaImage.toString());
            }
        };

        ElementListener htmlTextListener = new ElementListener() {
            public void end() {
               // The HTML text item has no children, so attaching it at end only keeps the order
               // with its siblings.
               currentBlock.getItems().add(currentHtmlText);
            }

            public void start(Attributes attributes) {
                currentHtmlText =readHtmlText(attributes);
            }
        };

        ElementListener imageSequenceListener = new ElementListener() {
            public void end() {
               // Appended at end, after every frame inside it has been added.
               currentBlock.getItems().add(currentImageSequence);
            }

            public void start(Attributes attributes) {
				currentImageSequence = readImageSequence(attributes);
            }
        };

        ElementListener imageSequenceImageListener = new ElementListener() {
            public void end() {
            }

            // Each img inside an image sequence adds one frame, resolved the same way as panorama
            // images.
            public void start(Attributes attributes) {
                Uri image = Uri.parse(MibUtils.addDensitySuffix(attributes.getValue("src"), null));
                if (image.getScheme() == null) {
                    image = resolveUri(image, parseFlag(attributes.getValue("shared-asset")));
                }
                currentImageSequence.addFrame(image.toString());
            }
        };
        
		// Only blocks and transitions directly under tower are listened for here.
		Element towerElement = platformRoot.getChild("tower");
		final Element blockNode = towerElement.getChild("block");
		Element transitionNode = towerElement.getChild("transition");
		
		blockNode.setElementListener(new ElementListener() {
			public void end() {
				Tower tower;
				// Towers are created the first time a block closes in their section; a non-dual
				// vertical always uses the portrait tower.
				if (vertical.getLandscape()) {
					if (platform == 2) {
						tower = vertical.getLandscapeTower();
						if (tower == null) {
							tower = new Tower();
							vertical.setLandscapeTower(tower);
						}
					} else {
						tower = vertical.getPortraitTower();
						if (tower == null) {
							tower = new Tower();
							vertical.setPortraitTower(tower);
						}
					}
				} else {
					tower = vertical.getPortraitTower();
					if (tower == null) {
						tower = new Tower();
						vertical.setPortraitTower(tower);
					}
				}

				// A pending transition goes to the next tower block whose anchor is -1. readBlock
				// sets the anchor only from a hang attribute, so hanging blocks let the transition
				// wait for a following block.
				if (transitionPending) {
					if (currentBlock.getAnchor() == -1) {
						currentBlock.setTransition(currentTransition);
						transitionPending = false;
					}
				}
				// Blocks are added when they close, after all their items are attached.
				tower.getBlocks().add(currentBlock);
			}
			public void start(Attributes attributes) {
				currentBlock = readBlock(vertical, attributes);
			}
		});
		
		ElementListener slideShowBlockListener = new ElementListener() {
			// Holds one saved block; only one slideshow/block level is registered, so nesting
			// never goes deeper.
			Block previousBlock;
			public void end() {
				currentSlideShow.addBlock(currentBlock);
				currentBlock = previousBlock;
			}
			public void start(Attributes attributes) {
				// Swapping the cursor makes the shared item listeners fill the nested block; end
				// restores the outer block, so items after the slideshow land in the right place.
				previousBlock = currentBlock;
				currentBlock = readBlock(vertical, attributes);
			}
		};

		Element imgNode = blockNode.getChild("img");
		Element clickableAreaNode = blockNode.getChild("clickable_area");
		Element mediaNode = blockNode.getChild("media");
		Element htmlNode = blockNode.getChild("html");
		Element popupNode = blockNode.getChild("popup");
		Element slideshowNode = blockNode.getChild("slideshow");
        Element htmlTextNode =blockNode.getChild("htmltext");
        Element panoramaNode=blockNode.getChild("panorama");
        Element imageSequenceNode = blockNode.getChild("imagesequence");
		
		imgNode.setElementListener(imageListener);
		clickableAreaNode.setElementListener(clickableListener);
		mediaNode.setElementListener(mediaListener);
		htmlNode.setElementListener(htmlListener);
		popupNode.setElementListener(popupListener);
		slideshowNode.setElementListener(slideShowListener);
        htmlTextNode.setElementListener(htmlTextListener);
        panoramaNode.setElementListener(panoramaListener);
        imageSequenceNode.setElementListener(imageSequenceListener);

		final Element slideshowBlockNode = slideshowNode.getChild("block");
		slideshowBlockNode.setElementListener(slideShowBlockListener);
		Element panoramaImgNode= panoramaNode.getChild("img");
        panoramaImgNode.setElementListener(panoramaImageListener);
        Element imageSequenceImgNode= imageSequenceNode.getChild("img");
        imageSequenceImgNode.setElementListener(imageSequenceImageListener);
		
		Element slideshowBlockImgNode = slideshowBlockNode.getChild("img");
		Element slideshowBlockClickableAreaNode = slideshowBlockNode.getChild("clickable_area");
		Element slideshowBlockMediaNode = slideshowBlockNode.getChild("media");
		Element slideshowBlockHtmlNode = slideshowBlockNode.getChild("html");
		Element slideshowBlockPopupNode = slideshowBlockNode.getChild("popup");
        Element slideshowBlockHtmlTextNode =slideshowBlockNode.getChild("htmltext");
        Element slideshowBlockPanoramaNode=slideshowBlockNode.getChild("panorama");
        Element slideshowBlockImageSequenceNode = slideshowBlockNode.getChild("imagesequence");

		
		slideshowBlockImgNode.setElementListener(imageListener);
		slideshowBlockClickableAreaNode.setElementListener(clickableListener);
		slideshowBlockMediaNode.setElementListener(mediaListener);
		slideshowBlockHtmlNode.setElementListener(htmlListener);
		slideshowBlockPopupNode.setElementListener(popupListener);
        slideshowBlockHtmlTextNode.setElementListener(htmlTextListener);
        slideshowBlockPanoramaNode.setElementListener(panoramaListener);
        slideshowBlockImageSequenceNode.setElementListener(imageSequenceListener);
		
		// Only tower transitions are listened for; the transition stays pending until a tower
		// block claims it.
		transitionNode.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				currentTransition = readTransition(attributes);
				transitionPending = true;
			}
		});

	
		Element completeSlideNode = platformRoot.getChild("deck").getChild("slide");
		completeSlideNode.setElementListener(new ElementListener() {
			public void end() {
				Deck deck;
				// Decks are chosen and created the same way as towers.
				if (vertical.getLandscape()) {
					if (platform == 2) {
						deck = vertical.getLandscapeDeck();
						if (deck == null) {
							deck = new Deck();
							vertical.setLandscapeDeck(deck);
						}
					} else {
						deck = vertical.getPortraitDeck();
						if (deck == null) {
							deck = new Deck();
							vertical.setPortraitDeck(deck);
						}
					}
				} else {
					deck = vertical.getPortraitDeck();
					if (deck == null) {
						deck = new Deck();
						vertical.setPortraitDeck(deck);
					}
				}

				// Slides are added when they close, after all their blocks.
				deck.getSlides().add(currentSlide);
			}
			public void start(Attributes attributes) {
				currentSlide = readSlide(attributes);
			}
		});

		
		final Element slideBlockNode = completeSlideNode.getChild("block");
		slideBlockNode.setElementListener(new ElementListener() {
			public void end() {
				currentSlide.getBlocks().add(currentBlock);
			}
			public void start(Attributes attributes) {
				// The block is indexed under the vertical-id as soon as it starts, so the index
				// holds the same object its items fill afterwards. Tower blocks and slideshow
				// blocks are not indexed.
				currentBlock = readBlock(vertical, attributes);
				addBlock(vertical.getTitle(), currentBlock);
			}
		});

		Element slideImgNode = slideBlockNode.getChild("img");
		Element slideClickableAreaNode = slideBlockNode.getChild("clickable_area");
		Element slideMediaNode = slideBlockNode.getChild("media");
		Element slideHtmlNode = slideBlockNode.getChild("html");
		Element slidePopupNode = slideBlockNode.getChild("popup");
		Element slideslideshowNode = slideBlockNode.getChild("slideshow");
        Element slideHtmlTextNode =slideBlockNode.getChild("htmltext");
        Element slidePanoramaNode=slideBlockNode.getChild("panorama");
        Element slideImageSequenceNode = slideBlockNode.getChild("imagesequence");

		slideImgNode.setElementListener(imageListener);
		slideClickableAreaNode.setElementListener(clickableListener);
		slideMediaNode.setElementListener(mediaListener);
		slideHtmlNode.setElementListener(htmlListener);
		slidePopupNode.setElementListener(popupListener);
		slideslideshowNode.setElementListener(slideShowListener);
        slideHtmlTextNode.setElementListener(htmlTextListener);
        slidePanoramaNode.setElementListener(panoramaListener);
        slideImageSequenceNode.setElementListener(imageSequenceListener);

		
		final Element slideshowSlideBlockNode = slideslideshowNode.getChild("block");
		slideshowSlideBlockNode.setElementListener(slideShowBlockListener);
        Element slidePanoramaImgNode= slidePanoramaNode.getChild("img");
        slidePanoramaImgNode.setElementListener(panoramaImageListener);
        Element slideImageSequenceImgNode= slideImageSequenceNode.getChild("img");
        slideImageSequenceImgNode.setElementListener(imageSequenceImageListener);
		
		Element slideshowSlideBlockImgNode = slideshowSlideBlockNode.getChild("img");
		Element slideshowSlideBlockClickableAreaNode = slideshowSlideBlockNode.getChild("clickable_area");
		Element slideshowSlideBlockMediaNode = slideshowSlideBlockNode.getChild("media");
		Element slideshowSlideBlockHtmlNode = slideshowSlideBlockNode.getChild("html");
		Element slideshowSlideBlockPopupNode = slideshowSlideBlockNode.getChild("popup");
        Element slideshowSlideBlockHtmlTextNode =slideshowSlideBlockNode.getChild("htmltext");
        Element slideshowSlideBlockPanoramaNode=slideshowSlideBlockNode.getChild("panorama");
        Element slideshowSlideBlockImageSequenceNode = slideshowSlideBlockNode.getChild("imagesequence");
		
		slideshowSlideBlockImgNode.setElementListener(imageListener);
		slideshowSlideBlockClickableAreaNode.setElementListener(clickableListener);
		slideshowSlideBlockMediaNode.setElementListener(mediaListener);
		slideshowSlideBlockHtmlNode.setElementListener(htmlListener);
		slideshowSlideBlockPopupNode.setElementListener(popupListener);
        slideshowSlideBlockHtmlTextNode.setElementListener(htmlTextListener);
        slideshowSlideBlockPanoramaNode.setElementListener(panoramaListener);
        slideshowSlideBlockImageSequenceNode.setElementListener(imageSequenceListener);
	}

    /**
     * Copies root attributes into Vertical setters whose names differ from the attribute names;
     * each mapping below is kept as written. Boolean.valueOf is true only for "true" in any case,
     * so "1" gives false here.
     */
    private static void readVerticalAttributes(Vertical vertical, Attributes attributes) {
		vertical.setTitle(attributes.getValue("vertical-id"));
		vertical.setCategory(attributes.getValue("article-id"));
		vertical.setSubtitle(attributes.getValue("article-part"));
		vertical.setHidden(Boolean.valueOf(attributes.getValue("include-in-issue-preview")));
		vertical.setLabel(attributes.getValue("mib-version"));
		vertical.setNote(attributes.getValue("plugin-version"));
		vertical.setPinned(Boolean.valueOf(attributes.getValue("bookmark-disabled")));
		vertical.setArchived(Boolean.valueOf(attributes.getValue("overlay")));
		// auto or a missing value gives 0, portrait 1 and landscape 2; any other value leaves the
		// sort order as it was.
		final String orientation = attributes.getValue("orientation");
		if (orientation != null) {
			if (orientation.equalsIgnoreCase("auto")) {
				vertical.setSortOrder(0);
			} else if (orientation.equalsIgnoreCase("landscape")) {
				vertical.setSortOrder(2);
			} else if (orientation.equalsIgnoreCase("portrait")) {
				vertical.setSortOrder(1);
			}
		} else {
			vertical.setSortOrder(0);
		}
		vertical.setPrintable(Boolean.valueOf(attributes.getValue("sharing")));
		// A full URL in sharing-url becomes the cover URL. A value that URL cannot parse, such as
		// a relative path, is treated as an asset name when sharing is on: it becomes the caption
		// and, if the file exists under the assets folder, the summary. With sharing off, the
		// cover URL is cleared.
		try {
			vertical.setCoverUrl(new URL(attributes.getValue("sharing-url")));
		} catch (MalformedURLException e) {
			if (Boolean.valueOf(attributes.getValue("sharing"))) {
				if (!TextUtils.isEmpty(attributes.getValue("sharing-url")) && attributes.getValue("sharing-url").length() > 0) {
					vertical.setCaption(attributes.getValue("sharing-url"));
					Uri fileUri = Uri.parse("file://" + verticalDir + assetsPath + attributes.getValue("sharing-url"));
					File file = new File(fileUri.getPath());
					if (file.exists()) {
						vertical.setSummary(file.toString());
					}
				}
			} else {
				vertical.setCoverUrl((URL) null);
			}
		}
		vertical.setLocked(Boolean.valueOf(attributes.getValue("toc")));
		vertical.setResolution(attributes.getValue("device"));
		// Inverted: a tower-and-deck value that reads true sets enabled to false.
		vertical.setEnabled(!parseFlag(attributes.getValue("tower-and-deck")));
		vertical.setVisible(parseFlag(attributes.getValue("tower-follows-deck")));
		vertical.setMinWidth(MibUtils.parseColor(attributes.getValue("background-color-rgb")));
        String colorInfo = attributes.getValue("knockback-color-rgb");
		vertical.setMaxWidth(MibUtils.parseColor(colorInfo));
        String alphaInfo= attributes.getValue("knockback-alpha");
		// knockback-alpha must be numeric when present; Float.parseFloat then throws
		// NumberFormatException, which is not a SAXException. Spread is true only when both
		// knockback attributes are present.
		vertical.setScale(alphaInfo != null ? Float.parseFloat(alphaInfo) :0);
		vertical.setSpread(alphaInfo != null && colorInfo != null);
		// Needs the map for the current IntValueStore value to exist, which parsePlaylist ensures.
		// With a value other than 0 or 1, nothing is stored.
		if (IntValueStore.getInstance().getValue() == 0) {
			overlayFlagsDefault.put(attributes.getValue("vertical-id"), Boolean.valueOf(attributes.getValue("overlay")));
		} else if (IntValueStore.getInstance().getValue() == 1) {
			overlayFlagsDual.put(attributes.getValue("vertical-id"), Boolean.valueOf(attributes.getValue("overlay")));
		}
	}

	private static TransitionSpec readTransition(Attributes attributes) {
		TransitionSpec s = new TransitionSpec();
		s.setType(TransitionSpec.parseType(attributes.getValue("effect")));
		s.setEasing(TransitionSpec.parseEasing(attributes.getValue("easing")));
		// to-slide names the slide the transition leads to.
		s.setName(attributes.getValue("to-slide"));
		return s;
	}
	
	private static Slide readSlide(Attributes attributes) {
		Slide result = new Slide();
		result.setTitle(attributes.getValue("slide-id"));
		// Height is density-scaled; a missing height becomes 0.
		result.setHeight(parseScaledInt(attributes.getValue("height")));
		// Alpha is used only when both alpha and color are present; otherwise the color is parsed
		// alone.
		if(attributes.getValue("background-color-rgb")!=null && attributes.getValue("background-alpha")!=null)
			result.setBackgroundColor(MibUtils.parseColorWithAlpha(attributes.getValue("background-alpha"), attributes.getValue("background-color-rgb")));
		else
			result.setBackgroundColor(MibUtils.parseColor(attributes.getValue("background-color-rgb")));
		result.setLayoutName(attributes.getValue("sync-slide-id"));
		return result;
	}
	
	private static Block readBlock(Vertical vertical, Attributes attributes) {
		Block result = new Block();
		result.setPopupId(attributes.getValue("id"));
		result.setMargin(Block.parseContentType(attributes.getValue("type")));
		// Every length in a block goes through parseScaledInt, so missing sizes and margins become
		// 0.
		result.setHeight(parseScaledInt(attributes.getValue("height")));
		result.setWidth(parseScaledInt(attributes.getValue("width")));
		// The anchor is set only when hang is present; the tower's transition rule reads it.
		if(attributes.getValue("hang")!=null)
			result.setAnchor(parseScaledInt(attributes.getValue("hang")));
		result.setPadding(parseScaledInt(attributes.getValue("margin-left")),
						  parseScaledInt(attributes.getValue("margin-top")),
						  parseScaledInt(attributes.getValue("margin-right")),
						  parseScaledInt(attributes.getValue("margin-bottom")));
		result.setAction(Block.parseVerticalAlign(attributes.getValue("snap")));
		result.setHorizontalPin(Block.parseOuterSide(attributes.getValue("pin-to")));
		result.setVerticalPin(Block.parseOuterSide(attributes.getValue("vpin-to")));
		result.setInnerMargin(Block.parseAlignment(attributes.getValue("pinning-edge")));
		result.setOuterMargin(Block.parseAlignment(attributes.getValue("vpinning-edge")));
		result.setPopupOffset(MibUtils.parseColor(attributes.getValue("background-color-rgb")));
		// max-zoom defaults to 1 and must be numeric when present.
		result.setScale(attributes.getValue("max-zoom") != null ? Float.parseFloat(attributes.getValue("max-zoom")) :1);
        String copyflag = attributes.getValue("paged-content");
        result.setTransparent(parseFlag(copyflag));
		// The default content width is the scaled width minus the left and right margins: width
		// 300 with margins 10 and 20 gives 270. Content height is derived the same way.
		int paddingWidth = result.getWidth() - (result.getPaddingLeft() + result.getPaddingRight());
		result.setContentWidth(attributes.getValue("content-width") != null? parseScaledInt(attributes.getValue("content-width")) : paddingWidth);
		int paddingHeight = result.getHeight() - (result.getPaddingTop() + result.getPaddingBottom());
		result.setContentHeight(attributes.getValue("content-height")!= null? parseScaledInt(attributes.getValue("content-height")) : paddingHeight);
		result.setSpacingLeft(parseScaledInt(attributes.getValue("initial-x")));
		result.setSpacingRight(parseScaledInt(attributes.getValue("initial-y")));
		int left = result.getWidth() - (result.getPaddingLeft() + result.getPaddingRight());
		int top = result.getHeight() - (result.getPaddingTop()  + result.getPaddingBottom());
		// Blocks with max-zoom above 1 take their initial size from initial-width and
		// initial-height; others keep the padded size computed just above.
		if(result.getScale() > 1) {
			left = parseScaledInt(attributes.getValue("initial-width"));
			top = parseScaledInt(attributes.getValue("initial-height"));
		}
		result.setSpacingTop(left);
		result.setSpacingBottom(top);
		// Alpha is applied only when both the alpha and color attributes are present; otherwise
		// the color is parsed alone.
		if(attributes.getValue("background-color-rgb")!=null && attributes.getValue("background-alpha")!=null)
			result.setPopupOffset(MibUtils.parseColorWithAlpha(attributes.getValue("background-alpha"), attributes.getValue("background-color-rgb")));
		else 
			result.setPopupOffset(MibUtils.parseColor(attributes.getValue("background-color-rgb")));
		// The slideshow offsets are set only when the attributes are given.
		if(attributes.getValue("slideshow-offset-x")!=null)
			result.setSlideshowOffsetX(parseScaledInt(attributes.getValue("slideshow-offset-x")));
		if (attributes.getValue("slideshow-offset-y") != null)
			result.setSlideshowOffsetY(parseScaledInt(attributes.getValue("slideshow-offset-y")));
		result.setLabel(attributes.getValue("slideshow-slide-index"));
		return result;
	}
	
	private static ImageBlock readImage(Vertical vertical, Attributes attributes) {
		ImageBlock result = new ImageBlock();
		// Sources with a scheme are kept as they are. Relative ones resolve under the assets or
		// shared-assets folder, and if that file is missing MibUtils.resolveImagePath supplies
		// another path.
		Uri src = Uri.parse(MibUtils.addDensitySuffix(attributes.getValue("src"), verticalBase));
		if (src.getScheme() == null) {
			src = resolveUri(src, parseFlag(attributes.getValue("shared-asset")));
			File file = new File(src.getPath());
			if (!file.exists()) {
				String path = src.getPath();
				path = MibUtils.resolveImagePath(path, 4);
				src = Uri.parse("file://" + path);
			}
		}
		result.setUri(src);
		result.setScaleType(ImageBlock.parseMode(attributes.getValue("type")));
		result.setGravity(parseIntOrZero(attributes.getValue("animation-count")));
		result.setMarginLeft(parseScaledInt(attributes.getValue("x")));
		result.setMarginTop(parseScaledInt(attributes.getValue("y")));
		// The height and width attributes feed the right and bottom margins.
		result.setMarginRight(parseScaledInt(attributes.getValue("height")));
		result.setMarginBottom(parseScaledInt(attributes.getValue("width")));
		return result;
	}
	
	private static PdfBlock readPdf(Vertical vertical, Attributes attributes) {
		PdfBlock result = new PdfBlock();
		Uri src = Uri.parse(MibUtils.addDensitySuffix(attributes.getValue("src"), verticalBase));
		// Missing or non-integer page numbers become 0.
		int pdfpage = parseIntOrZero(attributes.getValue("pdf-page-number"));
		
		if (src.getScheme() == null) {
			src = resolveUri(src, parseFlag(attributes.getValue("shared-asset")));
			File file = new File(src.getPath());
			if (!file.exists()) {
				String path = src.getPath();
				path = MibUtils.resolveImagePath(path, 4);
				src = Uri.parse("file://" + path);
			}
		}
		result.setUri(src);
		result.setLayoutMode(pdfpage);
		result.setPageIndex(PdfBlock.parseIndex(attributes.getValue("type")));
		result.setOrientation(parseIntOrZero(attributes.getValue("animation-count")));
		result.setLeft(parseScaledInt(attributes.getValue("x")));
		result.setTop(parseScaledInt(attributes.getValue("y")));
		result.setRight(parseScaledInt(attributes.getValue("height")));
		result.setBottom(parseScaledInt(attributes.getValue("width")));
		// The PDF's source is the vertical-id read from the root element.
		result.setSource(vertical.getTitle());
		result.setCached(parseFlag(attributes.getValue("shared-asset")));
		return result;
	}
	
	/**
	 * Reads the vertical's cover URL and caption, so the root attributes must already be read,
	 * which the root start event ensures.
	 */
	private static ClickableAreaBlock readClickableArea(Vertical vertical, Attributes attributes) {
		ClickableAreaBlock result = new ClickableAreaBlock();
		result.setX(parseScaledInt(attributes.getValue("x")));
		result.setY(parseScaledInt(attributes.getValue("y")));
		result.setHeight(parseScaledInt(attributes.getValue("height")));
		result.setWidth(parseScaledInt(attributes.getValue("width")));
		result.setIssue(partName);
		result.setPreview(parseFlag(attributes.getValue("preview")));
		result.setShareUrl(attributes.getValue("share-url"));
		// The PDF URL comes from a non-empty cover URL. Failing that, it comes from the caption's
		// file under the assets folder if that exists; otherwise it stays unset.
		if(vertical.getCoverUrl()!=null && vertical.getCoverUrl().toString().length()>0 )
			result.setPdfUrl(vertical.getCoverUrl().toString());
		else if(!TextUtils.isEmpty(vertical.getCaption()) && vertical.getCaption().length()>0){
			Uri fileUri = Uri.parse("file://" + verticalDir + assetsPath + vertical.getCaption());
			File file = new File(fileUri.getPath());
			if (file.exists()) {
				result.setPdfUrl(file.toString());
			}
		}

		String urlString = attributes.getValue("url");
		
		// An explicit url attribute is used as given, even when empty.
		if (urlString != null) {
			Uri url = Uri.parse(urlString);
			result.setUri(url);
		} else {
			// Without url, the last path segment of html-window-url is searched for in each
			// subdirectory of the assets folder, one level deep only. The first file whose path
			// contains it wins, so "web/page.html" matches ".../assets/x/page.html". The result is
			// a plain path with no file scheme.
			String urlString2 = attributes.getValue("html-window-url");
			if (urlString2 != null && urlString2.length()>0){
				String [] expath = urlString2.split("/");
				int numString=expath.length - 1;
				Uri fileUri = Uri.parse("file://" + verticalDir + assetsPath);
				File file = new File(fileUri.getPath());
				if (file.exists()) {
					File[] files = file.listFiles();
					for(int i=0;i<files.length;i ++) {
						File f = files[i];
						if(f.isDirectory()){
							File file2 = new File(f.toString());
							if (file2.exists()) {
								File[] files2 = file2.listFiles();
								for(int j=0;j<files2.length;j ++) {
									File h = files2[j];
									if(h.toString().contains(expath[numString])){
										result.setUri(Uri.parse(h.toString()));
										// Moving both indices to their ends stops both loops after
										// the first match.
										i = files.length;
										j = files2.length;
									}
								}
							}
						}
					}
				}
			}
		}
		result.setAllowExternalBrowser(parseFlag(attributes.getValue("allow-external-browser")));
		result.setType(ClickableAreaBlock.parseType(attributes.getValue("type")));
		ClickableAreaTrigger trigger = ClickableAreaBlock.parseTrigger(attributes.getValue("trigger"));
		// A missing or unrecognised trigger defaults to Tap.
		if (trigger == null) {
			trigger = ClickableAreaTrigger.Tap;
		}
		result.setTrigger(trigger);
		result.setCaption2(attributes.getValue("id"));
		// Alpha is used only with a color; a color alone is parsed without it, and with no color
		// the highlight stays unset.
		if(attributes.getValue("highlight-color-rgb")!=null && attributes.getValue("highlight-alpha")!=null)
			result.setHighlightColor(MibUtils.parseColorWithAlpha(attributes.getValue("highlight-alpha"), attributes.getValue("highlight-color-rgb")));
        else if(attributes.getValue("highlight-color-rgb")!=null)
            result.setHighlightColor(MibUtils.parseColor(attributes.getValue("highlight-color-rgb")));
		return result;
	}
	
	private static MediaBlock readMedia(Vertical vertical, Attributes attributes) {
		Uri src = Uri.parse(attributes.getValue("src"));
		String scheme = src.getScheme();
		// Every source except http or https (compared case-insensitively) is resolved as an asset
		// path, including sources with no scheme and sources with other schemes.
		if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
			boolean isCached = parseFlag(attributes.getValue("shared-asset"));
			src = resolveUri(src, isCached);
		}

		MediaBlock result = new MediaBlock();
		result.setUri(src);
		result.setDisplayMode(MediaBlock.parseDisplayMode(attributes.getValue("mediatype")));
		result.setMediaName(attributes.getValue("mediaid"));
		result.setPlayMode(parseIntOrZero(attributes.getValue("auto-start")));
		result.setHideOnComplete(parseFlag(attributes.getValue("hide-media-at-end")));
		result.setLooping(parseFlag(attributes.getValue("repeat-media-at-end")));
		result.setStartPaused(parseFlag(attributes.getValue("add-to-playlist")));
		result.setAutoPlay(parseFlag(attributes.getValue("restart-on-toggle"))
				);
		result.setOffsetX(parseScaledInt(attributes.getValue("x")));
		result.setOffsetY(parseScaledInt(attributes.getValue("y")));
		// The width attribute feeds the frame height and the height attribute the frame width.
		result.setFrameHeight(parseScaledInt(attributes.getValue("width")));
		result.setFrameWidth(parseScaledInt(attributes.getValue("height")));
		return result;
	}
	
	private static HtmlBlock readHtml(Vertical vertical, Attributes attributes) {
		HtmlBlock result = new HtmlBlock();

		String s = attributes.getValue("src");
		Uri src;

		src = Uri.parse(s);

		String scheme = src.getScheme();
		if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
			boolean isCached = parseFlag(attributes.getValue("shared-asset"));
			// Resolves from the raw src text rather than the parsed Uri.
			src = resolveAssetUri(s, isCached);
		}

		result.setUri(src);

		result.setCentered(parseFlag(attributes.getValue("resize-on-rotate")));
		result.setWideViewport(parseFlag(attributes.getValue("scales-page-to-fit")));

		// Both modes are read as integers, so missing or non-numeric values become 0.
		result.setBackgroundMode(parseIntOrZero(attributes.getValue("transparent")));
		result.setLoadMode(parseIntOrZero(attributes.getValue("allow-additional-parameters")));

		return result;
	}
	
	private static PopupInfo readPopup(Block block, Attributes attributes) {
		PopupInfo result = new PopupInfo();
		result.setType(PopupInfo.parseType(attributes.getValue("type")));
		result.setTransition(PopupInfo.parseTransition(attributes.getValue("transition")));
		result.setCentered(parseFlag(attributes.getValue("center")));
		result.setCloseBoxEnabled(parseFlag(attributes.getValue("close-box")));
        String initiallyVisible= attributes.getValue("initially-visible");
		result.setInitiallyVisible(parseFlag(initiallyVisible));
		// The radio-group attribute becomes the popup's URL.
		result.setUrl(attributes.getValue("radio-group"));
		return result;
	}
	
	private static SlideShowBlock readSlideShow(Attributes attributes) {
		SlideShowBlock block = new SlideShowBlock();
		block.setShowIndicator(parseFlag(attributes.getValue("show-page-indicator")));
		block.setUserCanScroll(parseFlag(attributes.getValue("user-scrollable")));
		block.setAutoPlay(parseFlag(attributes.getValue("auto-play")));
		block.setAutoPlayInterval(parseIntOrZero(attributes.getValue("auto-play-interval")));
		block.setTransitionType(SlideShowBlock.parseTransitionType(attributes.getValue("transition")));
		block.setLoop(parseFlag(attributes.getValue("looping")));
		block.setScrollDuration(parseIntOrZero(attributes.getValue("transition-duration")));

		String alphaString = attributes.getValue("indicator-alpha");
		String colorString = attributes.getValue("indicator-color-rgb");
		// Each indicator color is set only when both its alpha and its color are non-empty;
		// otherwise the slideshow's own default stays.
		if (!TextUtils.isEmpty(alphaString) && !TextUtils.isEmpty(colorString)) {
			block.setPageColor(MibUtils.parseColorWithAlpha(alphaString, colorString));
		}
		
		alphaString = attributes.getValue("current-indicator-alpha");
		colorString = attributes.getValue("current-indicator-color-rgb");
		if (!TextUtils.isEmpty(alphaString) && !TextUtils.isEmpty(colorString)) {
			block.setFillColor(MibUtils.parseColorWithAlpha(alphaString, colorString));
		}
		return block;
	}

    private static PanoramaBlock readPanorama(Attributes attributes) {
        PanoramaBlock block = new PanoramaBlock();
        // Panorama numbers are read as plain integers with no density scaling; missing values
        // become 0.
        block.setDetailLevel(parseIntOrZero(attributes.getValue("num-assets")));
        block.setHorizontalAngle(parseIntOrZero(attributes.getValue("initial-fov")));
        block.setVerticalAngle(parseIntOrZero(attributes.getValue("minimum-fov")));
        block.setZoomAngle(parseIntOrZero(attributes.getValue("maximum-fov")));

        block.setStartY(parseIntOrZero(attributes.getValue("rotate-x")));
        block.setStartX(parseIntOrZero(attributes.getValue("rotate-y")));

        block.setMinYaw(parseIntOrZero(attributes.getValue("down-limit")));
        block.setMaxYaw(parseIntOrZero(attributes.getValue("up-limit")));
        block.setMinPitch(parseIntOrZero(attributes.getValue("left-limit")));
        block.setMaxPitch(parseIntOrZero(attributes.getValue("right-limit")));

        block.setMode(parseIntOrZero(attributes.getValue("full-screen")));
        block.setSensorActive(parseFlag(attributes.getValue("tap-to-activate-inline")));
        block.setUseSensor(parseFlag(attributes.getValue("use-gyro")));

        return block;
    }

     private static HtmlTextBlock readHtmlText(Attributes attributes) {
        HtmlTextBlock block = new HtmlTextBlock();

        String shared=attributes.getValue("shared-asset");
        // The source is always resolved as an asset path, whatever scheme it has.
        Uri uri = resolveAssetUri(attributes.getValue("src"), parseFlag(shared));
        block.setUri(uri);

        return block;
    }

    private static ImageSequenceBlock readImageSequence(Attributes attributes) {
        ImageSequenceBlock block = new ImageSequenceBlock();

        // Image sequence numbers are unscaled integers, and missing flags read as false.
        block.setDelay(parseIntOrZero(attributes.getValue("num-assets")));
        block.setAutoPlay(parseFlag(attributes.getValue("tap-enabled")));
        block.setLooping(parseFlag(attributes.getValue("swipe-enabled")));
        block.setPingPong(parseFlag(attributes.getValue("swipe-stop-at-first-and-last-image")));
        block.setShuffle(parseFlag(attributes.getValue("auto-play")));
        block.setStartIndex(parseIntOrZero(attributes.getValue("auto-play-delay")));

        block.setCropped(parseFlag(attributes.getValue("auto-play-stop-at-last")));
        block.setFrameWidth(parseIntOrZero(attributes.getValue("frames-per-second")));
        block.setFrameHeight(parseIntOrZero(attributes.getValue("loop-count")));
        block.setReversed(parseFlag(attributes.getValue("reverse-image-order")));
        block.setAnimated(parseFlag(attributes.getValue("loop-enabled")));     

        return block;
    }
    
	// Size of a block wrapped into a slideshow, derived from the current block's pinning.
	private static Pair<Integer, Integer> computeBlockPosition(){
		int width;
		int height = 0;
		// Pin 0 keeps the full width. Left and outer-left pins subtract the left margin, a right
		// pin subtracts the right margin, and outer-right or any other value gives 0. For example,
		// width 400 with a left margin of 20 pinned left gives 380.
		if (currentBlock.getHorizontalPin() != 0) {
			switch (currentBlock.getHorizontalPin()) {
			case Block.OUTER_SIDE_LEFT:
				width = currentBlock.getWidth() - currentBlock.getPaddingLeft();
				break;
			case Block.OUTER_SIDE_OUTER_LEFT:
				width = currentBlock.getWidth() - currentBlock.getPaddingLeft();
				break;
			case Block.OUTER_SIDE_RIGHT:
				width = currentBlock.getWidth() - currentBlock.getPaddingRight();
				break;
			case Block.OUTER_SIDE_OUTER_RIGHT:
				width = 0;
				break;
			default:
				width = 0;
				break;
			}
		} else {
			width = currentBlock.getWidth();
		}
		// Pin 0 keeps the full height. Top and outer-top pins subtract the top margin, a bottom
		// pin subtracts the bottom margin, and any other value leaves the height at 0.
		if (currentBlock.getVerticalPin() != 0) {
			switch (currentBlock.getVerticalPin()) {
			case Block.OUTER_SIDE_TOP:
				height = currentBlock.getHeight() - currentBlock.getPaddingTop();
				break;
			case Block.OUTER_SIDE_OUTER_TOP:
				height = currentBlock.getHeight() - currentBlock.getPaddingTop();
				break;
			case Block.OUTER_SIDE_BOTTOM:
				height = currentBlock.getHeight() - currentBlock.getPaddingBottom();
				break;
			default:
				break;
			}
		} else {
			height = currentBlock.getHeight();
		}
		return new Pair<Integer, Integer>(width, height);
	}
	
	/**
	 * Scans the overlay map for the current IntValueStore value and returns the inverse of the
	 * stored flag, so overlay="true" gives false. An unknown id, or a value other than 0 or 1,
	 * also gives false. The map must already exist and issueId must be non-null.
	 */
	public static boolean isNonOverlay(String issueId) {
		if(IntValueStore.getInstance().getValue() == 0) {
			Iterator<java.util.Map.Entry<String, Boolean>> iterator = overlayFlagsDefault.entrySet().iterator();
			while (iterator.hasNext()) {
				java.util.Map.Entry<java.lang.String, java.lang.Boolean> entry = (java.util.Map.Entry<java.lang.String, java.lang.Boolean>) iterator
						.next();
				String key = entry.getKey();
				Boolean value = entry.getValue();
				if (issueId.equals(key)) {
					return !value;
				}
			}
		} else if(IntValueStore.getInstance().getValue() == 1) {
			Iterator<java.util.Map.Entry<String, Boolean>> iterator = overlayFlagsDual.entrySet().iterator();
			while (iterator.hasNext()) {
				java.util.Map.Entry<java.lang.String, java.lang.Boolean> entry = (java.util.Map.Entry<java.lang.String, java.lang.Boolean>) iterator
						.next();
				String key = entry.getKey();
				Boolean value = entry.getValue();
				if (issueId.equals(key)) {
					return !value;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a new list holding the same Block objects, so changes to the list do not reach the
	 * index. A null or unknown id gives an empty list, and the index must already exist.
	 */
	public static  ArrayList<Block> getBlocksFor(String id) {
		ArrayList<Block> copy = new ArrayList<Block>();
		if (id != null) {
			ArrayList<Block> blocks = blocksByKey.get(id);
			if (blocks != null) {
				for (Block block : blocks) {
					copy.add(block);
				}
			}
		}
		return copy;
	}

	/**
	 * Appends the block to the list under key, creating the list when the key is absent or maps to
	 * null, then stores the list back.
	 */
	private static void addBlock(String key, Block block) {
		ArrayList<Block> blocks;
		if (blocksByKey.containsKey(key)) {
			blocks = blocksByKey.get(key);
			if (blocks == null) {
				blocks = new ArrayList<Block>();
			}
			blocks.add(block);
		} else {
			blocks = new ArrayList<Block>();
			blocks.add(block);
		}
		blocksByKey.put(key, blocks);
	}
}
