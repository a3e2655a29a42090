/*
 * Plays a language-specific video whose URL and poster image come from config values loaded
 * through DataManager. The play button starts hidden. It becomes visible only once the loaded map
 * holds both the video key for the current language and the poster key, at which point Picasso
 * loads the poster into the thumbnail. Tapping play swaps the thumbnail for the VideoView and
 * plays the configured path. Completion swaps them back, so the video can be played again.
 */
package ch.alredex.android.phone.dashboard;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;
import ch.alredex.android.loader.ConfigValuesLoader;

import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

public class DashboardVideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private ImageView thumbnailImage;
    private ImageButton playButton;
    /**
     * Created lazily on the first play and reused afterwards, so replays do not attach a second
     * controller.
     */
    private MediaController mediaController;
    /**
     * Read by the play click handler. The button only becomes visible after onLoadFinished has
     * stored a map containing the video key.
     */
    private Map<String, Object> configValues;

    private final LoaderManager.LoaderCallbacks<Map<String, Object>> configValuesCallback = new LoaderManager.LoaderCallbacks<Map<String, Object>>() {
        @Override
        public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
            return new ConfigValuesLoader(DashboardVideoActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<Map<String, Object>> arg0, Map<String, Object> data) {
            configValues = data;
            // The key is built from the current language; for example, language "de" gives
            // "video_de.konto.url". Both keys are required, one for playback and one for the
            // poster.
            if (configValues != null &&
                    configValues.containsKey(String.format(Locale.getDefault(), "video_%s.konto.url", DataManager.getInstance().getLanguage())) &&
                    configValues.containsKey("poster.konto.url")) {
                playButton.setVisibility(View.VISIBLE);
                Picasso.get().load((String) configValues.get("poster.konto.url")).into(thumbnailImage);
            }
            // Uses the same id that onCreate registers, so this finished loader is torn down and
            // does not deliver again.
            DashboardVideoActivity.this.getSupportLoaderManager().destroyLoader(997856);
        }

        @Override
        public void onLoaderReset(Loader<Map<String, Object>> arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_video);

        // prevent screen shoot and multitasking preview
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        videoView = findViewById(R.id.dashboard_video_view);
        thumbnailImage = findViewById(R.id.dashboard_thumbnail_image);
        playButton = findViewById(R.id.dashboard_video_play_button);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setTitle(R.string.konto_video_title);
        }

        // On completion, the poster state is restored and the play button shown again for a
        // replay.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                thumbnailImage.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        // Hidden until the loaded config confirms a video exists. INVISIBLE keeps the button's
        // layout space, unlike GONE.
        playButton.setVisibility(View.INVISIBLE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setVisibility(View.VISIBLE);
                thumbnailImage.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);

                // setZOrderOnTop places the VideoView's surface above the window, so the video is
                // not drawn behind the activity's other views.
                videoView.setZOrderOnTop(true);

                if (mediaController == null) {
                    mediaController = new MediaController(DashboardVideoActivity.this);
                    mediaController.setAnchorView(videoView);
                    videoView.setMediaController(mediaController);
                }

                // Uses the same key format as the check in onLoadFinished. The two must stay in
                // sync, or the path passed here no longer matches the key that made the button
                // visible.
                videoView.setVideoPath(
                        (String) configValues.get(String.format(Locale.getDefault(),
                                "video_%s.konto.url",
                                DataManager.getInstance().getLanguage())));
                videoView.requestFocus();
                videoView.start();
                videoView.setZOrderOnTop(true);
                // Colour 0 is fully transparent in ARGB, so no background colour is drawn over the
                // video area.
                videoView.setBackgroundColor(0);

                AnalyticsLogger.logEvent(AnalyticsEvent.VideoHowDoesWorkDisplay);
            }
        });
        // Registered after the views are assigned, which the load callback relies on when it shows
        // the button and fills the thumbnail. The key 997856L must match the id passed to
        // destroyLoader.
        final LongSparseArray<LoaderManager.LoaderCallbacks> loaders = new LongSparseArray<LoaderManager.LoaderCallbacks>();
        loaders.put(997856L, this.configValuesCallback);
        DataManager.getInstance().performRequest(loaders, getSupportLoaderManager(), this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar up arrow triggers the same handling as the back button.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
