/*
 * Keeps the process-wide list of baby profiles and the id of the selected baby, and mirrors both
 * in shared preferences so they survive restarts. The single instance made by init loads both from
 * the store. refresh fetches the list from the backend, wraps each profile in a BabyListItem,
 * sorts the items by birthday or due date, repairs the selection, downloads each first profile
 * image and writes the list back as JSON. Lookups by an unknown id fall back to the first baby. A
 * static listener list is told when the list or the selected baby changes.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * This class manage baby list and selected current baby informations
 */
public class BabyListManager {
    public static final String TAG = "BabyListManager";

    /**
     * Set once by init; until then getInstance returns null.
     */
    private static BabyListManager sInstance = null;

    /**
     * Static, so it is shared with whatever instance init creates; it is assigned only in the
     * constructor.
     */
    private static Context mCtx = null;
    /**
     * Taken from BackendApi, so BackendApi must be ready before init runs; the cached list is read
     * from it and the current id is written to it.
     */
    private static SharedPreferences mPref = null;

    public static final String PREF_KEY_CURRENT_BABY_ID = "pref_key_current_baby_id";
    /**
     * Stores the list as a Gson JSON array of BabyListItem.
     */
    public static final String PREF_KEY_BABY_LIST_ITEMS = "pref_key_baby_list_items";

    /**
     * setBabyListItems turns a null input into an empty list, but updateFromCache sets this back
     * to null when the store holds no list.
     */
    private ArrayList<BabyListItem> mBabyListItems = null;
    /**
     * Id of the selected baby, kept in step with PREF_KEY_CURRENT_BABY_ID.
     */
    private String mCurrentBabyId = null;



    /**
     * Reads the store at once, so the list and selection are usable right after init without a
     * network call.
     */
    private BabyListManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();

