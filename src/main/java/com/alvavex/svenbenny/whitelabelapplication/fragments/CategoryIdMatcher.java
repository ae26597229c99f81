package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.fulfillmentkit.model.Category;

import rx.functions.Func1;

/**
 * A function that matches a category's id to the preview fragment's category id.
 */
final class CategoryIdMatcher implements Func1 {

    private final IssuePreviewFragment owner;

    private CategoryIdMatcher(IssuePreviewFragment owner) {
        this.owner = owner;
    }

    public static Func1 of(IssuePreviewFragment owner) {
        return new CategoryIdMatcher(owner);
    }

    @Override
    public Object call(Object o) {
        return owner.isCategoryMatch((Category) o);
    }
}
