/*
 * Shows one tour room as a page with its image, floor title, navigation buttons and an audio
 * player bar. newInstance packs the room and its neighbour data into the fragment arguments, and
 * onCreate unpacks them. onCreateView and initViewForPosition then build the page, and
 * onViewCreated loads the image through GlideHelper at screen size. Audio uses one MusicService
 * per room number, held in the hosting TourActivity's AudioManager. onResume or startAutoPlayAudio
 * posts a delayed run that binds that service and may autoplay it, and the service reports state
 * and progress back through the MusicPlayerListener callbacks. Most button actions are passed on
 * to TourActivity, and onDestroy stops and removes this room's service.
 */
package com.belritix.smartmansions.displayingbitmaps.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.TourActivity;
import com.belritix.smartmansions.configuration.FeatureConfiguration;
import com.belritix.smartmansions.configuration.FeatureConfigurationImpl;
import com.belritix.smartmansions.data.TMansionRoom;
import com.belritix.smartmansions.displayingbitmaps.glide.GlideHelper;
import com.belritix.smartmansions.musicplayer.AudioManager;
import com.belritix.smartmansions.musicplayer.MusicPlayerListener;
import com.belritix.smartmansions.musicplayer.MusicService;
import com.belritix.smartmansions.utils.AssetManagerUtil;
import com.belritix.smartmansions.utils.FileLog;
import com.belritix.smartmansions.utils.typeface.TypefaceUtils;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalnenor.android.ui.selection.SelectionConstants;

