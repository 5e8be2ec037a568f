/*
 * Runs the demo player app under Robolectric and checks its screens and helpers end to end: the
 * entry screen's licence log and buttons; adding, keeping and playing a sample; the settings popup
 * and how saved settings shape the playback screen; paging the vertical feed; the history
 * database; a stream-backed data source; the HDR helper; aspect-ratio measuring; time and
 * screen-edge helpers; and call cancelling. Each test builds its own activities through
 * Robolectric.buildActivity, and most need ShadowLooper idling before playback state can be
 * asserted.
 */
package com.baidu.cloud.videoplayer.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.cloud.videoplayer.demo.datasource.ExtDataSourceProvider;
import com.baidu.cloud.videoplayer.demo.db.DBManager;
import com.baidu.cloud.videoplayer.demo.db.MediaBean;
import com.baidu.cloud.videoplayer.demo.feed.FeedActivity;
import com.baidu.cloud.videoplayer.demo.helper.CommonUtils;
import com.baidu.cloud.videoplayer.demo.helper.HdrKitWrapper;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.baidu.cloud.videoplayer.widget.IRenderView;
import com.baidu.cloud.videoplayer.widget.MeasureHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import app.http.cancel.CallHolder;
import app.http.cancel.CallManager;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {

    @Before
    public void setUp() {
        // The lambda ignores its source, so every shadowed media player reports a 10000 ms
        // duration with no preparation delay, which matches the 00:10 total the time-label check
        // expects.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @Test
    public void appStartLogsRefusedLicenceAndShowsFourEntries() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BaseApp")) {
            // Any one matching message under the BaseApp tag is enough, since the flag is only
            // ever ORed to true.
            logged |= item.msg.startsWith("Authentication failure, errcode: -1");
        }
        assertTrue(logged);
        entry.findViewById(R.id.view_play_common).performClick();
        assertEquals(SampleListActivity.class.getName(),
                shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void virtualLiveStaysClosedBehindTheLicence() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.view_virtual_live).performClick();
        assertEquals("当前License不支持绿幕抠像", ShadowToast.getTextOfLatestToast());
        // Clicking the virtual-live entry shows the expected toast and starts no activity.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void sampleListAddsDeletesAndPlays() {
        SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.lv_samples);
        // Counting first keeps the test independent of how many built-in samples the list starts
        // with.
        int before = listView.getAdapter().getCount();
        ((android.widget.EditText) list.findViewById(R.id.et_url)).setText("https://media.example/a.mp4");
        list.findViewById(R.id.btn_add).performClick();
        assertEquals(before + 1, listView.getAdapter().getCount());
        // The added entry survives a new screen.
        SampleListActivity again = Robolectric.buildActivity(SampleListActivity.class).setup().get();
        assertEquals(before + 1, ((ListView) again.findViewById(R.id.lv_samples)).getAdapter().getCount());

        // Index before is the new row, as the URL check below confirms: the entry was appended
        // after the existing ones.
        listView.performItemClick(null, before, 0);
        Intent play = shadowOf(list).getNextStartedActivity();
        VideoInfo info = (VideoInfo) play.getSerializableExtra("videoInfo");
        assertEquals("https://media.example/a.mp4", info.getUrl());

        AdvancedPlayActivity player = Robolectric.buildActivity(AdvancedPlayActivity.class, play).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((BDCloudVideoView) player.findViewById(R.id.video_view)).isPlaying());
        // Leaving the screen writes the position to the history, once per path.
        player.onBackPressed();
        // The back press and this second instance's pause both write history for the same URL. The
        // single row counted below shows the later write updated the row instead of adding one.
        Robolectric.buildActivity(AdvancedPlayActivity.class, play).setup().pause();
        int rows = 0;
        for (MediaBean bean : DBManager.getInstance().queryHistory()) {
            rows += bean.path.equals(info.getUrl()) ? 1 : 0;
        }
        assertEquals(1, rows);
    }

    @Test
    public void settingsPopupSavesChoiceOnConfirm() {
        SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class).setup().get();
        list.findViewById(R.id.btn_settings).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.rb_setting_loopplay_on).performClick();
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        // Confirm stores the chosen radio state under loopplay-switch in shared preferences, read
        // back here with the activity as context.
        assertTrue(com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore.getBooleanData(list, "loopplay-switch"));
    }

    @Test
    public void savedSettingsShapeThePlaybackScreenAndResumeFromHistory() {
        SampleListActivity list = Robolectric.buildActivity(SampleListActivity.class).setup().get();
        list.findViewById(R.id.btn_settings).performClick();
        View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Order matters: the four radio choices are clicked first and the confirm button last,
        // since confirming is what stores them.
        for (int id : new int[] {R.id.rb_setting_hori, R.id.rb_setting_controlbar_advanced,
                R.id.rb_setting_autoresume_on, R.id.rb_setting_renderview_surface, R.id.btn_confirm}) {
            settings.findViewById(id).performClick();
        }
        ((ListView) list.findViewById(R.id.lv_samples)).performItemClick(null, 0, 0);
        Intent play = shadowOf(list).getNextStartedActivity();

        org.robolectric.android.controller.ActivityController<AdvancedPlayActivity> first =
                Robolectric.buildActivity(AdvancedPlayActivity.class, play).setup();
        AdvancedPlayActivity player = first.get();
        // The horizontal choice shows up as a landscape request, the surface choice as a
        // SurfaceView first child, and the advanced bar as a visible seek bar.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        BDCloudVideoView video = player.findViewById(R.id.video_view);
        assertTrue(video.getChildAt(0) instanceof android.view.SurfaceView);
        assertEquals(View.VISIBLE, player.findViewById(R.id.seek_bar).getVisibility());
        // Three seconds of virtual time pass. The pattern accepts 00:02 or 00:03, so a refresh
        // that landed just before the third second still passes.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // the text is refreshed every half second
        assertTrue(((android.widget.TextView) player.findViewById(R.id.tv_time)).getText().toString().matches("00:0[23] / 00:10"));
        // Pausing, stopping and destroying the first screen lets it save the position that the
        // second screen resumes from.
        first.pause().stop().destroy();

        AdvancedPlayActivity again = Robolectric.buildActivity(AdvancedPlayActivity.class, play).setup().get();
        ShadowLooper.idleMainLooper();
        // With auto-resume on, the new screen starts at the saved position, at least the 3000 ms
        // played above.
        assertTrue(((BDCloudVideoView) again.findViewById(R.id.video_view)).getCurrentPosition() >= 3000);
        again.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(((BDCloudVideoView) again.findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void feedPlaysFirstItemAndPagesToNext() {
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = feed.findViewById(R.id.vert_view_pager);
        int count = pager.getAdapter().getCount();
        assertTrue(count > 1);
        BDCloudVideoView video = findVideo(pager);
        assertTrue(video.isPlaying());
        // Without smooth scrolling the page changes at once, so one idle is enough before checking
        // that the new page plays.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertTrue(findVideo(pager).isPlaying());
        feed.addData(null);
        // The assertion shows that addData(null) appends as many items as were already there,
        // taking count to count*2.
        assertEquals(count * 2, pager.getAdapter().getCount());
    }

    /**
     * Looks through the pages the pager has attached and returns the first whose holder root
     * starts with a BDCloudVideoView; if none is found, the test ends with an AssertionError.
     */
    private static BDCloudVideoView findVideo(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(R.id.view_holder_root);
            View first = ((android.view.ViewGroup) view).getChildAt(0);
            if (first instanceof BDCloudVideoView) {
                return (BDCloudVideoView) first;
            }
        }
        throw new AssertionError("no video view");
    }

    @Test
    public void historyInsertsNewPathAndUpdatesKnownRow() {
        Robolectric.setupContentProvider(com.baidu.cloud.videoplayer.demo.db.MediaProvider.class,
                "com.baidu.cloud.videoplayer.demo.db");
        MediaBean bean = new MediaBean();
        bean.path = "/sdcard/a.mp4";
        bean.position = 10;
        DBManager.getInstance().updateHistory(bean);
        // The first update inserts the row and writes its new id back into the bean.
        assertTrue(bean.id > 0);
        bean.position = 20;
        // The second update with the same bean changes the row in place, leaving one row with
        // position 20.
        DBManager.getInstance().updateHistory(bean);
        List<MediaBean> history = DBManager.getInstance().queryHistory();
        assertEquals(1, history.size());
        assertEquals(20, history.get(0).position);
        assertEquals("/sdcard/a.mp4", history.get(0).path);
    }

    @Test
    public void extDataSourceReadsAndSeeksBack() throws Exception {
        ExtDataSourceProvider source = new ExtDataSourceProvider(new ByteArrayInputStream("abcdef".getBytes()));
        assertEquals(6, source.getSize());
        byte[] buffer = new byte[3];
        // readAt returns the count it read, here 3 of the 6 bytes.
        assertEquals(3, source.readAt(0, buffer, 0, 3));
        assertEquals("abc", new String(buffer));
        // Reading offset 1 after the stream has already passed offset 3 needs the provider to go
        // back; bc proves it did.
        assertEquals(2, source.readAt(1, buffer, 0, 2));
        assertEquals("bc", new String(buffer, 0, 2));
        assertEquals(0, source.readAt(0, buffer, 0, 0));
        source.close();

        // skip moves at most 2 bytes per call, so reaching offset 4 takes more than one skip. Only
        // 6 - 4 = 2 bytes remain, hence the result 2 and ef.
        ExtDataSourceProvider shortSkips = new ExtDataSourceProvider(new ByteArrayInputStream("abcdef".getBytes()) {
            @Override public synchronized long skip(long n) { return super.skip(Math.min(n, 2)); }
        });
        assertEquals(2, shortSkips.readAt(4, buffer, 0, 3));
        assertEquals("ef", new String(buffer, 0, 2));
    }

    @Test
    public void hdrHelperWithoutKitAnswersFalseOrNull() {
        // Without the kit, the queries answer false and null, and the init and content-type calls
        // with null arguments must not throw.
        assertFalse(HdrKitWrapper.isHdr10CodecSupported(RuntimeEnvironment.getApplication()));
        assertNull(HdrKitWrapper.constructHdrKit());
        HdrKitWrapper.init(null, RuntimeEnvironment.getApplication(), "id");
        HdrKitWrapper.setInputVideoContentType(null, HdrKitWrapper.ContentType.values()[0]);
    }

    @Test
    public void measureKeepsAspectRatio() {
        MeasureHelper helper = new MeasureHelper(new View(RuntimeEnvironment.getApplication()));
        helper.setVideoSize(1920, 1080);
        int exactly = View.MeasureSpec.EXACTLY;
        // A 1920x1080 video in an exact 1080x1920 box: fitting keeps the width at 1080 and gives a
        // height of 1080 * 1080 / 1920 = 607.5, truncated to 607.
        helper.doMeasure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        assertEquals(1080, helper.getMeasuredWidth());
        assertEquals(607, helper.getMeasuredHeight());
        helper.setAspectRatio(IRenderView.AR_ASPECT_FILL_PARENT);
        helper.doMeasure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        // Fill-parent keeps the height at 1920 and scales the width to 1920 * 1920 / 1080 =
        // 3413.3, truncated to 3413, wider than the box.
        assertEquals(1920, helper.getMeasuredHeight());
        assertEquals(3413, helper.getMeasuredWidth());
    }

    @Test
    public void commonUtilsFormatsTimeAndFindsScreenEdges() {
        // 3725000 ms is 1 h 2 min 5 s, so three fields; 125000 ms is 2 min 5 s, under an hour, so
        // the hour field is dropped.
        assertEquals("01:02:05", CommonUtils.stringForTime(3725000));
        assertEquals("02:05", CommonUtils.stringForTime(125000));

        Context app = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealHeight(display.getHeight() + 48); // a navigation bar at the bottom
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        MotionEvent nearRight = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, metrics.widthPixels - 5, metrics.heightPixels / 2f, 0);
        assertTrue(CommonUtils.isScreenEdge(app, nearRight));
    }

    /**
     * A minimal Retrofit service; its call is only created and cancelled, never executed, so
     * nothing is sent.
     */
    interface Api {
        @GET("x")
        Call<okhttp3.ResponseBody> get();
    }

    @Test
    public void callManagerCancelsTaggedCall() {
        Api api = new Retrofit.Builder().baseUrl("http://localhost/").client(new OkHttpClient()).build().create(Api.class);
        Call<okhttp3.ResponseBody> call = api.get();
        ArrayList<Call> calls = new ArrayList<>();
        calls.add(call);
        CallHolder.callsByTag.put("user", calls);
        // A call filed under the tag user is cancelled through the key user$42, and the tag entry
        // is then removed.
        CallManager.getInstance().cancelCall("user$42", call);
        assertTrue(call.isCanceled());
        assertFalse(CallHolder.callsByTag.containsKey("user"));
    }
}
