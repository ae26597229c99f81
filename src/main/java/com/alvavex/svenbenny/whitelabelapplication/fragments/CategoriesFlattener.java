package com.alvavex.svenbenny.whitelabelapplication.fragments;

import com.alvavex.fulfillmentkit.model.Categories;

import rx.Observable;
import rx.functions.Func1;

/**
 * A function that turns the categories returned from the fulfillment kit into an observable of single categories.
 */
final class CategoriesFlattener implements Func1 {
    private static final CategoriesFlattener INSTANCE = new CategoriesFlattener();

    private CategoriesFlattener() {
    }

    public static Func1 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object call(Object o) {
        Categories categories = (Categories) o;
        return Observable.from(categories.getCategories());
    }
}
