/*
 * Plain stand-in for Aliyun push's AndroidPopupActivity, written from the app's calls: the screen
 * a vendor push channel opens for a tapped notification. It reads the title, summary and extraMap
 * (a JSON object text) extras and hands them to onSysNoticeOpened, or calls onParseFailed.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String extraMap = intent == null ? null : intent.getStringExtra("extraMap");
        if (extraMap == null) {
            onParseFailed(intent);
            return;
        }
        try {
            JSONObject object = new JSONObject(extraMap);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), map);
        } catch (JSONException e) {
            onParseFailed(intent);
        }
    }

    protected void onParseFailed(Intent intent) {
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
