/*
 * Displays one course's QR code image with its name and a formatted id line, all read from the
 * launch extras and set once in onCreate. Nothing is reloaded afterwards.
 */
package com.valletix.appteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.valletix.appteacher.widgets.CTitleView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.GlideUtil;

/**
 * Shows a course schedule's QR code large, with the course name and id (extras QR_IMG_URL,
 * LESSON_NAME, LESSON_ID). Opened from LessonDetailActivity; no result.
 */
public class LessonQrImageActivity extends AbsFunctionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_qr_image);

        Intent intent = getIntent();
        String qrUrl = intent.getStringExtra("QR_IMG_URL");
        String lessonName = intent.getStringExtra("LESSON_NAME");
        String lessonId = intent.getStringExtra("LESSON_ID");

        CTitleView titleView = findViewById(R.id.qr_title_view);
        titleView.setTitle(getString(R.string.screens_lesson_qr_title));
        ((TextView) findViewById(R.id.tv_qr_lesson_name)).setText(lessonName);
        TextView idText = findViewById(R.id.tv_qr_lesson_id);
        // An empty or missing id leaves the line blank instead of showing the formatted label.
        idText.setText(TextUtils.isEmpty(lessonId) ? "" : getString(R.string.screens_lesson_qr_id, lessonId));
        ImageView qrImage = findViewById(R.id.iv_qr_image);
        // Without a URL no load is started, and the ImageView keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(qrUrl)) {
            GlideUtil.loadImage(this, qrUrl, qrImage);
        }
    }
}
