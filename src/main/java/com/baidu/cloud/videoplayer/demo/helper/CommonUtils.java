/*
 * Static helpers for a video player demo, grouped as reflection lookups, unit and time formatting,
 * screen geometry, network state and player error text. The reflection helpers (getDeclaredField,
 * getFieldValue, invokeStaticMethod, newInstance and invokeMethod) never throw. They catch every
 * failure, log it and return null, so null can mean a real null result, a void method or an error.
 * The screen-size helpers feed isScreenEdge through dp2px and the navigation-bar height, and
 * hasNavigationBar picks its method by API level. The formatting helpers are stateless and build
 * their format objects on each call.
 */
package com.baidu.cloud.videoplayer.demo.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.baidu.cloud.media.player.feature.FeatureManager;
import com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * Loads the hidden android.os.SystemProperties class and calls its static getBoolean(String,
     * boolean) through reflection. Any failure, such as a missing class or method or a security
     * exception, prints a stack trace and returns def. The class object passed as the receiver is
     * ignored because the method is static.
     */
    public static boolean getSystemProperty(String key, boolean def) {
        try {
            Class lc = ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
            Method get = lc.getMethod("getBoolean", new Class[]{String.class, boolean.class});
            return ((Boolean)get.invoke(lc, new Object[]{key, def})).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

        /**
     * 4获取指定obj对象中fileName的Field
     * @param obj :  要获取Field 的对象
     * @param fName : 要获取Field的名字
     * @return
     */
    public static Field getDeclaredField(Object obj, String fName){
        // A null obj returns null at once, before the try block, so the finally block does not run
        // and no "not found" message is logged.
        Field field = null;
        if(null == obj)
            return field;
        try
        {
            Class clazz = obj.getClass();
            // getDeclaredField only sees fields declared on that exact class, including private
            // ones, so each miss moves one level up the hierarchy. The loop stops before Object,
            // and every miss prints a stack trace.
            while(clazz != Object.class)
            {
                try {
                    field = clazz.getDeclaredField(fName);
                } catch (Exception e) {
                    e.printStackTrace();
                    clazz = clazz.getSuperclass();
                    continue;
                }
                break;
            }
            // Makes private and protected fields readable, so a later getFieldValue call does not
            // fail with IllegalAccessException.
            if(null != field && !field.isAccessible())
                field.setAccessible(true);
        }
        catch(Exception e)
        {
            Log.e(TAG, "get " + fName + " field failed: " +e);
        } finally {
            if (null == field)
                Log.e(TAG, "not found " + fName + " field");
        }
        return field;
    }

    /**
     * 5获取obj对象中field的value
     * @param obj
     * @param field
     * @return
     */
    public static Object getFieldValue(Object obj, Field field) {
        Object retObject = null;
        // For a static field obj may be null. If field.get throws, the exception is logged and
        // null is returned, which looks the same as a field that really holds null.
        if (null != field) {
            try {
                retObject = field.get(obj);
            } catch (Exception e) {
                Log.e(TAG, "get field failed: " + e);
            }
        } else if (null != obj) {
            Log.e(TAG, obj.getClass() + " field is null");
        }
        return retObject;
    }

   /**
    * 6.调用类方法，该方法为静态的方法
    * @param cName ：类名
    * @param mName ：方法名
    * @param types ：参数类型
    * @param params ：参数
    * @return 执行方法后的返回值
    */
   public static Object invokeStaticMethod(String cName, String mName, Class[] types, Object[] params) {
       Object retObject = null;
       try {
           // cName must be the binary name, so nested classes use '$' (the HdrKitWrapper constants
           // follow this form). An unknown class is caught by the outer handler and logged.
           Class clazz = Class.forName(cName);
           Method meth = null;
           // getMethod matches public methods by name and exact parameter types, and it includes
           // inherited public methods. On a miss, the superclass is tried until Object is reached.
           while (clazz != Object.class) {
               try {
                   meth = clazz.getMethod(mName, types);
               } catch (Exception e) {
                   e.printStackTrace();
                   clazz = clazz.getSuperclass();
                   continue;
               }
               break;
           }
           if (null != meth) {
               if (!meth.isAccessible())
                   meth.setAccessible(true);
               // The receiver is null, so the method must be static. Primitive results come back
               // boxed (boolean true becomes Boolean.TRUE), and a void method yields null. An
               // exception thrown inside the target arrives wrapped and is logged by the handler
               // below.
               retObject = meth.invoke(null,  params);
           } else {
               Log.e(TAG, "not found " + mName +" method");
           }
       } catch (Exception e) {
           Log.e(TAG, "invoke " + mName +" method failed: " + e);
       }
       return retObject;
   }

   /**
    * 7.实例化类
    * @param cName : 类名
    * @param types : 构造函数中参数的类型
    * @param params : 构造函数中参数的参数
    * @return 实例化的对象
    */
   public static Object newInstance(String cName, Class[] types, Object[] params){
       // getDeclaredConstructor finds constructors of any visibility, but only on the named class,
       // with parameter types matched exactly. An empty types array selects the no-argument
       // constructor. Any failure is logged and returns null.
       Object retObject = null;
       try {
           Class clazz  = Class.forName(cName);
           Constructor<?> ct = clazz.getDeclaredConstructor(types);
           if (!ct.isAccessible())
               ct.setAccessible(true);
           retObject = ct.newInstance(params);
       } catch (Exception e) {
           Log.e(TAG, "new " + cName + " class failed: " + e);
           e.printStackTrace();
       }
       return retObject;
   }

   /**
    * 调用obj对象的方法
    * @param obj : 被调用方法的对象
    * @param mName ：方法名
    * @param types ：参数类型
    * @param params ：参数
    * @return 执行方法后的返回值
    */
   public static Object invokeMethod(Object obj, String mName, Class[] types, Object[] params){
       // A null target returns null without logging, so every HdrKitWrapper instance call on a
       // null handle does nothing.
       Object retObject = null;
       if (null == obj)
           return retObject;
       Method meth = null;
       try {
           Class clazz = obj.getClass();
           while (clazz != Object.class) {
               try {
                   // getDeclaredMethod sees private methods but only on the class being checked,
                   // so the walk up the hierarchy is what finds inherited ones. Primitive
                   // parameters must be declared as int.class and not Integer.class. The boxed
                   // values in params are unwrapped by invoke.
                   meth = clazz.getDeclaredMethod(mName, types);
               } catch (Exception e) {
                   e.printStackTrace();
                   clazz = clazz.getSuperclass();
                   continue;
               }
               break;
           }
           if (null != meth) {
               if (!meth.isAccessible())
                   meth.setAccessible(true);
               // Exceptions thrown by the invoked method are wrapped and caught below, so callers
               // cannot tell a failure from a void or null-returning method.
               retObject = meth.invoke(obj,  params);
           } else {
               Log.e(TAG, "not found " + mName +" method");
           }
       } catch (Exception e) {
           Log.e(TAG, "invoke " + mName +" method failed: " + e);
       }
       return retObject;
   }

   public static int getSmartVisionType(Context context) {
       // Returns 1 only when the stored preference equals exactly 1 and FeatureManager accepts the
       // license key. Any other stored value, a rejected key or an exception gives 0.
       boolean isAdd = SharedPrefsStore.getIntData(context, "smartvision-type", 0) == 1;
       if (isAdd) {
           try {
               FeatureManager featureManager = FeatureManager.getInstance();
               String ak = "YOUR_HDR_LICENSE_KEY";
               if (featureManager.checkHdrFeatureValid(context, ak)) {
                   return 1;
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
       }
       return 0;
   }

    /**
     * Integer division drops milliseconds. For example, 3725000 ms gives 3725 s, which is 1 h, 2
     * min and 5 s, formatted as "01:02:05". 125000 ms has no hours and gives "02:05". Hours do not
     * wrap, and %02d is only a minimum width, so 100 hours prints three digits.
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * applyDimension multiplies by the display density, and the cast truncates toward zero. At
     * density 2.75, 40 dp gives 110.0, so 110, and 1.5 dp gives 4.125, so 4.
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * The parameter is converted as sp, so the result scales with both density and the user's font
     * size setting.
     */
    public static int sp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dpValue,
                context.getResources().getDisplayMetrics());
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * From API 17 onward, a bar is assumed whenever the real display size differs from the usable
     * size in either dimension. Older devices are assumed to have one when they have neither a
     * permanent menu key nor a hardware back key.
     */
    private static boolean hasNavigationBar(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = getWindowManager(context).getDefaultDisplay();
            Point realDisplaySize = new Point();
            Point displaySize = new Point();
            d.getSize(displaySize);
            d.getRealSize(realDisplaySize);
            return realDisplaySize.x != displaySize.x || realDisplaySize.y != displaySize.y;
        }

        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    /**
     * Reads the system dimension resource "navigation_bar_height" in pixels. The callers below add
     * this value to the screen width in landscape and to the screen height in portrait.
     */
    private static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context))
            return 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        return resources.getDimensionPixelSize(resourceId);
    }

    public static int getScreenWidth(Context context, boolean isIncludeNav) {
        // With isIncludeNav true in landscape, the navigation-bar height is added to the usable
        // width. This matches the physical width when the bar sits along the side.
        if (isIncludeNav && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE)
            return context.getResources().getDisplayMetrics().widthPixels +
                    getNavigationBarHeight(context);
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context, boolean isIncludeNav) {
        if (isIncludeNav && context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE)
            return context.getResources().getDisplayMetrics().heightPixels +
                    getNavigationBarHeight(context);
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /*
     * 判断触摸点是否落在屏幕边缘 40dp 范围内
     */
    public static boolean isScreenEdge(Context context, MotionEvent e)
    {
        // Uses raw screen coordinates, so the check is independent of the view that received the
        // event. At density 3 on a 1080-pixel width, edgeSize is 120, and x below 120 or above 960
        // counts as an edge.
        final int edgeSize = CommonUtils.dp2px(context, 40);
        return (e.getRawX() < edgeSize ||
                e.getRawX() > CommonUtils.getScreenWidth(context, true) - edgeSize
                || e.getRawY() < edgeSize ||
                e.getRawY() > CommonUtils.getScreenHeight(context, true) - edgeSize);
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which yields false before
        // isConnected is read.
        return info != null && info.isConnected();
    }

    /*
     * message type define
     */
    private static final int MEDIA_INFO_NETWORK_ERROR_USE_CACHE = -10000;
    /**
     * These codes are compared against the 'what' argument of getReadableErrorMsg, and -10000 and
     * -1000 also select a nested lookup on 'extra'.
     */
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int MEDIA_ERROR_FORMAT = -1007;

    private static final int MEDIA_ERROR_DECLIPHER = -1000;

    /**
     * 错误信息转换
     * @param what
     * @param extra
     * @return 错误信息
     */
    public static String getReadableErrorMsg(int what, int extra) {
        // The outer switch picks a category from 'what'. Only the -10000 and -1000 categories look
        // at 'extra', and unmatched extras fall back to a message that includes the raw number.
        // For example, (-10000, -7) gives "播放内核错误（-7)" and (1, 2) gives "未知错误（1, 2)".
        String msg = "";
        switch (what) {
            case MEDIA_INFO_NETWORK_ERROR_USE_CACHE: {
                switch (extra) {
                    case -1:
                        msg = "无权限操作";
                        break;
                    case -2:
                        msg = "找不到文件";
                        break;
                    case -110:
                        msg = "网络连接超时";
                        break;
                    case -111:
                        msg = "网络请求被拒绝";
                        break;
                    case -5:
                        msg = "I/O错误";
                        break;
                    case -101:
                        msg = "网络不可用";
                        break;
                    case -1482175992:
                        msg = "网络请求失败（http 50x）";
                        break;
                    case -875574520:
                        msg = "网络请求失败（http 404）";
                        break;
                    case -808465656:
                        msg = "网络请求失败（http 400）";
                        break;
                    case -858797304:
                        msg = "网络请求失败（http 403）";
                        break;
                    case -1414092869:
                        msg = "数据读取超时";
                        break;
                    case -541478725:
                        msg = "End of File";
                        break;
                    case 10002:
                        msg = "硬件解码器错误";
                        break;
                    case -1094995529:
                        msg = "解码信息异常";
                        break;
                    default:
                        msg = "播放内核错误（" + extra + ")";
                        break;
                }
                break;
            }

            case MEDIA_ERROR_DECLIPHER: {
                switch (extra) {
                    case 20003:
                        msg = "鉴权服务器无响应";
                        break;
                    case 20004:
                        msg = "找不到证书";
                        break;
                    case 20005:
                        msg = "证书校验错误";
                        break;
                    case 20006:
                        msg = "证书过期";
                        break;
                    case 20008:
                        msg = "鉴权参数错误";
                        break;
                    default:
                        msg = "鉴权错误（" + extra + ")";
                        break;
                }
                break;
            }

            case MEDIA_ERROR_FORMAT: {
                msg = "媒体格式错误(-1007)";
                break;
            }

            case MEDIA_ERROR_UNSUPPORTED: {
                msg = "不支持播放当前媒体(-1010)";
                break;
            }

            // This is a top-level 'what' value, separate from the -110 'extra' handled inside the
            // -10000 category, and it produces different text.
            case -110: {
                msg = "网络连接超时(-110)";
                break;
            }

            case -1004: {
                msg = "I/O错误(-1004)";
                break;
            }

            default:
                msg = "未知错误（" + what + ", " + extra + ")";
                break;
        }
        return msg;
    }

    public static Bitmap getBitmapFromAsset(Context context, String filePath)
    {
        // A missing asset throws IOException, which is caught and returns null. decodeStream also
        // returns null for data it cannot decode, so callers must handle null either way.
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        try (InputStream istr = assetManager.open(filePath)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*
     * 字符串格式换时间
     * @param 时间
     * @return 时间字符串
     */
    public static String dateToString(Date time) {
        // A new SimpleDateFormat is built on each call, so instances are never shared between
        // threads. Locale.US keeps the digits ASCII.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // The zone is fixed at GMT+8 no matter what the device zone is. The epoch instant 0
        // formats as "1970-01-01 08:00:00.000".
        TimeZone timeZoneSH = TimeZone.getTimeZone("GMT+8");
        formatter.setTimeZone(timeZoneSH);
        String ctime = formatter.format(time);
        return ctime;
    }

    /**
     * format duration
     * @param duration in millisecond
     * @return string text after format
     */
    public static String formatedDurationMilli(long duration) {
        // 1500 gives "1.50 sec" and 999 gives "999 msec". Negative durations take the msec branch.
        if (duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", ((float) duration) / 1000);
        } else {
            return String.format(Locale.US, "%d msec", duration);
        }
    }

    /**
     * format file size
     * @param bytes in bytes
     * @return string after format
     */
    public static String formatedSize(long bytes) {
        // Uses decimal units of 1000. 250000 bytes gives "0.25 MB", 1500 gives "1.5 KB", 100 gives
        // "0.1 KB" and 99 gives "99 B". Sizes up to 99999 bytes stay in KB.
        if (bytes >= 100L * 1000L) {
            return String.format(Locale.US, "%.2f MB", ((float) bytes) / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", ((float) bytes) / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }
}
