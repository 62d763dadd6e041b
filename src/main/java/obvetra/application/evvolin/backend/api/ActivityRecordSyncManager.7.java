package obvetra.application.evvolin.backend.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.CreateGrowthParams;
import obvetra.application.evvolin.backend.model.Group.GroupingResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.model.GroupingBabySummary;

public class ActivityRecordSyncManager {
    private static Context mCtx;
    /**
     * Result of one background task: numSuccess stays -1 until the work completes, and
     * backendError is set when the server or a precondition fails.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;
        
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        /**
         * Both conditions are needed. A result built with -1 or carrying a BackendError is a
         * failure, and any numSuccess of 0 or more with no error counts as success.
         */
        public boolean isOK() {
            return (numSuccess >= 0 && backendError == null);
        }
        public String getErrorCode() {
            return (backendError != null ? backendError.getCode() : null);
        }
        public String getErrorMessage() {
            return (backendError != null ? backendError.getMessage() : null);
        }
    }

    public interface OnSyncWithDataFinishListener {
        public void done(SyncResult result, Object data);
    }

    public interface OnSyncFinishListener {
        public void done(SyncResult result);
    }

    /**
     * Sends one growth record for a baby day and shows a blocking spinner while it runs.
     */
    static class CreateGrowthTask extends AsyncTask<Integer, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private int currentBabyDay;
        private GrowthData babyGrowthData;
        private OnSyncFinishListener onSyncFinishListener;
        
        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = null;
        }
        
        public CreateGrowthTask(android.app.Activity activity, String currentBabyId, GrowthData babyGrowthData,
        		OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.babyGrowthData = babyGrowthData;
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled by the user and stays up until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Integer... arg0) {
            // execute() must be given the baby day as its first argument.
            currentBabyDay = arg0[0];
            // The result starts at -1 so every early return reports failure. Only a completed
            // request sets it to 1.
            SyncResult result = new SyncResult(-1);
            CreateGrowthParams params = new CreateGrowthParams(currentBabyId, currentBabyDay);

            long birthdayInMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
            boolean isBirthdaySet = BackendUtil.isBirthdaySet();
            Calendar date = Calendar.getInstance();
            // Without a birthday no request is sent. The task fails with a default BackendError.
            if (!isBirthdaySet) {
                result.backendError = new BackendError();
                return result;
            }
            date.setTimeInMillis(birthdayInMillis);
            Locale locale = Locale.getDefault();
            // The record date is the birthday advanced by the given age day, sent as an ISO 8601
            // date string.
            params.setDate(EvvoLinUtils.getDateIso8601StringByAgeDay(date, currentBabyDay));
            params.setLocale(locale.getCountry());
            params.setLang(locale.getLanguage());
            params.setGrowth(this.babyGrowthData);
            BackendResult<String> resultServer = Diary.createGrowth(params);

            if (!resultServer.isOk()) {
            	result.backendError = resultServer.getBackendError();
            	return result;
            }

            result.numSuccess = 1;
            return result;
        }

        @Override
        protected void onProgressUpdate(String... message) {
            progressDialog.setMessage(message[0]);
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is no longer alive, nothing is shown and the listener is not called
            // either.
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            // A failure to dismiss is only logged, so the result still reaches the dialog and the
            // listener.
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The alert is shown only on failure, but the listener below is called on both success
            // and failure.
            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
            	onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Fetches group comparison data and the baby's own weight chart and summary, then hands one
     * GroupingBabySummary to the listener.
     */
    public static class GroupingTask extends AsyncTask<Integer, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId;
        private int currentBabyDay;
        private OnGroupingFinishListener onSyncFinishListener;
        private GroupingBabySummary mGroupingBabySummary;
        
        public GroupingTask(android.app.Activity activity, String currentBabyId) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = null;
        }
        
        public GroupingTask(android.app.Activity activity, String currentBabyId,
        		OnGroupingFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.currentBabyId = currentBabyId;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Integer... arg0) {
            // execute() must be given the baby day as its first argument. It is decremented below
            // before use.
            currentBabyDay = arg0[0];
            SyncResult result = new SyncResult(-1);

            ActivityRecordSyncManager activityRecordSyncManager = getInstance();
            
            publishProgress(activity.getString(R.string.growth_report_sync_group));

            // Get total activity count
            BackendResult<Long> totalActivity = Activity.getActivityCount();
            long totalActivityCount = 0;
            // A failed count is not fatal; the total stays 0 and grouping continues.
            if (totalActivity.isOk()) {
            	totalActivityCount = totalActivity.getData();
            }
            
            // Get group data; the summary ends on the day before the current baby day
            currentBabyDay--;
            int from = 1;
            int to = Math.min(currentBabyDay + 15, 1000);
            int summary_duration = 7;
            int start = Math.max(1, currentBabyDay - summary_duration + 1);
            int end = currentBabyDay;

            BackendResult<GroupingResult> result_group = Group.getGroupingData(currentBabyId, from, to, 
            		start, end);
            
            // A grouping failure aborts before any baby data is fetched, and the listener receives
            // only the error code.
            if(!result_group.isOk()){
            	result.backendError = result_group.getBackendError();
            	return result;
            }
            if(result_group.getData() != null){            	
            	mGroupingBabySummary = new GroupingBabySummary();
            	
            	mGroupingBabySummary.setSummaryBaseDay(end);
            	// This stores end - start, one less than the number of days covered. For 23..29
            	// that is 6 for a 7-day span.
            	mGroupingBabySummary.setSummaryDuration(end-start);
				GroupingResult.Info groupInfo = result_group.getData().getInfo();
            	if(groupInfo != null){	
	            	mGroupingBabySummary.setGroupTitle(groupInfo.title);
	            	mGroupingBabySummary.setGender(groupInfo.gender);
            	}
            	GroupingResult.Chart[] groupChartList= result_group.getData().getChart();
            	if(groupChartList != null){	
            		HashMap<Integer, Float> groupingChart= new HashMap<Integer, Float>();
            		for(GroupingResult.Chart chart: groupChartList){
            			groupingChart.put(chart.day, chart.weight);
            		}
                	mGroupingBabySummary.setGroupingChart(groupingChart);
            	}
            	if(result_group.getData().getSummary() != null){
            		Summary groupSum = result_group.getData().getSummary();
            		Summary sum_month = new Summary(groupSum);
            		// Breast Feeding
                    sum_month.breast_feeding_apm = UnitUtils.convertVolumeUnitValue(groupSum.breast_feeding_apm, "ml");
                    		// Dried Formula Milk
                            sum_month.dried_milk = UnitUtils.convertVolumeUnitValue(groupSum.dried_milk, "ml");
                    		// Pumped Breast Milk
                            sum_month.pumped_milk = UnitUtils.convertVolumeUnitValue(groupSum.pumped_milk, "ml");
                    		// Weaning Food
                    			sum_month.weaning = UnitUtils.convertWeaningUnitValue(groupSum.weaning, "ml");
                	mGroupingBabySummary.setGroupingSummary(sum_month);
            	}
            	mGroupingBabySummary.setEvvoLinTotalActivities(totalActivityCount);
            }

            publishProgress(activity.getString(R.string.growth_report_sync_baby));
            // baby summary tab
            BabyListManager.getInstance().refresh(false);
            // These chart values are converted with convertWeightValue before they go into the
            // map.
            HashMap<Integer, GrowthChartDataResult> mapGrowthResult = activityRecordSyncManager.getChartData(currentBabyId, "weight");
            if (mapGrowthResult != null) {
            	HashMap<Integer, Float> growthChart= new HashMap<Integer, Float>();
            	for(Integer key : mapGrowthResult.keySet()){
            		GrowthChartDataResult mapItem = mapGrowthResult.get(key);
            		float converted_weight = UnitUtils.convertWeightValue(mapItem.getValue(), mapItem.getUnit());
            		growthChart.put(key, converted_weight);
            	}
            	BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(currentBabyId);
            	if (listItem != null && listItem.isBirthWeightSet()) {
	            	// This is put after the loop so a stored birth weight always overrides any
	            	// day-1 value from the server chart.
	            	float birth_wt = UnitUtils.convertWeightValue(listItem.getBirthWeight(), listItem.getBirthWeightUnit());
            		growthChart.put(1, birth_wt);
            	}
            	mGroupingBabySummary.setBabyChart(growthChart);
            }

            // The baby summary also ends on the decremented day and uses a 7-day span, matching
            // summary_duration.
            Summary summary_data = activityRecordSyncManager.getSummary(currentBabyId, end, 7);
            if (summary_data == null) {
                result.backendError = new BackendError();
                return result;
            }

            mGroupingBabySummary.setBabySummary(summary_data);
			
			BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(currentBabyId);
			// If no birth weight is stored yet, the day-1 chart value is adopted as the birth
			// weight and tagged with the system weight unit.
			if (!listItem.isBirthWeightSet()) {
				HashMap<Integer, Float> growthChart = mGroupingBabySummary.getBabyChart();
				if (growthChart != null && growthChart.get(1) != null) {
						listItem.setBirthWeight(growthChart.get(1), UnitUtils.getSystemWeightUnit(mCtx));
				
						BabyProfile bProfile = listItem.getBabyProfileResult().toBabyProfile();
						bProfile.setGrowthDataWeight(growthChart.get(1), UnitUtils.getSystemWeightUnit(mCtx));

						// A failed profile update is ignored. The list item already holds the new
						// birth weight locally, and the list is refreshed only on success.
						if (Baby.updateBabyProfile(bProfile).isOk()) 
							BabyListManager.getInstance().refresh(false);
				}
			}
			
            result.numSuccess = 1;
            return result;
        }
        

        @Override
        protected void onProgressUpdate(String... message) {
            progressDialog.setMessage(message[0]);
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            // If the activity is no longer alive, the listener gets neither onError nor onSuccess.
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            
            if (!result.isOK()) {
                if (onSyncFinishListener != null) {
                	onSyncFinishListener.onError(result.getErrorCode());
                }
            } else {
            	// Group data finished
            	if (onSyncFinishListener != null) {
                	onSyncFinishListener.onSuccess(currentBabyId, mGroupingBabySummary);
                }
            }
        }
        
		public interface OnGroupingFinishListener {
			void onError(String errorMsg);
			void onSuccess(String babyId, GroupingBabySummary summary);
		}
    }

    /**
     * Loads growth chart maps keyed by day for one chart type and passes the list of maps to the
     * listener.
     */
    class GrowthChartDataTask extends AsyncTask<Void, Void, Boolean> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String babyId;
        private int chartType;
        ArrayList<HashMap<Integer, GrowthChartDataResult>> mMapList;
		private OnSyncWithDataFinishListener mOnSyncWithDataFinishListener;
        
        public GrowthChartDataTask(android.app.Activity activity, String babyId, int chartType, OnSyncWithDataFinishListener onSyncWithDataFinishListener) {
            this.activity = activity;
            this.babyId = babyId;
            this.chartType = chartType;
			this.mOnSyncWithDataFinishListener = onSyncWithDataFinishListener;
			mMapList = new ArrayList<HashMap<Integer,GrowthChartDataResult>>();
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.loading___));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String type = null;
            HashMap<Integer, GrowthChartDataResult> growthDataMap = null;
            // chart types: 0 height, 1 weight, 2 head, 3 height and weight together
            if (chartType == 0) {
                type = "height";
            } else if (chartType == 1) {
                type = "weight";
            } else if (chartType == 2) {
                type = "head";
            } else if (chartType == 3) {
                type = null;
            } else {
                Log.e("ActivitySyncMgr", "Unknown growth data type");
                return false;
            }
            if(chartType == 3){
            	 HashMap<Integer, GrowthChartDataResult> mergedGrowthData = new HashMap<Integer, GrowthChartDataResult>();
            	 HashMap<Integer, GrowthChartDataResult> mapGrowthResult_Height = getChartData(babyId, "height");
            	 HashMap<Integer, GrowthChartDataResult> mapGrowthResult_Weight = getChartData(babyId, "weight");
            	 // weight entries replace height entries of the same day
            	 TreeMap<Integer, GrowthChartDataResult> sortedTreeMap_height = new TreeMap<Integer, GrowthChartDataResult>(mapGrowthResult_Height);
            	 for (Integer wt_key: sortedTreeMap_height.keySet()){
            		 mergedGrowthData.put(wt_key, mapGrowthResult_Height.get(wt_key));
            	 }
                
                 TreeMap<Integer, GrowthChartDataResult> sortedTreeMap_weight = new TreeMap<Integer, GrowthChartDataResult>(mapGrowthResult_Weight);
            	 for (Integer post_key: sortedTreeMap_weight.keySet()){
            		 mergedGrowthData.put(post_key, mapGrowthResult_Weight.get(post_key));
            	 }
            	 
            	 growthDataMap = mergedGrowthData;
            	 // List order is fixed: merged, then height, then weight. Listeners and the size
            	 // check in onPostExecute rely on position, so chartType 3 must add exactly three
            	 // maps.
            	 mMapList.add(mergedGrowthData);
            	 mMapList.add(mapGrowthResult_Height);
            	 mMapList.add(mapGrowthResult_Weight);
            	 
            } else{
            	growthDataMap = getChartData(babyId, type);
				mMapList.add(growthDataMap);
            }
			
			Log.d("ActivitySyncMgr", "type=" + type + ", mGrowthDataMap size = "
					+ growthDataMap.size());
			
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            if (!Util.isActivityAlive(activity)) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            } 

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

			// The failure dialog does not end this method. The birth-weight update and the
			// listener below still run with whatever mMapList holds.
			if (!(success) || ((chartType == 3) && (mMapList.size() < 3))
					|| (mMapList.size() <= 0)) {
                builder.setMessage(Util.getStringFailedToSync(activity, ""));
                builder.show();
            }
			
		
            if (chartType == 1) {
                // Get BIRTH weight data to update the birth weight
				GrowthChartDataResult growthDataItem = mMapList.get(0).get(1);
				if (growthDataItem != null) {
					BabyListItem listItem = BabyListManager.getInstance().getBabyListItem(babyId);
					if (listItem != null)
						listItem.setBirthWeight(growthDataItem.getValue(),
								growthDataItem.getUnit());
                }
            }

            if (mOnSyncWithDataFinishListener != null) {
                // Success maps to 0 and failure to -1, so SyncResult.isOK() follows the
                // doInBackground result.
                mOnSyncWithDataFinishListener.done(new SyncResult(success ? 0 : -1), mMapList);
            }
        }
    }

	static class SendFeedbackTask extends AsyncTask<Void, String, SyncResult> {
        private android.app.Activity activity;
        private ProgressDialog progressDialog;
        private String userId;
        private String type;
        private int opinion;
        private String etc;
		private OnSyncFinishListener onSyncFinishListener;
        
        public SendFeedbackTask(android.app.Activity activity, String userId,
        		String type, int opinion, String etc,
        		OnSyncFinishListener onSyncFinishListener) {
            this.activity = activity;
            this.userId = userId;
            this.type = type;
            this.opinion = opinion;
            this.etc = etc;
            progressDialog = new ProgressDialog(activity);
            this.onSyncFinishListener = onSyncFinishListener;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Void... params) {
        	SyncResult result = new SyncResult(-1);
            BackendResult resultServer = Feedback.sendFeedback(
            		userId, type, opinion, etc);
            if (!resultServer.isOk()) {
                result.backendError = resultServer.getBackendError();
            }
            // numSuccess is set to 1 even when the send failed. isOK() still reports failure
            // because backendError is set above.
            result.numSuccess = 1;
            return result;
        }
        
        @Override
        protected void onPostExecute(SyncResult result) {
            if (!Util.isActivityAlive(activity)) {
            	return;
            }
            if (progressDialog != null && progressDialog.isShowing() == true) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(ex));
                }
            }
            
            // A feedback failure is shown as a short toast rather than an alert dialog. The
            // listener is called in both cases.
            if (!result.isOK()) {

				Util.showToast(activity, activity.getString(R.string.fail_send),
						Toast.LENGTH_SHORT);
			}

			if (onSyncFinishListener != null) {
				onSyncFinishListener.done(result);
			}
		}
	}

}
