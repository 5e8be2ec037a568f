/*
 * Shows a centered, focusable settings popup that loads player options into pairs of radio buttons
 * and writes them back to SharedPrefsStore only when confirm is pressed. The constructor reads
 * each stored value, checks the matching button, wires the close and confirm handlers, and decides
 * whether the smart-vision row is visible. Opening through showPopupWindow dims the owning
 * activity's window, and the overridden dismiss restores full opacity. As a result, the close
 * button, the confirm button and a second showPopupWindow call all leave the activity undimmed.
 * Closing without confirming stores nothing.
 */
package com.baidu.cloud.videoplayer.demo.popview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import com.baidu.cloud.media.player.feature.FeatureManager;
import com.baidu.cloud.videoplayer.demo.R;
import com.baidu.cloud.videoplayer.demo.SampleListActivity;
import com.baidu.cloud.videoplayer.demo.helper.CommonUtils;
import com.baidu.cloud.videoplayer.demo.helper.HdrKitWrapper;
import com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore;

public class SettingsPopWindow extends PopupWindow {

    private View contentView;
    /**
     * Kept so that showPopupWindow and dismiss can change this activity's window alpha and look up
     * the anchor view.
     */
    private SampleListActivity activity;
    private DisplayMetrics dm = new DisplayMetrics();

