/*
 * Declares the callbacks through which actions are handed to an implementation, each described by
 * a Cmd, a Gson JsonObject or plain strings. Many also pass the AbsFragment involved, and one
 * passes a CustomWebView, so the implementation can act on that screen directly. Most return
 * nothing, but a few return a String that goes straight back to the caller, so those must produce
 * their answer synchronously. SimpleCommonListener implements every method with an empty or
 * default body, so a subclass can override only what it handles.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;

import java.util.HashMap;
import java.util.List;

/**
 * 一些公用的js回调处理接口
 */

public interface CommonListener {
    void onDownloadApp(Cmd cmd);
    /**
     * Unlike the void callbacks, this returns a String to the caller; SimpleCommonListener's
     * default is null, so callers of an unoverridden listener get null.
     */
    String onCheckDownloadResource(Cmd cmd);
    void onShowShare(AbsFragment fragment, String title, JsonObject data);
    void onOpenVocab(String word, String bookId, String unit);
    void onCheckVocab(String json, String word, String seed);
    void onRefreshHtml();
    void onRegToken();
    @Deprecated
    boolean hasDefaultMenu(String action);

    void onOpenMain(AbsFragment fragment);

    void onOpenBindPhone();

    void onOpenUrl(String url);

    /**
     * Receives the Exception itself, so an implementation can test for MessageException and read
     * its isFinishActivity flag.
     */
    void onMsgError(Exception e);

    void onGoToPc(AbsFragment fragment);

    void onOpenLogin();

    void onAppSign();

    void onAppUpdate();

    void checkAllPay(AbsFragment fragment);

    void onShowTab(AbsFragment fragment, String data);

    void onSetTabRead(JsonObject data);

    void onPlayAudio(AbsFragment fragment, Cmd cmd);

    void onPlaySound(Cmd cmd);

    void onOpenPackage(AbsFragment fragment, Cmd cmd);

    void onPhotoView(Cmd cmd);

    void onDownload(AbsFragment fragment, Cmd cmd);

    void onPausePackage(AbsFragment fragment, Cmd cmd);

    void onRefreshBookToken();

    void onBookRefresh();

    void onAppBookDownload(String bookId);

    /**
     * Starting a recording returns a String, while onEndRecord takes no arguments, so any state
     * the recording needs between the two calls must be kept by the implementation.
     */
    String onStartRecord(AbsFragment fragment, Cmd cmd);

    void onEndRecord();

    void getDeviceNetInfo(AbsFragment fragment);

    void onReportDnsInfo(AbsFragment fragment);

    void onPaySuccess(Cmd cmd);

    void onAliPay(AbsFragment fragment, Cmd cmd);

    void onWXPay(AbsFragment fragment, Cmd cmd);

    void onWXAuth(AbsFragment fragment, Cmd cmd);

    void onCmccVertify(AbsFragment fragment, Cmd cmd);

    void onGeyanVertify(AbsFragment fragment, Cmd cmd);

    void onOpenView(JsonObject json, String action, String roomId);

    void onOpenReply(AbsFragment fragment, JsonObject data);

    void onSign(JsonObject data);

    void onUpdateContact(AbsFragment fragment);

    void onCommitWork();

    void onUploadLog(AbsFragment fragment);

    void queryToken(AbsFragment fragment);

    String getBooks();

    void appLogin();

    void onGetLocation(AbsFragment fragment);

    void onOpenPk(String dict, String sid, String uid);

    void onUnionPay(AbsFragment fragment, JsonObject data);

    void onShowNotification(Cmd cmd);

    void onCancelNotification(Cmd cmd);

    void onDelImFriend(String data);

    void onLoginIM();

    void onPlayBgMusic(Cmd cmd);

    void onControlBgMusic(Cmd cmd);
    void onModifyWork(Cmd cmd);

    /**
     * The audio score callbacks take raw Strings here but a Cmd elsewhere; onStopAudioScore and
     * onCancelAudioScore take no arguments, so whatever they act on must be held by the
     * implementation.
     */
    void onStartAudioScore(String questionType, String data);

    void onStopAudioScore();

    void onCancelAudioScore();

    void onOpenAudioScore(Cmd cmd);

    void onOpenChangePwd();

    void onOpenChangePhone();

    void onAudioScoreInit(AbsFragment fragment, Cmd cmd);

    /**
     * Each map in the list has String keys and values; the interface itself fixes no key names.
     */
    void onAddBook(List<HashMap<String, String>> data);

    void onBackControl();

    void onWorksUpload(AbsFragment fragment, Cmd cmd);

    void onAudioScoreUpload(AbsFragment fragment, Cmd cmd);

    void onChooseImage(AbsFragment fragment, Cmd cmd);

    void refreshMain(AbsFragment fragment, JsonObject data);

    void refreshUser(AbsFragment fragment, JsonObject data);

    void onUploadImage(AbsFragment fragment, Cmd cmd);

    String onQueryCsMsg();

    void onOpenScanner(AbsFragment fragment);

    void scanQrCode(AbsFragment fragment, JsonObject data);

    void showTips(AbsFragment fragment, JsonObject data);

    /**
     * The only callback given a CustomWebView instead of an AbsFragment.
     */
    void onScreenShot(CustomWebView webView, JsonObject data);

    void onPlayOperate(Cmd command);

    void onStartMediaDownload(Cmd command);

    void coinTip(JsonObject data);

    void onLoginStatus(JsonObject data);

    void onAppAction(Cmd cmd);

    void beginApplication(JsonObject data);

    void onSetPushTag(Cmd cmd);

    /**
     * The tag is the only input, so anything else the answer needs comes from the implementation's
     * own state.
     */
    String onGetGroupUnread(String tag);

    String getSystemInfo();

    void openOttLancher();

    void openSettingView();

    void openMiniProgram(JsonObject data);

    void onEnterClass(JsonObject cmd);

    void onClassSchedule(JsonObject cmd);

    void onReviewClass(JsonObject cmd);

    void onJumpLanmu(JsonObject cmd);

    void onJumpTool(JsonObject cmd);

    void onStartUpload(Cmd cmd);

    void onAppPopup(JsonObject cmd);

    void onOpenOfflineCache();

    void onExerciseReview(JsonObject cmd);

    void onOpenNative(JsonObject cmd);

    void onOpenGiftTake(JsonObject cmd);

    void onVideoPlay(AbsFragment fragment, JsonObject cmd);

    void showAlert(AbsFragment fragment, JsonObject data);

    void onVerifyExercise(JsonObject data);

    void alertMember(AbsFragment fragment, JsonObject data);

    void onCheckFace(JsonObject data);

    void onDetectDevice();

    /**
     * checkPay and queryStudyState take no arguments and return Strings, so their answers come
     * from state the implementation holds.
     */
    String checkPay();

    String queryStudyState();

    void openDeviceSetting();

    void onOpenChineseTest(Cmd cmd);

}
