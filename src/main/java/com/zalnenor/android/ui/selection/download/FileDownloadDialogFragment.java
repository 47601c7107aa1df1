/*
 * A dialog that cannot be cancelled, which starts a file download through DownloadService and
 * shows its progress. onCreate captures the arguments; onViewCreated finds the views and then
 * either starts the service with a new DownloadResultReceiver stored back into the arguments, or
 * takes over a receiver already stored there. The service reports through onReceiveResult.
 * Progress goes through one DownloadProgressRunnable run on the UI thread, completion calls the
 * host SelectionHomeActivity's onDownloadComplete, and an error shows an alert unless the user
 * cancelled. The downloadInProgress flag, set from these results, decides whether cancel
 * broadcasts a "stop" intent before dismissing.
 */
package com.zalnenor.android.ui.selection.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.app.SmartMansion;
import com.belritix.smartmansions.service.DownloadResultReceiver;
import com.belritix.smartmansions.service.DownloadService;
import com.belritix.smartmansions.utils.FileLog;
import com.belritix.smartmansions.utils.typeface.TypefaceUtils;
import com.zalnenor.android.ui.selection.view.SelectionHomeActivity;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import java.io.File;

/**
 * Dialog Fragment class that does the File download.
 */

public class FileDownloadDialogFragment extends DialogFragment implements DownloadResultReceiver.Receiver {
    public static final String TAG = "FileDownloadDialogFragment";
    public static final String EXTRA_DOWNLOAD_URL = "download_url";
    public static final String EXTRA_FILE_SAVE_PATH = "download_save_path";
    /**
     * Key under which the receiver of a started download is kept in the arguments bundle; it is
     * both written and read only in this class.
     */
    private static final String EXTRA_RECEIVER = "download_receiver";
    //UI components of the DownloadProgress
    private RoundCornerProgressBar downloadProgress;
    private TextView downloadProgressText;
    private DownloadProgressRunnable downloadProgressRunnable;
    /**
     * True once a download is started, taken over or reported as running; false after a finish or
     * error result. It decides whether cancel sends a stop broadcast and whether onCancel
     * dismisses.
     */
    private boolean downloadInProgress;
    private Activity activity;
    private Bundle arguments;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Call super so call back sequence is maintained and then modify
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Color 0 is fully transparent, so only the inflated layout shows; the no-title
            // feature is requested here because Android requires requestFeature before the
            // dialog's content is set.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Neither the back key nor an outside touch may cancel, so this class closes the dialog
        // through dismissDialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_download_progress_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        initializeViewControls(view);
        // Arguments are captured in onCreate; without them no download starts and the dialog just
        // shows. A view made again for a running download, e.g. after a rotation, takes over its
        // receiver instead of starting a second one.
        Parcelable running = arguments != null ? arguments.getParcelable(EXTRA_RECEIVER) : null;
        // instanceof is false for null, so a missing bundle or key goes to
        // startActualFileDownload, which itself returns at once on a null bundle.
        if (running instanceof DownloadResultReceiver) {
            ((DownloadResultReceiver) running).setReceiver(this);
            downloadInProgress = true;
            // setDownloadStartView creates the DownloadProgressRunnable bound to the new views,
            // which updateProgress needs before any result arrives.
            setDownloadStartView();
        } else {
            startActualFileDownload(arguments);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Left null when there are no arguments, which later keeps any download from starting.
        if(getArguments() != null) {
            arguments = getArguments();
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        WindowManager windowManager = null;
        if(window != null) {
            windowManager = window.getWindowManager();
        }


        if(windowManager != null) {
            Point size = new Point();

            Display display = windowManager.getDefaultDisplay();
            display.getSize(size);

            // The width is 75% of the display width, truncated: a 1080-pixel display gives 810.
            // The height wraps the content.
            int width = (int)(size.x * 0.75);

            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        //Consume the BACK button press so the download is not interrupted.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                // Handle BACK key here, let the User enjoy the download
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes both the down and up events of the back key; other
                    // keys fall through to the default handling.
                    return true;
                }
                return false;
            }
        });
        super.onResume();
    }

    /**
     * Initialize all the view controls
     *
     * @param view
     */
    private void initializeViewControls(@NonNull View view) {
        Button cancelBtn = view.findViewById(R.id.button_cancel);
        if (cancelBtn != null) {
            TypefaceUtils.setTypeFace(cancelBtn, 0);
        }
        TextView pleaseWaitText = view.findViewById(R.id.download_please_wait_text);
        if (pleaseWaitText != null) {
            TypefaceUtils.setTypeFace(pleaseWaitText, 0);
        }
        // This view is null-checked later, in initializeDownloadProgressView and
        // setDownloadStartView.
        downloadProgress = view.findViewById(R.id.download_progress_bar);

        downloadProgressText = view.findViewById(R.id.download_progress_text);
        if (downloadProgressText != null) {
            TypefaceUtils.setTypeFace(downloadProgressText, 0);
        }

        if(cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelDownloadClick();
                }
            });
        }

        initializeDownloadProgressView();
    }

    private void initializeDownloadProgressView() {
        if (downloadProgress != null) {
            downloadProgress.setProgressColor(getResources().getColor(R.color.slider_progress_green_start_color));
            downloadProgress.setProgressBackgroundColor(getResources().getColor(android.R.color.transparent));
            // This max of 100 is only initial; DownloadProgressRunnable replaces it with the
            // reported total on each update.
            downloadProgress.setMax(100f);
            downloadProgress.setRadius(0);
        }
    }

    /**
     * Set when the user cancels a running download, so that a later error result (code 3) skips
     * the failure popup.
     */
    private boolean mSilentFailure = false;
    /**
     * Cancel button click pressed. Hence cancel the File Download here
     */
    private void onCancelDownloadClick() {

        // Download is in progress so we cant silently close it.
        if(downloadInProgress && activity != null) {
            FileLog.d(TAG, "onCancelDownloadClick cancelling download operation in progress");
            mSilentFailure = true;
            Intent intent = new Intent();
            intent.setAction("stop");
            activity.sendBroadcast(intent);

            dismissDialog();
        }
        // No download in progress so we dismiss the dialog
        else {
            FileLog.d(TAG, "onCancelDownloadClick dismiss fragment as no download operation is in progress");
            dismissDialog();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A running download keeps the dialog open; otherwise it is dismissed.
        if (!downloadInProgress) {
            dismissDialog();
        }
    }

    /**
     * Start the trigger for actual file download
     *
     * @param arguments Arguments required to start the download
     */
    private void startActualFileDownload(Bundle arguments) {
        //Validate parameters we received
        if (arguments == null) {
            return;
        }
        String downloadUrl = arguments.getString(EXTRA_DOWNLOAD_URL);
        String saveToFilePath = arguments.getString(EXTRA_FILE_SAVE_PATH);
        // This return comes before setDownloadStartView, so no progress runnable exists and the
        // dialog stays shown without progress views.
        if (TextUtils.isEmpty(downloadUrl)) {
            FileLog.d(TAG, "download url is null do not start download");
            return;
        }

        setDownloadStartView();

        // Both paths hang off the content storage root R: savepath becomes R, a slash, then the
        // save path argument.
        String downloadDirPath = SmartMansion.getContentStoragePath() + "/download";
        String storagePath = SmartMansion.getContentStoragePath() + "/" + saveToFilePath;

        File dirFileLoc = new File(downloadDirPath);
        if (!dirFileLoc.exists()) {
            dirFileLoc.mkdirs();
        }
        // lastIndexOf("/") gives "/download", and the double slash collapses in File, so with root
        // R the service gets filepath R/download/download.
        File fileLoc = new File(dirFileLoc.getAbsolutePath() + "/" + downloadDirPath.substring(downloadDirPath.lastIndexOf("/")));
        // The Handler is created on the thread running onViewCreated, which is the main thread.
        DownloadResultReceiver resultReceiver = new DownloadResultReceiver(new Handler());
        resultReceiver.setReceiver(this);
        // Stored before the service starts so that the reattach branch in onViewCreated can find
        // it.
        arguments.putParcelable(EXTRA_RECEIVER, resultReceiver);
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("fileftpurl", downloadUrl);
        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("filepath", fileLoc.getAbsolutePath());
        // The list position is always 0 because this dialog handles a single file.
        intent.putExtra("filepositioninlist", 0);
        intent.putExtra("savepath", storagePath);
        activity.startService(intent);
    }


    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Result codes outside 0 to 3 are ignored.
        switch (resultCode) {
            case 0: // download started
                if (resultData != null) {
                    downloadInProgress = true;
                }
                break;
            case 1: // downloading
                // progress holds two decimal strings, current first and total second, passed to
                // updateProgress as (current, max); a non-null "process" text makes the runnable
                // show that text and hide the bar.
                String[] progress = resultData.getStringArray("progress");
                String progressStr = resultData.getString("process");
                if(progressStr != null) {
                    updateProgress(Integer.parseInt(progress[0]), Integer.parseInt(progress[1]), progressStr);
                    downloadInProgress = true;
                    break;
                }

                // Without text both numbers must be present to draw; either way the download is
                // marked as running.
                if (progress != null && progress[0] != null && progress[1] != null) {
                    updateProgress(Integer.parseInt(progress[0]), Integer.parseInt(progress[1]), null);
                }
                downloadInProgress = true;
                break;
            case 2: // download finished
                downloadInProgress = false;
                //Download is completed we can close this dialog now
                downloadComplete();
                break;
            case 3: // download error
                // A total of 0 sets the bar to zero, but the runnable then skips the percentage
                // calculation, so the text keeps the last percentage shown.
                updateProgress(0, 0, null);
                if(!mSilentFailure)
                    showFailurePopup();

                downloadInProgress = false;
                break;
        }
    }

    /**
     * Update the download File size progress in the progress bar.
     *
     * @param currentProgress currently downloaded progress
     */
    private void updateProgress(int currentProgress, int max, String progressStr) {
        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise; a posted run reads whatever values were set last.
        downloadProgressRunnable.setParams(max, currentProgress, progressStr);
        activity.runOnUiThread(downloadProgressRunnable);
    }

    /**
     * Show the Error popup in case of file download failure
     */
    private void showFailurePopup() {
        FileLog.d(TAG, "showFailurePopup ");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.popup_download_tour_content_status_text)
                .setMessage(R.string.popup_download_tour_content_message_text)
                .setPositiveButton(R.string.popup_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileLog.d(TAG, "onClick dialog OK");
                        dialog.dismiss();
                    }
                })
                .show();

        // The alert is built on the activity, so it stays on screen after this dialog is
        // dismissed.
        dismissDialog();
    }

    /**
     * Set the download progress start view. ie download progress
     */
    private void setDownloadStartView() {
        FileLog.d(TAG, "setDownloadStartView ");
        if(downloadProgressText != null)
            downloadProgressText.setVisibility(View.VISIBLE);

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.VISIBLE);
            // A new runnable is bound to the current views; updateProgress(0, 0, null) then draws
            // an empty bar with a percentage of 0, since the percentage starts at 0 and a total of
            // 0 skips the calculation.
            downloadProgressRunnable = new DownloadProgressRunnable(downloadProgress, downloadProgressText);
            updateProgress(0, 0, null);
        }

    }

    /**
     * Download is complete, notify the host activity and close the dialog
     */
    private void downloadComplete() {
        FileLog.d(TAG, "downloadComplete");

        if (activity != null) {
            ((SelectionHomeActivity) activity).onDownloadComplete();
        }
        dismissDialog();
    }

    /**
     * Small runnable class for Downloadprogress update
     */
    private class DownloadProgressRunnable implements Runnable {
        private RoundCornerProgressBar mProgressUpdater;
        private TextView mCurrentProgressUpdate;
        /**
         * Last computed percentage; it stays unchanged whenever the total is 0.
         */
        private long mProgressPercentage;
        private int mTotalSize, mCurrentProgress;
        private String mProgressString;

        DownloadProgressRunnable(RoundCornerProgressBar progressUpdater, TextView currentProgressUpdate) {
            mProgressUpdater = progressUpdater;
            mCurrentProgressUpdate = currentProgressUpdate;
        }

        void setParams(int totalSize, int currentProgress, String progressStr) {
            mTotalSize = totalSize;
            mCurrentProgress = currentProgress;
            mProgressString = progressStr;
        }

        @Override
        public void run() {
            // Skips drawing once the fragment is no longer added, for example when a result
            // arrives after dismissal.
            if (activity != null && isAdded() && mProgressUpdater != null) {

                if (TextUtils.isEmpty(mProgressString)) {
                    // Max takes the raw total, so a total of 0 from setDownloadStartView or from
                    // an error makes the max 0.
                    mProgressUpdater.setMax(mTotalSize);
                    mProgressUpdater.setVisibility(View.VISIBLE);
                    mProgressUpdater.setProgress(mCurrentProgress);
                    if (mTotalSize > 0) {
                        mProgressPercentage = getCurrentProgressPercentage();
                    }

                    String progressStr = getResources().getString(R.string.download_screen_progress_text, mProgressPercentage);
                    FileLog.d(TAG, "Setting progress text value when empty and it is :" + progressStr);
                    mCurrentProgressUpdate.setText(progressStr);
                } else {
                    FileLog.d(TAG, "Setting progress text value :" + mProgressString);
                    mCurrentProgressUpdate.setText(mProgressString);
                    mProgressUpdater.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Calculate the percentage of current file size and max file size
         *
         * @return
         */
        long getCurrentProgressPercentage() {
            long progressPercentage;
            // The value is read back from the bar just after it was set. The multiplication is
            // done in long, so currents above 21,474,836 do not overflow int; 512 of 2048 gives
            // 51200 / 2048 = 25, and truncation turns 1 of 3 into 33.
            long currentProgress = (long) mProgressUpdater.getProgress();
            long temp = (currentProgress * 100);
            // Called only when mTotalSize > 0, so the division never divides by zero.
            progressPercentage = temp / mTotalSize;
            FileLog.d(TAG, "progressPercentage :" + progressPercentage + ", currentProgress :" + currentProgress + ", Total Size :" + mTotalSize + "temp value :" + temp);
            return progressPercentage;
        }
    }


    private void dismissDialog() {
        // Allowing state loss lets a result that arrives after the activity saved its state still
        // close the dialog without an IllegalStateException.
        dismissAllowingStateLoss();
    }
}
