/*
 * Supplies ViewPager pages for the video list and recycles page views through a simple pool.
 * destroyItem detaches a page and queues it, and instantiateItem reuses the oldest queued view
 * before inflating a new one. Each page gets a cover loaded by Glide, a title and its position,
 * and a preload task for its url is added when the page is created and removed when it is
 * destroyed. ViewHolder, stored as each root's tag, links a page to the shared video view once the
 * activity picks it. It switches the cover and play button with the player state and toggles play
 * or pause on taps.
 */
package com.baidu.cloud.videoplayer.demo.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.baidu.cloud.videocache.ProxyCacheManager;
import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 短视频播放列表Adapter
 */
public class FeedAdapter extends PagerAdapter {

    private static final String TAG = "FeedAdapter";

    private List<VideoInfo> mVideoInfos;
    /**
     * Holds detached page roots for reuse. Views are taken from the front and added at the back.
     */
    private List<View> mViewPool = new ArrayList<>();

    public FeedAdapter(List<VideoInfo> videoBeans) {
        mVideoInfos = videoBeans;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mVideoInfos == null ? 0: mVideoInfos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the root view itself as the page key, so identity comparison is
        // enough here.
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();

        View root = null;
        // A reused view keeps its holder in the tag, so its child views are not looked up again.
        if (mViewPool.size() > 0) {
            root = mViewPool.get(0);
            mViewPool.remove(0);
        }

        ViewHolder holder;
        if (root == null) {
            root = LayoutInflater.from(context).inflate(R.layout.item_of_feed, container, false);
            holder = new ViewHolder(root);
        } else {
            holder = (ViewHolder) root.getTag();
        }
        VideoInfo videoInfo = mVideoInfos.get(position);
        // 添加预加载任务
        ProxyCacheManager.getInstance().addPreloadTask(context, videoInfo.getUrl(), position);

        // The black placeholder shows until the image arrives, replacing whatever a reused view
        // last displayed.
        Glide.with(context)
                .load(videoInfo.getImageUrl())
                .placeholder(android.R.color.black)
                .into(holder.mCover);

        holder.mTitle.setText(videoInfo.getTitle());
        // FeedActivity.startPlay uses mPosition to find the page for an index.
        holder.mPosition = position;
        // The page view has to be added to the container here, as the PagerAdapter contract
        // requires.
        container.addView(root);

        return root;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);

        // 删除预加载任务
        VideoInfo videoInfo = mVideoInfos.get(position);
        // Looks up the url by the destroyed page's position, so the list must still hold that
        // index.
        ProxyCacheManager.getInstance().removePreloadTask(videoInfo.getUrl());

        // The view is pooled after it is detached, so it can be handed out again with its holder
        // intact.
        mViewPool.add(view);
    }


    public static class ViewHolder {
        public FrameLayout mViewHolderRoot;
        public TextView mTitle;
        public ImageView mCover;
        public ImageButton mPlayBtn;
        /**
         * Set only by setVideoView. It stays null until this page has played, so taps before then
         * do nothing.
         */
        private BDCloudVideoView mVideoView;

        /**
         * The adapter index this page currently shows. It is overwritten whenever the view is
         * reused.
         */
        public int mPosition;

        ViewHolder(View root) {
            mTitle = (TextView) root.findViewById(R.id.tv_title);
            mCover = (ImageView) root.findViewById(R.id.iv_cover);
            mPlayBtn = (ImageButton) root.findViewById(R.id.play_btn);
            mViewHolderRoot = (FrameLayout) root.findViewById(R.id.view_holder_root);

            // instantiateItem and FeedActivity both recover the holder from a root through this
            // tag.
            root.setTag(this);
        }

        public void setVideoView(BDCloudVideoView videoView) {
            mVideoView = videoView;
            // The shared view's state listener is set to this holder each time its page starts
            // playing.
            videoView.setOnPlayerStateListener(new BDCloudVideoView.OnPlayerStateListener() {
                @Override
                public void onPlayerStateChanged(BDCloudVideoView.PlayerState nowState) {
                    // The idle state shows the cover again, playing hides both the cover and the
                    // button, and paused shows the button. Other states change nothing.
                    switch (nowState) {
                        case STATE_IDLE:
                            mCover.setVisibility(View.VISIBLE);
                            break;
                        case STATE_PLAYING:
                            mCover.setVisibility(View.GONE);
                            mPlayBtn.setVisibility(View.GONE);
                            break;
                        case STATE_PAUSED:
                            mCover.setVisibility(View.GONE);
                            mPlayBtn.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

            // A tap on either the page or the button toggles playback.
            mViewHolderRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
            mPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayPause();
                }
            });
        }

        private void togglePlayPause() {
            // The null guard covers holders that were never passed to setVideoView.
            if (mVideoView != null) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        }

    }

}
