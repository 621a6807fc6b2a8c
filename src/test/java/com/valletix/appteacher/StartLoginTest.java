/*
 * Drives the login flow through real activities under Robolectric, with the backend that
 * BackendRule provides. The launcher forwards to the login screen when no session is stored. A
 * password login refuses a short phone number and then succeeds. An SMS login passes an image
 * captcha before the sent code is typed in. Each test builds its own activities, fills the
 * EditTexts, clicks views and polls with waitFor until the asynchronous work has landed. Success
 * is read back from the latest toast, the next started activity and what PreferenceUtil stored.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.PASSWORD;
import static com.valletix.appteacher.BackendRule.PHONE;
import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.appteacher.activity.MainActivity;
import com.valletix.appteacher.activity.MultiLoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start and log in, as a user does, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLoginTest {

    /**
     * The rule gives every test a fresh backend and supplies the PHONE, PASSWORD, context and
     * waitFor helpers imported above.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /** The launcher without a session opens the login screen; its picture goes to target/start.png. */
    @Test
    public void launcherWithoutSessionShowsLogin() throws Exception {
        // With no session stored, the launcher finishes during setup and only records the next
        // intent. The test then builds the login screen from that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiLoginActivity.class.getName(), next.getComponent().getClassName());

        MultiLoginActivity login = Robolectric.buildActivity(MultiLoginActivity.class, next).setup().visible().get();
        View root = login.getWindow().getDecorView();
        // The 360dp by 640dp xhdpi qualifier means 2 pixels per dp, so the screen is 720 by 1280
        // pixels. The decor view is measured and laid out to exactly that size before it is drawn
        // into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs makes the output folder on the first run and does nothing when it already exists,
        // so the FileOutputStream does not fail.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(login.findViewById(R.id.login).isShown());
    }

    @Test
    public void passwordLoginRefusesBadInputThenLogsIn() {
        // The activity is built without an intent, as if it were opened directly rather than
        // through the launcher.
        MultiLoginActivity login = Robolectric.buildActivity(MultiLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText("1380013");
        ((EditText) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        // The seven-digit number is refused on the client with a toast.
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // No activity may start after the refused attempt.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.et_user)).setText(PHONE);
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored session must hold the cookie form the backend returned, and the phone must be
        // saved alongside it.
        assertTrue(PreferenceUtil.getSession(context()).startsWith("sessionid="));
        assertEquals(PHONE, PreferenceUtil.getPhone(context()));
    }

    @Test
    public void smsLoginAsksForImageCodeThenLogsInWithTheSentCode() {
        ActivityController<MultiLoginActivity> controller = Robolectric.buildActivity(MultiLoginActivity.class).setup();
        MultiLoginActivity login = controller.get();
        // This switches the screen to the SMS-code form before the number is entered.
        login.findViewById(R.id.login_msg_rl).performClick();
        ((EditText) login.findViewById(R.id.et_user)).setText(PHONE);
        login.findViewById(R.id.get_msg).performClick();
        // The dialog fragment is added first, and its Dialog exists only after it is shown, so the
        // test waits for both.
        waitFor(() -> imageDialog(login) != null && imageDialog(login).getDialog() != null);
        View dialog = imageDialog(login).getDialog().getWindow().getDecorView();
        // The backend records the captcha it generated, so the test can type in the right answer.
        waitFor(() -> backend.server.lastImageCaptcha() != null);
        ((EditText) dialog.findViewById(R.id.edit)).setText(backend.server.lastImageCaptcha());
        dialog.findViewById(R.id.btn1).performClick();
        waitFor(() -> backend.server.lastSmsCode(PHONE) != null);
        // Once the SMS code has been sent, the get-code button stays disabled.
        assertFalse(login.findViewById(R.id.get_msg).isEnabled());

        ((EditText) login.findViewById(R.id.et_msg)).setText(backend.server.lastSmsCode(PHONE));
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first DialogFragment among the activity's fragments, or null while none has been
     * added. waitFor relies on that null to keep polling.
     */
    private static DialogFragment imageDialog(Activity activity) {
        for (Fragment f : ((MultiLoginActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /**
     * Delegates to JUnit's assertNull. Here it checks that a refused login started no activity.
     */
    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }
}
