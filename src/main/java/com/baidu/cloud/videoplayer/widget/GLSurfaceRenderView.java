/*
 * Shows decoded video in a GLSurfaceView by giving the player a SurfaceTexture built on
 * GLTextureRender's texture, then drawing each latched frame on the GL thread, optionally through
 * an HDR kit that works on offscreen textures. The outer view handles layout through MeasureHelper
 * and passes callback registration, snapshots and release to the inner GLVideoRender.
 * InternalSurfaceHolder hands the renderer's SurfaceTexture to a media player. It uses the player
 * hashCode stored on the view to choose between opening a new Surface and restoring the first
 * texture. The frame-available thread and the GL thread share the updateSurface flag and mHdrKit,
 * both guarded by the renderer's monitor.
 */
package com.baidu.cloud.videoplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.baidu.cloud.media.player.IMediaPlayer;
import com.baidu.cloud.media.player.render.record.IRecordListener;
import com.baidu.cloud.videoplayer.demo.helper.HdrKitWrapper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceRenderView extends GLSurfaceView implements IRenderView {

    private static final String TAG = "GLSurfaceRenderView";

    /**
     * Turns video size, sample aspect ratio, rotation and aspect mode into the dimensions that
     * onMeasure reports.
     */
    private MeasureHelper mMeasureHelper;
    /**
     * Set only by the first onSurfaceCreated that finds it null. bindToMediaPlayer switches the
     * renderer back to it when the same player is bound again.
     */
    private SurfaceTexture lastSurfaceTexture;
    /**
     * Chooses in onDrawFrame whether frames go through the HDR kit; set by setDoHDR.
     */
    private boolean bDoHDR;
    private String mAppid;

    //渲染的媒体宽高
    private int mVideoWidth;
    private int mVideoHeight;

    private long mRenderFrameNum = 0;
    private long mRenderFrameTimeMs = 0;
    private float mAvgRenderFps = 0;
    //当前正在绑定surfacetexture的播放器id。
    //如果正在绑定的不是同一路播放器则需要将surface重新绑定。
    private int mMediaPlayerCode = 0;

    private GLVideoRender mVideoRender;

    public GLSurfaceRenderView(Context context) {
        super(context);
        initView(context);
    }

    public GLSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mMeasureHelper = new MeasureHelper(this);
        // GLSurfaceView requires the client version to be set before setRenderer, which starts the
        // GL thread.
        setEGLContextClientVersion(3);
        mVideoRender = new GLVideoRender(context, this);
        setRenderer(mVideoRender);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize(){
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored, so an unknown size from the player keeps the previous
        // layout.
        if (videoWidth > 0 && videoHeight > 0) {
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        mMeasureHelper.setVideoRotation(degree);
        // The degree is used for measuring and is also applied as the view's own rotation
        // transform.
        setRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(),
                mMeasureHelper.getMeasuredHeight());
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mVideoRender.addRenderCallback(callback);
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mVideoRender.removeRenderCallback(callback);
    }

    @Override
    public void release() {
        // The renderer releases the texture and HDR kit and notifies callbacks; destroy() does
        // nothing.
        mVideoRender.release();
    }

    @Override
    public void destroy() {
    }

    @Override
    public Bitmap getBitmap() {
        return mVideoRender.getBitmap();
    }

    @Override
    public void startRecord(String outputFile) {

    }

    @Override
    public void setRecordListener(IRecordListener recordListener) {

    }

    @Override
    public void stopRecord() {

    }

    @Override
    public void onUpdateAudioData(byte[] audioBuffer, int audioBufferSize) {

    }

    //设置当前正在渲染的媒体的id
    public void setCurrentMediaPlayerCode(int mediaCode){
        mMediaPlayerCode = mediaCode;
    }

    public int getCurrentMediaPlayerCode(){
        return mMediaPlayerCode;
    }

    public SurfaceTexture getLastSurfaceTexture(){
        return lastSurfaceTexture;
    }

    public void setLastSurfaceTexture(SurfaceTexture s){
        lastSurfaceTexture=s;
    }


    private static final class InternalSurfaceHolder implements ISurfaceHolder {

        private GLSurfaceRenderView mGLSurfaceRenderView;

        public InternalSurfaceHolder(GLSurfaceRenderView renderView) {
            mGLSurfaceRenderView = renderView;
        }

        public void bindToMediaPlayer(IMediaPlayer mp) {
            // Returns silently before the GL surface exists, because the renderer's SurfaceTexture
            // is null until onSurfaceCreated.
            if (mp == null || mGLSurfaceRenderView.mVideoRender.getSurfaceTexture() == null) {
                return;
            }
            // A player with a different hash gets a fresh Surface on the current texture. If the
            // hash matches and the renderer's texture is not the view's first one, the renderer
            // switches back to that first texture and releases the current one.
            if(mp.hashCode()!=mGLSurfaceRenderView.getCurrentMediaPlayerCode()){//当前正在绑定的不是当前这路播放器，需要重新传入surface。
                mp.setSurface(openSurface());
            }else if(!mGLSurfaceRenderView.getLastSurfaceTexture().equals(mGLSurfaceRenderView.mVideoRender.getSurfaceTexture())){
                mGLSurfaceRenderView.mVideoRender.setSurfaceTexture(mGLSurfaceRenderView.getLastSurfaceTexture());
            }
            // Recorded even when neither branch changed anything, so the next bind of this player
            // takes the restore branch.
            mGLSurfaceRenderView.setCurrentMediaPlayerCode(mp.hashCode());
        }

        public IRenderView getRenderView() {
            return mGLSurfaceRenderView;
        }

        public Surface openSurface() {
            // Creates a new Surface on every call, wrapping whichever texture the renderer holds
            // at that moment.
            return new Surface(mGLSurfaceRenderView.mVideoRender.getSurfaceTexture());
        }
    }

    private static class GLVideoRender implements GLSurfaceView.Renderer,
            SurfaceTexture.OnFrameAvailableListener {

        private int width;
        private int height;

        private SurfaceTexture mSurfaceTexture;
        /**
         * Set when a frame arrives and cleared on the GL thread after updateTexImage; guarded by
         * this renderer's monitor.
         */
        private boolean updateSurface = false;

        /**
         * -1 means not yet created. The FBO is made in onSurfaceCreated, and both textures are
         * remade at the new size in each onSurfaceChanged.
         */
        private int mFboId = -1;
        private int mInputTex = -1;
        private int mOutputTex = -1;

        private Object mHdrKit;

        /**
         * Used as a set, with key and value the same object. The concurrent map lets callbacks be
         * added from another thread while the GL thread iterates, and it rejects a null callback
         * with NullPointerException.
         */
        private Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<>();
        /**
         * Weak, so the renderer does not keep the view alive; get() can return null once the view
         * is collected.
         */
        private WeakReference<GLSurfaceRenderView> mWeakRenderView;
        private GLTextureRender mGLTextureRender;

        public GLVideoRender(Context context, GLSurfaceRenderView renderView) {
            mGLTextureRender = new GLTextureRender();
            mWeakRenderView = new WeakReference<>(renderView);
        }

        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
            // Setting the texture already held does nothing. Otherwise the old one is released,
            // and the pending-frame flag is cleared so updateTexImage waits for a frame from the
            // new texture.
            if (surfaceTexture.equals(mSurfaceTexture)) {
                return;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            mSurfaceTexture = surfaceTexture;
            mSurfaceTexture.setOnFrameAvailableListener(this);
            synchronized (this) {
                updateSurface = false;
            }
        }

        public void addRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.put(callback, callback);

            // A late-registered callback is replayed the current state. For example, after a
            // 1080x1920 surface change it receives onSurfaceCreated(holder, 1080, 1920) and then
            // onSurfaceChanged(holder, 0, 1080, 1920).
            ISurfaceHolder surfaceHolder = null;
            if (mSurfaceTexture != null) {
                surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get());
                callback.onSurfaceCreated(surfaceHolder, width, height);
            }

            if (width > 0 && height > 0) {
                if (surfaceHolder == null) {
                    surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get());
                }
                callback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        public void removeRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.remove(callback);
        }

        public Bitmap getBitmap() {
            // Returns null before the first onSurfaceChanged and after onSurfaceCreated or
            // release, because those reset the size to 0.
            if (width > 0 && height > 0) {
                return mGLTextureRender.getBitmap(width, height);
            }
            return null;
        }

        @Override
        public synchronized void onDrawFrame(GL10 gl) {
            // Drawing holds the monitor, so release cannot free the texture mid-draw; after
            // release nothing is drawn until a new surface is created. updateTexImage runs only
            // when a new frame has arrived; otherwise the last latched image is drawn again.
            synchronized (this) {
                if (mSurfaceTexture == null) {
                    return;
                }
                if (updateSurface) {
                    mSurfaceTexture.updateTexImage();
                    updateSurface = false;
                }
            }
            if (mWeakRenderView.get().bDoHDR) {
                synchronized (this) {
                    // The SurfaceTexture is drawn into mInputTex through the FBO, the kit maps it
                    // to mOutputTex at the same size, and that result is drawn to framebuffer 0.
                    // release clears mHdrKit under the same lock, so the kit is not released in
                    // the middle of a draw.
                    if (mHdrKit != null) {
                        GLTextureRender.bindTextureToFBO(mInputTex, GLES30.GL_TEXTURE_2D, mFboId);
                        mGLTextureRender.drawFrame(mSurfaceTexture, mFboId);
                        HdrKitWrapper.prepareWithInputTexId(mHdrKit, mInputTex);
                        HdrKitWrapper.setOutputTexId(mHdrKit, mOutputTex);
                        HdrKitWrapper.setInputSize(mHdrKit, width, height);
                        HdrKitWrapper.setOutputSize(mHdrKit, width, height);
                        HdrKitWrapper.drawFrameFromTexId(mHdrKit);
                        mGLTextureRender.drawFrame(mOutputTex, 0);
                    } else {
                        mGLTextureRender.drawFrame(mSurfaceTexture, 0);
                    }
                }
            } else {
                mGLTextureRender.drawFrame(mSurfaceTexture, 0);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The offscreen textures must match the surface size, so the old ones are destroyed
            // and rebuilt on each change.
            if (mInputTex != -1) {
                GLTextureRender.destroyTextureObject(mInputTex);
            }
            mInputTex = GLTextureRender.createTextureObject(GLES20.GL_TEXTURE_2D, width, height);

            if (mOutputTex != -1) {
                GLTextureRender.destroyTextureObject(mOutputTex);
            }
            mOutputTex = GLTextureRender.createTextureObject(GLES20.GL_TEXTURE_2D, width, height);

            mGLTextureRender.surfaceChanged(width, height);
            this.width = width;
            this.height = height;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get());
            for (IRenderCallback callback : mRenderCallbackMap.keySet()) {
                callback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs for each new EGL context, since GL objects from an earlier context do not carry
            // over.
            mFboId = GLTextureRender.createFrameBufferObject();
            mGLTextureRender.surfaceCreated();
            mSurfaceTexture = new SurfaceTexture(mGLTextureRender.getTextureId());
            mSurfaceTexture.setOnFrameAvailableListener(this);
            // the render view may already have been released while GL callbacks still arrive
            if (mWeakRenderView.get() == null) {
                Log.e(TAG, "!!!!!Too bad, textureview in callback is released. function will not work normally");
            } else if (mWeakRenderView.get().getLastSurfaceTexture() == null) {
                mWeakRenderView.get().setLastSurfaceTexture(mSurfaceTexture);
            }
            // The size is reset so that getBitmap and addRenderCallback skip size-dependent work
            // until onSurfaceChanged reports real dimensions.
            this.width = 0;
            this.height = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get());
            for (IRenderCallback callback : mRenderCallbackMap.keySet()) {
                callback.onSurfaceCreated(surfaceHolder, 0, 0);
            }
            synchronized (this) {
                // Drops any frame flagged before the new texture existed.
                updateSurface = false;
            }
        }

        @Override
        public synchronized void onFrameAvailable(SurfaceTexture st) {
            updateSurface = true;
        }

        public void release() {
            synchronized (this) {
                if (mSurfaceTexture != null) {
                    // The listener is detached first so that no frame flags the released texture.
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                    mSurfaceTexture.release();
                    mSurfaceTexture = null;
                    updateSurface = false;
                }
                if (mHdrKit != null) {
                    HdrKitWrapper.release(mHdrKit);
                    mHdrKit = null;
                }
            }

            // The size is reset so getBitmap returns null, and every registered callback is told
            // the surface is gone.
            this.width = 0;
            this.height = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get());
            for (IRenderCallback callback : mRenderCallbackMap.keySet()) {
                callback.onSurfaceDestroyed(surfaceHolder);
            }
        }
    }

    public ISurfaceHolder getSurfaceHolder() {
        // Returns a new holder on each call; holders share state only through this view and its
        // renderer.
        return new InternalSurfaceHolder(this);
    }

    public float getRenderFps() {
        return mAvgRenderFps;
    }

    public void setDoHDR(boolean bHdr, String appid) {
        bDoHDR = bHdr;
        mAppid = appid;
        // The kit is built and initialised only once, when HDR is first enabled, and handed to
        // the GL thread under the renderer's monitor only once it is initialised. Turning HDR off
        // keeps it, and a later appid is stored but not passed to the kit again.
        if (bDoHDR && mVideoRender.mHdrKit == null) {
            Object hdrKit = HdrKitWrapper.constructHdrKit();
            HdrKitWrapper.init(hdrKit, getContext(), mAppid);
            synchronized (mVideoRender) {
                mVideoRender.mHdrKit = hdrKit;
            }
        }
    }

    public void setHdrStaticMetadata(int hdrType, byte[] metaData) {
        // Metadata is dropped until setDoHDR(true, ...) has built the kit.
        if (mVideoRender.mHdrKit != null) {
            HdrKitWrapper.setHdrStaticMetadata(mVideoRender.mHdrKit, hdrType, metaData);
        }
    }

    public void setVividMetadata(byte[] metaData) {
        if (mVideoRender.mHdrKit != null) {
            HdrKitWrapper.setVividMetadata(mVideoRender.mHdrKit, metaData);
        }
    }

    public void setHdrContentType(HdrKitWrapper.ContentType contentType) {
        if (mVideoRender.mHdrKit != null) {
            HdrKitWrapper.setInputVideoContentType(mVideoRender.mHdrKit, contentType);
        }
    }
}
