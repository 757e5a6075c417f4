// Stand-in for com.jaiselrahman:filepicker FilePickerActivity (not served by the registry): lists
// the folders and files of the shared storage as its Configurations (intent extra "CONFIGS") ask,
// lets the user walk into folders and pick, and returns RESULT_OK with the picked file as the
// result intent's data Uri (several picks: also as its ClipData), or RESULT_CANCELED.
package com.jaiselrahman.filepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends Activity {

    private static final String CONFIGS = "CONFIGS";
    private static final int REQUEST_STORAGE = 1;

    private Configurations configs;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private final List<File> shown = new ArrayList<>();
    private File root;
    private File current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra(CONFIGS);
        if (configs == null) {
            configs = new Configurations.Builder().build();
        }
        root = Environment.getExternalStorageDirectory();

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listAdapter = new ArrayAdapter<>(this, configs.isSingleChoiceMode()
                ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(configs.isSingleChoiceMode() ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(position));
        content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (!configs.isSingleChoiceMode()) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(v -> returnChecked());
            content.addView(done, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setResult(RESULT_CANCELED);

        if (configs.isCheckPermission() && Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        } else {
            show(root);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            show(root);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks up to the starting folder before leaving.
        if (current != null && !current.equals(root) && current.getParentFile() != null) {
            show(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private void show(File dir) {
        current = dir;
        setTitle(dir.getAbsolutePath());
        shown.clear();
        listAdapter.clear();
        listView.clearChoices();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            shown.add(dir.getParentFile());
            listAdapter.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File f : children) {
                if (isListed(f)) {
                    shown.add(f);
                    listAdapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    private boolean isListed(File f) {
        if (configs.isIgnoreHiddenFile() && f.getName().startsWith(".")) {
            return false;
        }
        if (f.isDirectory()) {
            return configs.isIgnoreNoMedia() || !new File(f, ".nomedia").exists();
        }
        String mime = mimeOf(f);
        if (mime.startsWith("image/")) {
            return configs.isShowImages();
        }
        if (mime.startsWith("video/")) {
            return configs.isShowVideos();
        }
        if (mime.startsWith("audio/")) {
            return configs.isShowAudios();
        }
        return configs.isShowFiles();
    }

    private static String mimeOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime == null ? "" : mime;
    }

    private void onEntryClicked(int position) {
        File f = shown.get(position);
        if (f.isDirectory()) {
            show(f);
            return;
        }
        if (configs.isSingleChoiceMode()) {
            List<File> one = new ArrayList<>();
            one.add(f);
            finishWith(one);
        }
    }

    private void returnChecked() {
        List<File> picked = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            if (listView.isItemChecked(i) && shown.get(i).isFile()) {
                picked.add(shown.get(i));
            }
        }
        if (picked.isEmpty()) {
            finish();
        } else {
            finishWith(picked);
        }
    }

    private void finishWith(List<File> files) {
        Intent data = new Intent();
        data.setData(Uri.fromFile(files.get(0)));
        if (files.size() > 1) {
            ClipData clip = ClipData.newRawUri(null, Uri.fromFile(files.get(0)));
            for (int i = 1; i < files.size(); i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(files.get(i))));
            }
            data.setClipData(clip);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