    public SettingsPopWindow(final SampleListActivity context, View ctView) {
        // The last argument makes the popup focusable, so it receives input while shown.
        super(ctView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        this.contentView = ctView;
        this.activity = context;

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

        final RadioButton rbHori = (RadioButton)contentView.findViewById(R.id.rb_setting_hori);
        final RadioButton rbVerti = (RadioButton)contentView.findViewById(R.id.rb_setting_verti);
        // A stored 0 means vertical and any other value checks horizontal; confirm writes back
        // only 0 or 1.
        int orientType = SharedPrefsStore.getIntData(context, "orientation-type", 0);
        if (orientType == 0) {
            rbVerti.setChecked(true);
        } else {
            rbHori.setChecked(true);
        }

        final RadioButton rbSimple = (RadioButton)contentView.findViewById(R.id.rb_setting_controlbar_simple);
        final RadioButton rbAdvance = (RadioButton)contentView.findViewById(R.id.rb_setting_controlbar_advanced);
        // The mapping is reversed from orientation: only 1 selects the simple bar, and 0 or any
        // other value selects the advanced one.
        int barType = SharedPrefsStore.getIntData(context, "controlbar-type", 0);
        if (barType == 1) {
            rbSimple.setChecked(true);
        } else {
            rbAdvance.setChecked(true);
        }

        // 开/关断网续播
        final RadioButton rbAutoResumeOn = (RadioButton)contentView.findViewById(R.id.rb_setting_autoresume_on);
        final RadioButton rbAutoResumeOff = (RadioButton)contentView.findViewById(R.id.rb_setting_autoresume_off);
        // This and the next two switches check the On button when the stored value is true and Off
        // otherwise.
        boolean autoResumeSwitch = SharedPrefsStore.getBooleanData(context, "autoresume-switch");
        if (autoResumeSwitch) {
            rbAutoResumeOn.setChecked(true);
        } else {
            rbAutoResumeOff.setChecked(true);
        }

        // 开/关循环播放
        final RadioButton rbLoopPlayOn = (RadioButton)contentView.findViewById(R.id.rb_setting_loopplay_on);
        final RadioButton rbLoopPlayOff = (RadioButton)contentView.findViewById(R.id.rb_setting_loopplay_off);
        boolean loopPlaySwitch = SharedPrefsStore.getBooleanData(context, "loopplay-switch");
        if (loopPlaySwitch) {
            rbLoopPlayOn.setChecked(true);
        } else {
            rbLoopPlayOff.setChecked(true);
        }

        // 开/关视频缓存
        final RadioButton rbVideoCacheOn = (RadioButton)contentView.findViewById(R.id.rb_setting_videocache_on);
        final RadioButton rbVideoCacheOff = (RadioButton)contentView.findViewById(R.id.rb_setting_videocache_off);
        boolean videoCacheSwitch = SharedPrefsStore.getBooleanData(context, "videocache-switch");
        if (videoCacheSwitch) {
            rbVideoCacheOn.setChecked(true);
        } else {
            rbVideoCacheOff.setChecked(true);
        }

        // RenderView类型
        final RadioButton rbTexture = (RadioButton)contentView.findViewById(R.id.rb_setting_renderview_texture);
        final RadioButton rbSurface = (RadioButton)contentView.findViewById(R.id.rb_setting_renderview_surface);

        LinearLayout llSmartVision = (LinearLayout) contentView.findViewById(R.id.ll_smartvision);
        final RadioButton rbDisbaleSV = (RadioButton)contentView.findViewById(R.id.rb_setting_smartvision_disable);
        final RadioButton rbHdr = (RadioButton)contentView.findViewById(R.id.rb_setting_smartvision_hdr);

        // Only 0 checks the texture button; every other stored value checks surface.
        int renderViewType = SharedPrefsStore.getIntData(context, "renderview-type", 0);
        if (renderViewType == 0) {
            rbTexture.setChecked(true);
        } else {
            rbSurface.setChecked(true);
        }

        // This listener is registered before the stored smart-vision type is applied. When that
        // type is nonzero, the setChecked call below fires it, and the toast appears while the
        // popup is still being built.
        rbHdr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Toast.makeText(context,
                            "当前设备支持HDR显示: " + HdrKitWrapper.isHdr10DisplaySupported(context)
                                    + ", HLG显示: " + HdrKitWrapper.isHlgDisplaySupported(context),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The type comes from CommonUtils rather than straight from the store; 0 checks the
        // disable button and any other value checks HDR.
        int smartVisionType = CommonUtils.getSmartVisionType(context);
        if (smartVisionType == 0) {
            rbDisbaleSV.setChecked(true);
        } else {
            rbHdr.setChecked(true);
        }

        // The row becomes visible only when the feature check returns true and is hidden when the
        // check throws; when it returns false, the layout's own visibility is left as it is.
        try {
            if (FeatureManager.getInstance().checkHdrFeatureValid(context,
                    "YOUR_HDR_FEATURE_KEY")) {
                llSmartVision.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            llSmartVision.setVisibility(View.GONE);
        }

        contentView.findViewById(R.id.tv_pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final View.OnClickListener confirmListener;
        // Saves every group in one pass and then closes, using the same codes the constructor
        // reads: vertical gives orientation 0, the simple bar gives control bar 1, renderview-type
        // is 0 for texture, 1 for surface and 2 if neither is checked, and smartvision-type is 1
        // unless the disable button is checked.
        contentView.findViewById(R.id.btn_confirm).setOnClickListener(confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int isVertical = 0;
                if (rbVerti.isChecked()) {
                    isVertical = 0;
                } else {
                    isVertical = 1;
                }
                // isVertical serves as a scratch int: it first holds the orientation code and then
                // the control bar code.
                SharedPrefsStore.saveData(contentView.getContext(), "orientation-type", isVertical);
                if (rbSimple.isChecked()) {
                    isVertical = 1;
                } else {
                    isVertical = 0;
                }
                SharedPrefsStore.saveData(contentView.getContext(), "controlbar-type", isVertical);

                // 断网续播
                SharedPrefsStore.saveData(contentView.getContext(), "autoresume-switch", rbAutoResumeOn.isChecked());

                // 循环播放
                SharedPrefsStore.saveData(contentView.getContext(), "loopplay-switch", rbLoopPlayOn.isChecked());

                // 开/关视频缓存
                SharedPrefsStore.saveData(contentView.getContext(), "videocache-switch", rbVideoCacheOn.isChecked());

                // RenderView类型
                SharedPrefsStore.saveData(contentView.getContext(), "renderview-type",
                        rbTexture.isChecked() ? 0 : (rbSurface.isChecked() ? 1 : 2));

                // SmartVision类型
                SharedPrefsStore.saveData(contentView.getContext(), "smartvision-type",
                        !rbDisbaleSV.isChecked() ? 1 : 0);

                // Closing through the overridden dismiss also restores the activity's alpha.
                dismiss();
            }
        });

    }

    public static SettingsPopWindow createSettingsPopWindow(SampleListActivity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ctView = inflater.inflate(R.layout.pop_window_settings, null);
        SettingsPopWindow rtPopWindow = new SettingsPopWindow(context, ctView);
        return rtPopWindow;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resets the 0.3 alpha set by showPopupWindow; this runs on every dismissal, including the
        // toggle path in showPopupWindow.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1.0f;
        activity.getWindow().setAttributes(lp);
    }

    public void showPopupWindow() {
        // The first call centers the popup on the activity's rl_main view, which must exist in its
        // layout, and dims the window to 30% alpha; a call made while showing dismisses instead.
        if (!this.isShowing()) {
            // 居中显示popupwindow并调暗背景
            this.showAtLocation((View) activity.findViewById(R.id.rl_main), Gravity.CENTER, 0,0);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.3f;
            activity.getWindow().setAttributes(lp);
        } else {
            this.dismiss();
        }
    }

}
