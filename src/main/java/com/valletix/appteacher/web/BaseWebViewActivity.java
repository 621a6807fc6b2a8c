/*
 * Shows one or more web pages as AbsWebViewFragment pages in a locked pager, with a segment bar
 * above them when titles are given. onCreate reads the page list from Intent extras, falling back
 * to a single url. It builds one PageInfo per page and one mode per template, and the pager
 * adapter turns each PageInfo and mode into a fragment. The adapter tells the page becoming
 * visible to resume and the previous one to pause. setTabRead puts per-page counts on the segment
 * bar, and a CloseViewTabsEvent naming a shown page finishes the activity.
 */
package com.valletix.appteacher.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.BindView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.JsonObject;
import com.valletix.appteacher.R;
import com.jalrorix.commonlib.event.CloseViewTabsEvent;
import com.jalrorix.commonlib.fragment.AbsWebViewFragment;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.Utils;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/jalrorix/openBaseWebView")
public class BaseWebViewActivity extends SimpleWebViewActivity {

    @BindView(R.id.view_pager)
    HackyViewPager viewPager;
    @BindView(R.id.segment_control)
    SegmentControl segmentControl;
    @BindView(R.id.status_bar_placeholder)
    View statusBar;

    /**
     * Holds the settings for one page, which getItem copies into that page's fragment; value holds
     * the last count setTabRead gave the page and starts at 0.
     */
    private static class PageInfo {
        String url;
        String viewName;
        int value;
        String parentViewName;
        String referer;
        boolean needCapture;

        PageInfo(String url, String viewName, String parentViewName, String referer, boolean capture) {
            this.url = url;
            this.viewName = viewName;
            this.parentViewName = parentViewName;
            this.referer = referer;
            this.needCapture = capture;
        }
    }

