/*
 * Tests TourActivity under Robolectric by launching it as the selection screen does. The start
 * helper writes each room's picture and audio files into content storage, builds the launch intent
 * and lets the main looper run. Each test then reads and clicks views on the pager's visible page.
 * Audio files are one byte long but are registered with ShadowMediaPlayer as AUDIO_MS of media, so
 * play, seek and end of playback can be timed by advancing the looper clock. Pictures are real
 * single-colour PNGs, so the colour Glide shows can be compared. Started activities, dialogs and
 * result intents are read back from Robolectric's shadows.
 */
package com.belritix.smartmansions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belritix.smartmansions.app.SmartMansion;
import com.belritix.smartmansions.app.SmartMansionApplication;
import com.belritix.smartmansions.data.TMansionRoom;
import com.belritix.smartmansions.displayingbitmaps.ui.ImageDetailFragment;
import com.belritix.smartmansions.musicplayer.MusicPlayerListener.State;
import com.belritix.smartmansions.musicplayer.MusicService;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {
    /**
     * The length each written audio file reports to ShadowMediaPlayer. The seek bar's maximum and
     * the autoplay test's wait for end of playback both depend on it.
     */
    private static final int AUDIO_MS = 5000;
    /** Exact in RGB_565, the format Glide decodes to. */
    private static final int PICTURE = 0xFF0000FF;

    /** Starts the tour with the intent SelectionHomeActivity.goToTour makes, its content downloaded. */
    private static TourActivity start(String mansionId, String tourName, boolean autoplay) throws IOException {
        // The application object holds the mansion data the activity reads, so tours are looked up
        // on that same instance.
        Application app = RuntimeEnvironment.getApplication();
        SmartMansion smartMansion = ((SmartMansionApplication) app).getSmartMansionApp();
        // Every file a room points to is created before launch so the activity finds the tour
        // fully downloaded. For substops only the audio path is written.
        for (TMansionRoom room : smartMansion.getMansionTour(mansionId, tourName).getRooms()) {
            write(room.getImagePath());
            write(room.getAudioPath());
            for (TMansionRoom substop : room.getSubstops()) {
                write(substop.getAudioPath());
            }
        }
        // These literal extra keys must match the ones TourActivity reads; the autoplay flag
        // decides whether the first room starts playing on its own.
        Intent intent = new Intent(app, TourActivity.class)
                .putExtra("extra_mansion_id", mansionId)
                .putExtra("extra_mansion_tour_name", tourName)
                .putExtra("extra_autoplay_audio", autoplay);
        // Only tours whose type is "demo" get the extra TourType 1.
        if ("demo".equals(smartMansion.getMansionTour(mansionId, tourName).getTourType())) {
            intent.putExtra("TourType", 1);
        }
        // setup() runs create, start and resume. The 500 ms idle then runs work posted with delays
        // up to that long before the test reads any views.
        TourActivity activity = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    /** A picture is a real PNG of one colour; any other file gets one byte. */
    private static void write(String path) throws IOException {
        // Paths are relative to the content storage root. Missing parent folders are created so
        // that nested room paths can be written.
        File file = new File(SmartMansion.getContentStoragePath(), path);
        file.getParentFile().mkdirs();
        if (path.endsWith(".png")) {
            // An 8x8 RGB image. setRGB with offset 0 and scan width 8 copies all 64 filled array
            // entries into it in one call.
            BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[64];
            Arrays.fill(pixels, PICTURE);
            picture.setRGB(0, 0, 8, 8, pixels, 0, 8);
            ImageIO.write(picture, "png", file);
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Non-picture files are registered as media of AUDIO_MS length with no preparation delay,
        // so the shadow player can play them although they hold one byte. Pictures return before
        // reaching this step.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(AUDIO_MS, 0));
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due, delayed
     * posts included.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ImageDetailFragment page(TourActivity activity) {
        // A ViewPager also keeps neighbouring pages alive, so the visible page is chosen by its
        // user-visible hint, which the support fragment pager adapters set on the current page.
        // When no page has the hint, the method throws AssertionError.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageDetailFragment && f.getUserVisibleHint()) {
                return (ImageDetailFragment) f;
            }
        }
        throw new AssertionError("no current page");
    }

    private static String text(TourActivity activity, int id) {
        // The lookup is limited to the current page's view because every page inflates the same
        // ids, and an activity-wide search could hit a neighbour.
        return ((TextView) page(activity).getView().findViewById(id)).getText().toString();
    }

    private static void click(TourActivity activity, int id) {
        // performClick runs the listener at once; the half-second idle then lets the page change
        // and any posted work finish before the next read.
        page(activity).getView().findViewById(id).performClick();
        idle(500);
    }

    /** Waits for Glide's load: the colour of the picture the page shows (at the end of its fade-in), 0 if none. */
    private static int pictureColour(TourActivity activity) throws InterruptedException {
        ImageView view = (ImageView) page(activity).getView().findViewById(R.id.imageView);
        // Glide decodes off the main thread, so the loop both sleeps in real time and runs looper
        // tasks. It tries up to 100 rounds of 20 ms, about 2 s, for the crossfade drawable to
        // appear, and on timeout falls through to whatever drawable is showing.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(20);
            idle(20);
        }
        Drawable shown = view.getDrawable();
        if (shown instanceof TransitionDrawable) {
            // Layer 1 of the crossfade is the newly loaded picture; layer 0 is whatever was shown
            // before it.
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        // Reading the top-left pixel is enough because the source picture has one colour. Any
        // drawable that is not a Glide bitmap gives 0.
        return shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap().getPixel(0, 0) : 0;
    }

    private static int currentItem(TourActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent chosen() {
        // Reading the next started activity also removes it from the shadow's queue, so each call
        // returns the following start.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail and directions intents are wrapped in a chooser; the inner intent holds the real
        // action and data.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The hall's GrandTour has three rooms. The first page has no room before it, so its previous
     * button is blank, and its next button names the Library.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensOnFirstRoomWithOnePagePerRoomAndNeighbourTitles() throws Exception {
        TourActivity activity = start("hall", "GrandTour", false);
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(0, currentItem(activity));
        assertEquals("1 Entrance Hall", text(activity, R.id.tour_room_details));
        assertEquals("Ground Floor", text(activity, R.id.tour_navigation_title));
        assertEquals("", text(activity, R.id.tour_room_previous_button));
        assertEquals("Library", text(activity, R.id.tour_room_next_button));
        assertEquals(PICTURE, pictureColour(activity));

        // Two next clicks go from page 0 to page 2. The null service for room 1 shows that moving
        // between rooms without pressing play created no audio service.
        click(activity, R.id.tour_room_next_button);
        click(activity, R.id.tour_room_next_button);
        assertEquals(2, currentItem(activity));
        assertNull(activity.getAudioManager().getService("1"));
        assertEquals("3 Long Gallery", text(activity, R.id.tour_room_details));
        assertEquals("First Floor", text(activity, R.id.tour_navigation_title));
        assertEquals("Library", text(activity, R.id.tour_room_previous_button));

        click(activity, R.id.tour_room_previous_button);
        assertEquals("2 Library", text(activity, R.id.tour_room_details));
    }

    /**
     * Audio services are found by the room's number as a string, so "1" is the first room's
     * player.
     */
    @Test
    public void playButtonTogglesRoomAudioAndSeekBarSeeks() throws Exception {
        TourActivity activity = start("hall", "GrandTour", false);
        View play = page(activity).getView().findViewById(R.id.play_audio_button);
        // The button's icon is its background, so it is identified by the resource id the drawable
        // was created from.
        assertEquals(R.drawable.icon_play, shadowOf(play.getBackground()).getCreatedFromResId());

        click(activity, R.id.play_audio_button);
        MusicService service = activity.getAudioManager().getService("1");
        assertEquals(State.Playing, service.getState());
        assertEquals(R.drawable.icon_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        SeekBar seekBar = (SeekBar) page(activity).getView().findViewById(R.id.progress_bar);
        // The seek bar's maximum equals the media length given to ShadowMediaPlayer, 5000 ms.
        assertEquals(AUDIO_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);

        seekBar.setProgress(3000);
        // The page seeks in onStopTrackingTouch, as when a finger leaves the bar, so it is called
        // directly after setting the progress. After 100 ms of looper time the position must be at
        // least 3000.
        page(activity).onStopTrackingTouch(seekBar);
        idle(100);
        assertTrue(service.getCurrentPlayPosition() >= 3000);

        click(activity, R.id.play_audio_button);
        assertEquals(State.Paused, service.getState());
        assertEquals(R.drawable.icon_play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    /**
     * With autoplay on, room 1 is playing right after start, and the flag then reads false.
     */
    @Test
    public void autoplayPlaysFirstRoomThenNextRoomAudioAndFloorMapAtItsEnd() throws Exception {
        TourActivity activity = start("hall", "GrandTour", true);
        assertEquals(State.Playing, activity.getAudioManager().getService("1").getState());
        assertFalse(activity.isAutoplayFlagEnabled());

        // The next-room audio button moves to page 1, stops room 1's player and starts room 2's.
        // No dialog is open yet.
        click(activity, R.id.tour_next_room_audio);
        assertEquals(1, currentItem(activity));
        assertEquals(State.Stopped, activity.getAudioManager().getService("1").getState());
        assertEquals(State.Playing, activity.getAudioManager().getService("2").getState());
        assertNull(dialog());

        // Idling the full AUDIO_MS lets room 2's media run to its end. The end of playback then
        // opens the floor map dialog, titled with the floor name and showing an image.
        idle(AUDIO_MS);
        assertEquals(State.Stopped, activity.getAudioManager().getService("2").getState());
        assertEquals("Ground Floor-East", shadowOf(dialog()).getTitle().toString());
        assertTrue(shadowOf(dialog()).getView() instanceof ImageView);
    }

    @Test
    public void roomButtonsOpenFloorsSubstopsTranscriptPictureDirectionsAndBack() throws Exception {
        TourActivity activity = start("hall", "GrandTour", false);
        click(activity, R.id.tour_navigation_floor_list_image_button);
        assertEquals("Ground Floor-East", shadowOf(dialog()).getTitle().toString());
        assertEquals(Arrays.asList("1 Entrance Hall", "2 Library"), Arrays.asList(shadowOf(dialog()).getItems()));
        // Item 1 of the floor list is the Library, so choosing it moves the pager to page 1.
        shadowOf(dialog()).clickOnItem(1);
        idle(500);
        assertEquals(1, currentItem(activity));

        click(activity, R.id.tour_navigation_map_button);
        assertTrue(shadowOf(dialog()).getView() instanceof ImageView);

        click(activity, R.id.more_menu_button);
        assertEquals("Four thousand books line the library's walls.", shadowOf(dialog()).getMessage().toString());

        assertEquals("Treasures", text(activity, R.id.tour_browse_substops_button));
        click(activity, R.id.tour_browse_substops_button);
        assertEquals("The Globe", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        // A substop plays through its own "substop_playback" service, apart from the room
        // services.
        assertEquals(State.Playing, activity.getAudioManager().getService("substop_playback").getState());

        click(activity, R.id.enlarge_button);
        // getLatestDialog is used because the enlarged picture is a plain Dialog whose content
        // view is an ImageView.
        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        assertTrue(((ViewGroup) picture.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);

        click(activity, R.id.directions_button);
        // Without the location permission the button starts no activity. After the permission is
        // granted and a GPS last-known location is set, it builds a directions link from that
        // location to the room.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf((LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(activity, R.id.directions_button);
        // saddr is the location set above, 51.5,-0.12; daddr is the room's stored position.
        assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=51.5,-0.12&daddr=51.5008,-0.1247",
                chosen().getDataString());

        click(activity, R.id.tour_navigation_back_button);
        // The back button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * The manor's GardenWalk has two rooms. The first has an empty floor title and the second is
     * on the Garden floor.
     */
    @Test
    public void lastRoomSendsFeedbackAndDonateOpensBrowser() throws Exception {
        TourActivity activity = start("manor", "GardenWalk", false);
        assertEquals("", text(activity, R.id.tour_navigation_title));
        click(activity, R.id.tour_room_next_button);
        assertEquals("Garden", text(activity, R.id.tour_navigation_title));

        // On this room, tapping the details text opens the donate URL in a browser view intent.
        click(activity, R.id.tour_room_details);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.url_donate_today), browser.getDataString());

        // On the last room the next button becomes Send feedback and opens a mail chooser to the
        // feedback address.
        assertEquals("Send feedback", text(activity, R.id.tour_room_next_button));
        click(activity, R.id.tour_room_next_button);
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.app_feedback_email), mail.getDataString());
    }

    /**
     * On the demo's last room the next button becomes Buy tour.
     */
    @Test
    public void demoTourLastRoomBuysTheMainTour() throws Exception {
        TourActivity activity = start("manor", "GardenWalkDemo", false);
        click(activity, R.id.tour_room_next_button);
        assertEquals("Buy tour", text(activity, R.id.tour_room_next_button));
        click(activity, R.id.tour_room_next_button);

        // The click returns RESULT_OK with a buy command that names the full tour, GardenWalk
        // rather than GardenWalkDemo, and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_tour_buy_command", false));
        assertEquals("manor", result.getStringExtra("SelectedMansion"));
        assertEquals("GardenWalk", result.getStringExtra("SelectedTour"));
        assertTrue(activity.isFinishing());
    }
}
