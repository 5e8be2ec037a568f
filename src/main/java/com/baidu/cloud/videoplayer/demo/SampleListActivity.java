/*
 * Lists the sample videos kept in SharedPrefsStore. A tap plays the video in AdvancedPlayActivity,
 * a long press offers to delete a deletable entry, the add button appends the typed URL and the
 * settings button opens SettingsPopWindow.
 */
package com.baidu.cloud.videoplayer.demo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.baidu.cloud.videoplayer.demo.helper.CommonUtils;
import com.baidu.cloud.videoplayer.demo.info.SharedPrefsStore;
import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.baidu.cloud.videoplayer.demo.popview.DefaultPopWindow;
import com.baidu.cloud.videoplayer.demo.popview.SettingsPopWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * show keeps the adapter's titles index for index with mVideos, which the item listeners rely on
 * when they use a row position to pick a VideoInfo.
 */
public class SampleListActivity extends AppCompatActivity {

    private final List<VideoInfo> mVideos = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    /**
     * Created on the first settings click and reused after that.
     */
    private SettingsPopWindow mSettingsPopWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_list);

        // The adapter holds only title strings; the VideoInfo objects themselves stay in mVideos.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        final ListView listView = (ListView) findViewById(R.id.lv_samples);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SampleListActivity.this, AdvancedPlayActivity.class);
                // The picked video goes as the "videoInfo" extra that AdvancedPlayActivity reads,
                // together with the saved settings added by putSettings.
                intent.putExtra("videoInfo", mVideos.get(position));
                putSettings(intent);
                startActivity(intent);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false leaves the long press unconsumed for entries that cannot be
                // deleted, and no popup appears.
                if (!mVideos.get(position).isCanDelete()) {
                    return false;
                }
                String[] options = {getString(R.string.sample_delete)};
                DefaultPopWindow.createOptionListPopWindow(SampleListActivity.this, options,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> p, View v, int option, long optionId) {
                                // Removes by the position captured at the long press; delete is
                                // the only option, so the option index is not checked.
                                mVideos.remove(position);
                                saveAndShow();
                            }
                        }).showPopupWindow(listView);
                return true;
            }
        });

        final EditText urlView = (EditText) findViewById(R.id.et_url);
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, and a blank field adds nothing.
                String url = urlView.getText().toString().trim();
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The trimmed URL is passed for both constructor arguments, and the field is
                // cleared before the list is saved and redrawn.
                mVideos.add(new VideoInfo(url, url));
                urlView.setText("");
                saveAndShow();
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingsPopWindow == null) {
                    mSettingsPopWindow = SettingsPopWindow.createSettingsPopWindow(SampleListActivity.this);
                }
                mSettingsPopWindow.showPopupWindow();
            }
        });

        // The stored list is loaded once here; later changes go through saveAndShow.
        mVideos.addAll(SharedPrefsStore.getAllMainVideoFromSP(this));
        show();
    }

    /** Hands the settings saved by SettingsPopWindow to the player under C's keys. */
    private void putSettings(Intent intent) {
        // These int defaults match the ones AdvancedPlayActivity falls back on, so a setting never
        // saved gives the same result either way.
        intent.putExtra(C.KEY_ORIENT_TYPE, SharedPrefsStore.getIntData(this, C.KEY_ORIENT_TYPE, C.ORIENT_PORTRAIT));
        intent.putExtra(C.KEY_CONTROLBAR_TYPE, SharedPrefsStore.getIntData(this, C.KEY_CONTROLBAR_TYPE, C.BARTYPE_ADVANCE));
        intent.putExtra(C.KEY_AUTORESUME_SWITCH, SharedPrefsStore.getBooleanData(this, C.KEY_AUTORESUME_SWITCH));
        intent.putExtra(C.KEY_LOOPPlAY_SWITCH, SharedPrefsStore.getBooleanData(this, C.KEY_LOOPPlAY_SWITCH));
        intent.putExtra(C.KEY_VIDEOCACHE_SWITCH, SharedPrefsStore.getBooleanData(this, C.KEY_VIDEOCACHE_SWITCH));
        intent.putExtra(C.KEY_RENDERVIEW_TYPE, SharedPrefsStore.getIntData(this, C.KEY_RENDERVIEW_TYPE, C.RENDERVIEW_TEXTURE));
        // Smart vision comes from CommonUtils rather than from a stored value under its key.
        intent.putExtra(C.KEY_SMARTVISION_TYPE, CommonUtils.getSmartVisionType(this));
    }

    private void saveAndShow() {
        // The whole list is written back on every change, then the rows are rebuilt.
        SharedPrefsStore.saveMainVideoToSP(this, mVideos);
        show();
    }

    private void show() {
        // Clearing before re-adding makes the rows a fresh copy of the titles in mVideos order;
        // e.g. after removing index 1, the old rows 2 and 3 become rows 1 and 2.
        mAdapter.clear();
        for (VideoInfo info : mVideos) {
            mAdapter.add(info.getTitle());
        }
    }
}
