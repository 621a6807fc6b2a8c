/*
 * Waiting-room screen that shows the current stage's invitation code, a live student count and
 * list, an elapsed counter and a button that enters a named stage. The list is refilled from the
 * activity's room data on each join or leave. Alongside, a bandwidth test fetches a test-file URL
 * and downloads it repeatedly into the cache. A monitor stream of one-second windows compares
 * total received bytes against a baseline and posts a sticky speed event. The download and monitor
 * coordinate through downloadFileDisposable, isTestFileDownloadSuccess, testFileUrl and
 * oldRxTraffic, and onDestroy disposes all three subscriptions.
 */
package com.jalrorix.wangxiao;

import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.wangxiao.adapter.StudentAdapter;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.NetWorkSpeedEvent;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.UserLeaveEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on BaseFragment for the activity field and for the onUserJoin and onStageTimeTick hooks
 * it overrides.
 */
public class WaitStudentFragment extends BaseFragment {

    private TextView tv_num_in;
    private TextView tv_class_code;
    private TextView tv_time;
    private AppCompatButton btn_start_class;
    private RecyclerView rv_student;
    /**
     * Passed to studentAdapter in initData and later cleared and refilled in place, so the adapter
     * keeps reading the same instance.
     */
    private List<Room.User>  studentList;
    private StudentAdapter studentAdapter;

