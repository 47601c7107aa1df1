/*
 * Shows one tour as a swipeable ViewPager with one ImageDetailFragment per room, and serves those
 * pages through public methods for moving between rooms, audio, dialogs, pictures, location and
 * purchase. onCreate looks the tour up in the application's SmartMansion data. RoomPagerAdapter
 * builds the pages and records the live ones in mPages. Audio players live in mAudioManager, keyed
 * by room number or by SUBSTOP_PLAYBACK. A page change stops the players under other keys, and
 * onDestroy stops, destroys and removes them all.
 */
package com.belritix.smartmansions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belritix.smartmansions.app.SmartMansion;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TMansionRoom;
import com.belritix.smartmansions.data.TTour;
import com.belritix.smartmansions.displayingbitmaps.glide.GlideHelper;
import com.belritix.smartmansions.displayingbitmaps.ui.ImageDetailFragment;
import com.belritix.smartmansions.musicplayer.AudioManager;
import com.belritix.smartmansions.musicplayer.MusicPlayerListener;
import com.belritix.smartmansions.musicplayer.MusicService;
import com.belritix.smartmansions.utils.FileLog;
import com.zalnenor.android.ui.selection.SelectionConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The tour screen: one ImageDetailFragment page per room of the tour, with the dialogs and the
 * audio players the pages use.
 */
public class TourActivity extends FragmentActivity {
    public static final String TAG = "TourActivity";
    /**
     * AudioManager key for the substop player; playSubstop removes any earlier substop player
     * before adding a new one, so only one is kept under this key.
     */
    public static final String SUBSTOP_PLAYBACK = "substop_playback";

    private String mMansionId;
    private String mMansionName;
    private TTour mTour;
    private List<TMansionRoom> mRooms;
    /**
     * Compared with SelectionConstants.TOUR_DEMO in launchBuyTourFlow and handed to every page
     * through newInstance.
     */
    private int mTourType;
    private boolean mAutoPlayNextAudio;
    private boolean mNavigateToMap;
    private ViewPager mPager;
    private final AudioManager mAudioManager = new AudioManager();
    /**
     * Live pages by pager position, filled in instantiateItem and emptied in destroyItem, so a
     * fragment can be reached by index; a position with no page made maps to null.
     */
    private final SparseArray<ImageDetailFragment> mPages = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        Intent intent = getIntent();
        // Extras the launching screen must supply under these keys; a missing boolean reads as
        // false and a missing type as 0.
        mMansionId = intent.getStringExtra("extra_mansion_id");
        String tourName = intent.getStringExtra("extra_mansion_tour_name");
        mAutoPlayNextAudio = intent.getBooleanExtra("extra_autoplay_audio", false);
        mTourType = intent.getIntExtra("TourType", 0);
        SmartMansion smartMansion = ((SmartMansionApplication) getApplication()).getSmartMansionApp();
        mTour = smartMansion.getMansionTour(mMansionId, tourName);
        mMansionName = smartMansion.getMansion(mMansionId).getName();
        // getRooms gives an empty list when the tour has no rooms, and the pager then has no
        // pages.
        mRooms = mTour.getRooms();
        FileLog.d(TAG, "onCreate tour " + tourName + " of " + mMansionId + " with " + mRooms.size() + " rooms");

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new RoomPagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the shown room (and a substop of it) may go on playing.
                String roomNumber = mRooms.get(position).getRoomNumber();
                // Each key other than the new room's number gets a stop request, SUBSTOP_PLAYBACK
                // included unless a room carries that very number; services are stopped here but
                // stay in the manager.
                for (String key : mAudioManager.getKeys()) {
                    if (!key.equals(roomNumber)) {
                        mAudioManager.getService(key).processStopRequest();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared again in onPause; pages read it through getNavigateToMap.
        mNavigateToMap = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNavigateToMap = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each player is stopped before it is destroyed and then dropped from the manager, so no
        // audio outlives the screen.
        for (String key : mAudioManager.getKeys()) {
            MusicService service = mAudioManager.getService(key);
            service.processStopRequest();
            service.destroy();
            mAudioManager.removeService(key);
        }
    }

    /**
     * FragmentStatePagerAdapter may drop fragments away from the current page and remake them
     * later through getItem, so a page's data must travel in the arguments newInstance receives.
     */
    private class RoomPagerAdapter extends FragmentStatePagerAdapter {
        RoomPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            int count = mRooms.size();
            // Neighbour titles for the page's next and previous labels, null at the ends. With 5
            // rooms, position 0 gets previous null and next the title of room 1; position 4 gets
            // next null.
            String next = position < count - 1 ? mRooms.get(position + 1).getRoomTitle() : null;
            String previous = position > 0 ? mRooms.get(position - 1).getRoomTitle() : null;
            return ImageDetailFragment.newInstance(mRooms.get(position), position, count, mTourType,
                    next, previous, mMansionName);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass hands back the fragment already present for the position or a new one
            // from getItem; either way it is recorded so playNextRoom can reach it.
            ImageDetailFragment page = (ImageDetailFragment) super.instantiateItem(container, position);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass tears the page down, so mPages only holds fragments
            // still in the pager.
            mPages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mRooms.size();
        }
    }

