/*
 * Holds one store product, such as an issue or a subscription, and tracks its purchase and
 * delivery state. An instance is filled from one of several sources: a downloaded issue directory
 * (issue.xml plus an optional export.xml), billing ProductDetails, or service issue and
 * subscription records. It can also be passed between components as a Parcelable. The numeric
 * state and the delivered mib id are persisted in the private SharedPreferences file
 * "AlvaVexStoreItemViewStates" under keys built from the id, so loadState and setState need a
 * context at construction and an id set beforehand. State, favorite, page and download changes are
 * pushed synchronously to registered ProductListener objects.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.alvavex.svenbenny.applib.util.AppSchedulers;
import com.alvavex.svenbenny.applib.services.FavoritesService;
import com.alvavex.svenbenny.billing.ProductDetails;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.ServicePlusUtils;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import de.greenrobot.event.EventBus;

public class ProductInfo implements Parcelable {
    private String title;
    private int position;
    private String description;
    private String price;
    /**
     * Stays -1 until updateFromData sets it; copies restored from a Parcel hold 0 because this
     * field is not parcelled.
     */
    private long priceMicroUnits;
    private String currencyCode;
    private String productIdentifier;
    /**
     * Set only in updateFromIssue, when the store type is 0 and the issue has an identifier for
     * store 1 or 2; it is not parcelled.
     */
    private Boolean subscriptionApiProduct;

    private long id;
    /**
     * parseType maps "issue" to 0 and "subscription" to 1, and the update methods set the same
     * values; -1 until known.
     */
    private int type;

    private boolean entitled;
    private boolean favorite;

    private int mibId;
    private String contentUrl;
    private String coverUrl;
    private List<String> imageUrls;

    private boolean available;
    private boolean displayInIssuesGrid;
    private String imageWidth;
    private String imageHeight;
    private Date releaseDate;
    private String issueDirectory;

    private boolean imported;
    /**
     * Persisted by setState under the key String.valueOf(id); setEntitled only moves it between 0
     * and 1.
     */
    private int state;
    private long downloadedBytes;
    private long totalBytes;
    private int pageProgress;
    private int pageCount;

    private SharedPreferences prefs;
    private Context appContext;
    private Handler mainHandler;
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop iterates,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ProductListener> listeners = new CopyOnWriteArrayList<>();

    public ProductInfo(Context context) {
        this.id = -1;
        this.imported = false;
        this.state = 0;
        this.downloadedBytes = 0;
        this.totalBytes = 0;
        this.pageProgress = 0;
        this.pageCount = 0;
        this.priceMicroUnits = -1;
        this.id = -1;
        this.subscriptionApiProduct = false;
        this.type = -1;
        this.mibId = -1;

        // Without a context, prefs and appContext stay null, so the file constructor, loadState
        // and setState must not be used on such an instance.
        if (context != null) {
            prefs = context.getSharedPreferences("AlvaVexStoreItemViewStates", Context.MODE_PRIVATE);
            appContext = context.getApplicationContext();
        }

        mainHandler = new Handler(Looper.getMainLooper());

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other. Position, micro-unit price, currency, imported and page progress are
     * not carried, and prefs and appContext are not restored.
     */
    protected ProductInfo(Parcel parcel) {
        this.subscriptionApiProduct = false;
        this.id = -1;
        this.imported = false;
        this.state = 0;
        this.downloadedBytes = 0;
        this.totalBytes = 0;
        this.pageProgress = 0;
        this.pageCount = 0;

        title = parcel.readString();
        description = parcel.readString();
        price = parcel.readString();
        productIdentifier = parcel.readString();
        id = parcel.readLong();
        type = parcel.readInt();
        entitled = parcel.readByte() != 0;
        favorite = parcel.readByte() != 0;
        mibId = parcel.readInt();
        contentUrl = parcel.readString();
        coverUrl = parcel.readString();
        // A new list is created here, so a copy never has a null imageUrls; readList then appends
        // the written elements.
        imageUrls = new ArrayList<String>();
        parcel.readList(imageUrls, null);
        available = parcel.readByte() != 0;
        displayInIssuesGrid = parcel.readByte() != 0;
        imageWidth = parcel.readString();
        imageHeight = parcel.readString();
        long timeInMillis = parcel.readLong();
        // -1 is the marker writeToParcel uses for a missing date, and it maps back to null.
        releaseDate = timeInMillis != -1 ? new Date(timeInMillis) : null;
        issueDirectory = parcel.readString();

        state = parcel.readInt();
        downloadedBytes = parcel.readLong();
        totalBytes = parcel.readLong();
    }

    /**
     * Duplicate registrations are ignored, so each listener receives each callback once.
     */
    public void addListener(ProductListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProductListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (ProductListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    /**
     * id must be set first, because both keys are derived from it; a missing key gives state 0 and
     * mib id -1.
     */
    private void loadState() {
        String sId = String.valueOf(id);
        state = prefs.getInt(sId, 0);
        mibId = prefs.getInt(sId + "_MibId", -1);
        notifyListeners();
    }

    /**
     * Builds an entitled issue (type 0) from a downloaded issue directory. It throws
     * IllegalArgumentException when issue.xml is missing or is not a regular file.
     */
    public ProductInfo(File issueDir, Context context) throws IllegalArgumentException {
        this(context);

        File issueXML = new File(issueDir.getAbsolutePath() + File.separator + "issue.xml");
        if (!issueXML.exists() || !issueXML.isFile())
            throw new IllegalArgumentException("The issue directory must contain a issue.");

        String thumbnailVertical = null;
        String publicationDate = null;
        type = 0;
        entitled = true;
        issueDirectory = issueDir.getAbsolutePath();
        // description is still null after this(context), so it becomes the directory's
        // last-modified time formatted as "MMM dd, yyyy h:mm AA".
        if (description == null) {
            description = String.valueOf(DateFormat.format("MMM dd, yyyy h:mm AA", issueDir.lastModified()));
        }
        try {
            // The directory name becomes the id only when the preferences already hold a state
            // under that name. For example, a directory "4711" with a stored key "4711" gives id
            // 4711; otherwise id stays -1. A stored but non-numeric name is only logged, and its
            // state is not read.
            String sId = issueDir.getName();
            if (prefs.contains(sId)) {
                id = Long.parseLong(issueDir.getName());
                state = prefs.getInt(sId, 0);
                mibId = prefs.getInt(sId + "_MibId", -1);
            }
        } catch (NumberFormatException e) {
            Log.d("ProductInfo", "ProductInfo: unable to parse id", e);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(issueXML);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(fis, null);

            int eventType = xpp.getEventType();
            // Walks every parser event. A brand tag sets the title, and a publication-date tag
            // gives the raw date string. A verticals tag skips ahead to its first child start tag
            // and takes that tag's link attribute as the thumbnail name; for repeated tags, the
            // last one wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("brand")) {
                        title = xpp.nextText();
                    } else if (xpp.getName().equalsIgnoreCase("verticals")) {
                        while (xpp.next() != XmlPullParser.START_TAG) {
                            ;
                        }
                        thumbnailVertical = xpp.getAttributeValue(null, "link");
                    } else if (xpp.getName().equalsIgnoreCase("publication-date")) {
                        publicationDate = xpp.nextText();
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The cover path is <dir>/verticals/<link>/thumbnails/<link>_stwt_00.jpg. When that jpg is
        // absent, the png name is used without checking that it exists; for example, link "v1"
        // with no jpg gives .../verticals/v1/thumbnails/v1_stwt_00.png.
        if (thumbnailVertical != null) {
            String coverPath = issueDir.getAbsolutePath() + File.separator + "verticals" + File.separator
                    + thumbnailVertical + File.separator + "thumbnails" + File.separator + thumbnailVertical;
            if (!new File(coverPath.concat("_stwt_00.jpg")).exists()) {
                coverUrl = "file://" + coverPath.concat("_stwt_00.png");
            } else {
                coverUrl = "file://" + coverPath.concat("_stwt_00.jpg");
            }
        }

        if (!TextUtils.isEmpty(publicationDate)) {
            try {
                // Minute precision with a literal Z, parsed in the device's default time zone. A
                // string that includes seconds fails here, and releaseDate stays null.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());
                releaseDate = dateFormat.parse(publicationDate);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        // A present export.xml marks the issue as imported and lets its title and description
        // override those read from issue.xml.
        File exportXML = new File(issueDir.getAbsolutePath() + File.separator + "export.xml");
        if (exportXML.exists()) {
            imported = true;
            parseExportXml(exportXML);
        }
    }

    /**
     * Only title and description tags are read; each match overwrites its field, so the last tag
     * of each kind wins.
     */
    void parseExportXml(File exportXml) {
        if (!exportXml.exists()) return;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(exportXml);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(fis, null);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("title")) {
                        title = xpp.nextText();
                    } else if (xpp.getName().equalsIgnoreCase("description")) {
                        description = xpp.nextText();
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Copies the type, formatted price and SKU directly. The micro-unit price is parsed from the
     * details' title and the currency code is taken from its description. A null title gives 0
     * micro units, while a non-numeric title throws NumberFormatException out of this method.
     * Listeners are notified once at the end.
     */
    public void updateFromData(ProductDetails productDetails) {
        type = productDetails.getType();
        price = productDetails.getPrice();
        productIdentifier = productDetails.getSku();

        String priceWithoutCurrency = productDetails.getTitle();
        priceMicroUnits = priceWithoutCurrency != null ? Long.parseLong(priceWithoutCurrency) : 0;

        currencyCode = productDetails.getDescription();
        notifyListeners();
    }

    /**
     * Fills an issue (type 0) from a service record. id is assigned before the favorites
     * subscription and loadState, because both are keyed by it.
     */
    public void updateFromIssue(ServicePlusIssue issue) {
        position = issue.getPosition();
        title = issue.getTitle();
        description = issue.getDescription();

        // With store type 0, an identifier for store 1 or 2 sets the subscription-API flag; this
        // method never clears it.
        if(PurchaseManager.getInstance().getStoreType() == 0) {
            if(issue.getProductIdentifier(PurchaseManager.storeName(2)) != null || issue.getProductIdentifier(PurchaseManager.storeName(1)) != null) {
                subscriptionApiProduct = true;
            }
        }

        productIdentifier = issue.getProductIdentifier(PurchaseManager.getInstance().getStoreName());
        id = issue.getId();

        // Favorite updates arrive on the main thread and go through setFavorite, which notifies
        // only when the value changes.
        FavoritesService.getInstance().observeIssueBookmarked(Long.toString(id))
                        .observeOn(AppSchedulers.mainThread())
                        .subscribe(this::setFavoriteFromObject);
        // loadState reads the persisted state and mib id, and the mib id is then replaced by the
        // issue's own value a few lines below.
        loadState();

        type = 0;
        entitled = issue.isEntitled();
        mibId = issue.getMibId();
        contentUrl = issue.getContentUrl();
        displayInIssuesGrid = true;
        imageUrls = new ArrayList<>();

        FulfillmentService svc = FulfillmentService.getInstance();
        // Without a loaded fulfillment config, coverUrl and issueDirectory keep their previous
        // values.
        if (svc != null && svc.isConfigLoaded()) {
            coverUrl = ServicePlusUtils.fillUrlTemplate(svc.getAppConfig().getIssueImageUrlTemplate(), id, false);
            // The issues directory string is joined directly to the id, so it must end with a
            // separator to name a sub-directory.
            issueDirectory = svc.getMyIssuesDir() + String.valueOf(id);
        }

        if (issue.getPreviewImages() != null) {
            imageUrls.addAll(issue.getPreviewImages());
        }

        if (!(issue.getReleaseDate() == null)) {
            try {
                // Service dates carry seconds, unlike the minute-precision format read from
                // issue.xml.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                releaseDate = dateFormat.parse(issue.getReleaseDate());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }

    void setFavoriteFromObject(Boolean favorite) {
        setFavorite(favorite);
    }

    /**
     * Fills a subscription (type 1); loadState runs only after id is set, so it reads the right
     * keys.
     */
    public void updateFromSubscription(ServicePlusSubscription subscription) {
        title = subscription.getTitle();
        position = subscription.getPosition();
        description = subscription.getDescription();
        productIdentifier = subscription.getProductIdentifier(PurchaseManager.getInstance().getStoreName());
        id = subscription.getId();
        loadState();

        type = 1;
        available = subscription.isAvailable();
        displayInIssuesGrid = subscription.displayInIssuesGrid();
        this.imageWidth = subscription.getImageWidth();
        this.imageHeight = subscription.getImageHeight();

        imageUrls = new ArrayList<>();
        if (subscription.getSecondaryImages() != null) {
            for (String image : subscription.getSecondaryImages()) {
                // Fills the size template with width 344 and an empty height; for example,
                // "img/<width>x<height>.jpg" becomes "img/344x.jpg".
                imageUrls.add(image.replace("<width>", "344").replace("<height>", ""));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceMicroUnits() {
        return priceMicroUnits;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Only issues (type 0) change state here. Entitled with state 0 goes to 1, losing entitlement
     * in state 1 goes back to 0, and any other state is left alone; for example, state 2 stays 2
     * either way.
     */
    public void setEntitled(boolean entitled) {
        this.entitled = entitled;
        if(type == 0) {
            if(this.entitled && state == 0){
                setState(1);
            } else if (!this.entitled && state == 1) {
                setState(0);
            }
        }
    }

    public boolean isEntitled() {
        return entitled;
    }

    public int getMibId() {
        return mibId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setIssueDirectory(String issueDirectory) {
        this.issueDirectory = issueDirectory;
    }

    public String getIssueDirectory() {
        return issueDirectory;
    }

    public boolean isImported() {
        return imported;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Listeners hear only real changes; setting the same value twice notifies nothing.
     */
    public void setFavorite(boolean favorite) {
        if (this.favorite != favorite) {
            this.favorite = favorite;
            notifyListeners();
        }
    }

    public void setDisplayInIssuesGrid(boolean displayInIssuesGrid) {
        this.displayInIssuesGrid = displayInIssuesGrid;
    }

    public boolean isDisplayInIssuesGrid() {
        return displayInIssuesGrid;
    }

    public int getState() {
        return state;
    }

    /**
     * Persists newState under the id key and applies side effects chosen by the old and new
     * values. The later branches compare against the old this.state, so the assignment below must
     * stay after them.
     */
    public void setState(int newState) {
        Log.d("ProductInfo", "setState() called with: " + "newState = [" + newState + "]");
        String sId = String.valueOf(id);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(sId, newState);
        if (newState == 2) {

            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.mEventDescription = "Issue Delivery Started";
            // prefs still returns the previously saved mib id here, because the editor has not
            // been applied yet. The event therefore reports the old value, or -1, and only
            // afterwards is the current mib id stored.
            String s1 = String.valueOf(prefs.getInt(sId + "_MibId", -1));
            analyticsEvent.mParameters.put("issue", s1);
            EventBus.getDefault().post(analyticsEvent);
            editor.putInt(sId + "_MibId", mibId);
        }
        // Moving from 2 or 3 to 5 drops the download id and mib id keys but keeps the byte counts.
        if (newState == 5 && (this.state == 2 || this.state == 3)) {
            editor.remove(sId + "_downloadID");
            editor.remove(sId + "_MibId");
        }
        // Moving from 2 or 3 to 99 posts a failure event with the stored mib id, drops both keys
        // and zeroes the byte counts.
        if (newState == 99 && (this.state == 2 || this.state == 3)) {
            AnalyticsEvent analyticsEvent = new AnalyticsEvent();
            analyticsEvent.mEventDescription = "Issue Delivery Failed";
            String s1 = String.valueOf(prefs.getInt(sId + "_MibId", -1));
            analyticsEvent.mParameters.put("issue", s1);
            EventBus.getDefault().post(analyticsEvent);
            editor.remove(sId + "_downloadID");
            editor.remove(sId + "_MibId");
            downloadedBytes = 0;
            totalBytes = 0;
        }
        // Moving from 2 or 3 to 1 zeroes the byte counts but keeps the stored keys.
        if (newState == 1 && (this.state == 2 || this.state == 3)) {
            downloadedBytes = 0;
            totalBytes = 0;
        }
        // apply writes asynchronously; the in-memory state and the listeners update right away.
        editor.apply();
        this.state = newState;
        notifyListeners();

    }

    /**
     * Byte counts are kept in memory only and delivered to listeners on the caller's thread.
     */
    public void setDownloadProgress(long downloadedBytes, long totalBytes) {
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        for (ProductListener listener : listeners) {
            listener.onDownloadProgress(this.downloadedBytes, this.totalBytes);
        }
    }

    public Pair<Long, Long> getDownloadProgress() {
        return new Pair<>(downloadedBytes, totalBytes);
    }

    /**
     * Page progress is neither persisted nor parcelled; listeners receive it on the caller's
     * thread.
     */
    public void setPageProgress(int pageProgress, int pageCount) {
        this.pageProgress = pageProgress;
        this.pageCount = pageCount;

        for (ProductListener listener : listeners) {
            listener.onPageProgress(this.pageProgress, this.pageCount);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match ProductInfo(Parcel) exactly.
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(price);
        parcel.writeString(productIdentifier);
        parcel.writeLong(id);
        parcel.writeInt(type);
        parcel.writeByte((byte) (entitled ? 1 : 0));
        parcel.writeByte((byte) (favorite ? 1 : 0));
        parcel.writeInt(mibId);
        parcel.writeString(contentUrl);
        parcel.writeString(coverUrl);
        parcel.writeList(imageUrls);
        parcel.writeByte((byte) (available ? 1 : 0));
        parcel.writeByte((byte) (displayInIssuesGrid ? 1 : 0));
        parcel.writeString(imageWidth);
        parcel.writeString(imageHeight);
        // A missing releaseDate is written as -1.
        parcel.writeLong(releaseDate != null ? releaseDate.getTime() : -1L);
        parcel.writeString(issueDirectory);

        parcel.writeInt(state);
        parcel.writeLong(downloadedBytes);
        parcel.writeLong(totalBytes);
    }

    public static final Creator<ProductInfo> CREATOR = new Creator<ProductInfo>() {

        @Override
        public ProductInfo createFromParcel(Parcel parcel) {
            return new ProductInfo(parcel);
        }


        @Override
        public ProductInfo[] newArray(int size) {
            return new ProductInfo[size];
        }

    };

    /**
     * Tries ProductDetails.parseType first and falls back to the literal names only when it
     * returns -1. "issue" gives 0 and "subscription" gives 1; anything else, or null, keeps the
     * first result.
     */
    public static int parseType(String type) {
        int parsedType = ProductDetails.parseType(type);
        if (parsedType == -1 && type != null) {
            if (type.equals("issue"))
                parsedType = 0;
            else if (type.equals("subscription"))
                parsedType = 1;
        }
        return parsedType;
    }

    public interface ProductListener {
        void onStateChanged();

        void onPageProgress(int pageProgress, int totalPageCount);

        void onDownloadProgress(long downloadedBytes, long totalBytes);
    }

    @Override
    public String toString() {
        // Omits the download byte counts and the page progress.
        return "ProductInfo{" + "mTitle='" + title + "'" + "mPosition='" + position + "'" + ", mDescription='" + description
                + '\'' + ", mPrice='" + price + '\'' + ", mPriceMicroUnits=" + priceMicroUnits + ", mCurrencyCode='"
                + currencyCode + '\'' + ", mProductIdentifier='" + productIdentifier + '\'' + ", mSubscriptionAPIProduct=" + subscriptionApiProduct
                + ", mId=" + id + ", mType=" + type + ", mEntitled=" + entitled + ", mMibId=" + mibId + ", mContentUrl='"
                + contentUrl + '\'' + ", mCoverUrl='" + coverUrl + '\''+ ", mImageUrls=" + imageUrls + ", mAvailable=" + available
                + ", mDisplayInIssuesGrid=" + displayInIssuesGrid + ", mImageWidth='" + imageWidth + '\'' + ", mImageHeight='"
                + imageHeight + '\'' + ", mReleaseDate=" + releaseDate + ", mIssueDirectory='" + issueDirectory + '\''
                + ", mImported=" + imported + ", isFavorite=" + favorite + ", mState=" + state + '}';

    }

    /**
     * Builds an ACTION_SEND intent whose text is the title, a blank line and the description. It
     * also attaches a JPEG of the cover when one can be written to the external cache.
     */
    public Intent createShareIntent(Context context) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        FileOutputStream os = null;
        // The file name comes from the title, so items with the same title share one cover file,
        // and an existing file is reused without being regenerated.
        File file = new File(context.getExternalCacheDir() + File.separator + title + "_cover" + ".jpg");
        Bundle bundle = new Bundle();

        if (!file.exists()) {
            try {
                // memory cache first, then the disk cache
                Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(getCoverUrl());
                if (bitmap == null) {
                    File cacheFile = ImageLoader.getInstance().getDiskCache().get(getCoverUrl());
                    if (cacheFile.exists()) {
                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    }
                }
                if (bitmap != null) {
                    // The cached bitmap is drawn onto a new bitmap of the same size and config,
                    // and that copy is compressed at JPEG quality 70.
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(newBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    os = new FileOutputStream(file);
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                }
            } catch (FileNotFoundException e) {
                // A failed write switches the MIME type to "plain/text", and the intent is still
                // returned.
                shareIntent.setType("plain/text");
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        shareIntent.setType("plain/text");
                    }
                }
            }
        }
        // The stream is attached only if the file exists at this point, so a missing cover gives a
        // text-only share.
        if (file.exists()) {
            bundle.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        bundle.putString(Intent.EXTRA_TEXT, title + "\n\n" + description);
        // replaceExtras discards any earlier extras and keeps only this bundle.
        shareIntent.replaceExtras(bundle);
        return shareIntent;
    }

}