    public static WaitStudentFragment newInstance() {
        WaitStudentFragment fragment = new WaitStudentFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_wait_student, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleControlBar();
            }
        });
        tv_num_in = view.findViewById(R.id.tv_num_in);
        tv_class_code = view.findViewById(R.id.tv_class_code);
        tv_time = view.findViewById(R.id.tv_count_down_time);
        btn_start_class = view.findViewById(R.id.btn_start_class);
        rv_student = view.findViewById(R.id.rv_student);
        // Focus starts on the start button, and the list is made unfocusable so D-pad navigation
        // never lands on it; moving right or up from the button goes to video_fullscreen.
        btn_start_class.requestFocus();
        rv_student.setFocusable(false);
        rv_student.setEnabled(false);
        rv_student.setFocusableInTouchMode(false);
        btn_start_class.setNextFocusRightId(R.id.video_fullscreen);
        btn_start_class.setNextFocusUpId(R.id.video_fullscreen);
        btn_start_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the stage whose name matches this literal exactly; nothing happens until
                // the schedule (with such a stage) has arrived.
                Schedule.Stage classStage = null;
                // The schedule can still be null while loading; the loop keeps only the first
                // stage with a matching name.
                Schedule schedule = getWxActivity().getScheduleData();
                if (schedule != null && schedule.stages != null) {
                    for (Schedule.Stage stage : schedule.stages) {
                        if (stage.name.equals("课前预习")) {
                            classStage = stage;
                            break;
                        }
                    }
                }
                if (classStage == null) {
                    activity.toast("课程信息加载中，请稍后再试");
                    return;
                }
                // Enters by the stage's own index field, not by its position in the stages list.
                getWxActivity().enterStage(classStage.index);
            }
        });
        initData();
    }

    /**
     * Read once in initData and used by setUserNum to colour the digits of the count.
     */
    private int color_2;
    /**
     * The adapter and layout manager are set up before getAllStudent, which notifies the adapter.
     * The invitation code is shown before the speed test and the first list fill start.
     */
    private void initData(){
        color_2 = getResources().getColor(R.color.wait_student_count_color);
        studentList = new ArrayList<>();
        studentAdapter = new StudentAdapter(studentList,activity);
        rv_student.setAdapter(studentAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        rv_student.addItemDecoration(dividerItemDecoration);
        rv_student.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false));
        if (activity.getCurrentStage() != null) {
            if (activity.getCurrentStage().content != null) {
                try {
                    // getAsJsonObject throws if content is not an object; the outer catch only
                    // logs and leaves tv_class_code untouched.
                    JsonObject content = activity.getCurrentStage().content.getAsJsonObject();
                    if (content.has("invitation_code")) {
                        String code = content.get("invitation_code").getAsString();
                        try{
                            // Each character gets a trailing space, e.g. "AB12" becomes "A B 1 2 "
                            // (8 chars), so the code's characters sit at even indexes.
                            char[] characters = code.toCharArray();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0;i<characters.length;i++){
                                sb.append(characters[i]+" ");
                            }
                            SpannableString spannableString = new SpannableString(sb);
                            // i runs from 1 to the length, and each odd i underlines [i-1, i),
                            // i.e. every even index; for "A B " i=1 underlines 'A' and i=3
                            // underlines 'B', leaving spaces plain.
                            for (int i = 1;i<sb.length()+1;i++){
                                if (i%2 == 1){
                                    spannableString.setSpan(new UnderlineSpan(), i-1, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            tv_class_code.setText(spannableString);
                        }catch (Exception e){
                            e.printStackTrace();
                            tv_class_code.setText(code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("stage.content is not a jsonObject***" + e.toString());
                }
            }
        }
        getTestSpeedDownloadUrl();
        getAllStudent();
    }

    /**
     * Null events are ignored; addUser refreshes the whole list from the room data.
     */
    @Override
    public void onUserJoin(NewEnterEvent event) {
        if (event != null) {
            addUser(event.user);
        }
    }

    /**
     * EventBus delivers this on the main thread, as the RecyclerView and TextView updates need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLeave(UserLeaveEvent event) {
        if (event != null) {
            reduceStudent(event.id);
        }
    }

    /**
     * Replaces the list contents with room.getStudents(true), notifies the adapter, scrolls to the
     * last entry and updates the count. Returns early without an activity; a null student list
     * leaves it empty and shows 0.
     */
    private void getAllStudent(){
        if (activity == null) return;
        Room room = activity.getRoomData();
        if (studentList == null){
            studentList = new ArrayList<>();
        }else{
            studentList.clear();
        }
        if (room.getStudents(true)  != null){
            studentList.addAll(room.getStudents(true));
        }
        studentAdapter.notifyDataSetChanged();
        if (studentList.size()>0){
            rv_student.scrollToPosition(studentList.size()-1);
        }
        setUserNum(studentList.size());
    }

    /**
     * The list is cleared or freshly created first, so the isEmpty check always passes and the
     * list is reloaded from the room data. The adapter is notified only when the room returns a
     * non-null list.
     */
    private void addUser(Room.User user){
        if (activity == null) return;
        Room room = activity.getRoomData();
        if (studentList == null){
            studentList = new ArrayList<>();
        }else{
            studentList.clear();
        }
        if (studentList.isEmpty()){
            if (room.getStudents(true)  != null){
                studentList.addAll(room.getStudents(true));
                studentAdapter.notifyDataSetChanged();
            }
        }
        if (studentList.size()>0){
            rv_student.scrollToPosition(studentList.size()-1);
        }
        setUserNum(studentList.size());
    }

    /**
     * Reloads the list from the room data like addUser, but scrolls only inside the non-null
     * branch.
     */
    private void reduceStudent(long id) {
        Room room = activity.getRoomData();
        if (studentList == null){
            studentList = new ArrayList<>();
        }else{
            studentList.clear();
        }
        if (studentList.isEmpty()){
            if (room.getStudents(true)  != null){
                studentList.addAll(room.getStudents(true));
                studentAdapter.notifyDataSetChanged();
                if (studentList.size()>0){
                    rv_student.scrollToPosition(studentList.size()-1);
                }
            }
        }
        setUserNum(studentList.size());
    }

    /**
     * Colours only the number: the span starts after the three-character prefix and covers as many
     * characters as userNum has decimal digits, e.g. 12 gives span [3, 5). A null tv_num_in skips
     * the update.
     */
    private void setUserNum(int userNum){
        String str = WxUtils.format("已进入%d人", userNum);
        SpannableString ss = new SpannableString(str);
        int numLength = String.valueOf(userNum).length();
        ss.setSpan(new ForegroundColorSpan(color_2), "已进入".length(),
            "已进入".length() + numLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (tv_num_in != null) {
            tv_num_in.setText(ss);
        }
    }

    /**
     * Counts onStageTimeTick calls; each tick shows the current value and then increments, so the
     * first shown is 0, and timeLeft is not used for the display.
     */
    private int waitTime;
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int timeLeft) {
        if (tv_time != null){
            tv_time.setText(WxUtils.makeTimeString(waitTime++));
        }
    }

    /**
     * Subscription for the request that fetches the test-file URL.
     */
    private Disposable downloadDisposable;
    /**
     * Checked for null or disposed before starting the monitor again, so a new download does not
     * stack a second monitor on a running one.
     */
    private Disposable monitorDisposable;
    /**
     * Current test download; the copy loop checks it on every read, so disposing it stops writing
     * and skips the rename. The monitor also reads it to decide whether a new download can start.
     */
    private Disposable downloadFileDisposable;
    /**
     * Cached once fetched; while empty, the monitor refetches the URL instead of downloading.
     */
    private String testFileUrl;
    /**
     * Set by onNext when a download finishes, so the monitor measures early and then clears it;
     * also reset when each new download subscribes.
     */
    private boolean isTestFileDownloadSuccess;
    // 请求下载地址
    private void getTestSpeedDownloadUrl(){
        String host = Utils.format("https://%s/btob/vschool_class/", PreferenceUtil.getEnv(activity));
        String url = host + "speed_detect";
        downloadDisposable = ApiHandler.getBaseApi().commonJsonGet(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<JsonObject>() {
                @Override
                public void accept(JsonObject result) {
                    String retcode = result.get("retcode").getAsString();
                    if (TextUtils.equals(retcode, "SUCC")){
                        JsonObject data = result.get("data").getAsJsonObject();
                        testFileUrl = data .get("video_url").getAsString();
                        download(testFileUrl);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    LoggerUtil.e(throwable, throwable.getMessage());
                    Utils.toast(activity, "网络异常");
                }
            });
    }

    // 执行下载
    private void download(String url){
        LoggerUtil.e(url);
        File downLoadDir = getTestDownloadDir();
        File[] files = downLoadDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        File target = new File(downLoadDir, "speed");
        if (downloadFileDisposable != null && !downloadFileDisposable.isDisposed()){
            downloadFileDisposable.dispose();
        }
        downloadTestFile(target.getAbsolutePath(), url);
    }

    // 监听速度
    private float oldRxTraffic;
    /**
     * Five back-to-back windows, each emitting 0 to 60 at one-second intervals with no initial
     * delay (61 values), about five minutes in all. At tick 0 of a window, doOnNext starts a
     * download if none is running, and the main-thread consumer records the baseline.
     */
    private void monitorSpeed(){
        monitorDisposable = Observable.concatArray(
            Observable.intervalRange(0, 60+1, 0, 1, TimeUnit.SECONDS),
            Observable.intervalRange(0, 60+1, 0, 1, TimeUnit.SECONDS),
            Observable.intervalRange(0, 60+1, 0, 1, TimeUnit.SECONDS),
            Observable.intervalRange(0, 60+1, 0, 1, TimeUnit.SECONDS),
            Observable.intervalRange(0, 60+1, 0, 1, TimeUnit.SECONDS))
            .doOnNext(new Consumer<Long>() {
                @Override
                public void accept(Long number) {
                    // Runs on the interval's computation thread, before observeOn moves values to
                    // the main thread.
                    if (number == 0 && (downloadFileDisposable == null|| downloadFileDisposable.isDisposed())){
                        //下载完一个文件了，再开始下一个，否则空档期影响不准
                        if (TextUtils.isEmpty(testFileUrl)) {
                            getTestSpeedDownloadUrl();
                        } else {
                            download(testFileUrl);
                        }
                    }
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long number) {
                    if (number == 0) {
                        oldRxTraffic = getRxTraffic();
                    } else {
                        // Measures at second 30, or on the first tick after a download finished,
                        // whichever comes first. After an early measurement the flag is cleared,
                        // and the window measures again at 30 over its full span.
                        if (number == 30 || isTestFileDownloadSuccess) {
                            // Stops the copy loop and leaves the disposable disposed, so doOnNext
                            // can start a fresh download at the next window's tick 0.
                            if (downloadFileDisposable != null && !downloadFileDisposable.isDisposed()) {
                                downloadFileDisposable.dispose();
                            }
                            if (isTestFileDownloadSuccess){
                                isTestFileDownloadSuccess = false;
                            }
                            float currentSize = getRxTraffic();
                            Log.e("netspeed", "currentSize："+currentSize);
                            // MB/s averaged over the elapsed seconds, counting all device traffic,
                            // not only the test file. For example, 45 MB by tick 30 gives 1.5,
                            // which is ORDINARY; below 1.25 is POOR, and 2.5 or more is GOOD.
                            // number is at least 1 here, so there is no division by zero.
                            float speed = (currentSize - oldRxTraffic) / number;
                            int level = NetWorkSpeedEvent.SPEED_TYPE_GOOD;
                            if (speed < 1.25) level = NetWorkSpeedEvent.SPEED_TYPE_POOR;
                            else if (speed < 2.5) level = NetWorkSpeedEvent.SPEED_TYPE_ORDINARY;
                            Log.e("netspeed", "网速: " +speed);
                            // Sticky, so subscribers that register later still receive the latest
                            // result.
                            EventBus.getDefault().postSticky(new NetWorkSpeedEvent(speed, level));
                        } else {
                            // Ticks between measurements only log the running total.
                            float currentSize = getRxTraffic();
                            Log.e("netspeed", "currentSize："+currentSize+"--num:"+number);
                        }
                    }
                }
            });
    }

    // 执行下载的方法
    private void downloadTestFile(final String filePath, final String url){
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                File target = new File(filePath);
                if (!target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }
                File tmp = new File(target.getAbsolutePath() + ".download");
                OkHttpClient client = NetWorkHelper.getOkHttpClient();
                try {
                    long start = 0;
                    // With a partial file present, the request resumes from its length: 5000
                    // existing bytes gives "bytes=5000-", and writing seeks to offset 5000.
                    if (tmp.exists()){
                        start = tmp.length();
                    }
                    Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(Utils.encodeString(url))
                        .header("RANGE", "bytes=" + start + "-")
                        .addHeader("Accept-Encoding", "deflate")
                        .addHeader("Accept", "*/*")
                        .build();
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        byte[] data = new byte[10240];
                        InputStream inputStream = response.body().byteStream();
                        RandomAccessFile randomFile = new RandomAccessFile(tmp, "rw");
                        randomFile.seek(start);
                        int len;
                        // Reads 10 KB chunks until the stream ends or downloadFileDisposable is
                        // disposed, so a dispose from the monitor, download() or onDestroy stops
                        // writing after the current chunk.
                        while (downloadFileDisposable!= null && !downloadFileDisposable.isDisposed() && (len = inputStream.read(data)) > 0) {
                            randomFile.write(data, 0, len);
                        }
                        randomFile.close();
                        // The old target is always deleted, but the temp file is renamed only
                        // while not disposed, so a stopped download leaves its partial file for
                        // download() to clear next time.
                        deleteFile(target);
                        if (downloadFileDisposable!= null && !downloadFileDisposable.isDisposed()) {
                            tmp.renameTo(target);
                        }
                        inputStream.close();
                        if (response.body() != null) {
                            response.body().close();
                        }
                        // Emitted even after an early stop, but a disposed emitter drops it, so
                        // only finished downloads reach onNext.
                        e.onNext(1);
                    } else {
                        LoggerUtil.e(response.code() + ", " + response.message());
                        if (response.body() != null) {
                            response.body().close();
                        }
                        e.onError(new Exception(response.code() + ", " + response.message()));
                    }
                } catch (Exception ex) {
                    // Deletes only the target on failure; a partial .download file stays until
                    // download() empties the directory.
                    deleteFile(target);
                    ex.printStackTrace();
                    LoggerUtil.e(ex, "下载出错：" + ex.getMessage());
                    e.onError(new Exception("下载出错：" + ex.getMessage()));
                }
            }
        }).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable disposable) {
                downloadFileDisposable = disposable;
                isTestFileDownloadSuccess = false;
                if (monitorDisposable == null || monitorDisposable.isDisposed()){
                    monitorSpeed();
                }
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(Integer integer) {
                    Log.e("netspeed", "下载成功");
                    isTestFileDownloadSuccess = true;
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("netspeed", "下载失败");
                }

                @Override
                public void onComplete() {
                }
            });
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    //------------------获取网速-----------------------
    private float getRxTraffic() {
        return TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED ? 0 :
            (TrafficStats.getTotalRxBytes()) / 1024.0f / 1024.0f;
    }
    /**
     * Uses the external cache dir when available, otherwise the internal one; mkdir creates only
     * the last level, test-download.
     */
    private File getTestDownloadDir() {
        //创建文件夹
        File cacheDir = new File(activity.getExternalCacheDir() == null ? activity.getCacheDir() : activity.getExternalCacheDir(), "test-download");
        if (!cacheDir.exists()) cacheDir.mkdir();
        return cacheDir;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadDisposable != null) downloadDisposable.dispose();
        if (monitorDisposable != null) monitorDisposable.dispose();
        if (downloadFileDisposable != null) downloadFileDisposable.dispose();
    }

}
