/*
 * Lists image file paths from MediaStore, newest first, in a three-column grid built in code. The
 * user can toggle up to maxCount pictures, and the chosen paths are returned in the order they
 * were picked. Callers launch it with start and read the reply with getResults. Inside, onCreate
 * fills images through loadImages before creating the adapter; each tap goes through toggle, which
 * changes selected and then refreshes the grid and the done button. The done button calls
 * finishWithResult.
 */
package com.jalrorix.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to a given number of pictures from the device's images (newest first). The result
 * (RESULT_OK) carries the chosen pictures as an ArrayList of {@link Result} under
 * {@link #EXTRA_RESULT}.
 */
public class ImageSelectorActivity extends AppCompatActivity {

    public static final String EXTRA_MAX_COUNT = "max_count";
    public static final String EXTRA_RESULT = "result";

    /** One chosen picture. */
    public static class Result implements Serializable {
        public String path;

        public Result(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return "Result{" + path + '}';
        }
    }

    /**
     * Filled once in onCreate; adapter and click positions index into this list.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Keeps click order, which sets both the badge numbers and the order of the result.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private int maxCount;
    private Button doneButton;
    private BaseAdapter adapter;

    /** Starts the picker for a result. */
    public static void start(Activity activity, int requestCode, int maxCount) {
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class)
                .putExtra(EXTRA_MAX_COUNT, maxCount), requestCode);
    }

    /** The chosen pictures of a result intent; empty when none. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Result> getResults(Intent data) {
        // A null intent, a missing extra or an extra that is not a list all give a new empty list.
        // The cast does not check the element type.
        Serializable results = data == null ? null : data.getSerializableExtra(EXTRA_RESULT);
        return results instanceof ArrayList ? (ArrayList<Result>) results : new ArrayList<Result>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 9 when the extra is absent; values below 1 become 1, so 0 gives 1.
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 9));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(4);
        grid.setVerticalSpacing(4);
        // Height 0 with weight 1 gives the grid all the space above the button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        doneButton = new Button(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        root.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Loaded before the adapter exists, so its first count is already right. There is no
        // reload later, so images added while the activity is open do not appear.
        loadImages();
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        // Sets the starting state, for example "完成(0/9)" with the button disabled.
        updateDoneButton();
    }

    private void loadImages() {
        String[] projection = {MediaStore.Images.Media.DATA};
        // No filter, sorted by DATE_ADDED descending; a null cursor leaves the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose path is null or is not an existing regular file are skipped.
                if (path != null && new File(path).isFile()) {
                    images.add(path);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            cursor.close();
        }
    }

    /**
     * A selected path is removed. Otherwise the path is added only while fewer than maxCount are
     * chosen; at the limit, a toast is shown and nothing is refreshed. With maxCount 3 and three
     * picked, a fourth tap only shows the toast. Removing the first pick renumbers the badges of
     * the other two as 1 and 2.
     */
    void toggle(String path) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, "最多选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setText("完成(" + selected.size() + "/" + maxCount + ")");
        // The button stays disabled while nothing is chosen, so it never returns an empty result.
        // Backing out sends no result, which the platform reports as RESULT_CANCELED.
        doneButton.setEnabled(!selected.isEmpty());
    }

    private void finishWithResult() {
        ArrayList<Result> results = new ArrayList<>();
        for (String path : selected) {
            results.add(new Result(path));
        }
        // ArrayList is Serializable, so the list goes in as a single extra.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, results));
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(ImageSelectorActivity.this);
                // The cell is a third of the grid's width, with spacing ignored. Before layout the
                // width is 0, so the height falls back to 240 px. The height is only set when a
                // cell is created, so recycled cells keep their first height.
                int size = parent.getWidth() / 3;
                cell.setLayoutParams(new AdapterView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : 240));
                ImageView image = new ImageView(ImageSelectorActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView mark = new TextView(ImageSelectorActivity.this);
                mark.setTextColor(Color.WHITE);
                mark.setBackgroundColor(0xCC1E9BF0);
                mark.setGravity(Gravity.CENTER);
                cell.addView(mark, new FrameLayout.LayoutParams(64, 64, Gravity.TOP | Gravity.END));
            }
            String path = images.get(position);
            // Child 0 is the image and child 1 is the badge, in the order they were added above.
            Glide.with(ImageSelectorActivity.this).load(new File(path))
                    .apply(new RequestOptions().centerCrop()).into((ImageView) cell.getChildAt(0));
            TextView mark = (TextView) cell.getChildAt(1);
            // The badge shows the 1-based pick order: the second path picked shows "2". For paths
            // that are not selected, the badge is hidden.
            int index = selected.indexOf(path);
            mark.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            mark.setText(String.valueOf(index + 1));
            return cell;
        }
    }
}
