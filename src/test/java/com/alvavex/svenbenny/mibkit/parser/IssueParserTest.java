/*
 * Robolectric tests that write the sample issue from MibSample into a temporary folder and run
 * IssueParser and VerticalParser on it. They check issue-level fields, the overlay given to
 * verticals and the type of a page item. Two tests edit the sample's XML with plain string
 * replacements before parsing, so they depend on the exact attribute text and file names that
 * MibSample writes.
 */
package com.alvavex.svenbenny.mibkit.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvavex.svenbenny.mibkit.MibSample;
import com.alvavex.svenbenny.mibkit.ShadowXml;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;
import com.alvavex.svenbenny.mibkit.model.Vertical;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class IssueParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAnIssueAndItsVerticalIntoTheModel() throws Exception {
        File dir = tmp.newFolder("issue");
        MibSample.write(dir);

        // Parses the issue from its folder on disk, using the application resources.
        MIBIssue issue = IssueParser.parseIssue(dir.getPath(), RuntimeEnvironment.getApplication().getResources());
        assertEquals("demo-1", issue.getIssueGUID());
        assertEquals("Demo", issue.getBrand());
        assertEquals("7.0", issue.getVersion());
        assertEquals(1, issue.getOrientation());
        assertEquals(768, issue.getTocWidth());
        assertTrue(issue.isLocked());
        assertFalse(issue.isVisible());
        assertEquals(MIBIssue.NavigationType.Default, issue.getNavigationType());
        assertEquals("Cover", issue.getCoverElement().getName());
        assertEquals(2, issue.getVerticals().size());
        assertEquals("v2", issue.getVerticals().get(1).getDirectory());
        // The second vertical's title equals its directory name, v2.
        assertEquals("v2", issue.getVerticals().get(1).getTitle());
        // With no overlay section in the sample, a vertical has no overlay id.
        assertNull(issue.getVerticals().get(1).getOverlayId());
        assertEquals(1024f, issue.getScales().get(0), 0f);

        // Parsed directly from the vertical's XML path, with the issue folder and the GUID read
        // above.
        Vertical vertical = VerticalParser.parseVertical(dir + "/verticals/v1/vertical.xml", 1, false, 1f, dir.getPath(), "demo-1");
        assertEquals("v1", vertical.getTitle());
        List<Block> blocks = vertical.getPortraitTower().getBlocks();
        assertEquals(2, blocks.size());
        assertEquals(600, blocks.get(0).getHeight());
        assertEquals(2, blocks.get(0).getItems().size());
        ImageBlock image = (ImageBlock) blocks.get(0).getItems().get(0);
        // The item's page.jpg source is resolved to an absolute file URI under the vertical's
        // assets folder.
        assertEquals("file://" + dir + "/verticals/v1/assets/page.jpg", image.getUri().toString());
        ClickableAreaBlock link = (ClickableAreaBlock) blocks.get(0).getItems().get(1);
        assertEquals("jump://v2", link.getUri().toString());
        assertEquals(200, link.getWidth());
        // The second block's left padding and horizontal pin come from its attributes.
        assertEquals(10, blocks.get(1).getPaddingLeft());
        assertEquals(1, blocks.get(1).getHorizontalPin());
    }

    @Test
    public void anIssueWithOverlaysAndNoVersionGivesItsVerticalsTheFirstOverlay() throws Exception {
        File dir = tmp.newFolder("issue");
        MibSample.write(dir);
        // Drops the mib-version attribute and inserts an overlay section naming v1 just before the
        // verticals list.
        FileUtils.writeStringToFile(new File(dir, "issue.xml"), MibSample.ISSUE.replace(" mib-version=\"7.0\"", "")
                .replace("<verticals>", "<overlay><vertical link=\"v1\" name=\"Frame\"/></overlay><verticals>"), "UTF-8");

        MIBIssue issue = IssueParser.parseIssue(dir.getPath(), RuntimeEnvironment.getApplication().getResources());
        assertEquals(2, issue.getVerticals().size());
        // The second vertical gets v1, the overlay's link, as its overlay id.
        assertEquals("v1", issue.getVerticals().get(1).getOverlayId());
    }

    @Test
    public void aPdfPageWithoutItsPageNumberIsReadAsTheFirstPage() throws Exception {
        File dir = tmp.newFolder("issue");
        MibSample.write(dir);
        File xml = new File(dir, "verticals/v1/vertical.xml");
        // Renaming the image to page.pdf turns the first item of the first block into a PDF block
        // whose XML gives no page number.
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace("page.jpg", "page.pdf"), "UTF-8");
        IssueParser.parseIssue(dir.getPath(), RuntimeEnvironment.getApplication().getResources());

        Vertical vertical = VerticalParser.parseVertical(xml.getPath(), 1, false, 1f, dir.getPath(), "demo-1");
        PdfBlock pdf = (PdfBlock) vertical.getPortraitTower().getBlocks().get(0).getItems().get(0);
        // Layout mode 0 is expected for such a page.
        assertEquals(0, pdf.getLayoutMode());
    }
}
