/*
 * Provides a test screen that fetches a diary record by id and switches a record's share scope to
 * family. onButtonClick reads the id field and, depending on the clicked view, starts one of two
 * AsyncTasks or hides the ten result image views. Each task clears the images and writes a
 * progress text on the UI thread, calls the Diary backend on a worker thread, and puts the
 * resulting text into tvResult. The fetch task also downloads the record's small images one by one
 * and hands each file back to the UI thread for display. onCreate calls connectSsl before any
 * button can start a task.
 */
package obvetra.application.evvolin.backend.test;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.ClearableEditText;

public class DiaryRecordAdminActivity extends AppCompatActivity {

    public static final String TAG = "DiaryRecordTest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_record_admin);
        BackendApi.connectSsl();
    }

    /**
     * Request code sent with the album pick, so the returned result can be matched to this
     * request.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;
    private String photoPath;

    /**
     * Opens the system picker over external images; the chosen image comes back through
     * onActivityResult tagged with REQUEST_IMAGE_ALBUM.
     */
    void getPhoto(){
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }

    public void onButtonClick(View v) throws Throwable {
        // Read before the switch because both backend cases need it; the reset case ignores it.
        String diaryId = ((ClearableEditText)findViewById(R.id.etDiaryId)).getText().toString();
        // Ten view ids in display order; the i-th downloaded image goes into the view at index i.
        int[] imageResourceIds = new int[] {R.id.ivResultPicture0, R.id.ivResultPicture1, R.id.ivResultPicture2, R.id.ivResultPicture3,
                R.id.ivResultPicture4, R.id.ivResultPicture5, R.id.ivResultPicture6, R.id.ivResultPicture7,
                R.id.ivResultPicture8, R.id.ivResultPicture9
        };

        switch(v.getId()) {
            case R.id.btGetDairy:
                // An empty id shows a toast and returns without starting a task or hiding images.
                if (diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    return;
                }
                // Hides the old images before the new fetch, so pictures from a previous diary do
                // not stay on screen.
                for (int i=0; i<10; i++) {
                    ((ImageView)findViewById(imageResourceIds[i])).setVisibility(View.GONE);
                }
                // AsyncTask.execute must be called on the UI thread, and each task instance can
                // run only once, so every click creates a new task.
                new GetDiaryRecordTask().execute(new String[]{diaryId});
                break;

            case R.id.btResetImage:
                // Also reached from each task's onPreExecute through performClick.
                for (int i=0; i<10; i++) {
                    ((ImageView)findViewById(imageResourceIds[i])).setVisibility(View.GONE);
                }
                break;

            case R.id.btChangeScopeToFamily:
                if (diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    return;
                }
                new ChangeDiaryScopeToFamilyTask().execute(new String[]{diaryId});
                break;
        }
    }

    /**
     * Runs the fetch off the UI thread; the String result is the record's toString on success or
     * the backend error message otherwise.
     */
    class GetDiaryRecordTask extends AsyncTask<String, Void, String> {
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            ((TextView)findViewById(R.id.tvResult)).setText("일기 가져오기 실행중");
            // performClick goes through onButtonClick's reset case and hides all ten image views
            // on the UI thread before the download starts.
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... params) {
            BackendResult<DiaryRecordResult> diaryRecordResult = Diary.getDiaryRecordById(params[0]);

            //download the diary's images and show them
            if (diaryRecordResult.isOk())
            {
                DiaryRecordResult diaryRecord = diaryRecordResult.getData();
                Image[] images = diaryRecord.getImages();
                // A record with null or empty images skips the downloads and only shows its text.
                if (images != null && images.length > 0) {

                    int[] imageResourceIds = new int[]{
                            R.id.ivResultPicture0, R.id.ivResultPicture1, R.id.ivResultPicture2, R.id.ivResultPicture3,
                            R.id.ivResultPicture4, R.id.ivResultPicture5, R.id.ivResultPicture6, R.id.ivResultPicture7,
                            R.id.ivResultPicture8, R.id.ivResultPicture9
                    };

                    // Stops at ten images: with 13 images, only indexes 0 to 9 are fetched and the
                    // rest are ignored.
                    for (int i = 0; i < images.length && i < imageResourceIds.length; i++) {
                        // Downloads run one after another on this worker thread, each blocking
                        // until it finishes.
                        BackendResult<File> imageResult = ImageApi.downloadImage(images[i].get_id(), Image.SIZE_TYPE_SMALL);
                        if (!imageResult.isOk()) {
                            Log.e(TAG, "image download error!");
                            // The first failed download stops the loop; images already shown stay
                            // visible and the text result is still returned.
                            break;
                        }

                        // Copied into final locals because the anonymous Runnable can only capture
                        // effectively final variables; this local shadows the task field of the
                        // same name.
                        final File downloadedImageFile = imageResult.getData();
                        final int resId = i;
                        // Views may only be changed on the UI thread, so each image is posted
                        // there as soon as its file arrives.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView iv = ((ImageView) findViewById(imageResourceIds[resId]));
                                iv.setVisibility(View.VISIBLE);
                                // Glide loads the file sized to 600 by 600 and shows a grey color
                                // if loading fails.
                                Glide.with(DiaryRecordAdminActivity.this)
                                        .load(downloadedImageFile)
                                        .override(600, 600)
                                        .error(R.color.md_grey_400)
                                        .into(iv);
                            }
                        });
                    }
                }
            }

            // Checked again after the download block, so every success path returns the same
            // record text.
            if (diaryRecordResult.isOk())
                return diaryRecordResult.getData().toString();

            return diaryRecordResult.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String result) {
            ((TextView)findViewById(R.id.tvResult)).setText(result);
        }
    }

    /**
     * Sends the scope change with the fixed value family; the result text is either a confirmation
     * or the backend error message.
     */
    class ChangeDiaryScopeToFamilyTask extends AsyncTask<String, Void, String> {
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            ((TextView)findViewById(R.id.tvResult)).setText("Family로 변환 실행중");
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... params) {
            BackendResult<Void> result = Diary.updateSharedScopeOfDiaryRecord(params[0], "family");
            result.isOk();

            if (result.isOk())
                return "Changed to FAMILY!";

            return result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String result) {
            ((TextView)findViewById(R.id.tvResult)).setText(result);
        }
    }
}
