/*
 * Drives an HDR rendering kit that is reached only through reflection, so the kit classes are
 * looked up by name at runtime through CommonUtils. Stream detection reads the color primaries and
 * transfer strings from the player's current video metadata. Device capability queries call static
 * methods of the kit's info class. All rendering calls are made on an opaque Object returned by
 * constructHdrKit and passed back into each method. Nothing here checks that handle or enforces
 * call order. A null handle or an absent kit makes each call log and do nothing, and the queries
 * return false or null.
 */
package com.baidu.cloud.videoplayer.demo.helper;

import android.content.Context;
import android.view.Surface;

import com.baidu.cloud.media.player.BDCloudMediaMeta;
import com.baidu.cloud.media.player.IMediaPlayer;

/*
 * HdrKitExample 中使用反射的方式使用HdrKit AAR包中定义的相关的类。
 * 开发者在使用的时候可以直接使用HdrKit 相关的类
 */
public class HdrKitWrapper {
    /**
     * Passed to Class.forName, so the nested enum uses its binary '$' name.
     */
    private final static String HDRKIT_CLASS_NAME = "com.baidu.cloud.hdrkit.HDRKit";
    private final static String HDRKIT_CONTENT_TYPE_NAME = "com.baidu.cloud.hdrkit.HDRKit$ContentType";
    private final static String HDRINFO_CLASS_NAME = "com.baidu.cloud.hdrkit.HDRInfo";

    /**
     * Compared without regard to case against the stream's color fields. bt2020 primaries with
     * smpte2084 transfer means HDR10, and with arib-std-b67 it means HLG.
     */
    public final static String HDR_COLOR_PRIMARY = "bt2020";
    public final static String HDR10_COLOR_TRANSFER = "smpte2084";
    public final static String HLG_COLOR_TRANSFER = "arib-std-b67";

    /**
     * setInputVideoContentType maps these constants to the kit's enum by name(), so each name must
     * exist in the kit's ContentType. The int value plays no part in that mapping.
     */
    public enum ContentType {
        HDR10(0), HLG(1), VIVID(2), SDR(3);

        private final int value;

        private ContentType(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }
    }

    /**
     * 判断当前处于播放阶段的流是否为 HDR10 流
     * @param mediaPlayer
     * @return
     */
    public static boolean isHdr10VideoStream(IMediaPlayer mediaPlayer) {
        // Either metadata level being null gives false. getMediaInfo itself is expected to be
        // non-null.
        if (mediaPlayer.getMediaInfo().mMeta != null && mediaPlayer.getMediaInfo().mMeta.mVideoStream != null) {
            return HdrKitWrapper.isHdr10VideoStream(mediaPlayer.getMediaInfo().mMeta.mVideoStream);
        }
        return false;
    }

    private static boolean isHdr10VideoStream(BDCloudMediaMeta.BDCloudStreamMeta cloudStreamMeta) {
        // The constant is the receiver of equalsIgnoreCase, so a null color field simply fails the
        // match. Both fields must match.
        return HDR_COLOR_PRIMARY.equalsIgnoreCase(cloudStreamMeta.mColorPrimary)
                && HDR10_COLOR_TRANSFER.equalsIgnoreCase(cloudStreamMeta.mColorTransfer);
    }

    /**
     * 判断当前处于播放阶段的流是否为 HLG 流
     * @param mediaPlayer
     * @return
     */
    public static boolean isHlgVideoStream(IMediaPlayer mediaPlayer) {
        if (mediaPlayer.getMediaInfo().mMeta != null && mediaPlayer.getMediaInfo().mMeta.mVideoStream != null) {
            return HdrKitWrapper.isHlgVideoStream(mediaPlayer.getMediaInfo().mMeta.mVideoStream);
        }
        return false;
    }

    private static boolean isHlgVideoStream(BDCloudMediaMeta.BDCloudStreamMeta cloudStreamMeta) {
        // This uses the same primaries as HDR10, and only the transfer string separates the two
        // formats.
        return HDR_COLOR_PRIMARY.equalsIgnoreCase(cloudStreamMeta.mColorPrimary)
                && HLG_COLOR_TRANSFER.equalsIgnoreCase(cloudStreamMeta.mColorTransfer);
    }

