/*
 * Lists the setting names from resources in a bare ListView that is the whole content view. Each
 * name is wrapped in a SettingItem with a 1-based id, and LayoutFeatures may drop entries from the
 * list before the adapter is built.
 */
package com.A1x.genericibo43.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.A1x.genericibo43.R;
import com.A1x.genericibo43.util.LayoutFeatures;

import java.util.ArrayList;
import java.util.List;

import settings.SettingItem;

public class SettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<SettingItem> settingList = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.setting_names);
        for (int i = 0; i < names.length; i++) {
            // Ids follow the resource order starting at 1, and the VOD filter and the tests refer
            // to items by these ids.
            settingList.add(new SettingItem(i + 1, names[i]));
        }
        // The filter's result is not used, so any removal has to happen on this same list before
        // the adapter receives it.
        LayoutFeatures.filterSettingsForVod(this, settingList);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, settingList));
        setContentView(list);
    }
}
