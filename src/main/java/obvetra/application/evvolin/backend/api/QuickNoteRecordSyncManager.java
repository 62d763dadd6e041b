/*
 * Keeps one quick note cached in shared preferences as a JSON array and keeps that cache in step
 * with the backend QuickNote calls. A single instance is created by init and returned by
 * getInstance. Its context, its preferences and a sync timestamp live in static fields, so every
 * caller and task shares them. getQuickNotesFromServer is the one path that refreshes the cache
 * from the server: it stamps the sync time, then stores or removes the note list. Callers either
 * read the cache and fall back to a worker thread guarded by sSyncLock, or run one of three
 * AsyncTasks. Each task shows a spinner, calls the backend off the UI thread, alerts on failure
 * and hands a SyncResult to a listener.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

public class QuickNoteRecordSyncManager {
	public static final String TAG = "QuicknoteMgr";

	/**
	 * Preference keys. clear() removes all four; the quick-note key alone is rewritten on each
	 * successful fetch and removed by deleteQuickNote.
	 */
	private static final String PREF_KEY_USE_QUICK_NOTE = "use_quick_note";
	private static final String PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN = "quick_note_view_on_main";
	private static final String PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE = "pref_key_first_sync_done_for_quick_note";
	private static final String PREF_KEY_QUICK_NOTE = "quick_note";
	/**
	 * Static, so the context from the one call that actually creates the instance is the one kept.
	 */
	private static Context mCtx;
	private static SharedPreferences mPref;

	private static QuickNoteRecordSyncManager sInstance;
	/**
	 * Zero-length array used as a monitor by getQuickNotesBackground, so two background
	 * fetch-and-read sequences never interleave.
	 */
	public static final Object[] sSyncLock = new Object[0];

	/**
	 * 0 means no successful fetch is known; a positive value is a millisecond time mirrored under
	 * the first-sync key.
	 */
	private static long mFirstSyncDoneTimeStamp;

	/**
	 * The preferences come from BackendApi, not from the given context.
	 */
	private QuickNoteRecordSyncManager(Context context) {
		mCtx = context;
		mPref = BackendApi.getSharedPreferences();
	}

	/**
	 * Only the first call creates the instance; later calls are ignored, whatever context they
	 * pass.
	 */
	public synchronized static void init(Context context) {
		if (sInstance == null) {
			sInstance = new QuickNoteRecordSyncManager(context);
		}
	}

	/**
	 * Also reloads the sync timestamp on every call, so isFirstSyncDone reflects a value stored
	 * before this process started. Logs an error when init has not run yet.
	 */
	public synchronized static QuickNoteRecordSyncManager getInstance() {
		if (sInstance == null) {
			Log.e(TAG, "getInstance() failed!!!");
		}
		mFirstSyncDoneTimeStamp = sInstance.getFirstSyncDoneTimeStamp();
		return sInstance;
	}

	/**
	 * Reads only the in-memory field, which getInstance or getFirstSyncDoneTimeStamp loads from
	 * preferences.
	 */
	public boolean isFirstSyncDone() {
		return mFirstSyncDoneTimeStamp > 0;
	}

	/**
	 * Preferences are read only while the field is 0; the default of 0 keeps isFirstSyncDone false
	 * when nothing is stored.
	 */
	public long getFirstSyncDoneTimeStamp() {
		if (!isFirstSyncDone()) {
			mFirstSyncDoneTimeStamp = mPref.getLong(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE, 0);
		}
		return mFirstSyncDoneTimeStamp;
	}

	/**
	 * Called on every successful fetch, so the stored time is that of the latest success, not only
	 * the first.
	 */
	private void setFirstSyncDoneTimeStamp() {
		mFirstSyncDoneTimeStamp = System.currentTimeMillis();
		mPref.edit().putLong(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE, mFirstSyncDoneTimeStamp).apply();
	}

	public boolean isViewOnMainQuickNote() {
		return mPref.getBoolean(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN, true);
	}

	public void setViewOnMainQuickNote(boolean viewOnBabyMainView) {
		mPref.edit().putBoolean(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN, viewOnBabyMainView).apply();
	}

	public void clear() {
		// Reset in memory too; otherwise isFirstSyncDone would stay true after its preference is
		// removed.
		mFirstSyncDoneTimeStamp = 0;
		mPref.edit().remove(PREF_KEY_QUICK_NOTE_VIEW_ON_MAIN).
				remove(PREF_KEY_USE_QUICK_NOTE).
				remove(PREF_KEY_QUICK_NOTE).
				remove(PREF_KEY_QUICK_NOTE_FIRST_SYNC_DONE).apply();
	}

	/**
	 * Drops only the cached note; the timestamp and the view flag stay.
	 */
	public void deleteQuickNote() {
		mPref.edit().remove(PREF_KEY_QUICK_NOTE).apply();
	}


	private void saveQuickNoteList(QuickNoteResult[] list) {
		Gson gson = new Gson();
		mPref.edit().putString(PREF_KEY_QUICK_NOTE, gson.toJson(list, QuickNoteResult[].class)).apply();
	}

	/**
	 * Only element 0 of the stored array is returned. The result is null when the key is absent,
	 * when the value is empty, or when it parses to an empty array.
	 */
	public QuickNoteResult getQuickNoteFromPref() {
		String str = mPref.getString(PREF_KEY_QUICK_NOTE, null);
		if (!TextUtils.isEmpty(str)) {
			Gson gson = new Gson();

			QuickNoteResult[] list = gson.fromJson(str, QuickNoteResult[].class);
			if (list != null && list.length > 0) {
				return list[0];
			}
		}
		return null;
	}

	/**
	 * @return result whose numSuccess is
	 * <0: Failed,
	 * 0: Success, but nothing to get.
	 * >0: Number of quick note record got.
	 */
	private SyncResult getQuickNotesFromServer() {
		// Starts as a failure (-1) and is only overwritten on success. An empty server list yields
		// 0 and removes any previously cached note from prefs.
		SyncResult result = new SyncResult(-1);
		// A blocking network call, so callers run it on a worker thread or in an AsyncTask's
		// doInBackground.
		BackendResult<QuickNoteResult[]> quickNoteList = QuickNote.getQuickNoteList();
		if (quickNoteList.isOk()) {
			// Stamped before the list is inspected, so an empty but successful reply also counts
			// as a completed sync.
			setFirstSyncDoneTimeStamp();
			QuickNoteResult[] list = quickNoteList.getData();
			if (list == null || list.length == 0) {
				deleteQuickNote();
				result.numSuccess = 0;
			} else {
				Gson gson = new Gson();
				// The whole array is stored, but getQuickNoteFromPref returns only list[0]. For
				// example, three notes from the server give numSuccess 3 while one note is shown.
				mPref.edit().putString(PREF_KEY_QUICK_NOTE, gson.toJson(list, QuickNoteResult[].class)).apply();

				result.numSuccess = list.length;
			}
			return result;
		} else {
			// numSuccess stays -1 here, so isOK fails on both of its tests.
			result.backendError = quickNoteList.getBackendError();
			return result;
		}
	}

	/**
	 * On a cache hit the listener runs at once on the caller's thread, with numSuccess 1.
	 * Otherwise it runs on a new worker thread, so a listener that touches views must post back to
	 * the UI thread.
	 */
	public void getQuickNotesBackground(final OnQuickNoteFinishListener onGetQuickNoteListener) {
		// Use the cached quick note if there is one
		QuickNoteResult quickNote = getQuickNoteFromPref();
		if (quickNote != null) {
			onGetQuickNoteListener.done(new SyncResult(1), quickNote);
		} else {
			// Pull the latest quick note from server in background.
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (sSyncLock) {
						SyncResult result = getQuickNotesFromServer();
						// The note is read back from preferences rather than taken from the
						// result. After an empty reply the listener gets null; after a failure it
						// gets whatever is cached at that moment.
						QuickNoteResult quickNote = getQuickNoteFromPref();
						onGetQuickNoteListener.done(result, quickNote);
					}
				}
			}).start();
		}
	}

	/**
	 * Unlike getQuickNotesBackground, always asks the server and ignores any cached note.
	 */
	public void runGetQuickNote(Activity activity, OnQuickNoteFinishListener onGetQuickNoteListener) {
		GetQuickNoteTask getQuickNoteTask = new GetQuickNoteTask(activity, onGetQuickNoteListener);
		getQuickNoteTask.execute();
	}

	/**
	 * Params with an empty id create a note, and any other id updates that note; see
	 * UploadQuickNoteTask.
	 */
	public void runUploadQuickNote(Activity activity, QuickNoteParams params, OnQuickNoteFinishListener onGetQuickNoteListener) {
		UploadQuickNoteTask getQuickNoteTask = new UploadQuickNoteTask(activity, onGetQuickNoteListener);
		getQuickNoteTask.execute(params);
	}

	public void runDeleteQuickNoteTask(Activity activity, String id, OnSyncFinishListener onSyncFinishListener) {
		DeleteQuickNoteTask deleteQuickNoteTask = new DeleteQuickNoteTask(activity, onSyncFinishListener);
		deleteQuickNoteTask.execute(id);
	}


	/**
	 * numSuccess below 0 means failure, 0 means success with nothing to store, and a positive
	 * value is a count. isOK needs both a non-negative count and no backend error.
	 */
	public static class SyncResult {
		public int numSuccess;
		public BackendError backendError; // null means no error.

		public SyncResult(int numSuccess) {
			this.numSuccess = numSuccess;
		}

		public boolean isOK() {
			if (numSuccess >= 0 && backendError == null) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null whenever no backendError was set, including the failure that
		 * UploadQuickNoteTask reports for null params, where numSuccess is -1.
		 */
		public String getErrorCode() {
			if (backendError != null) {
				return backendError.getCode();
			}
			return null;
		}

		public String getErrorMessage() {
			if (backendError != null) {
				return backendError.getMessage();
			}
			return null;
		}
	}


	public interface OnSyncFinishListener {
		void done(SyncResult result);
	}

	public interface OnQuickNoteFinishListener {
		void done(SyncResult result, QuickNoteResult quickNote);
	}

	public interface OnResultListener {
		void done(boolean result);
	}


	public interface ProgressCallback {
		void onProgressUpdate(int progress);
	}

	/**
	 * This nested class can call the outer private getQuickNotesFromServer. Its manager comes from
	 * getInstance when the task is constructed, so init must have run before.
	 */
	static class GetQuickNoteTask extends AsyncTask<Void, String, SyncResult> {
		private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();
		private Activity activity;
		private ProgressDialog progressDialog;
		private OnQuickNoteFinishListener onGetQuickNoteListener;

		public GetQuickNoteTask(Activity activity,
				OnQuickNoteFinishListener onGetQuickNoteListener) {
			this.activity = activity;
			// Built even if the activity is already gone; onPreExecute then skips showing it.
			this.progressDialog = new ProgressDialog(activity);
			this.onGetQuickNoteListener = onGetQuickNoteListener;
		}

		@Override
		protected void onPreExecute() {
			// With a dead activity no spinner is shown, but doInBackground still runs and updates
			// the cache.
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			progressDialog.setMessage(activity.getString(R.string.loading_quick_note_));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the spinner blocks the screen until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected SyncResult doInBackground(Void... params) {
			return syncManager.getQuickNotesFromServer();
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			// When the activity has died, this returns before the listener is called, so the
			// listener never hears the result.
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				// A failed dismiss is only logged, so the alert and the listener call are still
				// reached.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.w(TAG, Log.getStackTraceString(e));
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// The alert appears only on failure; a success shows nothing.
			if (!result.isOK()) {
				builder.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
				builder.show();
			}

			if (onGetQuickNoteListener != null) {
				// The listener gets the note as it was re-read from the cache, not the fetched
				// array.
				onGetQuickNoteListener.done(result, syncManager.getQuickNoteFromPref());
			}
		}
	}

	/**
	 * Deletes a note on the server by id and drops the local cache only when the server reports
	 * success; after a failure the cached note is kept.
	 */
	static class DeleteQuickNoteTask extends AsyncTask<String, String, SyncResult> {
		private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();
		private Activity activity;
		private ProgressDialog progressDialog;
		private OnSyncFinishListener onSyncFinishListener;

		public DeleteQuickNoteTask(Activity activity,
				OnSyncFinishListener onSyncFinishListener) {
			this.activity = activity;
			this.progressDialog = new ProgressDialog(activity);
			this.onSyncFinishListener = onSyncFinishListener;
		}

		@Override
		protected void onPreExecute() {
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			progressDialog.setMessage(activity.getString(R.string.doing_sync));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected SyncResult doInBackground(String... params) {
			SyncResult result = new SyncResult(-1);
			BackendResult<Void> backendResult = QuickNote.deleteQuickNote(params[0]);
			if (!backendResult.isOk()) {
				result.backendError = backendResult.getBackendError();
				return result;
			} else {
				syncManager.deleteQuickNote();
				// 1 marks the single deleted note.
				result.numSuccess = 1;
				return result;
			}
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.w(TAG, Log.getStackTraceString(e));
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if (!result.isOK()) {
				builder.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
				builder.show();
			}
			if (onSyncFinishListener != null) {
				onSyncFinishListener.done(result);
			}
		}
	}

	/**
	 * Creates or updates a note on the server, then refreshes the cache from the server.
	 */
	static class UploadQuickNoteTask extends AsyncTask<QuickNoteParams, String, SyncResult> {
		private QuickNoteRecordSyncManager syncManager = QuickNoteRecordSyncManager.getInstance();
		private Activity activity;
		private ProgressDialog progressDialog;
		private OnQuickNoteFinishListener onGetQuickNoteListener;

		public UploadQuickNoteTask(Activity activity,
				OnQuickNoteFinishListener onGetQuickNoteListener) {
			this.activity = activity;
			this.progressDialog = new ProgressDialog(activity);
			this.onGetQuickNoteListener = onGetQuickNoteListener;
		}

		@Override
		protected void onPreExecute() {
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			progressDialog.setMessage(activity.getString(R.string.doing_sync));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected SyncResult doInBackground(QuickNoteParams... params) {
			SyncResult result = new SyncResult(-1);
			// A null parameter fails with -1 and no backendError, so isOK is false while
			// getErrorCode returns null.
			if (params[0] == null) {
				return result;
			}
			BackendResult<QuickNoteResult> backendResult;
			// With an empty id, only the content is sent to create a note; otherwise the whole
			// params object is sent as an update.
			if (TextUtils.isEmpty(params[0].get_id())) {
				backendResult = QuickNote.createQuickNote(params[0].getContent());
			} else {
				backendResult = QuickNote.updateQuickNote(params[0]);
			}

			if (!backendResult.isOk()) {
				result.backendError = backendResult.getBackendError();
				return result;
			} else {

				// The returned result is that of the re-fetch, so a failed re-fetch reports
				// failure even though the write succeeded.
				return syncManager.getQuickNotesFromServer();
			}
		}


		@Override
		protected void onPostExecute(SyncResult result) {
			if (!Util.isActivityAlive(this.activity)) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					Log.w(TAG, Log.getStackTraceString(e));
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			if (!result.isOK()) {
				builder.setMessage(activity.getApplicationContext().getString(R.string.quick_note_sync_fail));
				builder.show();
			}

			if (onGetQuickNoteListener != null) {
				// The note handed over is whatever the re-fetch left in the cache.
				onGetQuickNoteListener.done(result, syncManager.getQuickNoteFromPref());
			}
		}
	}
}