        // load current data from store
        updateFromCache();
    }

    /**
     * Only the first call builds the instance; a context passed to a later call is ignored.
     */
    public static synchronized void init(Context ctx) {
        if (sInstance == null) {
            sInstance = new BabyListManager(ctx);
        }
    }

    /**
     * init must have run first; otherwise this only logs and returns null.
     */
    public static synchronized BabyListManager getInstance() {
        if (sInstance == null) {
            Log.e(TAG, "getInstance() failed!!!");
        }

        return sInstance;
    }

    /**
     * Starts a new thread on each call. done runs on that thread, not the main thread, and it runs
     * whether the fetch succeeded or failed.
     */
    public void refreshInBackground(final Callback callback) {
        Thread refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
                callback.done();
            }
        });
        refreshThread.start();
    }

    /**
     * create new babylist and set to mBabyListItems
     * and fetch images
     *
     * NOTE: 이 메소드는 백그라운드에서 호출하여야 한다!!
     * 위에 refreshInBackground() 메소드를 이용하여 백그라운드에서
     * 이 메소드를 호출해 줄 것
     */
    public BackendResult<BabyProfileResult[]> refresh() {
        return refresh(true);
    }

    /**
     * Does the network fetch on the calling thread. On success it replaces the list, downloads
     * images and, when isNtfListeners is true, calls onChangedBabyList on that same thread. On
     * failure the cached list is left as it is, and the failed result is returned for the caller
     * to inspect.
     */
    public BackendResult<BabyProfileResult[]> refresh(boolean isNtfListeners) {
        BackendResult<BabyProfileResult[]> rep = User.getBabyList();
        if (rep.isOk()) {
            BabyProfileResult[] babyProfileArr = rep.getData();
            // An empty array becomes a null item list, which setBabyListItems turns into an empty
            // list that is then stored.
            ArrayList<BabyProfileResult> babyProfileList = new ArrayList<>(Arrays.asList(babyProfileArr));
            ArrayList<BabyListItem> babyListItems = getBabyListItemsFromBabyProfileResultList(babyProfileList);
            setBabyListItemsAndDownloadImage(babyListItems);
            if (isNtfListeners)
                notifyChangeListener();
        } else {
            // error
            Log.e(TAG, "baby list refresh error: " + rep.getBackendError().getMessage());
        }

        return rep;
    }

    /**
     * Replaces the in-memory selection and list with the stored ones. onChangedBabyList fires only
     * when the JSON of the old and new lists differs; reloading the selected id fires nothing.
     */
    public void updateFromCache() {
        ArrayList<BabyListItem> oldBabyListItems = mBabyListItems;

        // get current baby
        mCurrentBabyId = BackendApi.getStringFromStore(PREF_KEY_CURRENT_BABY_ID);

        // get babyListItem from store
        String babyListItemString = mPref.getString(PREF_KEY_BABY_LIST_ITEMS, null);
        // When no list is stored, the list becomes null, not empty.
        if (babyListItemString == null)
            mBabyListItems = null;
        else
            mBabyListItems = new Gson().fromJson(
                    babyListItemString,
                    new TypeToken<List<BabyListItem>>() {
                    }.getType()
            );

        // check changes
        Gson gson = new Gson();
        // Comparing the serialized forms compares contents. Gson writes a null list as null, so
        // two absent lists count as equal, while an absent list against an empty one ([]) counts
        // as a change.
        String oldString = gson.toJson(oldBabyListItems, new TypeToken<List<BabyListItem>>() {}.getType());
        String newString = gson.toJson(mBabyListItems, new TypeToken<List<BabyListItem>>() {}.getType());

        if (!oldString.equals(newString))
            notifyChangeListener();
    }

    /**
     * Passes the profile to each item in turn; does nothing before a list exists.
     */
    public void updateRelationCache(Context ctx, UserProfile userProfile) {
        if (mBabyListItems == null)
            return;

        for (BabyListItem item: mBabyListItems) {
            item.updateRelationCache(ctx, userProfile);
        }
    }


    /**
     * Returns null when no baby is selected, because getBabyListItem rejects a null id; an unknown
     * id yields the first item.
     */
    public BabyListItem getCurrentBabyListItem() {
        return getBabyListItem(mCurrentBabyId);
    }
    public BabyListItem getBabyListItem(String babyId) {
        return getBabyListItem(babyId, true);
    }

    /**
     * Scans the whole list, and the last item with a matching id wins. When nothing matches, the
     * flag decides: with it set, the first item is returned and a warning with a stack trace is
     * logged; without it, null is returned. Example: for ids [a, b] and babyId c, the result is a
     * with the flag and null without. A null or empty list, or a null id, gives null.
     */
    public BabyListItem getBabyListItem(String babyId, boolean isUseFirstIfCannotFound) {
        BabyListItem ret = null;
        boolean isFound = false;

        if (mBabyListItems == null || mBabyListItems.size() <= 0 || babyId == null)
            return null;

        for (BabyListItem item: mBabyListItems) {
            if (isUseFirstIfCannotFound && ret == null) {
                // 찾지 못했을 때를 대비해서 일단 첫번째 요소를 담아놓는다
                ret = item;
            }

            if (babyId.equals(item.getBabyId())) {
                ret = item;
                isFound = true;
            }
        }

        if (!isFound && isUseFirstIfCannotFound) {
            Log.w(TAG, Log.getStackTraceString(new Exception("Baby Not Found! Try to select other baby!")));
        }

        return ret;
    }

    public String getCurrentBabyId() {
        return mCurrentBabyId;
    }
    /**
     * Updates memory and the store, with the write applied asynchronously, and then calls
     * onChangedCurrentBaby on every listener, even when the id has not changed. A null id removes
     * the stored key.
     */
    public void setCurrentBabyId(String id) {
        mCurrentBabyId = id;
        mPref.edit().putString(PREF_KEY_CURRENT_BABY_ID, id).apply();

        notifyCurrentBabyListener();
    }

    /**
     * Uses the fallback lookup, so an unknown id is answered from the first baby; an empty list or
     * a null id gives false.
     */
    public boolean isNeedCheckRecent(String babyId) {
        BabyListItem item = getBabyListItem(babyId);
        if (item != null)
            return item.isMultiRelation();
        else
            return false;
    }

    /**
     * Returns the live list, not a copy, so callers see later sorting and clearing.
     */
    public ArrayList<BabyListItem> getBabyListItems() {
        return mBabyListItems;
    }
    /**
     * Adopts items as the list without copying it, sorts it oldest first, and if the selected id
     * is missing, selects the first item after sorting. Returns the item count. A null input
     * leaves an empty list, returns 0 and keeps the current id.
     */
    public int setBabyListItems(ArrayList<BabyListItem> items) {
        // The old list is emptied in place, so anyone still holding it from getBabyListItems sees
        // it become empty.
        if (mBabyListItems != null) {
            mBabyListItems.clear();
        }

        boolean isCurrentBabyFounded=false;
        String firstBabyId = null;

        mBabyListItems = items;
        int length = 0;
        if (items != null) {
            length = items.size();
            if (length > 0) {
                // 일단 날짜순으로 정렬해놓는다
                Collections.sort(mBabyListItems, new Comparator<BabyListItem>() {
                    // Sorts by birthday, or by due date when there is no birthday, each parsed as
                    // a decimal number. Items without a profile or a parsable date sort after
                    // those that have one. Example: birthdays 200 and 100 put the 100 item first,
                    // and an item with only a due date of 150 falls between them.
                    @Override
                    public int compare(BabyListItem lhs, BabyListItem rhs) {

                        BabyProfileResult data1 = lhs.getBabyProfileResult();
                        BabyProfileResult data2 = rhs.getBabyProfileResult();
                        if (data1 == null || data2 == null)
                        {
                            Log.e(TAG, "data error (null)");
                            // Two nulls compare as equal; a lone null on the left returns 1, so it
                            // moves toward the end.
                            return data1 == data2 ? 0 : (data1 == null ? 1 : -1);
                        }
                        String date1 = null, date2 = null;

                        if (data1.getBirthday() != null)
                            date1 = data1.getBirthday();
                        else if (data1.getDue_date() != null)
                            date1 = data1.getDue_date();

                        if (data2.getBirthday() != null)
                            date2 = data2.getBirthday();
                        else if (data2.getDue_date() != null)
                            date2 = data2.getDue_date();

                        Long dateNum1 = null, dateNum2 = null;
                        Log.d(TAG, "date1=" + date1 + ", date2=" + date2);
                        try {
                            // A missing date also lands in the catch, because parseLong throws
                            // NumberFormatException for null.
                            dateNum1 = Long.parseLong(date1);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error while converting date string to long value!");
                        }
                        try {
                            dateNum2 = Long.parseLong(date2);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Error while converting date string to long value!");
                        }
                        Log.d(TAG, "dateNum1=" + dateNum1 + ", dateNum2=" + dateNum2);
                        if (dateNum1 == null || dateNum2 == null)
                            return dateNum1 == dateNum2 ? 0 : (dateNum1 == null ? 1 : -1);

                        // Compares the values directly rather than subtracting them, so large
                        // longs cannot overflow the int result.
                        if (dateNum1 < dateNum2)
                            return -1;
                        else if (dateNum1 > dateNum2)
                            return 1;
                        else
                            return 0;
                    }
                });
            }

            // Records the first id after sorting and checks whether the selected id is still
            // present.
            for (BabyListItem item: mBabyListItems) {
                if (firstBabyId == null) {
                    firstBabyId = item.getBabyId();
                }

                // With no selection only the first id is needed, so the scan stops after one item.
                if (mCurrentBabyId == null)
                    break;

                // check if current baby

                if (mCurrentBabyId.equals(item.getBabyId())) {
                    isCurrentBabyFounded = true;
                }
            }

            // setCurrentBabyId persists the id and fires onChangedCurrentBaby. With an empty list
            // firstBabyId is null, so the selection is cleared.
            if (mCurrentBabyId == null || !isCurrentBabyFounded) {
                setCurrentBabyId(firstBabyId);
            }
        } else {
            // A null input gives an empty list, so isExistBabies reports false and lookups return
            // null.
            mBabyListItems = new ArrayList<>();
        }


        return length;
    }

    /**
     * Replaces the stored copy with the current in-memory list; it runs at the end of every
     * setBabyListItemsAndDownloadImage call.
     */
    private void putBabyListItemsToStore() {
        String babyListItemString = new Gson().toJson(
                mBabyListItems,
                new TypeToken<List<BabyListItem>>(){}.getType()
        );
        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_BABY_LIST_ITEMS, babyListItemString).apply();
    }
    /**
     * Removes only the stored list; memory keeps its list until clear or updateFromCache runs.
     */
    public static void clearBabyListItemToStore() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_BABY_LIST_ITEMS).apply();
    }
    /**
     * Removes only the stored selection; mCurrentBabyId in memory is unaffected.
     */
    public static void clearCurrentBabyListItemToStore() {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_CURRENT_BABY_ID).apply();
    }

    /**
     * Resets memory only and notifies no listener; the stored list and selection remain, so
     * updateFromCache would bring them back.
     */
    public void clear() {
        mCurrentBabyId = null;
        if (mBabyListItems != null)
            mBabyListItems.clear();
    }


    /**
     * Locks this instance, as downloadImage does. A non-empty list triggers image downloads, which
     * block on the network and then persist the list, so the thread must not be the main thread.
     * An empty or null list is persisted at once.
     */
    public synchronized void setBabyListItemsAndDownloadImage(ArrayList<BabyListItem> babyList) {
        if (setBabyListItems(babyList) > 0)
            downloadImage();
        else
            putBabyListItemsToStore();
    }

    /**
     * Wraps each profile, passed through copyObject, in a new item; null or empty input gives null
     * rather than an empty list.
     */
    public ArrayList<BabyListItem> getBabyListItemsFromBabyProfileList(
            ArrayList<BabyProfileResult> babyListItemResults) {
        ArrayList<BabyListItem> babyListItems;
        if (babyListItemResults == null ||
                babyListItemResults.size() <= 0) {
            babyListItems = null;
        }
        else {
            babyListItems = new ArrayList<>();
            for (BabyProfileResult item : babyListItemResults) {
                babyListItems.add(new BabyListItem(item.copyObject()));
            }
        }

        return babyListItems;
    }
    /**
     * The conversion refresh uses: each profile goes through copyObject before wrapping, and null
     * or empty input yields null.
     */
    public ArrayList<BabyListItem> getBabyListItemsFromBabyProfileResultList(
            ArrayList<BabyProfileResult> babyListItemResults) {
        ArrayList<BabyListItem> babyListItems;
        if (babyListItemResults == null ||
                babyListItemResults.size() <= 0) {
            babyListItems = null;
        }
        else {
            babyListItems = new ArrayList<>();
            for (BabyProfileResult item: babyListItemResults) {
                babyListItems.add(new BabyListItem(item.copyObject()));
            }
        }

        return babyListItems;
    }
    /**
     * 백그라운드로 접속하는 함수이므로 메인스레드에서 접속시 오류남!!!
     */
    public synchronized void downloadImage() {
        // Fetches only the first image of each profile, at the small size. Items without images
        // are skipped, and a failed download leaves that item's icon unset by this pass. The list
        // is persisted afterwards even if some downloads failed.
        if (mBabyListItems == null)
            return;

        // The directory is emptied before any download, so a baby whose download fails below has
        // no file afterwards, and isImageDownloaded then reports false.
        Util.deleteAllFiles(
                new File(ImageApi.getBabyImageDownloadDirectoryPath()),
                false
        );


        for (BabyListItem item: mBabyListItems) {
            // get image id of item
            Image[] images = item.getBabyProfileResult().getImages();

            if (images == null || images.length <= 0)
                continue;

            BackendResult<File> download = ImageApi.downloadBabyProfileImage(
                    images[0].get_id(),
                    Image.SIZE_TYPE_SMALL
            );
            if (download.isOk()) {
                item.setDownloadedImageForIcon(download.getData());
                Log.v(TAG, "set downloadImage: " + download.getData().getAbsolutePath());
            } else {
                Log.e(TAG, "download error for profile image");
            }
        }

        // store to store
        putBabyListItemsToStore();
    }
    /**
     * True when every item that has a profile with at least one image has the file for that first
     * image in the download directory. Items without a profile or images are ignored, so an empty
     * list gives true and a null list false. The check stops at the first missing file.
     */
    public boolean isImageDownloaded() {
        if (mBabyListItems == null)
            return false;

        boolean isImageAllDownloaded = true;
        for (BabyListItem item: mBabyListItems) {
            BabyProfileResult babyProfileResult = item.getBabyProfileResult();
            if (babyProfileResult == null)
                continue;

            Image[] images = babyProfileResult.getImages();
            if (images == null || images.length <= 0) {
                continue;
            } else {
                String profileImageId = images[0].get_id();
                String relativeFilePath = ImageApi.getBabyImageDownloadDirectoryPath();

                String imageFileName = ImageApi.getImageFileName(profileImageId);
                File downloadedImage = new File(relativeFilePath, imageFileName);
                if (!downloadedImage.exists()) {
                    isImageAllDownloaded = false;
                    break;
                }
            }

        }
        return isImageAllDownloaded;
    }


    /**
     * False before any list is loaded and after a refresh that returned no babies.
     */
    public boolean isExistBabies() {
        return mBabyListItems != null && mBabyListItems.size() > 0;
    }





    /**
     * 리스너 관련 정보들
     */
    public interface Callback {
        /**
         * Called on the refresh thread after refresh returns, whether it succeeded or not.
         */
        void done();
    }


    /**
     * This is static, so every instance shares the same listeners. Access is guarded by
     * synchronizing on the list.
     */
    private static ArrayList<onChangedBabyListListener> mListeners = new ArrayList<>();

    /**
     * A listener already in the list is not added again, so it gets each notification once.
     */
    public void registChangeListener(onChangedBabyListListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }
    public void unregistChangeListener(onChangedBabyListListener listener) {
        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }
    /**
     * Calls onChangedBabyList on the caller's thread, which is the refresh thread when refresh
     * triggers it. The copy taken under the lock lets a listener register or unregister during its
     * callback without disturbing the loop.
     */
    public void notifyChangeListener() {
        if (mListeners == null || mListeners.size() <= 0)
            return;

        ArrayList<onChangedBabyListListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (onChangedBabyListListener listener: listeners) {
            listener.onChangedBabyList();
        }
    }
    /**
     * Same pattern for onChangedCurrentBaby, which every setCurrentBabyId call fires.
     */
    public void notifyCurrentBabyListener() {
        if (mListeners == null || mListeners.size() <= 0)
            return;

        ArrayList<onChangedBabyListListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (onChangedBabyListListener listener: listeners) {
            listener.onChangedCurrentBaby();
        }
    }
    /**
     * During a refresh that changes the selection, onChangedCurrentBaby fires from
     * setBabyListItems before onChangedBabyList fires from refresh.
     */
    public interface onChangedBabyListListener {
        void onChangedBabyList();
        void onChangedCurrentBaby();
    }

}
