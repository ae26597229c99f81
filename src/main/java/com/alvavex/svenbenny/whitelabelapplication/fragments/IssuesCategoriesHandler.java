package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.fulfillmentkit.model.Categories;

import rx.functions.Action1;

/**
 * An action that handles loaded categories by providing them to the issues fragment.
 */
final class IssuesCategoriesHandler implements Action1 {

    private final IssuesFragment owner;

    private IssuesCategoriesHandler(IssuesFragment owner) {
        this.owner = owner;
    }

    public static Action1 of(IssuesFragment owner) {
        return new IssuesCategoriesHandler(owner);
    }

    @Override
    public void call(Object o) {
        owner.onCategoriesLoaded((Categories) o);
    }
}
