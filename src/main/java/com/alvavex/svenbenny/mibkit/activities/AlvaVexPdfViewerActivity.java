/*
 * Renders every page of a local PDF into a bitmap as wide as the screen and stacks the pages in a
 * scrolling vertical list. Callers build the intent extras with createViewerExtras, and onCreate
 * reads the path and the optional title back under the same keys. It then opens the file
 * read-only, renders each page in order and closes the renderer. If the file cannot be opened or
 * read, the error is logged and the activity finishes.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a PDF file of an issue, one under the other.
 */
public class AlvaVexPdfViewerActivity extends Activity {
    public static final String EXTRA_PDF_PATH = "pdfPath";
    public static final String EXTRA_TITLE = "title";
    private static final String TAG = AlvaVexPdfViewerActivity.class.getSimpleName();

    /**
     * @param pdfPath the path of the PDF file
     * @param title   the title to show, or null for none
     */
    public static Bundle createViewerExtras(String pdfPath, String title) {
        Bundle extras = new Bundle();
        extras.putString(EXTRA_PDF_PATH, pdfPath);
        extras.putString(EXTRA_TITLE, title);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the intent carries extras made by createViewerExtras; the title key may hold
        // null, in which case the activity keeps its default title.
        Bundle extras = getIntent().getExtras();
        if (extras.getString(EXTRA_TITLE) != null) {
            setTitle(extras.getString(EXTRA_TITLE));
        }
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);
        int width = getResources().getDisplayMetrics().widthPixels;
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(extras.getString(EXTRA_PDF_PATH)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            // The renderer takes over the descriptor, so closing the renderer below also releases
            // the file.
            PdfRenderer renderer = new PdfRenderer(fd);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio at screen width, using integer
                // division: a 612 by 792 page on a 1080 pixel wide screen gives 1080 * 792 / 612 =
                // 1397 pixels.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A newly created bitmap is transparent and the renderer draws onto it as is, so
                // the white fill gives pages without a background a paper look.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The renderer allows only one open page at a time, so each page must be closed
                // before the next one is opened.
                page.close();
                ImageView pageView = new ImageView(this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                pages.addView(pageView);
            }
            renderer.close();
        } catch (IOException e) {
            // Pages added before the failure stay in the layout, but finishing closes the screen
            // anyway.
            Logger.error(TAG, "Unable to open pdf", e);
            finish();
        }
    }
}
