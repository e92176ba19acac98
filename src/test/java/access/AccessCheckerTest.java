/*
 * Robolectric test that runs AccessChecker against a stub backend, started before each test and
 * stopped after it. It walks one account through three states in order: signed out, signed in
 * without a plan, then paid. Each step relies on the session left by the one before.
 */
package access;

import static access.AccessChecker.AccessResult.ALLOWED;
import static access.AccessChecker.AccessResult.NEED_LOGIN;
import static access.AccessChecker.AccessResult.NEED_SUBSCRIPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.SignedInBackend;
import container.AppContainer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendServer;

/** The play and download gate of the details screen: free levels, then log-in, then the subscription. */
@RunWith(RobolectricTestRunner.class)
public class AccessCheckerTest {

    private BackendServer server;

    @Before public void setUp() throws Exception { server = SignedInBackend.startServer(); }

    @After public void tearDown() { server.stop(); }

    @Test
    public void freeLevelsPassThenLogInThenSubscriptionIsAskedFor() throws Exception {
        // The checker comes from the app container, the same one whose subscription repository is
        // refreshed below.
        AccessChecker access = AppContainer.getInstance().getAccessChecker();
        // Signed out: levels 0 and 4 are free, anything else asks for log-in, even a preview.
        assertEquals(ALLOWED, access.checkAccessStrict("0", false));
        assertEquals(ALLOWED, access.checkAccessStrict("4", false));
        assertEquals(NEED_LOGIN, access.checkAccessStrict("1", false));
        assertEquals(NEED_LOGIN, access.checkAccessStrict("1", true));

        // Signed in without a plan: a plan is asked for, except for a preview.
        SignedInBackend.signIn();
        assertEquals(NEED_SUBSCRIPTION, access.checkAccessStrict("1", false));
        // checkAccess is asserted as well, so both variants must ask for a plan for a title that
        // is not a preview.
        assertEquals(NEED_SUBSCRIPTION, access.checkAccess("1", false));
        assertEquals(ALLOWED, access.checkAccessStrict("1", true));

        // Once the account is paid and the status refreshed, the title is let through.
        server.setPaid("demo", 30);
        // The callback sets the flag on error too, so the wait ends either way and the final
        // assertion decides the outcome.
        AtomicBoolean done = new AtomicBoolean();
        AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(new ApiCallback() {
            @Override public void onSuccess(Object status) { done.set(true); }
            @Override public void onError(LoadError error) { done.set(true); }
        });
        // Waits up to 15 seconds for the callback; a false result means it never arrived, which
        // fails the test.
        assertTrue(SignedInBackend.await(done::get, 15_000));
        assertEquals(ALLOWED, access.checkAccessStrict("1", false));
    }
}
