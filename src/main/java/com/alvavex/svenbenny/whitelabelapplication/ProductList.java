/*
 * Keeps a sorted set of products and a second set of the products currently shown, and tells
 * registered observers when the shown set changes. Products are added, removed or replaced under
 * one lock. The shown set is rebuilt only when the filter runs, through getFilter or through
 * refreshFilter, which reapplies the last query. Both sets use the same comparator, so two
 * products with the same type and id count as one.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

/**
 * A list implementation to manage a product subset and filtering,
 * and notifies observers of changes.
 */
public class ProductList implements Filterable, Iterable<ProductInfo> {

    /**
     * Puts type 1 before other types and orders equal types by ascending id: type 1 id 9 sorts
     * before type 2 id 5, and type 2 id 3 before type 2 id 5. Returning 0 for equal type and id
     * makes the sets treat such products as duplicates.
     */
    private static final Comparator<ProductInfo> sortComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByTypeThenId((ProductInfo) o1, (ProductInfo) o2);
        }

        public int compareByTypeThenId(ProductInfo product1, ProductInfo product2) {
            int result = -1;
            if (product1.getType() != product2.getType()) {
                result = product1.getType() == 1 ? -1 : 1; // type 1 first
            } else {
                result = product1.getId() >= product2.getId() ? (product1.getId() == product2.getId() ? 0 : 1) : -1; // ascending id
            }
            return result;
        }
    };

    /**
     * Guards changes to products and the copy of products into visibleProducts in publishResults.
     */
    private final Object lock = new Object();
    private final DataSetObservable observers = new DataSetObservable();
    private Set<ProductInfo> products;
    private Set<ProductInfo> visibleProducts;
    private ProductFilter filter;

    public ProductList() {
        products = new ConcurrentSkipListSet<>(sortComparator);
        visibleProducts = new ConcurrentSkipListSet<>(sortComparator);
        filter = new ProductFilter();
    }

    public void registerObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    public boolean addProducts(Collection<? extends ProductInfo> items) {
        synchronized (lock) {
            return products.addAll(items);
        }
    }

    public boolean removeProduct(ProductInfo item) {
        synchronized (lock) {
            return products.remove(item);
        }
    }

    public boolean toggleProduct(ProductInfo item) {
        synchronized (lock) {
            // If no product with the same type and id is present, the item is added. Otherwise the
            // stored product is removed and the given item takes its place, so the call returns
            // true in both cases.
            boolean result = products.add(item) || products.remove(item) && products.add(item);
            return result;
        }
    }

    public void clearProducts() {
        if (!products.isEmpty()) {
            synchronized (lock) {
                products.clear();
            }
        }
    }

    public void refreshFilter() {
        // Reruns filtering with the last query. Before the first run that query is null, which
        // counts as empty and so shows every product.
        filter.filter(filter.currentQuery);
    }

    protected void notifyDataChanged() {
        observers.notifyChanged();
    }

    @Override
    public Iterator<ProductInfo> iterator() {
        return products.iterator();
    }

    public Set<ProductInfo> getVisibleProducts() {
        // Returns a read-only view, so callers see later filter results without taking a new copy.
        return Collections.unmodifiableSet(visibleProducts);
    }

    public ProductInfo findProductByIdAndType(long productId, int productType) {
        ProductInfo productInfo = null;
        for (ProductInfo p : products) {
            if (p.getId() == productId && p.getType() == productType) {
                productInfo = p;
                break;
            }
        }
        return productInfo;
    }

    public ProductInfo findProductBySku(String sku) {
        ProductInfo productInfo = null;

        for (ProductInfo product : products) {
            if (sku.equals(product.getIssueDirectory())) {
                productInfo = product;
                break;
            }
        }

        return productInfo;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    class ProductFilter extends Filter {
        CharSequence currentQuery;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            currentQuery = constraint;
            if (!TextUtils.isEmpty(constraint)) {
                // Builds a case-insensitive pattern with the query quoted literally, so dots or
                // brackets in the search text match only themselves; find() then looks for it
                // anywhere in the joined text.
                Pattern pattern = Pattern.compile("(?i:.*" + Pattern.quote(constraint.toString()) + ".*)");
                TreeSet<ProductInfo> filtered = new TreeSet<>(sortComparator);
                for (ProductInfo item : products) {
                    // Title and description are joined so that one pattern check covers both
                    // fields.
                    StringBuilder sb = new StringBuilder().append(item.getTitle()).append("\n").append(item.getDescription());
                    if (pattern.matcher(sb.toString()).find()) {
                        filtered.add(item);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread after performFiltering. An empty query copies all products
            // under the lock, while a non-empty query takes the filtered set, which is empty when
            // nothing matched.
            visibleProducts.clear();
            // Without search text show all products, otherwise only the matching ones
            if (TextUtils.isEmpty(constraint)) {
                synchronized (lock) {
                    visibleProducts.addAll(products);
                }
            } else if (results.count != -1 && results.values != null) {

                @SuppressWarnings("unchecked")
                Collection<ProductInfo> fittingProducts = (Collection<ProductInfo>) results.values;
                visibleProducts.addAll(fittingProducts);
            }
            notifyDataChanged();
        }
    }
}
