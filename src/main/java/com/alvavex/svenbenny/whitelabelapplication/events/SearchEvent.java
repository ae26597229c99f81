/*
 * Reports whether search was opened or closed; BaseListFragment uses it to swap its empty-list
 * text.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

public class SearchEvent {
    public boolean searchIsOpen;

    public SearchEvent(boolean _searchIsOpen) {
        searchIsOpen = _searchIsOpen;
    }
}
