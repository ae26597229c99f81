package com.alvavex.svenbenny.mibkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/** A small hand-made MIB issue (issue.xml, verticals v1 and v2, per the issue format). */
public final class MibSample {
    public static final String ISSUE = "<issue mib-version=\"7.0\" orientation=\"portrait\" navigation-type=\"default\""
            + " compact-verticals=\"1\" bookmark-disabled=\"1\"><brand>Demo</brand><issue-guid>demo-1</issue-guid>"
            + "<description>Demo</description><device>iPad_1024x768_demo</device>"
            + "<toc tocViewWidth=\"768\" tocViewHeight=\"1024\"><vertical link=\"v1\" name=\"Cover\"/></toc>"
            + "<verticals><vertical link=\"v1\" name=\"Cover\"/><vertical link=\"v2\" name=\"Story\"/></verticals></issue>";

    static String vertical(String id) {
        return "<vertical vertical-id=\"" + id + "\" mib-version=\"7.0\" device=\"iPad_1024x768_demo\" orientation=\"portrait\">"
                + "<tower><block id=\"1\" type=\"image\" width=\"768\" height=\"600\"><img src=\"page.jpg\" x=\"0\" y=\"0\" width=\"768\" height=\"600\"/>"
                + "<clickable_area x=\"0\" y=\"0\" width=\"200\" height=\"100\" type=\"0\" trigger=\"tap\" url=\"jump://v2\"/></block>"
                + "<block id=\"2\" type=\"image\" width=\"768\" height=\"424\" margin-left=\"10\" pin-to=\"left\"><img src=\"foot.png\" x=\"0\" y=\"0\" width=\"768\" height=\"424\"/></block>"
                + "</tower></vertical>";
    }

    /** Writes the sample issue into dir. */
    public static void write(File dir) throws Exception {
        FileUtils.writeStringToFile(new File(dir, "issue.xml"), ISSUE, "UTF-8");
        for (String v : new String[]{"v1", "v2"}) {
            FileUtils.writeStringToFile(new File(dir, "verticals/" + v + "/vertical.xml"), vertical(v), "UTF-8");
            // Each vertical also gets a thumbnail holding the three characters jpg and a
            // 20000-byte page.jpg asset, so a download has real files to unpack.
            FileUtils.writeStringToFile(new File(dir, "verticals/" + v + "/thumbnails/" + v + "_stwt_00.jpg"), "jpg", "UTF-8");
            FileUtils.writeByteArrayToFile(new File(dir, "verticals/" + v + "/assets/page.jpg"), new byte[20000]);
        }
    }

    /** The sample issue as a .mib (zip) archive. */
    public static byte[] mib() throws Exception {
        // The nanoTime suffix keeps the folder name distinct between calls.
        File dir = new File(FileUtils.getTempDirectory(), "mibsample-" + System.nanoTime());
        write(dir);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (File f : FileUtils.listFiles(dir, null, true)) {
            // Entry names are paths relative to dir, for example verticals/v1/vertical.xml, so
            // unpacking recreates the folder layout.
            zip.putNextEntry(new ZipEntry(dir.toURI().relativize(f.toURI()).getPath()));
            zip.write(FileUtils.readFileToByteArray(f));
            zip.closeEntry();
        }
        zip.close();
        // The temporary folder is removed once the archive is held in memory.
        FileUtils.deleteQuietly(dir);
        return bytes.toByteArray();
    }
}
