/*
 * Implements every CommonListener callback with a default so a subclass, or an anonymous class,
 * can override only the callbacks it handles. Every void method has an empty body, so an unhandled
 * action is silently dropped rather than failing. Methods that must return give fixed values:
 * false for hasDefaultMenu, an empty string for queryStudyState, and null for every other String
 * method, so callers of an unoverridden instance must cope with null. No fields are declared, so
 * an instance holds no state and the methods do not depend on call order.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;

import java.util.HashMap;
import java.util.List;

public class SimpleCommonListener implements CommonListener {
    @Override
    public void onDownloadApp(Cmd cmd) {

    }

    /**
     * Returns null whatever cmd holds; a caller that uses the string must handle null when this is
     * not overridden.
     */
    @Override
    public String onCheckDownloadResource(Cmd cmd) {
        return null;
    }

    /**
     * The second parameter is named data here but title in CommonListener; Java matches overrides
     * by type and position, so the same String arrives either way.
     */
    @Override
    public void onShowShare(AbsFragment fragment, String data, JsonObject obj) {

    }

    @Override
    public void onOpenVocab(String word, String bookId, String unit) {

    }

    @Override
    public void onCheckVocab(String json, String word, String seed) {

    }

    @Override
    public void onRefreshHtml() {

    }

    @Override
    public void onRegToken() {

    }

    /**
     * Returns false for any action, including null, since the argument is never read.
     */
    @Override
    public boolean hasDefaultMenu(String action) {
        return false;
    }

    @Override
    public void onOpenMain(AbsFragment fragment) {

    }

    @Override
    public void onOpenBindPhone() {

    }

    @Override
    public void onOpenUrl(String url) {

    }

    /**
     * The empty body means an exception passed in, including a MessageException with
     * isFinishActivity set, is dropped unless a subclass overrides this.
     */
    @Override
    public void onMsgError(Exception e) {

    }

    @Override
    public void onGoToPc(AbsFragment fragment) {

    }

    @Override
    public void onOpenLogin() {

    }

    @Override
    public void onAppSign() {

    }

    @Override
    public void onAppUpdate() {

    }

    @Override
    public void checkAllPay(AbsFragment fragment) {

    }

    @Override
    public void onShowTab(AbsFragment fragment, String data) {

    }

    @Override
    public void onSetTabRead(JsonObject data) {

    }

    @Override
    public void onPlayAudio(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onPlaySound(Cmd cmd) {

    }

    @Override
    public void onOpenPackage(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onPhotoView(Cmd cmd) {

    }

    @Override
    public void onDownload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onPausePackage(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onRefreshBookToken() {

    }

    @Override
    public void onBookRefresh() {

    }

    @Override
    public void onAppBookDownload(String bookId) {

    }

    /**
     * Returns null and pairs with the empty onEndRecord below, so with neither overridden nothing
     * is recorded and the caller gets null.
     */
    @Override
    public String onStartRecord(AbsFragment fragment, Cmd cmd) {
        return null;
    }

    @Override
    public void onEndRecord() {

    }

    @Override
    public void getDeviceNetInfo(AbsFragment fragment) {

    }

    @Override
    public void onReportDnsInfo(AbsFragment fragment) {

    }

    @Override
    public void onPaySuccess(Cmd cmd) {

    }

    @Override
    public void onAliPay(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onWXPay(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onWXAuth(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onCmccVertify(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onGeyanVertify(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onOpenView(JsonObject json, String action, String roomId) {

    }

    @Override
    public void onOpenReply(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onSign(JsonObject data) {

    }

    @Override
    public void onUpdateContact(AbsFragment fragment) {

    }

    @Override
    public void onCommitWork() {

    }

    @Override
    public void onUploadLog(AbsFragment fragment) {

    }

    @Override
    public void queryToken(AbsFragment fragment) {

    }

    @Override
    public String getBooks() {
        return null;
    }

    @Override
    public void appLogin() {

    }

    @Override
    public void onGetLocation(AbsFragment fragment) {

    }

    @Override
    public void onOpenPk(String dict, String sid, String uid) {

    }

    @Override
    public void onUnionPay(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onShowNotification(Cmd cmd) {

    }

    @Override
    public void onCancelNotification(Cmd cmd) {

    }

    @Override
    public void onDelImFriend(String data) {

    }

    @Override
    public void onLoginIM() {

    }

    @Override
    public void onPlayBgMusic(Cmd cmd) {

    }

    @Override
    public void onControlBgMusic(Cmd cmd) {

    }

    @Override
    public void onModifyWork(Cmd cmd) {

    }

    /**
     * Named realText here but data in the interface; only the name differs, the value and position
     * are the same.
     */
    @Override
    public void onStartAudioScore(String questionType, String realText) {

    }

    @Override
    public void onStopAudioScore() {

    }

    @Override
    public void onCancelAudioScore() {

    }

    @Override
    public void onOpenAudioScore(Cmd cmd) {

    }

    @Override
    public void onOpenChangePwd() {

    }

    @Override
    public void onOpenChangePhone() {

    }

    @Override
    public void onAudioScoreInit(AbsFragment fragment, Cmd cmd) {

    }

    /**
     * The list is never read, so null, empty or duplicate entries have no effect.
     */
    @Override
    public void onAddBook(List<HashMap<String, String>> data) {

    }

    @Override
    public void onBackControl() {

    }

    @Override
    public void onWorksUpload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onAudioScoreUpload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onChooseImage(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void refreshMain(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void refreshUser(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onUploadImage(AbsFragment fragment, Cmd cmd) {

    }

    /**
     * Null default; a caller that shows the result must guard against null when this is not
     * overridden.
     */
    @Override
    public String onQueryCsMsg() {
        return null;
    }

    @Override
    public void onOpenScanner(AbsFragment fragment) {

    }



    @Override
    public void scanQrCode(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void showTips(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onScreenShot(CustomWebView webView, JsonObject data) {

    }

    @Override
    public void onPlayOperate(Cmd command) {

    }

    @Override
    public void onStartMediaDownload(Cmd command) {

    }

    @Override
    public void coinTip(JsonObject data) {

    }

    @Override
    public void onLoginStatus(JsonObject data) {

    }

    @Override
    public void onAppAction(Cmd cmd) {

    }

    @Override
    public void beginApplication(JsonObject data) {

    }

    @Override
    public void onSetPushTag(Cmd cmd) {

    }

    /**
     * The tag is ignored, so null comes back for any tag.
     */
    @Override
    public String onGetGroupUnread(String tag) {
        return null;
    }

    @Override
    public String getSystemInfo() {
        return null;
    }

    @Override
    public void openOttLancher() {

    }

    @Override
    public void openSettingView() {

    }

    @Override
    public void openMiniProgram(JsonObject data) {

    }

    @Override
    public void onEnterClass(JsonObject cmd) {

    }

    @Override
    public void onClassSchedule(JsonObject cmd) {

    }

    @Override
    public void onReviewClass(JsonObject cmd) {

    }

    @Override
    public void onJumpLanmu(JsonObject cmd) {

    }

    @Override
    public void onJumpTool(JsonObject cmd) {

    }

    @Override
    public void onStartUpload(Cmd cmd) {

    }

    @Override
    public void onAppPopup(JsonObject cmd) {

    }

    @Override
    public void onOpenOfflineCache() {

    }

    @Override
    public void onExerciseReview(JsonObject cmd) {

    }

    @Override
    public void onOpenNative(JsonObject cmd) {

    }

    @Override
    public void onOpenGiftTake(JsonObject cmd) {

    }

    @Override
    public void onVideoPlay(AbsFragment fragment, JsonObject cmd) {

    }

    @Override
    public void onVerifyExercise(JsonObject data) {

    }

    @Override
    public void alertMember(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void showAlert(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onCheckFace(JsonObject data) {

    }

    @Override
    public void onDetectDevice() {

    }

    /**
     * checkPay returns null while queryStudyState below returns an empty string, so callers cannot
     * treat the two defaults the same way.
     */
    @Override
    public String checkPay() {
        return null;
    }

    /**
     * The only String method here that returns non-null by default.
     */
    @Override
    public String queryStudyState() {
        return "";
    }

    @Override
    public void openDeviceSetting() {

    }

    /**
     * This class is not abstract, so every method added to CommonListener needs a matching stub
     * here or this class stops compiling.
     */
    @Override
    public void onOpenChineseTest(Cmd cmd) {

    }


}