    /**
     * Has one entry per template and is read by pager position, so templates needs at least as
     * many entries as urls.
     */
    private int[] modes;
    private String orientation;
    private List<PageInfo> pageInfos = new ArrayList<>();
    private WebPagerAdapter pagerAdapter;

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume: "landscape" passes false, "all" passes 4, and any other or
        // missing value passes true.
        if ("landscape".equals(orientation)) {
            setOrientation(false);
        } else if ("all".equals(orientation)) {
            setOrientation(4);
        } else {
            setOrientation(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set statusbar color to transparent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        Intent intent = getIntent();
        orientation = intent.getStringExtra("orientation");
        String[] urls = intent.getStringArrayExtra("urls");
        String[] viewNames = intent.getStringArrayExtra("view_names");
        String[] titles = intent.getStringArrayExtra("titles");
        String[] templates = intent.getStringArrayExtra("templates");
        // Single-page fallback: one-element arrays are built from url, view_name and template.
        // titles stays null, so the segment bar gets no text and the modes take their single-page
        // flags. When urls is given, view_names and templates must be at least as long as urls.
        if (urls == null) {
            urls = new String[1];
            viewNames = new String[1];
            templates = new String[1];
            String url = intent.getStringExtra("url");
            String viewName = intent.getStringExtra("view_name");
            String template = intent.getStringExtra("template");
            if (viewName == null) {
                viewName = "";
            }
            urls[0] = url;
            viewNames[0] = viewName;
            templates[0] = template;
        }
        // select_index defaults to 0 and picks both the selected segment and the first pager page
        // shown.
        int selectIndex = intent.getIntExtra("select_index", 0);
        String parentViewName = intent.getStringExtra("parent_view_name");
        String referer = intent.getStringExtra("referer");
        boolean needCapture = intent.getBooleanExtra("need_capture", false);
        if (parentViewName == null) {
            parentViewName = "";
        }
        setContentView(R.layout.activity_fullscreen_webview);
        // Views are looked up only after setContentView, because findViewById needs the inflated
        // layout.
        initViews();
        // needSegment is true only when titles were passed.
        parseTemplates(templates, titles != null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar.getLayoutParams().height = Utils.getStatusBarHeight(this);
        }
        // The bar is hidden only when there is exactly one page.
        segmentControl.setVisibility(urls.length == 1 ? View.GONE : View.VISIBLE);
        if (titles != null) {
            segmentControl.setText(titles);
            segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
                @Override
                public void onSegmentControlClick(int index) {
                    viewPager.setCurrentItem(index, false);
                }
            });
            segmentControl.setSelectedIndex(selectIndex);
        }
        for (int i = 0; i < urls.length; i++) {
            PageInfo pageInfo = new PageInfo(urls[i], viewNames[i], parentViewName, referer, needCapture);
            pageInfos.add(pageInfo);
        }
        int pageCount = pageInfos.size();
        viewPager.setLocked(true);
        // Keeps every page alive off-screen. With 3 pages the limit is 2, so from any page the
        // other two stay loaded; a single page uses 1, the smallest limit ViewPager accepts.
        viewPager.setOffscreenPageLimit(pageCount != 1 ? pageCount - 1 : 1);
        pagerAdapter = new WebPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectIndex);
    }

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);
        segmentControl = findViewById(R.id.segment_control);
        statusBar = findViewById(R.id.status_bar_placeholder);
    }

    /**
     * Each template maps to a fragment mode. Without a segment bar, the full-screen, search and
     * default modes each OR in one extra flag (MODE_SINGLE or MODE_SEARCH).
     */
    private void parseTemplates(String[] templates, boolean needSegment) {
        modes = new int[templates.length];
        int i = 0;
        // Example with no titles and templates {"search", null}: modes becomes {12552 |
        // MODE_SEARCH, 257 | MODE_SINGLE}. "fullscreen_notitle" gets MODE_FULLSCREEN whether or
        // not titles are given, and a null or unknown template takes the last branch.
        for (String s : templates) {
            if ("fullscreen".equals(s)) {
                modes[i] = 12552;
                if (!needSegment) {
                    modes[i] = modes[i] | AbsWebViewFragment.MODE_SINGLE;
                }
            } else if ("search".equals(s)) {
                modes[i] = 12552;
                if (!needSegment) {
                    modes[i] = modes[i] | AbsWebViewFragment.MODE_SEARCH;
                }
            } else if ("fullscreen_notitle".equals(s)) {
                modes[i] = AbsWebViewFragment.MODE_FULLSCREEN;
            } else {
                modes[i] = 257;
                if (!needSegment) {
                    modes[i] = modes[i] | AbsWebViewFragment.MODE_SINGLE;
                }
            }
            i++;
        }
    }

    @Override
    public void setTabRead(JsonObject event) {
        // value_dict must be present and must be an object. Each page whose view name is a key
        // takes that int, and other pages keep their previous value. With pages a and b and {"b":
        // 3}, the first call shows {0, 3}.
        JsonObject info = event.get("value_dict").getAsJsonObject();
        int[] numbers = new int[pageInfos.size()];
        int count = 0;
        for (PageInfo pageInfo : pageInfos) {
            if (info.has(pageInfo.viewName)) {
                pageInfo.value = info.get(pageInfo.viewName).getAsInt();
            }
            numbers[count++] = pageInfo.value;
        }
        segmentControl.setNumbers(numbers);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeView(CloseViewTabsEvent event) {
        // Every attached web fragment is checked, not just the visible one, so a match on any page
        // finishes the activity.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            // Only the web pages have view names; other fragments (dialogs) are skipped.
            if (!(fragment instanceof AbsWebViewFragment)) continue;
            String viewName = ((AbsWebViewFragment) fragment).getViewName();
            if (viewName.equals(event.viewName)) {
                finish();
            }
        }
    }

    private class WebPagerAdapter extends FragmentPagerAdapter {

        WebPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (getWebFragment() != object) {
                if (getWebFragment() != null) {
                    getWebFragment().postViewState("pause");
                }
                setWebFragment((AbsWebViewFragment) object);
                getWebFragment().postViewState("resume");
                setDarkStatusIcon(getWebFragment().shouldDisplayDarkStatusBar());
            }
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment for
            // this position. The mode and the PageInfo are both taken at that same position.
            AbsWebViewFragment fragment = new AbsWebViewFragment();
            fragment.setMode(modes[position]);
            PageInfo pageInfo = pageInfos.get(position);
            fragment.setOriginUrl(pageInfo.url);
            fragment.setViewName(pageInfo.viewName);
            fragment.setParentViewName(pageInfo.parentViewName);
            fragment.setReferer(pageInfo.referer);
            fragment.setNeedCapture(pageInfo.needCapture);
            return fragment;
        }

        @Override
        public int getCount() {
            return pageInfos.size();
        }
    }

}
