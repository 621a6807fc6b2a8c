/*
 * Shows a pager of large photos, with a page counter, tap-to-close, and a long-press option dialog
 * for the current photo. The base class supplies the pager, the photo lists and the download,
 * share and original-image helpers, and it calls back into setPageNumber, photoTap, onLongClick
 * and getQrCode. getQrCode fills two per-photo arrays in the background; onLongClick reads them to
 * decide whether to offer the QR option. Those arrays are created in onCreate only after
 * initPhotoPager has filled mLargePics.
 */
package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.QrUtil;
import com.jalrorix.tools.WebViewUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import okhttp3.HttpUrl;

/**
 * 图片查看界面
 */

public class PhotoViewActivity extends BasePhotoViewActivity {

    /**
     * Option titles; each is shown as an entry in the long-press dialog.
     */
    public static final String ORIGIN_IMG = "查看原图";
    public static final String SHARE = "分享给朋友";
    public static final String DOWNLOAD = "保存图片";
    public static final String QRCODE = "识别二维码";
    private TextView photoNumber;
    /**
     * Indexed by pager position and sized to mLargePics; an entry turns true only once a non-blank
     * QR string was decoded for that photo.
     */
    private boolean[] hasQrCodeTags;
    /**
     * Decoded QR text at the same index as hasQrCodeTags, or null while nothing has been decoded.
     */
    private String[] qrStringArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_photo_view);
        photoNumber = findViewById(R.id.page_number);
        mViewPager = findViewById(R.id.view_pager);
        initPhotoPager();
        // Sized here, after initPhotoPager, so that it matches the number of pages; a position
        // from getQrCode or onLongClick must stay below this length.
        hasQrCodeTags = new boolean[mLargePics.size()];
        qrStringArray = new String[mLargePics.size()];
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        return;
    }

    @Override
    protected void setPageNumber(int position) {
        // With 5 photos and a position of 3, the counter reads "3/5".
        photoNumber.setText(position + "/" + mLargePics.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        return;
    }

    @Override
    protected void photoTap() {
        onBackPressed();
    }

    @Override
    protected boolean onLongClick() {
        final int position = mViewPager.getCurrentItem();
        // Titles and listeners are parallel lists: each title is added together with its listener,
        // so index i of one matches index i of the other.
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<View.OnClickListener> listener = new ArrayList<View.OnClickListener>();
        // Saving is always the first option.
        titleList.add(DOWNLOAD);
        listener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener reads the current pager item when it is clicked, not the position
                // captured when the dialog opened.
                downloadImage(mViewPager.getCurrentItem());
            }
        });

        String largePic = mLargePics.get(position);
        String originalPic = mOriginalPics.get(position);
        // Offered only when an original URL exists, differs from the large one, and has no cached
        // file yet.
        boolean isShowOriginBtn = !TextUtils.isEmpty(originalPic) && !originalPic.equals(largePic) && !FileUtil.getCachedFile(this, originalPic).exists();
        if (isShowOriginBtn) {
            titleList.add(ORIGIN_IMG);
            listener.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOriginPhoto();
                }
            });
        }
        // Sharing is always offered, after saving and the optional original-image entry.
        titleList.add(SHARE);
        listener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareImage(getImageFile(mViewPager.getCurrentItem()));
            }
        });

        // False until the background decode for this photo has finished with text, so a long press
        // before then omits the QR entry.
        if (hasQrCodeTags[position]) {
            titleList.add(QRCODE);
            listener.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String qrString = qrStringArray[mViewPager.getCurrentItem()];
                    HttpUrl httpUrl = HttpUrl.parse(qrString);
                    // Hosts equal to jalrorix.com or ending in ".jalrorix.com", and the host of the
                    // configured base URL, open in-app; the dot prefix keeps a host like
                    // evilnamibox.com out of that branch.
                    if (httpUrl != null && isAppHost(httpUrl.host())) {
                        WebViewUtil.openView(qrString);
                    } else if (httpUrl != null) {
                        showDialog("友情提示", qrString + "\n非纳米盒链接，如果打开会存在一定的风险。您确定要打开这个地址吗？", "确定",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        Uri content_url = Uri.parse(qrString);
                                        intent.setData(content_url);
                                        startActivity(intent);
                                    }
                                }, "取消", null);
                    } else {
                        showTipsDialog("二维码内容", qrString);
                    }
                }
            });
        }
        DialogUtil.showOptionDialog(this, titleList, listener);
        return true;
    }

    /** The app's own domain: jalrorix.com and its subdomains, or the host of the base URL. */
    private boolean isAppHost(String host) {
        // If the base URL cannot be parsed, only the jalrorix.com checks apply.
        HttpUrl base = HttpUrl.parse(Utils.getBaseUrl(this));
        // For example, "m.jalrorix.com" matches, but "jalrorix.com.example.net" does not.
        return host.equals("jalrorix.com") || host.endsWith(".jalrorix.com") || (base != null && host.equals(base.host()));
    }

    @Override
    protected void getQrCode(final File file, final int position) {
        Observable.just(file.getAbsolutePath())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(@NonNull String s) throws Exception {
                        // Decoding runs on the io scheduler; the result is delivered on the main
                        // thread, where onLongClick also reads the arrays.
                        return QrUtil.getStringFromQRCode(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Empty and whitespace-only results leave both arrays unchanged, so the QR
                        // option stays hidden.
                        if (TextUtils.isEmpty(s)) {
                            return;
                        }
                        if (TextUtils.isEmpty(s.trim())) {
                            return;
                        }
                        hasQrCodeTags[position] = true;
                        qrStringArray[position] = s;
                    }
                });
    }

}
