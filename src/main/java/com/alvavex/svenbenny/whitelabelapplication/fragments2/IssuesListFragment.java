/*
 * Builds the grid header of the issues screen: a rotating banner pager, a featured-content panel
 * and an archive button that is shown while completed downloads exist. Banners and the featured
 * panel need the library from FulfillmentService, so setupBanners and refreshFeaturedContent run
 * again each time the grid adapter reports a change. Archive visibility comes from three places: a
 * scan of the downloads folder when the view is built, the bound download service reporting
 * finished issues, and a file observer that hides the section once the issues folder is empty.
 * Background callbacks reach the views through handler2 on the main thread, which also drives the
 * banner rotation.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments2;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent;
import com.alvavex.svenbenny.applib.util.ConnectivityUtil;
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadServiceBinder;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.Banner;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerPagerAdapter;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment;
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager;
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView;
import com.pagesuite.umcdroid.R;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ValidFragment")
public class IssuesListFragment extends ColumnGridFragment implements BannerViewPager.TouchCallback {
	private View headerView;
	private Library library;
	private BannerViewPager bannerPager;
	private CirclePageIndicator bannerIndicator;
	/**
	 * Delay between banner pages in ms. onCreate floors it at 500, and a positive display time
	 * from the library replaces it.
	 */
	private int bannerIntervalMs;
	private View bannerFrame;
	private boolean serviceBound;
	/**
	 * Zero means the banners have not been measured, which makes setupBanners start a
	 * BannerSizeTask. The values are kept in the instance state.
	 */
	private int bannerHeight = 0;
	private int bannerWidth = 0;
	private int savedBannerPosition = 0;
	/**
	 * Set only once setupBanners has found a library, so the data observer keeps calling it until
	 * then.
	 */
	private boolean bannersLoaded;
	private FileObserver downloadsObserver;
	private View archiveButtonsLayout;
	private TextView expireDateView;
	private View archiveButton;
	private FeaturedContentView featuredContentView;
	private ProductInfo product;
	
	/**
	 * Reveals the archive section when an issue finishes downloading. The view work is posted to
	 * handler2, so it runs on the main thread whatever thread calls back.
	 */
	private final MIBDownloadService.NoOpIssueListener downloadListener = new MIBDownloadService.NoOpIssueListener() {


		@Override
		public void onIssueFinished(String path) {

			handler2.post(new Runnable() {

				@Override
				public void run() {
					if (archiveButtonsLayout != null && archiveButton != null) {
						archiveButtonsLayout.setVisibility(View.VISIBLE);
						archiveButton.setVisibility(View.VISIBLE);
					} 
				}
			});
		}
	};

	private DownloadServiceBinder downloadBinder;

	private View connectionPendingFrame;

	@Override
	public Integer getColumns() {
		return 4;
	}
	
	public IssuesListFragment() {

	}

	public IssuesListFragment(String name) {
		this();
		this.name = name;
	}

	/**
	 * Stores the binder and registers the download listener. serviceBound tells onStop whether
	 * there is a listener to remove.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadBinder = (DownloadServiceBinder) service;
			downloadBinder.addCallback(downloadListener);
			serviceBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadBinder = null;
			serviceBound = false;

		}
	};
	/**
	 * Advances one page and wraps to the first after the last; with three banners, index 2 goes to
	 * 0. It reposts itself, so it keeps running until its callbacks are removed.
	 */
	final Runnable autoScrollTask = new Runnable() {

		@Override
		public void run() {
			int currentPosition = bannerPager.getCurrentItem();
			if (currentPosition >= (bannerPager.getAdapter().getCount() - 1)) {
				currentPosition = 0;
			} else {
				currentPosition++;
			}
			bannerPager.setCurrentItem(currentPosition);
			handler2.postDelayed(autoScrollTask, bannerIntervalMs);
		}

	};
	private final View.OnClickListener purchaseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (product != null) {
				EventBus.getDefault().post(new PurchaseProductEvent(product));
			}
		}
	};
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			if (connectionPendingFrame != null && !adapter.isEmpty()) {
				connectionPendingFrame.setVisibility(View.GONE);
			}
			if (!bannersLoaded) {
				setupBanners();
			}

			if (featuredContentView != null) {
				ProductInfo freshProduct = IssueManager.getInstance().getFeaturedProduct();
				// Compared by reference, so the panel is rebound only when the manager returns a
				// different object.
				if (featuredContentView.getProduct() != freshProduct) {
					featuredContentView.setProduct(freshProduct);
					featuredContentView.onStateChanged();
				}

				refreshFeaturedContent();
			}

			setContentVisibility(View.VISIBLE);
		}
	};

	/**
	 * Bound to the main looper, so runnables posted from the download and file-observer callbacks
	 * update views on the UI thread.
	 */
	private final Handler handler2 = new Handler(Looper.getMainLooper());


	@Override
	public void pauseAutoScroll() {
		handler2.removeCallbacks(autoScrollTask);
	}

	@Override
	public void resumeAutoScroll() {
		// Waits five intervals before rotating again; with the 500 ms floor that is 2500 ms.
		handler2.postDelayed(autoScrollTask, (bannerIntervalMs * 5));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			bannerHeight = savedInstanceState.getInt("BannerHeight");
			bannerWidth = savedInstanceState.getInt("BannerWidth");
			savedBannerPosition = savedInstanceState.getInt("BannerPagerCurrentItem");
		}
		bannerIntervalMs = getResources().getInteger(R.integer.banner_change_interval);
		if (bannerIntervalMs < 500) {
			bannerIntervalMs = 500;
		}
		adapter.registerDataSetObserver(dataSetObserver);
		// Watches only deletions in the app's downloads my_issues folder. The observer is
		// registered before any view exists, so the code it drives checks views for null.
		downloadsObserver = new FileObserver(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "my_issues" + File.separator, FileObserver.DELETE) {


			@Override
			public void onEvent(int event, String arg1) {

				// Masking with DELETE lets any event that carries the delete bit match the single
				// case.
				switch (event & FileObserver.DELETE) {
					

					case FileObserver.DELETE:

						final String myIssuesDir = FulfillmentService.getInstance()
								.getMyIssuesDir();

						// The emptiness check lists the folder reported by FulfillmentService. A
						// null listing leaves the section unchanged; only an empty array hides it.
						if (myIssuesDir != null) {
							File[] files = new File(myIssuesDir).listFiles();
							if (files != null && files.length == 0) {

								// FileObserver events arrive on a background thread, so the hiding
								// is posted to handler2.
								handler2.post(new Runnable() {
									@Override
									public void run() {
										hideArchiveSection();
									}
								});
							}
						}

						break;
				}

			}
		};
	}


	@Override
	public void onStart() {
		super.onStart();
		// Flag 0 binds without creating the service, so the connection comes up only while the
		// download service is already running.
		getActivity().bindService(new Intent(getActivity(), MIBDownloadService.class), serviceConnection, 0);

	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener is removed only if the service connected. The unbind runs either way.
		if (serviceBound) {
			downloadBinder.removeCallback(downloadListener);
		}
		getActivity().unbindService(serviceConnection);
	}

	@Override
	protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
		// Inflated once and reused, so later view creations get the same header.
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.issues_list_header, null, false);
		}
		return headerView;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// headerView must be set during super.onCreateView, because the lookups below use it
		// directly.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		connectionPendingFrame = headerView.findViewById(R.id.issue_connection_pending_frame);
		bannerFrame = headerView.findViewById(R.id.bannerFrame);


		if ((library!=null)&&(connectionPendingFrame!=null)) {
			connectionPendingFrame.setVisibility(View.GONE);
		}
		product = IssueManager.getInstance().getFeaturedProduct();
		featuredContentView = (FeaturedContentView) view.findViewById(R.id.featured_content_view);
		if (featuredContentView != null && product != null) {
			featuredContentView.setProduct(product);
			featuredContentView.onStateChanged();
			// The panel shows when the library has featured content, unless the type is
			// subscription and a subscription is active. For example, type subscription with one
			// active subscription hides it, and any other type shows it.
			if (library != null && library.hasFeaturedContent() && !(library.getFeaturedContentType().equals("subscription") && !library.getActiveSubscriptionProducts().isEmpty())) {
				featuredContentView.setVisibility(View.VISIBLE);
			} else {
				featuredContentView.setVisibility(View.GONE);
			} 
		}

		archiveButtonsLayout = (View) headerView.findViewById(R.id.archiveButtonsLayout);
		expireDateView = (TextView) headerView.findViewById(R.id.featured_content_expire_date);
		archiveButton = (View) headerView.findViewById(R.id.featured_content_archive_button);
		// show archive button only if there are issues downloaded
		archiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EventBus.getDefault().post(new SwitchFragmentEvent(getResources().getString(R.string.archive_title)));
			}
		});

		// Only folders that MIBDownloadService reports as complete count. A missing folder gives a
		// null array and hides the section.
		File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "my_issues" + File.separator );

		File files[] = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return MIBDownloadService.isIssueComplete(file.getAbsolutePath());
			}
		});

		if ((files!=null) && (files.length>0)) {
			//show archive section
			archiveButtonsLayout.setVisibility(View.VISIBLE);
			archiveButton.setVisibility(View.VISIBLE);
		} else {
			hideArchiveSection();
		}

		setupBanners();

		// If the parent's search is open when the view is built, the header content starts hidden,
		// as a later SearchEvent would make it.
		IssuesFragment fragment = (IssuesFragment) getParentFragment();
		if (fragment != null && fragment.isSearchExpanded()) {
			setContentVisibility(View.GONE);
		}

		return view;
	}


	@Override
	public void onResume() {
		super.onResume();
		downloadsObserver.startWatching();
	}

	@Override
	public void onPause() {
		super.onPause();
		downloadsObserver.stopWatching();
	}

	@Override
	public void onDestroy() {
		adapter.unregisterDataSetObserver(dataSetObserver);
		handler2.removeCallbacks(autoScrollTask);
		super.onDestroy();
	}

	@Override
	public String getTitle() {
		return name;
	}

	
	private void hideArchiveSection() {
		// The layout also holds the featured panel and the expiry date, so it is hidden only when
		// neither is showing. The button is always hidden, and with no featured view the layout is
		// left as it is.
		if ((featuredContentView!=null) && (featuredContentView.getVisibility()!=View.VISIBLE) && expireDateView.getVisibility()==View.GONE){
			archiveButtonsLayout.setVisibility(View.GONE);
		}
		archiveButton.setVisibility(View.GONE);			
	}
	
	private void setupBanners() {
		if (headerView != null) {
			bannerPager = (BannerViewPager) headerView.findViewById(R.id.bannerView);
			bannerIndicator = (CirclePageIndicator) headerView.findViewById(R.id.bannerPagerIndicator);

			if (bannerPager != null) {
				bannerPager.setListener(this);

				// Without a library nothing is set up and bannersLoaded stays false, so the data
				// observer calls this again later.
				if (library != null) {
					bannersLoaded = true;
					
					int time = library.getBannerDisplayTime();
					if (time > 0) {
						bannerIntervalMs = time;
					}

					List<Banner> banners = library.getBanners();

					// Shows the header if there are banners or featured content; nothing here
					// hides it otherwise.
					if (banners != null && !banners.isEmpty() || library.hasFeaturedContent()) {
						headerView.setVisibility(View.VISIBLE);
					}

					if (banners != null && !banners.isEmpty()) {
						// On the first run the images are measured in the background, but only
						// when Wi-Fi or mobile data is up; offline, no pager is set until a later
						// call. A saved size skips the download.
						if (bannerHeight == 0) {
							if (ConnectivityUtil.isWifiConnected(getContext()) || ConnectivityUtil.isMobileConnected(getContext())) {
								
								BannerSizeTask task = new BannerSizeTask();
								task.execute(banners);
							

							}
						} else {

							BannerPagerAdapter adapter = new BannerPagerAdapter(banners, bannerWidth, bannerHeight);

							bannerPager.setAdapter(adapter);
							// Restores the page saved in the instance state. Page zero is the
							// pager's default and needs no call.
							if (savedBannerPosition!=0) {
								bannerPager.setCurrentItem(savedBannerPosition);
							} 

							// Removing first stops a second rotation chain from running alongside
							// the first.
							handler2.removeCallbacks(autoScrollTask);
							handler2.postDelayed(autoScrollTask, bannerIntervalMs);
							bannerPager.setVisibility(View.VISIBLE);
							// The indicator appears only with more than one banner, and it is
							// linked to the pager only when visible.
							if (banners.size() > 1 ) {
								bannerIndicator.setVisibility(View.VISIBLE);
							}
							if ((bannerIndicator != null && bannerIndicator.getVisibility() == View.VISIBLE)) {
								bannerIndicator.setViewPager(bannerPager);
							}
						}
					}else {
						bannerPager.setVisibility(View.GONE);
						bannerIndicator.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the measured size lets a recreated fragment build the pager right away instead of
		// downloading the images again.
		outState.putInt("BannerHeight", bannerHeight);
		outState.putInt("BannerWidth", bannerWidth);
		if (bannerPager!=null) {
			outState.putInt("BannerPagerCurrentItem" , bannerPager.getCurrentItem());
		} 
	}

	/**
	 * Downloads each banner image to find the size the pager adapter should use. It returns width
	 * then height, or an empty list.
	 */
	private class BannerSizeTask extends AsyncTask<List<Banner>, Void, List<Integer>> {

		List<Banner> banners;
		int maxBannerHeight = 0;
		int maxBannerWidth = 0;
		ArrayList<Integer> bannerHeights = new ArrayList<Integer>();
		ArrayList<Integer> bannerSizes = new ArrayList<Integer>();

		@Override
		protected List<Integer> doInBackground(List<Banner>... aBanners) {

			banners = aBanners[0];

			try {
				for (int i = 0; i < banners.size(); i++) {

					// Each image is decoded in full just to read its size. An image that cannot be
					// decoded is skipped, and an IO error ends the loop with the heights read so
					// far.
					Bitmap bitmap = BitmapFactory.decodeStream(new URL(banners.get(i).getImage()).openConnection().getInputStream());
					if (bitmap == null) {
						continue;
					}

					int bannerHeight = bitmap.getHeight();
					bannerHeights.add(bannerHeight);

					// Set again for each image, so the width kept is that of the last image
					// decoded.
					maxBannerWidth = bitmap.getWidth();

				}
			} catch (MalformedURLException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}

			// no heights were read if the first image failed to load
			maxBannerHeight = bannerHeights.isEmpty() ? 0 : Collections.max(bannerHeights);

			// Both sizes must be positive. For example, heights 200 and 250 with a last width of
			// 640 give [640, 250].
			if (maxBannerWidth>0 && maxBannerHeight>0) {
				bannerSizes.add(0, maxBannerWidth);
				bannerSizes.add(1, maxBannerHeight);
			}

			return bannerSizes;
		}

		@Override
		protected void onPostExecute(List<Integer> bannerSizes) {
			super.onPostExecute(bannerSizes);
			// With fewer than two entries, the previous size (zero on a first run) goes to the
			// adapter unchanged.
			if (bannerSizes != null && bannerSizes.size() > 1) {
				bannerWidth = bannerSizes.get(0);
				bannerHeight = bannerSizes.get(1);
			}

			BannerPagerAdapter adapter = new BannerPagerAdapter(banners, bannerWidth, bannerHeight);

			bannerPager.setAdapter(adapter);
			handler2.removeCallbacks(autoScrollTask);
			handler2.postDelayed(autoScrollTask, bannerIntervalMs);
			bannerPager.setVisibility(View.VISIBLE);
			if (banners.size() > 1 ) {
				bannerIndicator.setVisibility(View.VISIBLE);
			}
			if ((bannerIndicator != null && bannerIndicator.getVisibility() == View.VISIBLE)) {
				bannerIndicator.setViewPager(bannerPager);
			}
		}
	}

	private void refreshFeaturedContent() {

		FulfillmentService service = FulfillmentService.getInstance();

		// Fetches the library from the service when none is held yet; without one, nothing
		// changes. The stored library is also what setupBanners and setContentVisibility read.
		if (library == null && service != null) {
			library = service.getLibrary();
			if (library == null) {
				return;
			}
		}

		product = IssueManager.getInstance().getFeaturedProduct();

		if (product != null && featuredContentView != null) {

			// A subscribed featured product of type 1 is hidden, and a subscribed product of
			// another type keeps its visibility. An unsubscribed product is shown.
			if (library.getActiveSubscriptionProducts().contains(product.getId())) {

				if (product.getType() == 1) {
					featuredContentView.setVisibility(View.GONE);
				}

			} else {

				featuredContentView.setVisibility(View.VISIBLE);

			}

		}

	}

	public void setContentVisibility(int visibility) {

		List<Banner> banners = null;

		if (library != null) {
			banners = library.getBanners();
		}

		// The banner frame is toggled only when banners exist.
		if (bannerFrame != null && banners!=null&& !banners.isEmpty()) {
			bannerFrame.setVisibility(visibility);
		}

		if (featuredContentView != null) {
			if (visibility == View.VISIBLE) {
				// Showing the panel needs a product whose id is not -1; hiding it does not.
				if (product != null && product.getId() != -1) {
					featuredContentView.setVisibility(visibility);
					archiveButtonsLayout.setVisibility(visibility);
				}
			} else {
				featuredContentView.setVisibility(visibility);
			}
		}

		// An archive layout that is already GONE is left alone.
		if (archiveButtonsLayout!= null && archiveButtonsLayout.getVisibility()!=View.GONE) {
			archiveButtonsLayout.setVisibility(visibility);
		}


	}

	@Override
	public void onEventMainThread(SearchEvent event) {
		super.onEventMainThread(event);
		// An open search hides the header content, and a closed search shows it again.
		setContentVisibility(event.searchIsOpen ? View.GONE : View.VISIBLE);
	}

	public void onEventMainThread(ShowArchiveEvent event) {

		// Reveals the archive section only when the event's showButton value is 1.
		if (archiveButtonsLayout!=null && archiveButton!=null && event.showButton()==1) {
			archiveButtonsLayout.setVisibility(View.VISIBLE);
			archiveButton.setVisibility(View.VISIBLE);
		}
	}
}
