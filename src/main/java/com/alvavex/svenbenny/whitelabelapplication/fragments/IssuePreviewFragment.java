/*
 * Shows a dialog with no title and a swipeable pager of product previews, opened on one focused
 * product. The two factory methods store either a numeric filter or a category id, plus the
 * focused product, in the arguments. onCreate reads these back, or the saved state, and builds the
 * adapter from the issue manager's visible products. It then either applies the numeric filter or
 * fetches the categories and narrows the list to products whose ids the category lists. Two
 * observers keep things in step: one reloads products when the manager's list changes, the other
 * re-selects the focused product whenever the adapter changes.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.applib.util.AppSchedulers;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.whitelabelapplication.IssueManager;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.ProductList;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ModeProductAdapter;
import com.alvavex.svenbenny.whitelabelapplication.adapters.ProductPreviewAdapter;
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer;
import com.pagesuite.umcdroid.R;

import java.util.TreeSet;

import common.widget.filter.TypedFilter;

public class IssuePreviewFragment extends DialogFragment {

    static final String TAG = ProductPreviewAdapter.class.getSimpleName();

    /**
     * Bundle keys shared by the factory methods, onCreate and onSaveInstanceState; category mode
     * is marked by whether the category key is present, not by its value.
     */
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_PRODUCT_ID = "focused_product_id";
    private static final String KEY_PRODUCT_TYPE = "focused_product_type";

    private ProductPreviewAdapter adapter;
    private ViewPager pager;

    /**
     * The product the pager should stay on; id and type are passed together to findPosition to
     * locate its page.
     */
    private long focusedProductId;
    private int focusedProductType;
    private int filter;
    private long categoryId;
    /**
     * True only when the arguments or saved state hold a category id; it decides between numeric
     * filtering and category filtering.
     */
    private boolean hasCategory;

    public IssuePreviewFragment() {
    }

    /**
     * Builds a preview limited by a numeric filter code; because no category key is written,
     * onCreate applies this code to the adapter's product filter.
     */
    public static IssuePreviewFragment newInstanceForFilter(int filter, long productId, int productType) {
        IssuePreviewFragment fragment = new IssuePreviewFragment();
        fragment.setStyle(STYLE_NO_TITLE, R.style.IssuePreviewStyle);
        Bundle args = new Bundle();
        args.putInt(KEY_FILTER, filter);
        args.putLong(KEY_PRODUCT_ID, productId);
        args.putInt(KEY_PRODUCT_TYPE, productType);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a preview for one category; only its id is stored, so onCreate fetches the Category
     * object again from the service.
     */
    public static IssuePreviewFragment newInstanceForCategory(Category category, long productId, int productType) {
        IssuePreviewFragment fragment = new IssuePreviewFragment();
        fragment.setStyle(STYLE_NO_TITLE, R.style.IssuePreviewStyle);
        Bundle args = new Bundle();
        args.putLong(KEY_CATEGORY_ID, category.getId());
        args.putLong(KEY_PRODUCT_ID, productId);
        args.putInt(KEY_PRODUCT_TYPE, productType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = null;

        // Saved state takes precedence over the arguments, since onSaveInstanceState writes the
        // same keys with the product focused at that moment.
        if (savedInstanceState != null) {
            // Fragment is recreating
            args = savedInstanceState;
        } else {
            // Fragment is creating
            args = getArguments();
        }

        // Missing keys fall back to 0 by Bundle defaults, so a category preview gets filter 0, and
        // a state saved without a product restores id 0 and type 0.
        filter = args.getInt(KEY_FILTER);
        hasCategory = args.containsKey(KEY_CATEGORY_ID);
        categoryId = args.getLong(KEY_CATEGORY_ID);
        focusedProductId = args.getLong(KEY_PRODUCT_ID);
        focusedProductType = args.getInt(KEY_PRODUCT_TYPE);

        ProductList list = IssueManager.getInstance().getProducts();
        adapter = new ProductPreviewAdapter(getActivity(), list.getVisibleProducts(), focusedProductId, focusedProductType);

        if (!hasCategory) {
            adapter.getProductFilter().applyFilter(filter);
        } else {
            // Category mode first applies filter 0 and narrows later, once the categories arrive;
            // until then the pager shows the filter 0 result.
            adapter.getProductFilter().applyFilter(0);

            // Without the service no category is ever selected and the list stays at filter 0.
            // Otherwise the category tree is flattened, reduced to the entry whose id matches, and
            // handed on the main thread to the select action, with errors going to the logger.
            FulfillmentService service = FulfillmentService.getInstance();
            if (service != null) {
                service.getCategories()
                        .flatMap(CategoriesFlattener.getInstance())
                        .filter(CategoryIdMatcher.of(this))
                        .observeOn(AppSchedulers.mainThread())
                        .subscribe(CategorySelectAction.of(this), CategoriesErrorLogger.getInstance())
                ;
            }
        }

        // Paired with the unregister in onDestroy; from now on, changes to the manager's product
        // list rebuild this adapter.
        list.registerObserver(dataChangeObserver);
    }

    /**
     * Matching is by id only; for example, with categoryId 42 only the flattened category with id
     * 42 passes.
     */
    Boolean isCategoryMatch(Category category) {
        return category.getId() == categoryId;
    }

    /**
     * Runs the category filter, which replaces the adapter's visible products, then notifies the
     * adapter so pageChangeObserver moves back to the focused product.
     */
    void onCategorySelected(Category category) {
        categoryFilter.filter(category);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        if (getActivity() != null) {
            super.onDetach();
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so a recreated view does not leave the
        // observer pointing at an old pager.
        adapter.unregisterDataSetObserver(pageChangeObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        IssueManager.getInstance().getProducts().unregisterObserver(dataChangeObserver);

        super.onDestroy();
    }

    /**
     * Rebuilds the adapter from the manager's current visible products and reapplies its product
     * filter.
     */
    private DataSetObserver dataChangeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.clearProducts();
                        adapter.addProducts(IssueManager.getInstance().getProducts().getVisibleProducts());
                        adapter.applyFilter();
                    }
                }
            }).run();
        }
    };

    /**
     * Fires on every adapter change, including filter results; it relies on pager being set, which
     * holds between onCreateView and onDestroyView.
     */
    private DataSetObserver pageChangeObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Keep the focused product selected after the data has changed.
            pager.setCurrentItem(adapter.findPosition(focusedProductId, focusedProductType));
        }
    };

    /**
     * Narrows the adapter's visible products to those whose id appears in the selected category's
     * issue ids.
     */
    TypedFilter<Category> categoryFilter = new TypedFilter<Category>() {
        private Category category;

        @Override
        protected Filter.FilterResults performFiltering(Category categories) {
            category = categories;

            Filter.FilterResults result = new Filter.FilterResults();
            // An empty product list, a null category or a category with no issue ids gives count 0
            // and null values, which publishResults turns into an empty pager.
            if (adapter.getVisibleProducts().isEmpty() || category == null || category.getIssueIds() == null) {
                result.count = 0;
            } else {
                // Collect the products that belong to the selected category,
                // sorted and without duplicates.
                TreeSet<ProductInfo> filteredList = new TreeSet<>(ModeProductAdapter.getProductComparator());

                for (ProductInfo product : adapter.getVisibleProducts()) {
                    // For example, issue ids {5, 9} keep products 5 and 9 and drop product 7.
                    if (category.getIssueIds().contains(product.getId())) {
                        filteredList.add(product);
                    }
                }

                result.count = filteredList.size();
                result.values = filteredList;
            }

            return result;
        }

        @Override
        protected void publishResults(Category selectedCategory, Filter.FilterResults filterResults) {
            // The list is cleared before the result is checked, so an empty result leaves the
            // pager empty. Because performFiltering reads this same list, a second category filter
            // only sees the products the first one kept, until dataChangeObserver reloads them.
            adapter.getVisibleProducts().clear();
            if (filterResults.count == -1 ||
                    filterResults.values == null) {
                // No filtered items, just show nothing for now.
            } else {
                // Populate adapter with filtered items
                adapter.getVisibleProducts().addAll((TreeSet<ProductInfo>)filterResults.values);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background leaves only the inflated layout visible around the
        // pages.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.issue_preview_fragment, container, false);
        pager = (ViewPager) view.findViewById(R.id.issue_preview_item_pager);

        // Registered before setAdapter and removed again in onDestroyView.
        adapter.registerDataSetObserver(pageChangeObserver);
        pager.setAdapter(adapter);

        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ProductInfo product = adapter.getProduct(position);
                // Store the current product each time a position is selected.
                focusedProductId = product.getId();
                focusedProductType = product.getType();
            }
        });
        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin));

        IssuePreviewPageContainer pagerContainer = (IssuePreviewPageContainer)view.findViewById(R.id.pager_container);
        if (pagerContainer != null) {
            pagerContainer.setViewPager(pager);
        }

        // Opens on the focused product; after a restore this is the product that
        // onSaveInstanceState recorded.
        pager.setCurrentItem(adapter.findPosition(focusedProductId, focusedProductType));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store current filter
        outState.putInt(KEY_FILTER, filter);
        // The category id is written only in category mode, so a restored filter preview keeps
        // hasCategory false.
        if (hasCategory) {
            outState.putLong(KEY_CATEGORY_ID, categoryId);
        }

        // Store the currently focused product
        ProductInfo product = adapter.getProduct(pager.getCurrentItem());
        // With no product at the current index the product keys are left out, so a restore falls
        // back to id 0 and type 0.
        if (product != null) {
            outState.putLong(KEY_PRODUCT_ID, product.getId());
            outState.putInt(KEY_PRODUCT_TYPE, product.getType());
        }
    }
}
