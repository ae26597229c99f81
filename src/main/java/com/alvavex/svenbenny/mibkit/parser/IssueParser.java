/*
 * Builds a MIBIssue from the issue.xml file in a temporary directory, using Android SAX element
 * listeners that are all registered first and then fired by one parse. Root attributes set
 * orientation, flags and navigation type, and child text elements fill descriptive fields. Each
 * vertical reference under toc, overlay and verticals triggers a nested, synchronous parse of that
 * vertical's own vertical.xml through VerticalParser. Overlay entries must appear before the
 * verticals that fall back to them, because the overlay list is read while verticals are handled.
 * After parsing, a scale is taken from a dimension resource.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.pagesuite.umcdroid.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;
import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IssueParser {
    /**
     * Any non-null value other than "0" (case-insensitive) counts as set, so a missing attribute
     * gives false while "1" or "yes" give true.
     */
    private static boolean parseFlag(String flag) {
        return flag != null && !flag.equalsIgnoreCase("0");
    }

    /**
     * Falls back to def when the string is null or not a valid int; for example "abc" with def -1
     * returns -1.
     */
    private static int parseIntOrDefault(String intStr, int def) {
        if(intStr != null) {
            try {
                def = Integer.valueOf(intStr);
            } catch (NumberFormatException e) {

            }
        }
        return def;
    }

    /**
     * Returns null when issue.xml cannot be opened or read; a SAXException from the main parse
     * propagates, while one from a nested vertical parse is only printed and that vertical is
     * skipped.
     */
    public static MIBIssue parseIssue(final String tmpDirectory, final Resources resources) throws SAXException {
        InputStream fInputStream = null;

        final MIBIssue issue = new MIBIssue(tmpDirectory);

		// Each vertical file resolves to verticals/<link>/vertical.xml under this directory.
		final String verticalsDir = tmpDirectory + File.separator + "verticals";

        final ArrayList<VerticalListElement> verticals = issue.getVerticals();
        final ArrayList<Float> scales = issue.getScales();
        final ArrayList<VerticalListElement> overlays = issue.getOverlays();

        RootElement root = new RootElement("issue");

        // Structure
        root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                issue.setVersion(attributes.getValue("mib-version"));

                // Mapping is auto to 0, portrait to 1 and landscape to 2; a missing attribute also
                // gives 0, while an unrecognised value leaves the orientation unset.
                String mode = attributes.getValue("orientation");
                if (mode != null){
                    if (mode.equalsIgnoreCase("auto")){
                        issue.setOrientation(0);
                    }
                    else if (mode.equalsIgnoreCase("landscape")){
                        issue.setOrientation(2);
                    }
                    else if (mode.equalsIgnoreCase("portrait")){
                        issue.setOrientation(1);
                    }
                }
                else {
                    issue.setOrientation(0);
                }

                issue.setLongPressOnly(parseFlag(attributes.getValue("long-press-only")));
                issue.setIssueNavigationIndicatorsDisabled(parseFlag(attributes.getValue("issue-navigation-indicators-disabled")));
                issue.setDeckViewSlideIndicatorsDisabled(parseFlag(attributes.getValue("deck-slide-indicators-disabled")));

                // An unrecognised or missing navigation-type falls back to Default.
                MIBIssue.NavigationType type = MIBIssue.parseNavigationType(attributes.getValue("navigation-type"));
                if(type == null) {
                    type = MIBIssue.NavigationType.Default;
                }
                issue.setNavigationType(type);

                issue.setAutoAdvance(parseFlag(attributes.getValue("disable-jump-link-animations")));
                // Default navigation adds flags 7, and every other navigation type adds 0.
                if(type != MIBIssue.NavigationType.Default) {
                    issue.addFlags(0);
                } else {
                    issue.addFlags(7);
                }
                issue.setLocked(parseFlag(attributes.getValue("compact-verticals")));
                // The issue is visible unless bookmark-disabled is set, which inverts the usual
                // flag sense.
                issue.setVisible(!parseFlag(attributes.getValue("bookmark-disabled")));
            }
        });

        root.getChild("brand").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                issue.setBrand(body);
            }
        });
        root.getChild("issue-guid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                issue.setIssueGUID(body);
            }
        });
        root.getChild("publication-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                Logger.debug("IssueParser", "publication-date = " + body);
            }
        });
        root.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                issue.setDescription(body);
            }
        });
        root.getChild("short-description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                issue.setShortDescription(body);
            }
        });
        root.getChild("device").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                issue.setDevice(body, resources.getDisplayMetrics());
            }
        });
        root.getChild("mib-size").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                Logger.debug("IssueParser", "mib-size = " + body);
            }
        });

		/* TOC view */
		Element tocSection = root.getChild("toc");

        tocSection.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A missing or unparseable toc dimension becomes -1.
                int width =  parseIntOrDefault(attributes.getValue("tocViewWidth"), -1);
                int height = parseIntOrDefault(attributes.getValue("tocViewHeight"), -1);

                issue.setTocWidth(width);
                issue.setTocHeight(height);
            }
        });

        Element socVerticalElement = tocSection.getChild("vertical");
        socVerticalElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
				VerticalParser.PlaybackInfo verticalPlayBackInfo = null;

				try {
                    // For example, link "v1" resolves to tmpDirectory/verticals/v1/vertical.xml,
                    // parsed for the orientation currently in the resource configuration.
                    String verticalFile = verticalsDir + File.separator + attributes.getValue("link") + File.separator + "vertical.xml";
					verticalPlayBackInfo = VerticalParser.parsePlaylist(
                            verticalFile,
                            resources.getConfiguration().orientation, tmpDirectory);
				} catch (SAXException e) {
					e.printStackTrace();
				}
                // The cover is only set when the nested parse succeeded. Each successful toc
                // vertical calls setCoverElement again.
                if (verticalPlayBackInfo != null) {
                    issue.setCoverElement(new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId));
                }
            }
        });

		/* ------------- OVERLAY ------------- */

        Element overlayVerticalElement = root.getChild("overlay").getChild("vertical");
        overlayVerticalElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
				VerticalParser.PlaybackInfo verticalPlayBackInfo = null;

				try {
					verticalPlayBackInfo = VerticalParser.parsePlaylist(verticalsDir + File.separator + attributes.getValue("link") + File.separator + "vertical.xml", resources.getConfiguration().orientation, tmpDirectory );
				} catch (SAXException e) {
					e.printStackTrace();
				}

				if (verticalPlayBackInfo != null) {
					VerticalListElement overlayElement = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId);

					// Overlays keep document order, and the first one is the fallback overlay for
					// verticals handled after it.
					overlays.add(overlayElement);
				}
            }
        });

        // Verticals
        Element verticalElement = root.getChild("verticals").getChild("vertical");
        verticalElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                VerticalParser.PlaybackInfo verticalPlayBackInfo = null;

                try {
                    verticalPlayBackInfo = VerticalParser.parsePlaylist(verticalsDir + File.separator + attributes.getValue("link") + File.separator + "vertical.xml", resources.getConfiguration().orientation, tmpDirectory );
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                if(verticalPlayBackInfo != null) {
                    // One scale is added for each successfully parsed vertical, in the same block
                    // that adds the vertical, so scales and verticals grow in step.
                    scales.add(verticalPlayBackInfo.maxHeight);
                    if (verticalPlayBackInfo.playlist != null)
                        for (PlaylistItem item : verticalPlayBackInfo.playlist) {
                            issue.addPlaylistItem(item);
                        }

                    VerticalListElement vertical = null;

                    // If no overlay has been parsed yet, the vertical gets no overlay argument. An
                    // explicit overlay attribute wins otherwise, and without one the choice
                    // depends on the issue version.
                    if(overlays != null && overlays.size() != 0) {
                        if(attributes.getValue("overlay") == null) {
                            Float ipadVersion = null;
                            if (issue.getVersion() != null) {
                                try {
                                    ipadVersion = new Float(issue.getVersion());
                                } catch (NumberFormatException e) {
                                }
                            }
                            Float compareFloatValue = new Float("6.70");

                            // A missing or non-numeric version is treated as lower than 6.70. For
                            // example, "6.8" compares above 6.70 and gives a null overlay, while
                            // "6.5" compares below it and gives the first overlay's link.
                            int valueCompare = ipadVersion != null ? ipadVersion.compareTo(compareFloatValue) : -1;

                            if(valueCompare == 1 || valueCompare == 0) {
                                vertical = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId, null);
                            }else{
                                vertical = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId, overlays.get(0).getLink());
                            }
                        } else {
                            vertical = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId, attributes.getValue("overlay"));
                        }
                    } else {
                        vertical = new VerticalListElement(attributes.getValue("link"), attributes.getValue("name"), verticalPlayBackInfo.verticalId);
                    }

                    verticals.add(vertical);
                }
            }
        });

        try {
            fInputStream = new FileInputStream(tmpDirectory + File.separator + "issue.xml");
            // Every listener above runs inside this call, including the nested vertical parses, so
            // the issue is fully populated when it returns.
            Xml.parse(fInputStream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path out of the parse, and close failures are ignored.
            if(fInputStream != null) {
                try {
                    fInputStream.close();
                } catch (IOException e) {

                }
            }
        }

        // The scale comes from the hotZoneMargin dimension and is only set after a successful
        // parse, since a read failure has already returned null.
        issue.setScale(resources.getDimension(R.dimen.hotZoneMargin));

        return issue;
    }
}