    public String getSelectedRoomNumber() {
        return mRooms.get(mPager.getCurrentItem()).getRoomNumber();
    }

    public boolean isAutoplayFlagEnabled() {
        return mAutoPlayNextAudio;
    }

    public void setAutoPlayNextAudio(boolean autoPlayNextAudio) {
        mAutoPlayNextAudio = autoPlayNextAudio;
    }

    /**
     * The floor map may open by itself only while this screen is in front.
     */
    public boolean getNavigateToMap() {
        return mNavigateToMap;
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public void manageAudioPlaybackForSubstop() {
        MusicService service = mAudioManager.getService(SUBSTOP_PLAYBACK);
        if (service != null) {
            service.processStopRequest();
            service.destroy();
            // Does nothing when no substop player exists.
            mAudioManager.removeService(SUBSTOP_PLAYBACK);
        }
    }

    public void goToNextRoom() {
        // ViewPager clamps the index to 0..count-1, so on the last room this leaves the page in
        // place; goToPreviousRoom does the same on the first.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    public void goToPreviousRoom() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    /**
     * A page that is not made yet starts the audio itself when it resumes, as the flag is on.
     */
    public void playNextRoom() {
        // The flag is set before the move, so a page made by the move sees it when it resumes.
        setAutoPlayNextAudio(true);
        goToNextRoom();
        // setCurrentItem has already changed the current item, so this finds the page now shown;
        // when it exists its audio is started here for the new room.
        ImageDetailFragment page = mPages.get(mPager.getCurrentItem());
        if (page != null) {
            page.startAutoPlayAudio(getSelectedRoomNumber());
        }
    }

    /**
     * landingOnFloorMap: the floor's plan, "floor<floorNumber>.png" in the tour's content folder.
     * Otherwise the rooms of that floor; a tap shows that room.
     */
    public void goToFloorMap(String floorName, int floorNumber, boolean landingOnFloorMap) {
        FileLog.d(TAG, "goToFloorMap " + floorName + " " + floorNumber + " " + landingOnFloorMap);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(floorName)
                .setNegativeButton(R.string.button_close, null);
        if (landingOnFloorMap) {
            ImageView plan = new ImageView(this);
            plan.setAdjustViewBounds(true);
            // Example: content path "tours/x" and floor 2 give "tours/x/floor2.png", which
            // GlideHelper resolves against the content storage folder; the default picture shows
            // when the file is missing.
            loadPicture(mTour.getContentPath() + "/floor" + floorNumber + ".png", plan);
            builder.setView(plan);
        } else {
            // floorRooms and titles are filled together, so the index a tap reports picks the same
            // room in both; a title reads as number, space, title, e.g. "12 Library".
            final List<TMansionRoom> floorRooms = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            for (TMansionRoom room : mRooms) {
                if (room.getFloorNumber() == floorNumber) {
                    floorRooms.add(room);
                    titles.add(room.getRoomNumber() + " " + room.getRoomTitle());
                }
            }
            builder.setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // indexOf gives the room's pager position in the whole tour; TMansionRoom
                    // keeps Object's equals, so the match is by identity, which works because
                    // floorRooms holds the objects of mRooms.
                    mPager.setCurrentItem(mRooms.indexOf(floorRooms.get(which)));
                }
            });
        }
        builder.show();
    }

    public void goToSubstops(String roomNumber) {
        // findRoom takes the first room with that number; a room without substops gives an empty
        // list and so a dialog with no items.
        final List<TMansionRoom> substops = findRoom(roomNumber).getSubstops();
        String[] titles = new String[substops.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = substops.get(i).getRoomTitle();
        }
        new AlertDialog.Builder(this).setTitle(R.string.tour_substops_title)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playSubstop(substops.get(which));
                    }
                })
                .setNegativeButton(R.string.button_close, null)
                .show();
    }

    /**
     * The room's own audio pauses while a substop plays.
     */
    private void playSubstop(TMansionRoom substop) {
        sendClickEventTracking("Play Substop Audio", substop.getRoomNumber());
        TMansionRoom room = mRooms.get(mPager.getCurrentItem());
        MusicService roomService = mAudioManager.getService(room.getRoomNumber());
        // The toggle is sent only when the room's player is Playing, so it works as a pause; a
        // paused or absent player is left alone.
        if (roomService != null && roomService.getState() == MusicPlayerListener.State.Playing) {
            roomService.processTogglePlaybackRequest(room.getAudioPath());
        }
        // The old substop player is torn down before the new one is added, so SUBSTOP_PLAYBACK
        // refers to only the new player.
        manageAudioPlaybackForSubstop();
        MusicService service = new MusicService(this);
        mAudioManager.addService(SUBSTOP_PLAYBACK, service);
        service.processTogglePlaybackRequest(substop.getAudioPath());
    }

    public void showTranscript() {
        TMansionRoom room = mRooms.get(mPager.getCurrentItem());
        new AlertDialog.Builder(this).setTitle(R.string.tour_transcript_title)
                .setMessage(room.getTranscript())
                .setPositiveButton(R.string.button_close, null)
                .show();
    }

    public void enlargeImageView(ImageView imageView, TMansionRoom room) {
        zoomImageFromThumb(imageView, room.getImagePath());
    }

    /**
     * The picture full screen; a tap closes it.
     */
    public void zoomImageFromThumb(View thumbView, String imagePath) {
        // A fullscreen dialog without title bar; the picture loads at screen size.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        loadPicture(imagePath, imageView);
        dialog.show();
    }

    private void loadPicture(String path, ImageView imageView) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width and height are the target size; default_picture_nothumb is both the
        // placeholder and the picture shown on error, and no listener is attached.
        new GlideHelper(this).loadLocalThumbnailBitmap(path, imageView, metrics.widthPixels,
                metrics.heightPixels, R.drawable.default_picture_nothumb, null);
    }

    public Location getCurrentLocation() {
        // Returns null unless at least one of the fine or coarse location permissions is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The last GPS fix is preferred and the network provider's fix is used only when GPS has
        // none; both may be null, and then the caller gets null.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public void goToAppFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.app_feedback_email)));
        startActivity(Intent.createChooser(intent, getString(R.string.app_feedback_button_title)));
    }

    public void sendClickEventTracking(String action, String label) {
        ((SmartMansionApplication) getApplication()).getInstrumentation().sendEvent("Tour", action, label);
    }

    /**
     * Hands the purchase to the selection screen: a demo tour buys its main tour.
     */
    public void launchBuyTourFlow(boolean buy) {
        Intent data = new Intent();
        data.putExtra("extra_tour_buy_command", buy);
        data.putExtra("SelectedMansion", mMansionId);
        // A demo tour hands over its main tour's name, so the selection screen handles the full
        // tour; any other type hands over its own name.
        data.putExtra("SelectedTour", mTourType == SelectionConstants.TOUR_DEMO ? mTour.getMainTourName() : mTour.getName());
        // The buy flag, mansion id and tour name go back as RESULT_OK to the screen that started
        // this one, which this then closes.
        setResult(RESULT_OK, data);
        finish();
    }

    private TMansionRoom findRoom(String roomNumber) {
        // Linear search in tour order; the first room with a matching number wins, and null comes
        // back when none matches.
        for (TMansionRoom room : mRooms) {
            if (room.getRoomNumber().equals(roomNumber)) {
                return room;
            }
        }
        return null;
    }
}
