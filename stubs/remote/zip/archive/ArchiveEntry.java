// Stand-in for the Pinch remote-zip reader (its entry class), which no registry serves:
// one entry of a zip at a URL, listed from the zip's central directory.
package remote.zip.archive;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ArchiveEntry {

    final ZipFile zipFile;
    final ZipArchiveEntry zipEntry;

    ArchiveEntry(ZipFile zipFile, ZipArchiveEntry zipEntry) {
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
    }

    public String getName() {
        return zipEntry.getName();
    }

    /** The entry's uncompressed size, -1 when unknown. */
    public long getSize() {
        return zipEntry.getSize();
    }
}
