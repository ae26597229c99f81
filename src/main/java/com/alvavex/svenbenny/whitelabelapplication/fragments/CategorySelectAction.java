package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.fulfillmentkit.model.Category;

import rx.functions.Action1;

/**
 * An action that handles a filtered category by selecting it on the preview fragment.
 */
final class CategorySelectAction implements Action1 {

    private final IssuePreviewFragment owner;

    private CategorySelectAction(IssuePreviewFragment owner) {
        this.owner = owner;
    }

    public static Action1 of(IssuePreviewFragment owner) {
        return new CategorySelectAction(owner);
    }

    @Override
    public void call(Object o) {
        owner.onCategorySelected((Category) o);
    }
}
