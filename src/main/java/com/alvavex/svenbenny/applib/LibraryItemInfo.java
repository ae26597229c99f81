/*
 * Describes one library item kept in a directory. load reads that directory's issue.xml, takes the
 * brand and a verticals link from it, derives a thumbnail path from the link, and records the
 * file's modification time. The object is Parcelable, so writeToParcel and readFromParcel must
 * keep the same order: path, brand, thumbnail, then the time in milliseconds.
 */
package com.alvavex.svenbenny.applib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibraryItemInfo implements Parcelable {

  public static final Parcelable.Creator<LibraryItemInfo> CREATOR = new Creator<LibraryItemInfo>() {


    @Override
    public LibraryItemInfo createFromParcel(Parcel parcel) {
      return new LibraryItemInfo(parcel);
    }

    @Override
    public LibraryItemInfo[] newArray(int size) {
      return new LibraryItemInfo[size];
    }

  };

  private String libraryPath;
  private String brand;
  private String thumbnailPath;
  /**
   * The public and parcel constructors both create this before use, which load needs because it
   * calls set on it without a null check.
   */
  private android.text.format.Time lastModified;


  public LibraryItemInfo() {
    lastModified = new Time();
  }

  LibraryItemInfo(Parcel parcel) {
    readFromParcel(parcel);
  }

  public String getThumbnailPath() {
    return thumbnailPath;
  }

  /**
   * Walks the XML events and saves the text of a brand element into the brand field. It returns
   * the link attribute of the first element that starts after a verticals element. It returns null
   * when there is no verticals element, and on a parse or read error it sets brand to "Error!" and
   * returns null.
   */
  String parseVerticalsLink(InputStream inputStream) {
    String verticalsLink = null;
    try {
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      parser.setInput(inputStream, null);
      int parserEvent = parser.getEventType();
      while (parserEvent != XmlPullParser.END_DOCUMENT) {
        switch (parserEvent) {
          case XmlPullParser.START_TAG:
            if (parser.getName().equalsIgnoreCase("brand")) {
              brand = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("verticals")) {
              // Advances past the verticals start tag and any text until the next element starts,
              // so the link is read from that child element and not from verticals itself.
              while (parser.next() != XmlPullParser.START_TAG) {
                // Search for start tag
              }
              verticalsLink = parser.getAttributeValue(null, "link");
              return verticalsLink;
            }
            break;
        }
        parserEvent = parser.next();
      }
    } catch (XmlPullParserException | FileNotFoundException e) {
      brand = "Error!";
    } catch (IOException e) {
      brand = "Error!";
    }

    return verticalsLink;
  }

  /**
   * Builds libraryPath/verticals/link/thumbnails/link and prefers the _stwt_00.jpg file there;
   * otherwise it takes the .png name without checking that it exists. For example, path /lib and
   * link v1 give /lib/verticals/v1/thumbnails/v1_stwt_00.jpg. A null link leaves thumbnailPath
   * unchanged.
   */
  void resolveThumbnail(String verticalsLink) {
    if (verticalsLink != null) {
      String thumbnailPreFix =
          libraryPath + File.separator + "verticals" + File.separator + verticalsLink +
              File.separator + "thumbnails" + File.separator + verticalsLink;
      File thumbnail = new File(thumbnailPreFix + "_stwt_00.jpg");
      if (!thumbnail.exists()) {
        thumbnailPath = thumbnailPreFix + "_stwt_00.png";
      } else {
        thumbnailPath = thumbnailPreFix + "_stwt_00.jpg";
      }
    }
  }

  public void load(String libraryPath) {
    this.libraryPath = libraryPath;
    File xmlFile = new File(this.libraryPath + File.separator + "issue.xml");
    // File.lastModified returns 0 for a missing file, so the time is set even when the open below
    // fails.
    lastModified.set(xmlFile.lastModified());

    FileInputStream fis = null;
    try {
      fis = new FileInputStream(xmlFile);
      String verticalsLink = parseVerticalsLink(fis);
      resolveThumbnail(verticalsLink);
    } catch (FileNotFoundException e) {
      return;
    } finally {
      // closeQuietly ignores a null stream, which covers the case where the open failed.
      IOUtils.closeQuietly(fis);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeString(libraryPath);
    parcel.writeString(brand);
    parcel.writeString(thumbnailPath);
    // readFromParcel rebuilds the Time from this millisecond value with set(long).
    parcel.writeLong(lastModified.toMillis(false));
  }

  private void readFromParcel(Parcel parcel) {
    libraryPath = parcel.readString();
    brand = parcel.readString();
    thumbnailPath = parcel.readString();
    lastModified = new Time();
    lastModified.set(parcel.readLong());
  }


}
