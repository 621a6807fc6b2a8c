/*
 * Lets the user, or an automatic fallback, choose a playback route and, on tablets, a VGA value,
 * stores the choice in shared preferences, and builds video URLs that carry both as query
 * parameters. changeLine fetches the route and VGA lists once through the API on the io scheduler
 * and caches them in changeLineData. It then hands off to handleChangeLineData, which either tries
 * untried routes in order without any UI or opens the phone or tablet dialog. Each dialog's
 * confirm button saves the selection and calls activity.changeVideoUrl. The static URL helpers
 * read the same preference keys that the dialogs write. destroy cancels a pending fetch, and
 * dismiss closes the dialog.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ChangeLine;
import com.jalrorix.wangxiao.util.WxUtils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ChangeLineHelper {
    /**
     * Host screen for toasts, dialogs, reloads and preferences; set to null by destroy().
     */
    private WangXiaoActivity activity;
    /**
     * Holds the most recently shown dialog so that dismiss() can close it; it stays null until a
     * dialog has been shown.
     */
    private JalrorixNiceDialog changeLineDialog;
    /**
     * Result of the first fetch that had a non-null route list; once set, changeLine reuses it and
     * sends no further request.
     */
    private ChangeLine changeLineData;
    private Disposable changeLineDisposable;
    /**
     * Route names, not keys, already tried by automatic switching; nothing removes entries, so
     * each name is tried at most once for the life of this helper.
     */
    private ArrayList<String> changedRouters = new ArrayList<>();
    /**
     * True while a request is in flight, so calls made during that time return at once instead of
     * starting a second request.
     */
    private boolean fetchingData;

    public ChangeLineHelper(WangXiaoActivity activity) {
        this.activity = activity;
    }

    /**
     * When autoChange is true, a route is switched without UI; when false, a selection dialog is
     * shown. Either way, the list is fetched first if it is not cached.
     */
    public void changeLine(final boolean autoChange) {
        if (changeLineData != null) {
            handleChangeLineData(autoChange);
            return;
        }
        // A call dropped here loses its own autoChange value; the pending request finishes with
        // the value of the call that started it.
        if (fetchingData) {
            return;
        }
        fetchingData = true;
        ApiHandler.getBaseApi().getChangeLine()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ChangeLine>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that destroy() can cancel a request that is still running.
                        changeLineDisposable = d;
                    }

                    @Override
                    public void onNext(ChangeLine changeLine) {
                        // Cleared before the result is checked, so an empty or failed response
                        // lets the next changeLine call try the fetch again.
                        fetchingData = false;
                        // A response without a route list is not cached, so the next call requests
                        // it again.
                        if (changeLine == null || changeLine.route == null) {
                            activity.toast("获取线路失败");
                        } else {
                            changeLineData = changeLine;
                            handleChangeLineData(autoChange);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors also clear the flag, which keeps the retry path open.
                        fetchingData = false;
                        e.printStackTrace();
                        activity.toast("获取线路失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Writes the selected route key under "wx_currentRoute"; the dialogs and the auto-switch loop
     * call this before reloading.
     */
    public static void saveRoute(Context context, String route) {
        PreferenceUtil.setSharePref(context, "wx_currentRoute", route);
    }

    /**
     * Returns null when no route is saved; the dialogs then preselect the first route, and
     * getRealVideoUrl adds no route parameter.
     */
    public static String getRoute(Context context) {
        return PreferenceUtil.getSharePref(context, "wx_currentRoute", null);
    }

    /**
     * Stores the VGA key chosen in the tablet dialog under "wx_currentVga".
     */
    public static void saveVga(Context context, String vga) {
        PreferenceUtil.setSharePref(context, "wx_currentVga", vga);
    }

    /**
     * Returns null when nothing is saved; callers turn that into "HD" on tablets or into the first
     * VGA entry.
     */
    public static String getVga(Context context) {
        return PreferenceUtil.getSharePref(context, "wx_currentVga", null);
    }

    /**
     * Phone variant: only routes are offered, with no VGA choice.
     */
    private void showPhoneChangeLineDialog() {
        changeLineDialog = (JalrorixNiceDialog) JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_change_line)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.getView(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                        // The layout provides five route buttons, so routes after the fifth cannot
                        // be chosen here.
                        RadioButton[] radioButtons = new RadioButton[]{
                                holder.getView(R.id.radio_button1),
                                holder.getView(R.id.radio_button2),
                                holder.getView(R.id.radio_button3),
                                holder.getView(R.id.radio_button4),
                                holder.getView(R.id.radio_button5)
                        };
                        // With nothing saved, the first route is preselected. For routes [a, b,
                        // c], button 1 ("a") starts checked.
                        String currentRoute = getRoute(activity);
                        if (currentRoute == null) {
                            currentRoute = changeLineData.route.get(0).key;
                        }
                        int i = 0;
                        for (ChangeLine.RouteBean route : changeLineData.route) {
                            if (i >= 5) {
                                break;
                            }
                            radioButtons[i].setVisibility(View.VISIBLE);
                            radioButtons[i].setText(route.name);
                            // If the saved key matches none of the first five routes, no button
                            // starts checked.
                            radioButtons[i].setChecked(route.key.equals(currentRoute));
                            i++;
                        }
                        final RadioGroup radioGroup = holder.getView(R.id.radio_group);
                        final CheckBox checkBox = holder.getView(R.id.check_box);
                        checkBox.setChecked(activity.useSysCache);
                        holder.getView(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                                // Each button maps to a route by position, so radio_button3 gives
                                // route.get(2). If nothing is checked, currentRoute stays null and
                                // null is passed to saveRoute.
                                int checkedId = radioGroup.getCheckedRadioButtonId();
                                String currentRoute = null;
                                if (checkedId == R.id.radio_button1) {
                                    currentRoute = changeLineData.route.get(0).key;
                                } else if (checkedId == R.id.radio_button2) {
                                    currentRoute = changeLineData.route.get(1).key;
                                } else if (checkedId == R.id.radio_button3) {
                                    currentRoute = changeLineData.route.get(2).key;
                                } else if (checkedId == R.id.radio_button4) {
                                    currentRoute = changeLineData.route.get(3).key;
                                } else if (checkedId == R.id.radio_button5) {
                                    currentRoute = changeLineData.route.get(4).key;
                                }
                                saveRoute(activity, currentRoute);
                                // The checkbox starts from activity.useSysCache, and its final
                                // state is passed to the reload.
                                activity.changeVideoUrl(checkBox.isChecked());
                            }
                        });
                    }
                })
                .setOutCancel(false)
                .setWidth(0)
                .setMargin(18)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * Tablet variant: the same route choice as the phone dialog, plus up to three VGA options in a
     * second radio group.
     */
    private void showTabletChangeLineDialog() {
        changeLineDialog = (JalrorixNiceDialog) JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_change_line2)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.getView(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                        RadioButton[] radioButtons = new RadioButton[]{
                                holder.getView(R.id.radio_button1),
                                holder.getView(R.id.radio_button2),
                                holder.getView(R.id.radio_button3),
                                holder.getView(R.id.radio_button4),
                                holder.getView(R.id.radio_button5)
                        };
                        String currentRoute = getRoute(activity);
                        if (currentRoute == null) {
                            currentRoute = changeLineData.route.get(0).key;
                        }
                        int i = 0;
                        for (ChangeLine.RouteBean route : changeLineData.route) {
                            if (i >= 5) {
                                break;
                            }
                            radioButtons[i].setVisibility(View.VISIBLE);
                            radioButtons[i].setText(route.name);
                            radioButtons[i].setChecked(route.key.equals(currentRoute));
                            i++;
                        }
                        final RadioGroup radioGroup = holder.getView(R.id.radio_group);

                        RadioButton[] vgaRadioButtons = new RadioButton[]{
                                holder.getView(R.id.vga_radio_button1),
                                holder.getView(R.id.vga_radio_button2),
                                holder.getView(R.id.vga_radio_button3)
                        };
                        // With no saved VGA, a tablet preselects "HD" and any other device
                        // preselects the first VGA key. If no VGA key equals "HD", no VGA button
                        // starts checked.
                        String currentVga = getVga(activity);
                        if (currentVga == null) {
                            if (WxUtils.isTablet(activity)) {
                                currentVga = "HD";
                            } else {
                                currentVga = changeLineData.vga.get(0).key;
                            }
                        }
                        // Only the first three VGA entries get buttons, because the layout has
                        // three.
                        int j = 0;
                        for (ChangeLine.VgaBean vga : changeLineData.vga) {
                            if (j >= 3) {
                                break;
                            }
                            vgaRadioButtons[j].setVisibility(View.VISIBLE);
                            vgaRadioButtons[j].setText(vga.name);
                            vgaRadioButtons[j].setChecked(vga.key.equals(currentVga));
                            j++;
                        }
                        final RadioGroup vgaRadioGroup = holder.getView(R.id.radio_group2);

                        final CheckBox checkBox = holder.getView(R.id.check_box);
                        checkBox.setChecked(activity.useSysCache);
                        holder.getView(R.id.button1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                                int checkedId = radioGroup.getCheckedRadioButtonId();
                                // Both groups are read after the dismiss call, from the same views
                                // captured when the dialog was built.
                                int checkedVgaId = vgaRadioGroup.getCheckedRadioButtonId();
                                String currentRoute = null;
                                if (checkedId == R.id.radio_button1) {
                                    currentRoute = changeLineData.route.get(0).key;
                                } else if (checkedId == R.id.radio_button2) {
                                    currentRoute = changeLineData.route.get(1).key;
                                } else if (checkedId == R.id.radio_button3) {
                                    currentRoute = changeLineData.route.get(2).key;
                                } else if (checkedId == R.id.radio_button4) {
                                    currentRoute = changeLineData.route.get(3).key;
                                } else if (checkedId == R.id.radio_button5) {
                                    currentRoute = changeLineData.route.get(4).key;
                                }
                                // The route is saved before the VGA and before the reload, with
                                // the same position mapping as the phone dialog.
                                saveRoute(activity, currentRoute);
                                // The VGA mapping is positional as well: vga_radio_button2 gives
                                // vga.get(1). If nothing is checked, null is saved.
                                String currentVga = null;
                                if (checkedVgaId == R.id.vga_radio_button1) {
                                    currentVga = changeLineData.vga.get(0).key;
                                } else if (checkedVgaId == R.id.vga_radio_button2) {
                                    currentVga = changeLineData.vga.get(1).key;
                                } else if (checkedVgaId == R.id.vga_radio_button3) {
                                    currentVga = changeLineData.vga.get(2).key;
                                }
                                saveVga(activity, currentVga);
                                activity.changeVideoUrl(checkBox.isChecked());
                            }
                        });
                    }
                })
                .setOutCancel(false)
                .setWidth(!activity.isPortrait() ? 480 : 0)
                .setMargin(32)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * In auto mode, routes are walked in list order, skipping names already in changedRouters;
     * each new route is recorded and saved, then changeVideoUrl(false) is called. A false result
     * moves on to the next route, and a true result stops the walk. For routes A, B, C with A
     * already tried, B is saved and tried; if that fails, C is saved and tried; if that also
     * fails, the final log line is reached.
     */
    private void handleChangeLineData(boolean autoChange) {
        if (autoChange) {
            Logger.d("changedRouters=" + changedRouters);
            for (ChangeLine.RouteBean routeBean : changeLineData.route) {
                // Routes are matched by name, so two routes that share a name count as one and
                // only the first of them is ever tried.
                if (!changedRouters.contains(routeBean.name)) {
                    changedRouters.add(routeBean.name);
                    saveRoute(activity, routeBean.key);
                    Logger.d("自动切换：" + routeBean.name);
                    if (!activity.changeVideoUrl(false)) {
                        continue;
                    }
                    return;
                }
            }
            Logger.d("所有线路都已切换过，不再切换");
            return;
        }
        // Outside auto mode, WxUtils.isTablet decides which dialog layout is used.
        if (WxUtils.isTablet(activity)) {
            showTabletChangeLineDialog();
        } else {
            showPhoneChangeLineDialog();
        }
    }

    /**
     * Reads the saved route and VGA, then delegates to the four-argument overload.
     */
    public static String getRealVideoUrl(Context context, String url) {
        return getRealVideoUrl(context, url, getRoute(context), getVga(context));
    }

    /**
     * The route is added only when it is non-empty, and the VGA only on tablets, where null
     * becomes "HD" and an empty value is skipped. For example, a tablet with url "v.m3u8", route
     * "r2" and no saved VGA gives "v.m3u8?route=r2&vga=HD".
     */
    public static String getRealVideoUrl(Context context, String url, String route, String vga) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (!TextUtils.isEmpty(route)) {
            if (url.contains("?")) {
                sb.append("&route=");
            } else {
                sb.append("?route=");
            }
            sb.append(route);
        }
        if (WxUtils.isTablet(context)) {
            if (vga == null) {
                vga = "HD";
            }
            if (!TextUtils.isEmpty(vga)) {
                // This checks the builder, not url, because the route step may already have added
                // the "?".
                if (sb.indexOf("?") >= 0) {
                    sb.append("&vga=");
                } else {
                    sb.append("?vga=");
                }
                sb.append(vga);
            }
        }
        Logger.d("getRealVideoUrl=" + sb);
        return sb.toString();
    }

    /**
     * Applies the same tablet-only VGA rule as getRealVideoUrl but never adds a route; it checks
     * url for "?" because nothing has been appended yet. The log line uses the getRealVideoUrl
     * label.
     */
    public static String getUrlWithoutRoute(Context context, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        if (WxUtils.isTablet(context)) {
            String vga = getVga(context);
            if (vga == null) {
                vga = "HD";
            }
            if (!TextUtils.isEmpty(vga)) {
                if (url.contains("?")) {
                    sb.append("&vga=");
                } else {
                    sb.append("?vga=");
                }
                sb.append(vga);
            }
        }
        Logger.d("getRealVideoUrl=" + sb);
        return sb.toString();
    }

    /**
     * Cancelling the request keeps its callbacks from touching the activity after this helper is
     * torn down.
     */
    public void destroy() {
        if (changeLineDisposable != null && !changeLineDisposable.isDisposed()) {
            changeLineDisposable.dispose();
        }
        activity = null;
    }

    /**
     * Closes the last dialog shown, even if it was already dismissed; does nothing if none has
     * been shown.
     */
    public void dismiss() {
        if (changeLineDialog != null) {
            changeLineDialog.dismissAllowingStateLoss();
        }
    }
}