    /**
     * 判断当前设备硬件是否兼容 HDR10 格式流的硬解能力
     * @param context
     * @return
     */
    public static boolean isHdr10CodecSupported(Context context) {
        Class[] strType = {Context.class};
        Object[] strParams = {context};
        // Boolean.TRUE.equals turns a null result from a missing class or failed invoke into
        // false.
        boolean result = Boolean.TRUE.equals(CommonUtils.invokeStaticMethod(HDRINFO_CLASS_NAME,
                "isHdr10CodecSupported", strType, strParams));
        return result;
    }

    /**
     * 读取设备硬件的 HDR 特性
     * @param context
     */
    public static void initHDRDeviceInfo(Context context) {
        Class[] strType = {Context.class};
        Object[] strParams = {context};
        // The return value is discarded, and failures only appear in the log.
        CommonUtils.invokeStaticMethod(HDRINFO_CLASS_NAME, "initHDRDeviceInfo", strType, strParams);
    }

    /**
     * 判断当前设备硬件是否支持 HDR10 流格式的解码及显示能力
     * @param context
     * @return
     */
    public static boolean isHdr10DisplaySupported(Context context) {
        Class[] strType = {Context.class};
        Object[] strParams = {context};
        boolean result = Boolean.TRUE.equals(CommonUtils.invokeStaticMethod(HDRINFO_CLASS_NAME,
                "isHdr10DisplaySupported", strType, strParams));
        return result;
    }

    /**
     * 判断当前设备硬件是否支持 HLG 流格式的解码及显示能力
     * @param context
     * @return
     */
    public static boolean isHlgDisplaySupported(Context context) {
        Class[] strType = {Context.class};
        Object[] strParams = {context};
        boolean result = Boolean.TRUE.equals(CommonUtils.invokeStaticMethod(HDRINFO_CLASS_NAME,
                "isHlgDisplaySupported", strType, strParams));
        return result;
    }

    /**
     * 构造 HDRKit 对象
     * 每次开启HDR10模式不需要重复构造 HDRKit 对象，把这个对象作为全局变量，即开启或关闭 HDR10模式都使用同一个 HDRKit 对象
     */
    public static Object constructHdrKit() {
        // Empty type and argument arrays select the no-argument constructor. The result is null if
        // the kit class cannot be loaded.
        Class[] strType = {};
        Object[] strParams = {};
        return CommonUtils.newInstance(HDRKIT_CLASS_NAME, strType, strParams);
    }

