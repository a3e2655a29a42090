package ch.alredex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ch.alredex.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as Android would: the application, then the launcher activity,
 * with the host playing the browser for the login. Not part of the test suite; run it with
 *
 *   mvn test -Dtest=StartApp -Duser=anna -Dpassword=Anna-2026 [-Dtablet=true]
 *
 * It uses the stand-in server that the README's command started, or starts one itself.
 */
@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("tablet");
        RuntimeEnvironment.setQualifiers(tablet ? "+sw768dp-w1024dp-h768dp-land" : "+w411dp-h891dp-port");
        AppHost host = new AppHost(serverRunning() ? null : StubServer.start(8443));
        MainActivity main = host.logIn(System.getProperty("user", "anna"), System.getProperty("password", "Anna-2026"));
        long settled = System.currentTimeMillis() + 3000;
        host.runUntil("the main screen to load", () -> System.currentTimeMillis() > settled);

        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen (" + (tablet ? "tablet" : "phone") + "):");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-" + (tablet ? "tablet" : "phone") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static boolean serverRunning() {
        try {
            new URL("https://localhost:8443/status.json").openStream().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
