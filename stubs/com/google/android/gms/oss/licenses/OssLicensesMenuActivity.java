// Stand-in for the OSS licences screen of Play services, which no registry here serves.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's third-party libraries with their licence names, a line each, from the app's
 * res/raw/third_party_licenses.
 */
public class OssLicensesMenuActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> lines = new ArrayList<>();
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getResources().openRawResource(id)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.isEmpty()) lines.add(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        // Unlike the Play services screen, each entry is a plain line, and tapping it opens no
        // licence text.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(list);
    }
}
