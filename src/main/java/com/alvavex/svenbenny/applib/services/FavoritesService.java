/*
 * Keeps bookmarks in a SQLite table and serves them to bound clients over a Messenger. Incoming
 * messages reach IncomingHandler, which registers or drops reply Messengers and sends add, remove,
 * check and availability requests on by their what code. Database work runs off the main thread,
 * on the Rx io scheduler, an AsyncTask or a plain thread. Add, remove and check results come back
 * to the main thread and go to each registered client under the request's what code. The database
 * helper exists only between onCreate and onDestroy, so methods that use it must run inside that
 * window.
 */
package com.alvavex.svenbenny.applib.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.alvavex.svenbenny.applib.favorites.BookmarksDbHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class FavoritesService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside the service's
	 * lifetime.
	 */
	private static FavoritesService instance;
	private BookmarksDbHelper database;

	/**
	 * Changed by the handler and by the notify loops, which drop a client whose send throws
	 * RemoteException.
	 */
	ArrayList<Messenger> clients = new ArrayList<>();
	/**
	 * The handler is built during field initialisation, so incoming messages run on the thread
	 * that constructs the service.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler(this));

	public static FavoritesService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		database = new BookmarksDbHelper(getApplicationContext());
		instance = this;
	}

	@Override
	public void onDestroy() {
		database.close();
		database = null;
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.messenger.getBinder();
	}

	public com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader createAllBookmarksLoader() {
		// Returns rows of every type, grouped by issue and ordered by vertical number within each
		// issue.
		String sql = "select * from bookmarks order by issue_id, vertical_num";
        return new com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader(getApplicationContext(), this.database,
                sql, null);
	}

	public com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader createIssueBookmarksLoader(final String issueId) {
		// Only type 2 rows for the given issue match, with the type bound as the string "2".
		String sql = "select * from bookmarks where type = ? and issue_id= ? order by vertical_num";
        return new com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader(getApplicationContext(), this.database,
                sql, new String[]{String.valueOf(2), issueId});
	}

	void addFavorite(Bundle msgData) {
		final Bundle bundle;
		bundle = msgData;

		// On the io scheduler, -1 is emitted both for an existing bookmark and for a failed
		// insert, since SQLiteDatabase.insert returns -1 on error; the result is filtered on the
		// main thread before reaching BookmarkAddedAction.
		rx.Observable.create(new rx.Observable.OnSubscribe() {
			@Override
			public void call(Object o) {
				subscribe((Subscriber) o);
			}

            public void subscribe(Subscriber<? super Long> subscriber) {
                int type = bundle.getInt("favoriteType");
                String issueId = bundle.getString("issueID");
                String verticalId = bundle.getString("verticalID");
                // Type 1 duplicates are found by file name: for issueId ".../my_issues/abc" the
                // name "abc" is rebuilt into the download path, so a match needs the stored
                // issue_id to equal that path.
                if (type == 1 && isIssueBookmarked(new File(issueId).getName())) {
                    subscriber.onNext(-1l);
                    subscriber.onCompleted();
                } else if (type == 2 && isVerticalBookmarked(issueId, verticalId)) {
                    subscriber.onNext(-1l);
                    subscriber.onCompleted();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("type", String.valueOf(type));
                    values.put("issue_id", issueId);
                    values.put("issue_available", bundle.getBoolean("isLocal"));
                    values.put("vertical_id", verticalId);
                    values.put("bookmark_name", bundle.getString("favoriteName"));
                    values.put("vertical_num", bundle.getInt("verticalNumber"));

                    long id = FavoritesService.this.database.getWritableDatabase().insert("bookmarks", null, values);
                    subscriber.onNext(Long.valueOf(id));
                    subscriber.onCompleted();
                }
            }
		}).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).filter(NonNegativeLongMapper.getInstance()).subscribe(BookmarkAddedAction.create(this, bundle));
	}

	/**
	 * Sends what 3 to each client with only the issue and vertical IDs; bookmarkId is not sent.
	 */
	void notifyFavoriteAdded(Bundle bundle, Long bookmarkId) {
		for (Iterator<Messenger> iterator = clients.iterator(); iterator.hasNext();) {
			Messenger messenger = iterator.next();
			Message message = Message.obtain(null, 3);
			Bundle msgData = new Bundle();
			msgData.putString("issueID", bundle.getString("issueID"));
			msgData.putString("verticalID", bundle.getString("verticalID"));
			message.setData(msgData);
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				// Removing through the iterator drops a dead client mid-loop without a
				// ConcurrentModificationException.
				iterator.remove();
			}
		}
	}

	void removeFavorite(Bundle bundle) {
		final Bundle toRemove;
		toRemove = bundle;

		rx.Observable.create(new rx.Observable.OnSubscribe() {
			@Override
			public void call(Object o) {
				subscribe((Subscriber) o);
			}

            public void subscribe(Subscriber<? super Integer> subscriber) {
                SQLiteDatabase db = FavoritesService.this.database.getWritableDatabase();
                String issueId = toRemove.getString("issueID");
                String verticalId = toRemove.getString("verticalID");

                int rows;
                // Without a verticalID, every row for the issue is deleted, whatever its type.
                if (verticalId != null) {
                    rows = db.delete("bookmarks", "issue_id = ? and vertical_id = ?", new String[]{issueId, verticalId});
                } else {
                    rows = db.delete("bookmarks", "issue_id = ?", new String[]{issueId});
                }

                // The count, including 0 when nothing matched, passes the filter below before
                // BookmarkRemovedAction gets it.
                subscriber.onNext(Integer.valueOf(rows));
                subscriber.onCompleted();
            }
		}).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).filter(PositiveIntMapper.getInstance())
                .subscribe(BookmarkRemovedAction.create(this, toRemove));
	}

	/**
	 * Runs on the main thread through observeOn and sends what 4; rows is not passed on.
	 */
	void notifyFavoriteRemoved(Bundle bundle, Integer rows) {
		for (Iterator<Messenger> iterator = clients.iterator(); iterator.hasNext();) {
			Messenger messenger = iterator.next();
			Message message = Message.obtain(null, 4);
			Bundle msgData = new Bundle();
			msgData.putString("issueID", bundle.getString("issueID"));
			msgData.putString("verticalID", bundle.getString("verticalID"));
			message.setData(msgData);
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				iterator.remove();
			}
		}
	}

	public boolean isVerticalBookmarked(String issueId, String verticalId) {
		SQLiteDatabase db = this.database.getReadableDatabase();
		Cursor cursor = db.rawQuery("select 1 from bookmarks where type = ? and issue_id = ? and vertical_id= ?",
				new String[]{String.valueOf(2), issueId, verticalId});

		boolean found = !cursor.isClosed() && cursor.moveToFirst();

		cursor.close();

		return found;
	}

	public rx.Observable<Boolean> observeIssueBookmarked(final String issueId) {
		// defer calls IssueBookmarkCheck's factory only on subscription, so building this
		// Observable runs no query.
		return rx.Observable.defer(IssueBookmarkCheck.create(this, issueId));
	}

	rx.Observable checkIssueBookmarked(final String issueId) {
		// just evaluates isIssueBookmarked at once on the calling thread, not on subscription.
		return rx.Observable.just(Boolean.valueOf(isIssueBookmarked(issueId)));
	}

	public boolean isIssueBookmarked(final String issueId) {
		// Issue bookmarks are looked up by the issue's local download path
		String existingPath = this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ File.separator + "my_issues" + File.separator + issueId;

		// Matches type 1 rows only; for issueId "abc", the bound issue_id is the downloads dir
		// plus my_issues/abc.
		SQLiteDatabase db = this.database.getReadableDatabase();
		Cursor cursor = db.rawQuery("select 1 from bookmarks where type = ? and issue_id = ?", new String[]{
				String.valueOf(1), existingPath});
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	/**
	 * checkAndNotifyFavorite sets the fields before execute. The lookup runs in the background and
	 * the broadcast in onPostExecute on the main thread.
	 */
	class CheckFavoriteTask extends AsyncTask<Void, Void, Boolean> {
		String issueId;
		String verticalId;

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkFavorite(params);
		}

		@Override
		protected void onPostExecute(Boolean isFavorite) {
			notifyResult(isFavorite);
		}

		protected Boolean checkFavorite(Void... params) {
			// A verticalID selects the type 2 lookup. Otherwise issueId is used as the issue name
			// for the path-based type 1 lookup.
			if (this.verticalId != null) {
				return isVerticalBookmarked(this.issueId, this.verticalId);
			}
			return isIssueBookmarked(this.issueId);
		}

		protected void notifyResult(Boolean isFavorite) {
			for (Iterator<Messenger> iterator = clients.iterator(); iterator.hasNext();) {
				Messenger messenger = iterator.next();
				Message message = Message.obtain(null, 5);
				Bundle bundle = new Bundle();
				// A result of false sends an empty Bundle, so receivers take a missing issueID to
				// mean not bookmarked.
				if (isFavorite) {
					if (this.verticalId != null) {
						bundle.putString("verticalID", this.verticalId);
					}
					bundle.putString("issueID", this.issueId);
				}

				message.setData(bundle);
				try {
					messenger.send(message);
				} catch (RemoteException e) {
					iterator.remove();
				}
			}
		}
	}

	void updateIssueAvailability(Bundle bundle) {
		final String issueId = bundle.getString("issueID");
		final boolean isAvailable = bundle.getBoolean("isAvailable");
		// Sends no reply to clients. The update changes rows of every type for the issue and
		// ignores the row count.
		new Thread() {
			@Override
			public void run() {
				SQLiteDatabase db = FavoritesService.this.database.getWritableDatabase();
				String[] whereArgs = new String[]{issueId};
				ContentValues values = new ContentValues();
				values.put("issue_available", isAvailable);
				db.update("bookmarks", values, "issue_id = ?", whereArgs);
			}
		}.start();
	}

	void checkAndNotifyFavorite(Bundle bundle) {
		CheckFavoriteTask task = new CheckFavoriteTask();
		task.issueId = bundle.getString("issueID");
		task.verticalId = bundle.getString("verticalID");
		task.execute();
	}

	/**
	 * A weak reference keeps queued messages from holding a destroyed service in memory; messages
	 * that arrive after it is collected are silently dropped.
	 */
	static class IncomingHandler extends Handler {
		WeakReference<FavoritesService> serviceRef;

		public IncomingHandler(FavoritesService service) {
			this.serviceRef = new WeakReference(service);
		}

		@Override
		public void handleMessage(Message msg) {
			FavoritesService service = this.serviceRef.get();
			if (service != null) {
				// what 1 and 2 add and remove msg.replyTo, 3 to 6 pass the message Bundle to the
				// matching request method, and unknown codes go to the base Handler.
				switch (msg.what) {
				case 1:
					service.clients.add(msg.replyTo);
					break;
				case 2:
					service.clients.remove(msg.replyTo);
					break;
				case 3:
					service.addFavorite(msg.getData());
					break;
				case 4:
					service.removeFavorite(msg.getData());
					break;
				case 5:
					service.checkAndNotifyFavorite(msg.getData());
					break;
				case 6:
					service.updateIssueAvailability(msg.getData());
					break;
				default:
					super.handleMessage(msg);
				}
			}
		}
	}
}
