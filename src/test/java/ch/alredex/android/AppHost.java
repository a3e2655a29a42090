package ch.alredex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.alredex.android.appauth.AppAuth;
import ch.alredex.android.login.LoginActivity;
import ch.alredex.android.login.TermsOfUseActivity;
import ch.alredex.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's part that Android and a browser play on a device: it starts the stand-in server,
 * launches activities from the intents the app starts, and answers the app's browser intents by
 * loading the page from the server, filling in the login form and handing the redirect back
 * through the activity the manifest names for it.
 */
public class AppHost {

    public static final String BROWSER = "org.example.browser";

    /** Runs the tests with one stand-in server for all sandboxes (and its gson outside them). */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The app keeps number formats of the default locale in statics, so each language
            // gets a sandbox of its own.
            org.robolectric.annotation.Config config = method.getAnnotation(org.robolectric.annotation.Config.class);
            if (config == null || config.qualifiers().isEmpty()) {
                config = getTestClass().getJavaClass().getAnnotation(org.robolectric.annotation.Config.class);
            }
            String qualifiers = config == null ? "" : config.qualifiers();
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("ch.alredex.stubserver")
                    .doNotAcquirePackage("com.google.gson")
                    .doNotAcquireClass("locale." + (qualifiers.matches("[a-z]{2}(-.*)?") ? qualifiers.substring(0, 2) : ""))
                    .build();
        }
    }

    /** The stand-in server in this JVM, or null where one runs on its own (the README's start). */
    public final StubServer server;
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public final List<String> browserLoads = new ArrayList<>();
    /** Each started activity with the one that started it, to hand results back. */
    private final Map<Activity, Activity> callers = new java.util.HashMap<>();
    /** The activity in front, the one Android keeps resumed. */
    private ActivityController<? extends Activity> resumed;
    private ActivityController<? extends Activity> management;
    public String user;
    public String password;

    /** For tests: the stand-in server runs in this JVM, with its data as the file gives it. */
    public AppHost() {
        this(StubServer.start(8443));
        server.reset();
    }

    public AppHost(StubServer server) {
        this.server = server;
        installBrowser();
        settlePreviousTest();
        try {
            resetSingletons();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Android creates the manifest's content providers before the application
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "ch.alredex.android.prosperita.com.squareup.picasso");
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Lets the background work of an earlier test in this JVM finish and forgets what it started,
     * so none of it reaches this test's app.
     */
    private static void settlePreviousTest() {
        java.util.concurrent.ThreadPoolExecutor executor =
                (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        for (int round = 0; round < 3; round++) { // what finishes may start more
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())
                    && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // started by an earlier test
        }
    }

    /** A browser that handles http(s) VIEW intents, as on a device. */
    private void installBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = BROWSER;
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = BROWSER;
        shadowOf(app.getPackageManager()).installPackage(info);
        android.content.ComponentName main = new android.content.ComponentName(BROWSER, BROWSER + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Launches the launcher activity through the launcher intent, as Android does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        return start(intent);
    }

    public Activity start(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity caller = top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> other : controllers) {
                other.get().finish();
            }
        }
        if (resumed != null && !resumed.get().isDestroyed()) {
            resumed.pause();
        }
        controllers.add(controller);
        controller.setup();
        resumed = controller;
        if (caller != null) {
            callers.put(controller.get(), caller);
        }
        return controller.get();
    }

    /**
     * As Android does: a finishing activity on top is paused and the activity below it resumes.
     */
    private void resumeTop() {
        if (resumed != null && (resumed.get().isFinishing() || resumed.get().isDestroyed())) {
            if (!resumed.get().isDestroyed()) {
                resumed.pause();
            }
            resumed = null;
            for (int i = controllers.size() - 1; i >= 0 && resumed == null; i--) {
                if (!controllers.get(i).get().isFinishing() && !controllers.get(i).get().isDestroyed()) {
                    resumed = controllers.get(i).resume();
                }
            }
        }
    }

    /** Turns the device: the activity is recreated from its saved state; returns the new one. */
    public <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                @SuppressWarnings("unchecked")
                T recreated = (T) controller.recreate().get();
                shadowOf(Looper.getMainLooper()).idle();
                return recreated;
            }
        }
        throw new AssertionError(activity);
    }

    /** The newest activity that is not finishing, or null. */
    public Activity top() {
        return current(Activity.class);
    }

    /** Hands the results of finished activities back to those that started them for one. */
    private void deliverResults() {
        for (Map.Entry<Activity, Activity> e : new ArrayList<>(callers.entrySet())) {
            if (e.getKey().isFinishing()) {
                callers.remove(e.getKey());
                try {
                    shadowOf(e.getValue()).receiveResult(e.getKey().getIntent(),
                            shadowOf(e.getKey()).getResultCode(), shadowOf(e.getKey()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request for a result
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, answering the intents the app starts. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverResults();
            resumeTop();
            if (condition.getAsBoolean()) {
                return;
            }
            if (!handleNextIntent()) {
                if (System.currentTimeMillis() > end) {
                    Activity top = top();
                    throw new AssertionError("timed out waiting for " + what + " on " + top
                            + (top instanceof FragmentActivity ? " " + ((FragmentActivity) top)
                            .getSupportFragmentManager().getFragments() : "")
                            + (top == null ? "" : " " + texts(top.getWindow().getDecorView())));
                }
                try {
                    // the app's clock runs on while the host waits for the server
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Handles one started intent, if any; true when one was there. */
    public boolean handleNextIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        if (BROWSER.equals(intent.getPackage())) {
            browse(intent.getData().toString());
        } else if (intent.getComponent() != null && intent.getComponent().getClassName()
                .equals("net.openid.appauth.AuthorizationManagementActivity")) {
            if (management != null && !management.get().isFinishing()
                    && intent.getData() != null) {
                management.newIntent(intent).resume();
            } else {
                try {
                    management = Robolectric.buildActivity(Class.forName(intent.getComponent()
                            .getClassName()).asSubclass(Activity.class), intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        } else if (intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            start(intent);
        }
        return true;
    }

    /** The browser: loads the page, logs in on a login form and follows redirects back to the app. */
    private void browse(String url) {
        browserLoads.add(url);
        try {
            Map<String, String> form = null;
            String method = "GET";
            while (url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                if (form != null) {
                    connection.setRequestMethod(method);
                    connection.setDoOutput(true);
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> e : form.entrySet()) {
                        body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code / 100 == 3) {
                    url = java.net.URI.create(url).resolve(connection.getHeaderField("Location")).toString();
                    form = null;
                    continue;
                }
                String html = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                Matcher action = Pattern.compile("<form[^>]*action='([^']*)'").matcher(html);
                if (form != null || !action.find() || !html.contains("name='password'") || user == null) {
                    return; // a page that needs no answer (or a failed login) stays in the browser
                }
                form = new LinkedHashMap<>();
                Matcher hidden = Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>").matcher(html);
                while (hidden.find()) {
                    form.put(unescape(hidden.group(1)), unescape(hidden.group(2)));
                }
                form.put("username", user);
                form.put("password", password);
                method = "POST";
                url = java.net.URI.create(url).resolve(unescape(action.group(1))).toString();
            }
            // the redirect to the app: Android starts the activity the manifest names for it
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            view.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
            if (target.activityInfo.name.equals("net.openid.appauth.RedirectUriReceiverActivity")) {
                ActivityController<? extends Activity> receiver = Robolectric.buildActivity(
                        net.openid.appauth.RedirectUriReceiverActivity.class, view).setup();
                controllers.add(receiver);
            } else {
                start(view);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String unescape(String s) {
        return s.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
    }

    public static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The newest activity of that class that is not finishing, or null. */
    public <T extends Activity> T current(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity activity = controllers.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** Launches the app, taps "log in" and plays the browser until the app holds the tokens. */
    public LoginActivity signIn(String user, String password) {
        this.user = user;
        this.password = password;
        Activity login = launch();
        runUntil("login button", () -> login.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.login_button).performClick();
        runUntil("authorization", () -> AppAuth.getInstance().isAuthorized());
        return current(LoginActivity.class);
    }

    /**
     * Signs in and answers the login's questions as a user would (the first plan, accepting new
     * terms of use), until the main screen shows.
     */
    public MainActivity logIn(String user, String password) {
        signIn(user, password);
        runUntil("main screen", () -> {
            LoginActivity login = current(LoginActivity.class);
            TermsOfUseActivity terms = current(TermsOfUseActivity.class);
            if (terms != null && terms.findViewById(R.id.accept_button).getVisibility() == View.VISIBLE) {
                terms.findViewById(R.id.accept_button).performClick();
            } else if (login != null && terms == null && shown(login, "ACTIVE_PLAN_SELECTION") != null) {
                choose(shown(login, "ACTIVE_PLAN_SELECTION"), 0);
            } else if (login != null && terms == null && shown(login, "TOU_ALERT_MESSAGE_TAG") != null) {
                press(shown(login, "TOU_ALERT_MESSAGE_TAG"), DialogInterface.BUTTON_POSITIVE);
            }
            return current(MainActivity.class) != null;
        });
        return current(MainActivity.class);
    }

    /** The dialog fragment shown under tag, or null. */
    public static DialogFragment shown(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    public static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at position of the list in the dialog. */
    public static void choose(DialogFragment dialog, int position) {
        ListView list = find(dialog.getDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type at or below root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible views below root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Forgets the app's singletons, as a new process would. */
    private static void resetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{ch.alredex.android.appauth.AppAuth.class,
                ch.alredex.android.data.DataManager.class, ch.alredex.android.helper.UserStorage.class,
                ch.alredex.android.helper.AnalyticsLogger.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
