/*
 * Opens MainActivity under Robolectric with a session stored through `BackendRule.login`, or an
 * expired one written with `PreferenceUtil`. It checks that the three home pages fill their lists
 * from the server, that the Retrofit API turns a 404 into an `HttpException` after its retries,
 * and that a not-logged-in reply sends the user to MultiLoginActivity.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.context;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrorix.util.PreferenceUtil;
import com.valletix.appteacher.activity.MainActivity;
import com.valletix.appteacher.activity.MultiLoginActivity;
import com.valletix.appteacher.network.RetrofitClient;
import com.valletix.appteacher.router.ApiConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import retrofit2.HttpException;


/**
 * The home screen with a stored session: its three pages load from the stand-in; a lost session
 * brings the login screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void homePagesLoadTheirLists() throws IOException {
        // Stores a valid session, so MainActivity stays open instead of going to login.
        backend.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        assertFalse(main.isFinishing());
        ViewPager pager = main.findViewById(R.id.home_pager);
        assertEquals(3, pager.getAdapter().getCount());

        RecyclerView cards = main.findViewById(R.id.rv);
        // The first page's card list fills asynchronously from the server.
        waitFor(() -> cards.getAdapter().getItemCount() > 0);

        main.findViewById(R.id.rl_1).performClick();
        waitFor(() -> pager.getCurrentItem() == 1);
        ViewPager classPager = main.findViewById(R.id.view_pager);
        // The class page's inner pager creates its first page only after loading, so every link in
        // the chain is null-checked while polling.
        waitFor(() -> {
            RecyclerView groups = classPager.getChildAt(0).findViewById(R.id.recycler);
            return groups != null && groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0;
        });

        // The third page is the account page; it is ready once the user name has text.
        main.findViewById(R.id.rl_2).performClick();
        waitFor(() -> pager.getCurrentItem() == 2);
        waitFor(() -> {
            TextView name = main.findViewById(R.id.user_name);
            return name != null && name.getText().length() > 0;
        });

        // A GET the server answers with 404 is retried and ends in its HTTP error.
        try {
            // `blockingFirst` rethrows the stream's error. `fail` is reached only if the call
            // unexpectedly succeeds.
            RetrofitClient.getApi(ApiConfig.getApiBaseUrl(context())).getUrl("no_such_list").blockingFirst();
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
    }

    @Test
    public void notLoggedInReplyOpensLogin() {
        // A session cookie the server does not accept, so the first request gets the not-logged-in
        // reply.
        PreferenceUtil.setSession(context(), "sessionid=expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        waitFor(() -> {
            // `peek` leaves the intent recorded, so repeated polls keep seeing it.
            android.content.Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && MultiLoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
