/*
 * Preparation-stage screen: hands its labels to StageScreenFragment and builds the hint, adding
 * the class code in bold when the stage's JSON content carries one.
 */
package com.jalrorix.wangxiao;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Schedule;

/**
 * live_frame screen of the stage "课程准备中", with the class code when the stage has one.
 */
public class PrepareFragment extends StageScreenFragment {

    public PrepareFragment() {
        super("课程准备中", "课程准备中", " 距离上课 ", "");
    }

    public static PrepareFragment newInstance() {
        return new PrepareFragment();
    }

    /**
     * The hint, with the class code when the stage content carries an invitation_code.
     */
    @Override
    protected CharSequence getTips(Schedule.Stage stage) {
        String tips = "老师正在准备课程，请耐心等待~";
        // Only a stage this screen owns and whose content is a JSON object is read; null, array or
        // primitive content keeps the plain hint.
        if (isOwnStage(stage) && stage.content != null && stage.content.isJsonObject()) {
            JsonObject json = stage.content.getAsJsonObject();
            JsonElement code = json.get("invitation_code");
            // A missing key and a JSON null both keep the plain hint; getAsString also turns a
            // numeric code into text.
            if (code != null && !code.isJsonNull()) {
                return new Spanny(tips).append("\n上课码：").append(code.getAsString(), new StyleSpan(Typeface.BOLD));
            }
        }
        return tips;
    }
}
