/*
 * RxJava supplier that asks FavoritesService whether the issue id captured at creation is
 * bookmarked, so the lookup happens only when call is invoked, not when constructed.
 */
package com.alvavex.svenbenny.applib.services;

final class IssueBookmarkCheck implements rx.functions.Func0 {
	private final FavoritesService service;
	private final String issueId;

	private IssueBookmarkCheck(FavoritesService the_service, String the_issue_id) {
		this.service = the_service;
		this.issueId = the_issue_id;
	}

	public static rx.functions.Func0 create(FavoritesService the_service, String the_issue_id) {
		return new IssueBookmarkCheck(the_service, the_issue_id);
	}

	@Override
    public Object call() {
        return this.service.checkIssueBookmarked(this.issueId);
    }
}
