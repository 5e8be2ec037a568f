/*
 * Builds a focusable popup that holds one list of text options and closes as soon as an option is
 * picked. Callers use a static factory, which inflates the popup layout and passes it to the
 * constructor. The constructor sizes the list from a dp width and the activity's display density.
 * Those display metrics stay in a field, and showPopupWindow reuses them to place the popup.
 * Showing works as a toggle: a call made while the popup is visible dismisses it instead.
 */
package com.baidu.cloud.videoplayer.demo.popview;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.cloud.videoplayer.demo.R;

public class DefaultPopWindow extends PopupWindow {

    private static final int DEFAULT_SELECTOR_WIDTH_DPS = 55;

    private View contentView;
    /**
     * Filled once in the constructor from the activity's default display; both the list width and
     * the default show offset depend on it.
     */
    private DisplayMetrics dm = new DisplayMetrics();

    private DefaultPopWindow(final Activity context, View ctView, String[] optionName,
                             int selectorWidthDps,
                             final AdapterView.OnItemClickListener listener) {
        // The trailing true makes the popup focusable, so it takes key and touch input while
        // shown.
        super(ctView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        this.contentView = ctView;

        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 设置弹出窗体外部可点击
        this.setOutsideTouchable(true);

        // 刷新状态
        this.update();
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        this.setBackgroundDrawable(dw);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(android.R.style.Animation_Dialog);

        // The inflated layout must contain a ListView with this id; its width is fixed in pixels
        // here, while its height wraps the rows.
        ListView mSelector = (ListView) contentView.findViewById(R.id.selector);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(dm.density, selectorWidthDps), LinearLayout.LayoutParams.WRAP_CONTENT);
        mSelector.setLayoutParams(lp);

        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.item_of_list_default_item, optionName);
        mSelector.setAdapter(adapter);

        mSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller's listener runs first and then the popup closes, so every pick ends
                // the popup.
                listener.onItemClick(parent, view, position, id);
                DefaultPopWindow.this.dismiss();
            }
        });
    }

    private DefaultPopWindow(Activity context, View ctView, String[] optionName,
                             AdapterView.OnItemClickListener listener) {
        this(context, ctView, optionName, DEFAULT_SELECTOR_WIDTH_DPS, listener);
    }

    public static DefaultPopWindow createOptionListPopWindow(
            Activity context, String[] options,
            AdapterView.OnItemClickListener listener) {
        return createOptionListPopWindow(context, options, DEFAULT_SELECTOR_WIDTH_DPS, listener);
    }

    public static DefaultPopWindow createOptionListPopWindow(
            Activity context, String[] options, int widthDps,
            AdapterView.OnItemClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctView = inflater.inflate(R.layout.pop_window_defaultlist, null);
        DefaultPopWindow rtPopWindow = new DefaultPopWindow(context, ctView, options, widthDps, listener);
        return rtPopWindow;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void showPopupWindow(View view) {
        // Offsets scale with the screen: on a 1080-pixel-wide display at density 3.0 this gives x
        // = 2160 / 7 = 308 and y = 162 pixels, placed with bottom gravity.
        showPopupWindowAt(view, Gravity.BOTTOM, dm.widthPixels * 2 / 7, (int)(dm.density * 54));
    }

    public void showPopupWindowAt(View view, int gravity, int x, int y) {
        if (!this.isShowing()) {
            // 在指定位置显示popupwindow
            this.showAtLocation(view, gravity, x, y);
        } else {
            this.dismiss();
        }
    }

    /**
     * 根据手机的分辨率从dp转成px
     */
    private static int dpToPx(float density, int dps) {
        // Adding 0.5 before truncating rounds to nearest: 55 dps at density 2.0 gives 110.5,
        // truncated to 110, while at density 1.5 it gives 83.0, so 82.5 rounds up to 83.
        return (int) (dps * density + 0.5f);
    }
}
