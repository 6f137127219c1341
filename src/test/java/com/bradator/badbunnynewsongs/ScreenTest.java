/*
 * Tests the launched player screen, the share action and AspectRatioImageView sizing. Each
 * activity test builds a TestApp, which resets static state, binds the services and launches
 * Audio266829 from the manifest's launcher entry. It then drives menus and settles posted work,
 * broadcasts and started services before asserting. The sizing test needs no activity of the app:
 * it measures a lone view against a fixed 200x100 drawable inside a 500x500 parent.
 */
package com.bradator.badbunnynewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The screen opens with its playlist (AutoPlayTrack), share, and AspectRatioImageView. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void launcherOpensThePlayerWithEveryTrackOfTheArrays() {
        // launch() settles before it returns, so the adapter has loaded and its rows are bound
        // when the assertions run.
        Audio266829 activity = new TestApp().launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio266829_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
            // loop needs every row to fit on the launched screen.
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        // With no track chosen, the title shows the no_track string and only the play button is
        // visible.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRowOnceReady() {
        // Every data source reports a 5000 ms duration and is ready with no delay, so playback can
        // begin within the settle that launch() runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        TestApp host = new TestApp();
        host.launch(host.launcherIntent().putExtra("AutoPlayTrack", 1));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Song", host.audioService.getCurrentItem().title);

        // A rotation after a stop does not play the extra's row again.
        host.controller.get().onOptionsItemSelected(host.optionsMenu().findItem(R.id.stop));
        // Settling lets the service handle the stop before recreate() rebuilds the activity from
        // the same intent, which still carries the extra.
        host.settle();
        host.controller.recreate();
        host.settle();
        assertFalse(host.audioService.hasTrack());
    }

    @Test
    public void shareSendsTheListeningText() {
        TestApp host = new TestApp();
        Audio266829 activity = host.launch();
        // The share intent is read back from the shadow activity, not shown to a chooser.
        activity.onOptionsItemSelected(host.optionsMenu().findItem(R.id.share));
        assertEquals("Listening to New Songs Radio", sharedText(activity));

        // Group 4 of row 2's context menu shares that row, so the text names its remote URL.
        activity.onContextItemSelected(host.contextItem(2, 4));
        assertEquals("Listening to Remote Song http://localhost:18081/remote_track.wav", sharedText(activity));
    }

    private static String sharedText(Audio266829 activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the share
        // started after the previous one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // Drawable 200x100 is 2:1, so fitting width 300 gives height 300 / 2 = 150.
        assertEquals(150, measure("width", null, 300, 1000)[1]);
        // Fitting height 200 gives width 200 * 2 = 400, within the 1000 allowed.
        assertEquals(400, measure("height", null, 1000, 200)[0]);
        // Width 400 gives height 200, which fits the 300 allowed, so width decides.
        assertEquals(200, measure("width|height", null, 400, 300)[1]);
        // A ratio target ancestor of 500 px with widthRatio 0.5 limits the width to 250.
        assertEquals(250, measure("width|height", "@id/recycler", 400, 300)[0]);
        // A ratio target that no ancestor carries: the search ends at the window's root.
        assertEquals(150, measure("width", "@id/play", 300, 1000)[1]);
    }

    /**
     * Returns the measured width and height for the given fit flags, with the ratio target and a
     * widthRatio of 0.5 added only when a target is given.
     */
    private static int[] measure(String fit, String ratioTarget, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (ratioTarget != null) {
            attrs.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.ratioTarget, ratioTarget);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent carries the recycler id so "@id/recycler" names an ancestor of the view.
        target.setId(R.id.recycler);
        target.setLayoutParams(new FrameLayout.LayoutParams(500, 500));
        target.addView(view);
        // Setting the parent as an activity's content attaches the view to a window, so its
        // ancestor search has a root to stop at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(target, target.getLayoutParams());
        // AT_MOST specs let the view choose a smaller size on either side.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        assertNotNull(view.getDrawable());
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
