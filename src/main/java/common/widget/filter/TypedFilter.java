package common.widget.filter;

import android.widget.Filter;

/**
 * A {@link Filter} whose constraint is a typed value (a mode, a category, ...) instead of text.
 */
public abstract class TypedFilter<T> extends Filter {

    private T constraint;

    protected abstract FilterResults performFiltering(T constraint);

    protected abstract void publishResults(T constraint, FilterResults results);

    /**
     * Filters on the filter's worker thread; the results are published on the thread that created this filter.
     */
    public void filter(T constraint) {
        this.constraint = constraint;
        filter((CharSequence) null);
    }

    /**
     * Filters and publishes the results in the calling thread.
     */
    public void applyFilter(T constraint) {
        this.constraint = constraint;
        publishResults(constraint, performFiltering(constraint));
    }

    @Override
    protected final FilterResults performFiltering(CharSequence text) {
        return performFiltering(constraint);
    }

    @Override
    protected final void publishResults(CharSequence text, FilterResults results) {
        publishResults(constraint, results);
    }
}
