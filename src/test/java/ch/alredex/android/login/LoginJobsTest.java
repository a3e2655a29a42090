package ch.alredex.android.login;

import static org.junit.Assert.assertNotNull;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHost.Runner.class)
public class LoginJobsTest {

    @Test
    public void logInWithOnePlanAfterAcceptingTerms() {
        AppHost host = new AppHost();
        MainActivity main = host.logIn("beat", "Beat-2026");
        assertNotNull(main);
    }
}