public class ImageDetailFragment extends Fragment implements OnClickListener, MusicPlayerListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Argument keys shared by newInstance and onCreate, so a key renamed in one place must be
     * renamed in the other.
     */
    private static final String EXTRA_ROOM_POSITION = "extra_room_position";
    private static final String EXTRA_ROOM_COUNT = "extra_room_count";
    private static final String EXTRA_TOUR_TYPE = "extra_tour_type";
    private static final String EXTRA_ROOM_NEXT = "extra_room_next";
    private static final String EXTRA_ROOM_PREVIOUS = "extra_room_previous";
    private static final String EXTRA_MANSION_NAME = "extra_mansion_name";
    private static final String EXTRA_TOUR_ROOM = "extra_tour_room";

    private FeatureConfiguration mFeatures;

   /**
    * Display size in pixels, filled by initGlide and passed as the target size when onViewCreated
    * loads the room image.
    */
   private  int mExpectedHeight ;
   private  int mExpectedWidth  ;
    private TMansionRoom mRoom;
    private int mRoomPosition;
    private int mRoomCount;
    private int mTourType;
    private String mRoomPreviousTitle;
    private String mRoomNextTitle;
    private String mMansionName;
    private ImageView mImageView;
    private ProgressBar mImageLoader;
    private TextView mBackButton;
    private TextView mTourTitle;
    private TextView mTourNavigationFloormap;
    private Button mTourNext;
    private Button mTourPrevious;
    private TextView mTourNextAudio;
    private TextView mRoomDetails;
    private ImageView mDirectionsButton;
    private ImageView mMoreMenuDialog;
    private ImageView mTourNavigationFloormapImage;
    private ImageView mEnlargeImageButton;
    private TextView mShowSubstops;
    private ImageView mTourNavigationMapImage;

    private GlideHelper mGlideHelper;
    /**
     * Refers to this fragment itself; onCreate sets it before initGlide reads its context.
     */
    private Fragment mFragment;
    private LinearLayout mPlayAudioLayout;

    /*Music Player Controls*/
    protected MusicService mMusicService;
    protected ImageButton mPlayButton;
    protected SeekBar mMusicProgressBar;
    /**
     * True while the user drags the seek bar; PlayerProgressRunnable then leaves the thumb where
     * it is so incoming progress does not overwrite the drag.
     */
    protected boolean mTrackingTouchFlag = false;
    protected PlayerProgressRunnable mPlayerProgressRunnable;

    /**
     * Created with the fragment and bound to the thread that creates it; used to delay autoplay
     * and to move player status callbacks onto that thread.
     */
    private final Handler mHandler = new Handler();
    private Activity activity;
    public static final String TAG = "TourRoomView";
    /**
     * Whether a stop of the audio may open the floor map; any floor map request clears it and
     * onResume sets it again.
     */
    private boolean mNavigateToMap = true;
    /**
     * Lets the more-menu button open the transcript once; that click or browsing substops clears
     * it, and onResume sets it again.
     */
    private boolean visitTranscript = true;
    private boolean allowNavigation = true;
    /**
     * Milliseconds used both as the delay before autoplay runs and as the sleep in
     * manageMusicServiceForPosition after toggling playback.
     */
    public static final int WAIT_MIN_DURATION = 400;

    /*
     * Static factory method to load the ImageDetailFragment
     */
    public static ImageDetailFragment newInstance(TMansionRoom mRoom, int position, int roomCount,
            int tourType, String roomNextTitle, String roomPreviousTitle, String mansionName) {
        // The values go into the arguments Bundle rather than into fields, so the fragment's
        // arguments still carry them if the system re-creates it.
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_ROOM_POSITION, position);
        args.putString(EXTRA_MANSION_NAME, mansionName);
        args.putInt(EXTRA_ROOM_COUNT, roomCount);
        args.putInt(EXTRA_TOUR_TYPE, tourType);
        args.putString(EXTRA_ROOM_NEXT, roomNextTitle);
        args.putString(EXTRA_ROOM_PREVIOUS, roomPreviousTitle);
        args.putParcelable(EXTRA_TOUR_ROOM, mRoom);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLog.d(TAG, "onCreate called");

        if (getArguments() != null) {
            mRoom = getArguments().getParcelable(EXTRA_TOUR_ROOM);
            mRoomPosition = getArguments().getInt(EXTRA_ROOM_POSITION);
            mRoomCount = getArguments().getInt(EXTRA_ROOM_COUNT);
            mTourType = getArguments().getInt(EXTRA_TOUR_TYPE);
            mRoomNextTitle = getArguments().getString(EXTRA_ROOM_NEXT);
            mRoomPreviousTitle = getArguments().getString(EXTRA_ROOM_PREVIOUS);
            mMansionName = getArguments().getString(EXTRA_MANSION_NAME);
        } else {
            // Without arguments, position -1 makes initViewForPosition return at once, and the
            // null room makes onCreateView return no view.
            mRoomPosition = -1;
            mRoomCount = 0;
            mTourType = 0;
            mRoom = null;
            mRoomPreviousTitle = null;
            mMansionName = null;
            mRoomNextTitle = null;
        }
        // mFragment must be set before initGlide runs, because initGlide reads
        // mFragment.getContext().
        mFragment = this;
        initGlide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FileLog.d(TAG, "onCreateView called");
        activity = getActivity();
        mFeatures = new FeatureConfigurationImpl(getResources());
        // With no room the fragment gets no view, and the widget setup below is skipped.
        if (mRoom == null) {
            return null;
        }
        final View v = inflater.inflate(R.layout.image_fragment, container, false);
        mImageView = v.findViewById(R.id.imageView);
        mImageLoader = v.findViewById(R.id.loading);

        if (mImageView != null) {
            // onViewCreated later sets another click listener on this same view; a view keeps only
            // its last click listener, so the onViewCreated one is the one that runs.
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (TourActivity.class.isInstance(getActivity())) {
                        ((TourActivity)getActivity()).enlargeImageView(mImageView, mRoom);
                    }
                }
            });
        }

        mRoomDetails = v.findViewById(R.id.tour_room_details);
        TypefaceUtils.setTypeFace(mRoomDetails, 0);

        mTourNextAudio = v.findViewById(R.id.tour_next_room_audio);
        if (mTourNextAudio != null) {
            TypefaceUtils.setTypeFace(mTourNextAudio, 0);
            mTourNextAudio.setOnClickListener(this);
        }
        // Both of the first two branches hide the next-room audio on the last page; the demo tour
        // gives the same result. Only earlier pages show it, and only when autoplay of the next
        // audio is enabled.
        if (mTourType == SelectionConstants.TOUR_DEMO
                && mRoomPosition == (mRoomCount - 1)) {
            mTourNextAudio.setVisibility(View.GONE);
        } else if (mRoomPosition == (mRoomCount - 1) ) { // if last slide
            mTourNextAudio.setVisibility(View.GONE);
        }

        else {
            if (mFeatures.isAutoPlayNextAudioEnabled()) {
                mTourNextAudio.setVisibility(View.VISIBLE);
            } else {
                mTourNextAudio.setVisibility(View.GONE);
            }
        }

        // The details text is set only when the room has a number, and reads as number, space,
        // title; for example "12" and "Library" give "12 Library". The donate link is attached
        // only when that text contains the donate resource string.
        if (!TextUtils.isEmpty(mRoom.getRoomNumber()))
        {
            String roomDetails = mRoom.getRoomNumber()+" "+mRoom.getRoomTitle();
            mRoomDetails.setText(roomDetails);
            if(roomDetails.contains(getResources().getString(R.string.text_donate_today))) {
                mRoomDetails.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUrlInBrowser(getResources().getString(R.string.url_donate_today));
                    }
                });
            }
        }

        // Each of these buttons routes its clicks to onClick, which picks the action from the view
        // id.
        mTourNavigationFloormapImage = v
                .findViewById(R.id.tour_navigation_floor_list_image_button);
        mTourNavigationFloormapImage.setOnClickListener(this);
        mTourNavigationMapImage = v
                .findViewById(R.id.tour_navigation_map_button);
        mTourNavigationMapImage.setOnClickListener(this);

        mDirectionsButton = v.findViewById(R.id.directions_button);
        mDirectionsButton.setOnClickListener(this);

        mMoreMenuDialog = v.findViewById(R.id.more_menu_button);
        mMoreMenuDialog.setOnClickListener(this);

        mEnlargeImageButton =  v.findViewById(R.id.enlarge_button);
        mEnlargeImageButton.setOnClickListener(this);

        mBackButton = v.findViewById(R.id.tour_navigation_back_button);
        TypefaceUtils.setTypeFace(mBackButton, 0);
        mBackButton.setOnClickListener(this);

        mTourTitle = v.findViewById(R.id.tour_navigation_title);
        TypefaceUtils.setTypeFace(mTourTitle, 1);

        mTourNext = v.findViewById(R.id.tour_room_next_button);
        TypefaceUtils.setTypeFace(mTourNext, 1);
        mTourNext.setOnClickListener(this);

        mTourPrevious = v.findViewById(R.id.tour_room_previous_button);
        TypefaceUtils.setTypeFace(mTourPrevious, 1);
        mTourPrevious.setOnClickListener(this);

        mTourNavigationFloormap = v.findViewById(R.id.tour_navigation_floormap_button);
        TypefaceUtils.setTypeFace(mTourNavigationFloormap, 0);
        mTourNavigationFloormap.setOnClickListener(this);

        mShowSubstops = v.findViewById(R.id.tour_browse_substops_button);
        mShowSubstops.setOnClickListener(this);
        TypefaceUtils.setTypeFace(mShowSubstops, 1);

        // initMusicView must run first, because manageAudioBarVisibility, called from
        // initViewForPosition, only sets the audio bar's visibility once mPlayAudioLayout has been
        // looked up.
        initMusicView(v);
        initViewForPosition(mRoomPosition, mRoomCount, v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FileLog.d(TAG, "onDestroy called" + " for mRoomPosition " + mRoomPosition);
        // Clearing through Glide cancels any pending load for the view and releases what it holds
        // before the drawable is dropped.
        mGlideHelper.clear(mImageView);
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
        // The room's service is stopped, this page stops listening to it, and it is destroyed and
        // dropped from the AudioManager, so a later page for the room makes a new one.
        if (mMusicService != null) {
            mMusicService.processStopRequest();
            mMusicService.removeMusicPlayerListener(this);
            mMusicService.destroy();
            ((TourActivity) activity).getAudioManager().removeService(mRoom.getRoomNumber());
            mMusicService = null;
        }
        // A pending autoplay run must not bind a service to this destroyed page.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        FileLog.d(TAG, "onResume called" + " for mRoomPosition " + mRoomPosition +
                " User Visible Hint " + getUserVisibleHint());
        String selectedRoomNumber = "";
        // Both one-shot flags are re-armed on every resume, so the transcript button and
        // map-on-stop work again after the user comes back to the page.
        mNavigateToMap = true;
        visitTranscript= true;
        // The selected room number is read at resume time and carried into the delayed run.
        if (activity instanceof TourActivity)
            selectedRoomNumber = ((TourActivity)activity).getSelectedRoomNumber();
        FileLog.d(TAG, "onResume calling startAutoPlayAudio for room number " +
                selectedRoomNumber);
        // After WAIT_MIN_DURATION ms the run binds this room's service; it autoplays only if the
        // selected room is this page's room.
        mHandler.postDelayed(new StartAutoPlayAudio(selectedRoomNumber), WAIT_MIN_DURATION);
    }

    /**
     * Keeps the room number captured when the run is posted, so the comparison in
     * startAudioIfNeeded uses that value, not the selection at run time.
     */
    private class StartAutoPlayAudio implements Runnable {
        String selectedRoomNumber;
        StartAutoPlayAudio(String selectedRoomNumber)
        {
            super();
            this.selectedRoomNumber = selectedRoomNumber;
        }

        @Override
        public void run()
        {
            FileLog.d(TAG, " mStartAutoPlayAudio.run()");
            startAudioIfNeeded(selectedRoomNumber);
        }
    }

    /**
     * Every call with a room binds a service; only the autoplay choice depends on the match. For
     * example, with "12" selected, the page for room "12" autoplays if the activity's autoplay
     * flag is set, while the page for room "13" binds its service without playing.
     */
    private void startAudioIfNeeded(String selectedRoomNumber) {
        if (mRoom != null) {
            if (!TextUtils.isEmpty(selectedRoomNumber) &&
                    selectedRoomNumber.equals(mRoom.getRoomNumber())) {
                boolean isAutoPlayFlagEnabled =
                        (activity instanceof TourActivity) &&
                                ((TourActivity)activity).isAutoplayFlagEnabled();
                manageMusicServiceForPosition(mRoom.getRoomNumber(), isAutoPlayFlagEnabled);
            } else {
                manageMusicServiceForPosition(mRoom.getRoomNumber(), false);
            }
        }
    }

    /**
     * Lets the host activity repeat the same delayed start as onResume for a room number it
     * supplies.
     */
    public void startAutoPlayAudio(String selectedRoomNumber) {
        FileLog.d(TAG, "startAutoPlayAudio called for selectedRoomNumber " +
                selectedRoomNumber);
        mHandler.postDelayed(new StartAutoPlayAudio(selectedRoomNumber), WAIT_MIN_DURATION);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FileLog.d(TAG, "onViewCreated called");
        if (mImageView != null) {
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (TourActivity.class.isInstance(getActivity())) {
                        ((TourActivity)getActivity()).zoomImageFromThumb(view, mRoom.getImagePath());
                    }
                }
            });
        }
        // The image is requested at the full display size recorded by initGlide.
        if(mRoom!= null) {
            loadImageIntoView(mRoom.getImagePath(), mImageView, mExpectedWidth, mExpectedHeight);
        }
    }

    /**
     * Needs an attached activity, since it reads the activity's window manager for the default
     * display's pixel size.
     */
    public void initGlide(){
        mGlideHelper =  new GlideHelper(mFragment.getContext());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mExpectedHeight = displayMetrics.heightPixels;
        mExpectedWidth = displayMetrics.widthPixels;
    }

    /**
     * Both listener callbacks only hide the loading spinner and return false, which leaves Glide
     * to put the loaded image, or its failure handling, into the view itself.
     */
    public void loadImageIntoView(String path, ImageView imageView, int width, int height) {
         mGlideHelper.loadLocalThumbnailBitmap(path,imageView,width,height,R.drawable.default_picture_nothumb,new RequestListener() {
             @Override
             public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                 if (mImageLoader!=null)
                     mImageLoader.setVisibility(View.GONE);
                 return false;
             }

             @Override
             public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                 if (mImageLoader!=null)
                     mImageLoader.setVisibility(View.GONE);
                 return false;
             }
         });



    }

    @Override
    public void onClick(View v) {

        // The branches that cast the activity require the host to be a TourActivity.
        int id = v.getId();
        if (id == R.id.play_audio_button) {
            playRoomAudio();
        } else if (id == R.id.more_menu_button) {
            if (visitTranscript) {
                visitTranscript = false;
                ((TourActivity) activity).showTranscript();
            }
        } else if (id == R.id.enlarge_button) {
            ((TourActivity) activity).enlargeImageView(mImageView,mRoom);
        } else if (id == R.id.directions_button) {
            showDirectionView(mRoom);
        } else if (id == R.id.tour_navigation_back_button) {
            activity.onBackPressed();
        } else if (id == R.id.tour_navigation_floormap_button) {
            goToFloorMap(true);
        } else if (id == R.id.tour_navigation_floor_list_image_button) {
            goToFloorMap(false);
        } else if (id == R.id.tour_navigation_map_button) {
            goToFloorMap(true);
        } else if (id == R.id.tour_room_next_button) {
            // TextUtils.equals compares the label with the resource text as currently resolved, so
            // the label must match exactly for buy or feedback to run.
            if (!TextUtils.isEmpty(mTourNext.getText())  && TextUtils.equals(mTourNext.getText(),
                    getResources().getText(R.string.buy_tour))) {
                ((TourActivity)activity).launchBuyTourFlow(true);
            } else if (!TextUtils.isEmpty(mTourNext.getText()) && TextUtils.equals
                    (mTourNext.getText(), getResources().getText(R.string.app_feedback_button_title))){
                     ((TourActivity)activity).goToAppFeedback();
            } else {
                if (allowNavigation) {
                    ((TourActivity)activity).goToNextRoom();
                }
            }
        } else if (id == R.id.tour_room_previous_button) {
            if (allowNavigation) {
                ((TourActivity)activity).goToPreviousRoom();
            }
        } else if (id == R.id.tour_next_room_audio) {
            ((TourActivity)activity).playNextRoom();
        } else if (id == R.id.tour_browse_substops_button) {
            // Browsing substops also clears visitTranscript, so the transcript button stays
            // inactive until onResume.
            visitTranscript = false;
            ((TourActivity)activity).goToSubstops(mRoom.getRoomNumber());
        }
    }

    /**
     * The seek bar starts with max and progress at 0, so it shows empty until a progress update
     * sets the duration as its max.
     */
    public void initMusicView(View v) {
        mMusicProgressBar = v.findViewById(R.id.progress_bar);
        if (mMusicProgressBar != null) {
            mMusicProgressBar.setOnSeekBarChangeListener(this);
            mMusicProgressBar.setProgress(0);
            mMusicProgressBar.setMax(0);

        }
            mPlayAudioLayout = v.findViewById(R.id.play_audio_layout);
            mPlayButton = v.findViewById(R.id.play_audio_button);
            // A tap on the play button reaches playRoomAudio through onClick.
            mPlayButton.setOnClickListener(this);
        mPlayerProgressRunnable = new PlayerProgressRunnable();
    }

    /**
     * One instance is reused for every update: setParams overwrites the values before each
     * hand-off to the UI thread, so a run shows whatever values were set last.
     */
    private class PlayerProgressRunnable implements Runnable {
        private int mDuration;
        private int mCurrentPosition;

        public void setParams(int duration, int position) {
            mDuration = duration;
            mCurrentPosition = position;
        }

        @Override
        public void run() {
            // Max is set before progress so the position is placed against the current duration.
            if (mMusicProgressBar != null)
                mMusicProgressBar.setMax(mDuration);
            if (mMusicProgressBar != null && !mTrackingTouchFlag) {
                mMusicProgressBar.setProgress(mCurrentPosition);
            }
        }
    }

    /**
     * Called when the audio stops; whether it lands on the floor map screen comes from a boolean
     * resource, not from the caller.
     */
    protected void goToFloorMap() {
        // The flag is cleared before the checks, so even a request that navigates nowhere stops
        // later audio stops from opening the map until onResume.
        mNavigateToMap = false;
        // Navigation happens only while this page is visible and shows the room the activity has
        // selected, so pages that are not on screen stay put.
        if (isVisible() && activity instanceof TourActivity) {
            String selectedRoomNumber = ((TourActivity)activity).getSelectedRoomNumber();
            if (mRoom != null && !TextUtils.isEmpty(selectedRoomNumber) &&
                    selectedRoomNumber.equals(mRoom.getRoomNumber())) {
                ((TourActivity) activity).goToFloorMap(mRoom.getFloorName(), mRoom.getFloorNumber(),
                        getResources().getBoolean(R.bool.enable_lands_on_floor_map_screen));
            }
        }
    }

    /**
     * The floor map and map buttons pass true, and the floor list image button passes false.
     */
    protected void goToFloorMap(boolean landingOnFloorMap) {
        mNavigateToMap = false;
        if (isVisible() && activity instanceof TourActivity) {
            String selectedRoomNumber = ((TourActivity)activity).getSelectedRoomNumber();
            if (mRoom != null && !TextUtils.isEmpty(selectedRoomNumber) &&
                    selectedRoomNumber.equals(mRoom.getRoomNumber())) {
                ((TourActivity)activity).goToFloorMap(mRoom.getFloorName(), mRoom.getFloorNumber(),
                        landingOnFloorMap);
            }
        }
    }

    /**
     * Preparing or Playing shows the pause icon and returns early. Stopped also empties the seek
     * bar, and Stopped, Paused or any other state falls through to the play icon.
     */
    protected void updatePlayPauseMusicPlayerButton() {
        if (mPlayButton != null && mMusicService != null) {
            if (mMusicService.getState() == MusicPlayerListener.State.Preparing
                    || mMusicService.getState() == MusicPlayerListener.State.Playing) {
                if (mPlayButton != null) {
                    mPlayButton.setBackgroundResource(R.drawable.icon_pause);
                }
                return;

            } else if (mMusicService.getState() == MusicPlayerListener.State.Stopped) {
                if (mMusicProgressBar != null) {
                    mMusicProgressBar.setProgress(0);
                    mMusicProgressBar.setMax(0);
                }
            }
            if(mPlayButton !=null)
            mPlayButton.setBackgroundResource(R.drawable.icon_play);
        }
    }

    @Override
    public void scrollToCurrentPlayingSong(String aCurrentPlayingSong) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTrackingTouchFlag = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek is sent only when the drag ends, using the thumb's final value, which is in the
        // units of the duration set as max by progress updates.
        mTrackingTouchFlag = false;
        if (mMusicService != null)
            mMusicService.processSeekRequest(seekBar.getProgress());
    }

    @Override
    public void onMusicPlayerStatusChanged(final State state) {
        // Posted to mHandler so the view changes run on its thread. Only Playing, Paused and
        // Stopped refresh the button; other states, such as Preparing, are ignored here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == MusicPlayerListener.State.Playing
                        || state == MusicPlayerListener.State.Paused
                        || state == MusicPlayerListener.State.Stopped) {
                    updatePlayPauseMusicPlayerButton();
                    if (state == MusicPlayerListener.State.Stopped) {
                        // Navigating after a stop needs this page's flag and, with a TourActivity
                        // host, the activity's flag as well; for example, a page flag of true with
                        // an activity flag of false keeps the user on the page.
                        boolean navigateToMap = mNavigateToMap;
                        if (activity instanceof TourActivity) {
                            navigateToMap = mNavigateToMap &&
                                    ((TourActivity)activity).getNavigateToMap();
                        }
                        if (navigateToMap) {
                            goToFloorMap();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMusicPlayerProgressChanged(final String aFilePath, final int aDuration,
            final int aCurrentPosition) {
        // Stays null until initMusicView runs from onCreateView, so progress that arrives before
        // the view exists is dropped.
        if (mPlayerProgressRunnable == null) {
            return;
        }
        mPlayerProgressRunnable.setParams(aDuration, aCurrentPosition);
        // Sent to the UI thread because the runnable updates the seek bar.
        activity.runOnUiThread(mPlayerProgressRunnable);

    }

    /**
     * Toggles only with an activity, a bound service, a room and a non-empty audio path; for
     * example, a tap before the delayed run has bound the service does nothing. Before toggling,
     * it sends a tracking event and lets the activity handle substop playback.
     */
    public void playRoomAudio() {
        if (activity != null && mMusicService != null && mRoom != null &&
                !TextUtils.isEmpty(mRoom.getAudioPath())){
            ((TourActivity)activity).sendClickEventTracking("Toggle Main Audio", mRoom.getRoomNumber());
            ((TourActivity)activity).manageAudioPlaybackForSubstop();
            mMusicService.processTogglePlaybackRequest(mRoom.getAudioPath());
        }
    }

    /**
     * Gets or creates the service under the room number, so pages with the same room number share
     * one service while it stays in the AudioManager.
     */
    public void manageMusicServiceForPosition(String roomNumber, boolean autoPlay) {
        AudioManager am = ((TourActivity)activity).getAudioManager();
        if (am.getService(roomNumber) == null) {
            am.addService(roomNumber, new MusicService(activity));
        }
        FileLog.d("DEBUG", "set Music service for roomNumber - " + roomNumber);
        setMusicService(am.getService(roomNumber));
        // Autoplay toggles playback, then blocks the calling thread for WAIT_MIN_DURATION ms before
        // reading duration and position. It then clears the activity's autoplay flag, so autoplay
        // fires once per selection rather than on every page that binds a service.
        if (autoPlay) {
            playRoomAudio();
            try {
                Thread.sleep(WAIT_MIN_DURATION);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (activity instanceof TourActivity) {
                ((TourActivity)activity).setAutoPlayNextAudio(false);
            }
            if (mPlayerProgressRunnable != null) {
                mPlayerProgressRunnable.setParams
                        (mMusicService.getProperDuration(), mMusicService.getCurrentPlayPosition());
                activity.runOnUiThread(mPlayerProgressRunnable);
            }
        }
        else if(mPlayerProgressRunnable != null) {
                mPlayerProgressRunnable.setParams(mMusicService.getProperDuration(), mMusicService.getCurrentPlayPosition());
                activity.runOnUiThread(mPlayerProgressRunnable);
            }
        // Stop and remove any temporary substop playback service
        if (am.getService(TourActivity.SUBSTOP_PLAYBACK) != null) {
            am.getService(TourActivity.SUBSTOP_PLAYBACK).processStopRequest();
            am.getService(TourActivity.SUBSTOP_PLAYBACK).destroy();
            am.removeService(TourActivity.SUBSTOP_PLAYBACK);
        }

    }

    /**
     * Registers this fragment as a listener on the service and sets the play/pause icon from the
     * service's current state.
     */
    public void setMusicService(MusicService aMusicService) {
        FileLog.d("DEBUG", "set Music service " + aMusicService.toString());
        mMusicService = aMusicService;
        if (mMusicService != null) {
            mMusicService.addMusicPlayerListener(this);
            updatePlayPauseMusicPlayerButton();
        }
    }

    /**
     * Returns unless 0 <= position < count; for example, position 5 with count 5, or the default
     * -1, leaves the labels and footer untouched.
     */
    public void initViewForPosition(final int position, final int count, View view) {
        if (position < 0 || position >= count) {
            return;
        }
        manageAudioBarVisibility(mRoom);
        // With no previous title the previous button shows neither an icon nor text.
        if (TextUtils.isEmpty(mRoomPreviousTitle)) {
            mTourPrevious.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            mTourPrevious.setText(null);
        } else {
            mTourPrevious.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.icon_nevigation_previous), null, null, null);
            mTourPrevious.setText(mRoomPreviousTitle);
        }

        // The label chosen here drives onClick. The demo tour on its last page shows "buy tour", and
        // a missing next title shows the feedback label. Any other label navigates to the next
        // room. For example, with mRoomCount 5 and the demo tour, position 4 gets the buy label.
        if (mTourType == SelectionConstants.TOUR_DEMO   && (position == (mRoomCount - 1))) {
            mTourNext.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.icon_nevigation_next), null);
            mTourNext.setText(getResources().getString(R.string.buy_tour));
        }
        else if (TextUtils.isEmpty(mRoomNextTitle)) {
            mTourNext.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.icon_nevigation_next), null);
            mTourNext.setText(getResources().getString(R.string.app_feedback_button_title));
        } else {
            mTourNext.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
                    R.drawable.icon_nevigation_next), null);
            mTourNext.setText(mRoomNextTitle);
        }
        if(mRoom != null) {
            String floorName= mRoom.getFloorName();
            View layout = view.findViewById(R.id.tour_footer);

            // The footer's minimum height is the substop icon's minimum height plus the footer
            // margin dimension.
            layout.setMinimumHeight(getResources().getDrawable(R.drawable.icon_sliding_up).getMinimumHeight()+(int)getResources().getDimension(R.dimen.tour_screen_footer_margin));
            // The substop button is shown and clickable only when the room has a non-empty substop
            // list. Its label is the room's substop text, or the default "more" string when that
            // is empty.
            if (mRoom.getSubstops() != null && !mRoom.getSubstops().isEmpty()) {
                mShowSubstops.setBackgroundResource(R.drawable.icon_sliding_up);
                mShowSubstops.setClickable(true);
                mShowSubstops.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(mRoom.getSubstopText())){
                    String text= getResources().getString(R.string.navigation_bar_more_button_text);
                    mShowSubstops.setText(text);
                }else {
                    mShowSubstops.setText(mRoom.getSubstopText());
                }

            } else {
                mShowSubstops.setBackgroundResource(0);
                mShowSubstops.setClickable(false);
                mShowSubstops.setVisibility(View.GONE);
            }
            // "Today" in any case gives an empty title. With the line-break feature on, the title
            // is the text before the first hyphen, so "Ground Floor-East Wing" gives "Ground
            // Floor". A name made only of hyphens splits into an empty array, and then the full
            // name is shown.
            if("Today".equalsIgnoreCase(floorName)) {
                mTourTitle.setText(""); /// For Today Floor No FloorName.
        }else if(!TextUtils.isEmpty(mRoom.getFloorName())) {
                if (getResources().getBoolean(R.bool.enable_line_break_feature)) {
                    String str[] = mRoom.getFloorName().split("-");
                    if (str.length < 1) {
                        mTourTitle.setText(mRoom.getFloorName());
                    } else {
                        mTourTitle.setText(str[0]);

                    }
                } else {
                    mTourTitle.setText(mRoom.getFloorName());
                }
            }else {
                mTourTitle.setText(mRoom.getFloorName());
            }
        }
    }

    /**
     * The audio bar is shown only when the room has an audio path and AssetManagerUtil reports
     * that asset as present; otherwise it is hidden.
     */
    private void manageAudioBarVisibility(TMansionRoom room) {
        AssetManagerUtil assetManagerUtil = new AssetManagerUtil(activity.getApplicationContext());
        if (mPlayAudioLayout != null) {
            if (!TextUtils.isEmpty(room.getAudioPath()) && assetManagerUtil.exists(room.getAudioPath())) {
                mPlayAudioLayout.setVisibility(View.VISIBLE);
            } else {
                mPlayAudioLayout.setVisibility(View.GONE);
            }
        }
    }


    private void openUrlInBrowser(String url) {
        FileLog.d(TAG, "openUrlInBrowser " + url);
        // ACTION_VIEW on the parsed URL lets whichever app handles that link open it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Does nothing unless the host is a TourActivity with a current location and a room is given.
     */
    private void showDirectionView(TMansionRoom item) {
        Location fromLocation = null;
        if (activity instanceof TourActivity) {
            fromLocation = ((TourActivity) activity).getCurrentLocation();

        }
        if (fromLocation == null || item == null) {
            return;
        }
        FileLog.d(TAG, "showDirectionView for room : "+item +
                " From Current Location :"+fromLocation);
        // saddr is the current location and daddr is the room, each written as "lat,lng". For
        // example, a location at 40.0,-74.0 and a room at 40.1,-74.2 give
        // saddr=40.0,-74.0&daddr=40.1,-74.2.
        final StringBuffer urlBuffer = new StringBuffer().append
                ("http://maps.google.com/maps?f=d&hl=en&saddr=")
                .append(fromLocation.getLatitude())
                .append(",").append(fromLocation.getLongitude()).append("&daddr=")
                .append(item.getRoomLatitude()).append(",").append(item.getRoomLongitude());

        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlBuffer.toString()));
        // The chooser lets the user pick which app shows the directions.
        startActivity(Intent.createChooser(intent, "Select an application"));

    }



}
