/*
 * Shows a vertically paged feed of videos read from shared preferences and plays only the selected
 * page. It uses a single BDCloudVideoView that is released, detached and re-added into whichever
 * page is chosen. Page selection drives startPlay, which also sets the VR flag and asks the cache
 * manager for the url to play. Scroll state pauses the cache manager's preload tasks while the
 * pager moves and resumes them when it settles, passing the current index and scroll direction.
 * onDestroy removes the preload tasks, clears the cache directory and releases the player.
 */
package com.baidu.cloud.videoplayer.demo.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.baidu.cloud.media.player.feature.FeatureException;
import com.baidu.cloud.media.player.feature.FeatureManager;
import com.baidu.cloud.videocache.ProxyCacheManager;
import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 短视频播放界面，采用VerticalViewPager来实现上下滑动拖动切换视频
 */
public class FeedActivity extends AppCompatActivity {


    private FeedAdapter mFeedAdapter;
    private VerticalViewPager mViewPager;
    private BDCloudVideoView mVideoView;
    /**
     * FeedAdapter holds this same list by reference, so items added by addData appear after
     * notifyDataSetChanged.
     */
    private List<VideoInfo> mVideoList = new ArrayList<>();
    private ProxyCacheManager mCacheManager;

    private static final String TAG = "FeedActivity";

    /** Position in the vertical list that is currently playing. */
    private int mCurPos;

    private static final String KEY_INDEX = "index";

    /**
     * 启动短视频播放界面
     */
    public static void start(Context context, int index) {
        // The index extra selects the page that is shown and played first.
        Intent starter = new Intent(context, FeedActivity.class);
        starter.putExtra(KEY_INDEX, index);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        initView();
    }

    private void initView() {

        initViewPager();
        initVideoView();
        mCacheManager = ProxyCacheManager.getInstance();

        // 演示项目本地模拟数据，非接口下发
        addData(null);

        // Defaults to page 0 when the activity was started without the extra.
        int index = getIntent().getIntExtra(KEY_INDEX, 0);
        mViewPager.setCurrentItem(index);
        // Playback is posted so it runs after the pager has laid out its pages. startPlay finds a
        // page by scanning the pager's child views, which may not be attached yet during onCreate.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Start playing the selected video.
                startPlay(index);
            }
        });
    }


    private void initVideoView() {
        BDCloudVideoView.setAppId("YOUR_APP_ID");
        mVideoView = new BDCloudVideoView(this);
        // Looping keeps the current clip repeating until the user pages away.
        mVideoView.setLooping(true);
    }

    private void initViewPager() {
        mViewPager = (VerticalViewPager) findViewById(R.id.vert_view_pager);
        // Up to four pages on each side stay alive. Their views, and the preload tasks FeedAdapter
        // adds for them, are kept until the pages fall outside that range.
        mViewPager.setOffscreenPageLimit(4);
        mFeedAdapter = new FeedAdapter(mVideoList);
        mViewPager.setAdapter(mFeedAdapter);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // mCurItem is the page index when the drag began, and mIsReverseScroll records whether
            // the scroll heads toward lower indices. Both feed the preload calls below.
            private int mCurItem;
            private boolean mIsReverseScroll;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                // onPageScrolled reports the upper visible page. Dragging forward it stays equal
                // to mCurItem. Dragging back from page 3 it reports 2, which sets the reverse
                // flag.
                if (position == mCurItem) {
                    return;
                }

                mIsReverseScroll = position < mCurItem;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Selecting the page that is already playing does not restart it.
                if (position == mCurPos) {
                    return;
                }

                startPlay(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Captured when the drag starts so that onPageScrolled can tell the direction.
                    mCurItem = mViewPager.getCurrentItem();
                }

                // 根据是否是 IDLE 状态来决定 ViewPager 滑动切换视频的缓存策略
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Preloading runs only while the pager is idle. Any drag or settling pauses it
                    // around mCurPos in the recorded direction.
                    mCacheManager.resumePreloadTask(mCurPos, mIsReverseScroll);
                } else {
                    mCacheManager.pausePreloadTask(mCurPos, mIsReverseScroll);
                }
            }
        });
    }

    private void startPlay(final int position) {
        // Only pages currently attached to the pager are searched. If the target page is not among
        // them, nothing plays and mCurPos keeps its old value.
        int childCount = mViewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mViewPager.getChildAt(i);
            // Every page root carries its ViewHolder as its tag, set in the ViewHolder
            // constructor.
            FeedAdapter.ViewHolder viewHolder = (FeedAdapter.ViewHolder)view.getTag();
            if (viewHolder.mPosition != position) {
                continue;
            }
            // The previous clip is released before the single shared view is moved to another
            // page.
            mVideoView.release();
            // remove view from parent.
            removeViewFormParent(mVideoView);
            VideoInfo videoBean = mVideoList.get(position);

            prepareVideoViewForVR(videoBean);

            // 复位渲染类型，防止 VR 和普通视频间切换绘制异常
            mVideoView.reSetRender();
            String playUrl = mCacheManager.getPlayableUrl(this, videoBean.getUrl());

            mVideoView.setVideoPath(playUrl);
            // Index 0 places the video beneath the cover, title and button inside the page root.
            viewHolder.mViewHolderRoot.addView(mVideoView, 0);

            // Binds this page's state listener and tap handlers to the shared view. The cover
            // hides once playback reaches the playing state.
            viewHolder.setVideoView(mVideoView);
            mVideoView.start();

            // Set only after playback starts, so onPageSelected and the preload calls see the new
            // page.
            mCurPos = position;
            break;
        }
    }

    /**
     * 添加数据
     */
    public void addData(View view) {
        // 获取sharepreference的数据
        mVideoList.addAll(SharedPrefsStore.getAllFeedVideoFromSP(this));
        // The adapter holds the same list, so this rebuilds the pages to include the new items.
        mFeedAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 退出时，请删除全部预加载任务，避免不必要的流量消耗
        mCacheManager.removeAllPreloadTask();

        // 同时，请清除已缓存的视频文件，避免不必要的空间占用
        try {
            // Runs after the preload tasks are removed. An IOException is only printed, and the
            // player is still released afterwards.
            ProxyCacheManager.getInstance().cleanVideoCacheDir(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mVideoView != null) {
            mVideoView.release();
        }
    }

    /**
     * Only a FrameLayout parent is handled, and the page root that holds the video is a
     * FrameLayout.
     */
    private static void removeViewFormParent(View v) {
        if (v == null) {
            return;
        }
        ViewParent parent = v.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).removeView(v);
        }
    }

    private void prepareVideoViewForVR(VideoInfo videoInfo){
        // VR is enabled only when the feature check passes. Every other branch resets the flag to
        // false, because setVrEnable is static and would otherwise carry over from the previous
        // clip.
        if (videoInfo.isVrEnable()) {
            try {
                if (FeatureManager.getInstance().checkVrFeatureValid(this, "YOUR_APP_ID")) {
                    BDCloudVideoView.setVrEnable(videoInfo.isVrEnable());
                } else {
                    BDCloudVideoView.setVrEnable(false);
                }
            } catch (FeatureException e) {
                // Error code -1 shows the license message, and any other code shows the
                // SDK-unsupported message.
                if (e.getFeatureErrCode() == -1) {
                    Toast.makeText(this, "当前License不支持VR播放", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "当前SDK不支持VR播放功能", Toast.LENGTH_SHORT).show();
                }
                BDCloudVideoView.setVrEnable(false);
            }
        } else {
            BDCloudVideoView.setVrEnable(false);
        }
    }

}