    /**
     * 初始化SDK
     * @param hdrkitObject HdrKit对象
     * @param context Android Context上下文
     * @param appid HDR授权码。
     */
    public static void init(Object hdrkitObject, Context context, String appid) {
        try {
            Class[] strType = {Context.class, String.class};
            Object[] strParams = {context, appid};
            // Matches a method taking (Context, String) exactly. A null handle returns without
            // calling anything.
            CommonUtils.invokeMethod(hdrkitObject, "init", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对象释放，如果对象不会再使用了就需要调用这个接口来释放内存
     * @param hdrkitObject
     */
    public static void release(Object hdrkitObject) {
        try {
            Class[] strType = {};
            Object[] strParams = {};
            CommonUtils.invokeMethod(hdrkitObject, "release", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置播放流的 content type，即 HDR10、HLG 和 VIVID
     * @param hdrkitObject
     * @param contentType
     */
    public static void setInputVideoContentType(Object hdrkitObject, ContentType contentType) {
        try {
            // Finds the kit's own enum class and the constant with the same name as the local one,
            // for example VIVID to VIVID. A missing class or name throws, is caught here, and the
            // kit method is not called.
            Class clazzHDRKitContentTypeEnum = Class.forName(HDRKIT_CONTENT_TYPE_NAME);
            Object objectContentTypeEnum = Enum.valueOf(clazzHDRKitContentTypeEnum, contentType.name());

            // The declared type must be the kit's enum class, so that getDeclaredMethod matches
            // the real signature.
            Class[] strType = {clazzHDRKitContentTypeEnum};
            Object[] strParams = {objectContentTypeEnum};
            CommonUtils.invokeMethod(hdrkitObject, "setInputVideoContentType", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用来绑定渲染的 target Surface 对象
     * @param hdrkitObject
     * @param surface
     */
    public static void prepareWithTargetSurface(Object hdrkitObject, Surface surface) {
        try {
            Class[] strType = {Surface.class};
            Object[] strParams = {surface};
            CommonUtils.invokeMethod(hdrkitObject, "prepareWithTargetSurface", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取 HDRKit 内部用的 Surface 对象
     * @param hdrkitObject
     */
    public static Surface getInputSurface(Object hdrkitObject) {
        try {
            Class[] strType = {};
            Object[] strParams = {};
            // A null result from the helper casts to null. A non-Surface result throws
            // ClassCastException, which is caught and also yields null.
            return (Surface)CommonUtils.invokeMethod(hdrkitObject, "getInputSurface", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 设置视频输入大小，一般就是播放的视频分辨率。
     * @param hdrkitObject
     * @param inputWidth
     * @param inputHeight
     */
    public static void setInputSize(Object hdrkitObject, int inputWidth, int inputHeight) {
        try {
            Class[] strType = {int.class, int.class};
            // The ints are boxed into the Object array, while the declared int.class types match
            // the primitive signature. invoke then unboxes them.
            Object[] strParams = {inputWidth, inputHeight};
            CommonUtils.invokeMethod(hdrkitObject, "setInputSize", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置视频输出大小，对应用户实际显示的宽高尺寸
     * @param hdrkitObject
     * @param outputWidth
     * @param outputHeight
     */
    public static void setOutputSize(Object hdrkitObject, int outputWidth, int outputHeight) {
        try {
            Class[] strType = {int.class, int.class};
            Object[] strParams = {outputWidth, outputHeight};
            CommonUtils.invokeMethod(hdrkitObject, "setOutputSize", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置完配置后启动从 Surface 渲染
     */
    public static void startRenderFromSurface(Object hdrkitObject) {
        try {
            Class[] strType = {};
            Object[] strParams = {};
            CommonUtils.invokeMethod(hdrkitObject, "startRenderFromSurface", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定OpenGL HDRKit 内部使用的纹理
     * @param hdrkitObject
     * @param texid ：纹理id
     */
    public static void prepareWithInputTexId(Object hdrkitObject, int texid) {
        try {
            Class[] strType = {int.class};
            Object[] strParams = {texid};
            // The texture id is passed through unchanged as a primitive int argument.
            CommonUtils.invokeMethod(hdrkitObject, "prepareWithInputTexId", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置用于渲染的纹理
     * @param hdrkitObject
     * @param outputTexId ：渲染所用纹理
     */
    public static void setOutputTexId(Object hdrkitObject, int outputTexId) {
        try {
            Class[] strType = {int.class};
            Object[] strParams = {outputTexId};
            CommonUtils.invokeMethod(hdrkitObject, "setOutputTexId", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 触发从 OpenGL纹理 渲染 某一帧
     * @param hdrkitObject
     */
    public static void drawFrameFromTexId(Object hdrkitObject) {
        try {
            Class[] strType = {};
            Object[] strParams = {};
            CommonUtils.invokeMethod(hdrkitObject, "drawFrameFromTexId", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 HDR 静态 Metadata
     * @param hdrkitObject ：hdrkit 对象
     * @param metadataType ：metadata 类型
     * @param metadata ：原始数据
     */
    public static void setHdrStaticMetadata(Object hdrkitObject, int metadataType, byte[] metadata) {
        try {
            // Matches a method declared as (int, byte[]). The array reference is handed to the kit
            // without being copied here.
            Class[] strType = {int.class, byte[].class};
            Object[] strParams = {metadataType, metadata};
            CommonUtils.invokeMethod(hdrkitObject, "setHdrStaticMetadata", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 VIVID HDR 的动态 metadata
     * @param hdrkitObject ：hdrkit 对象
     * @param metadata : 原始数据
     */
    public static void setVividMetadata(Object hdrkitObject, byte[] metadata) {
        try {
            Class[] strType = {byte[].class};
            // The byte array is wrapped as the single element of the argument array, so invoke
            // does not mistake it for the argument list.
            Object[] strParams = {metadata};
            CommonUtils.invokeMethod(hdrkitObject, "setVividMetadata", strType, strParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
