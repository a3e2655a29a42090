/*
 * Backs a list of at most two rows. Row 0 is a fixed tools entry with text from string resources.
 * Row 1 is a video row that exists only when the config map holds a video URL for the current
 * language. The video row shows a poster and a play button; tapping play swaps in the VideoView,
 * stores it in videoView and creates the MediaController if none exists. stopVideo uses those two
 * fields to end playback from outside, and the completion listener restores the poster when a
 * video ends.
 */
package ch.alredex.android.tablet.konto;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import ch.alredex.android.R;
import ch.alredex.android.data.DataManager;
import ch.alredex.android.helper.AnalyticsEvent;
import ch.alredex.android.helper.AnalyticsLogger;

import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

class KontoAdapter extends BaseAdapter {

	private final Context context;
	private Map<String, Object> configValues;

	/**
	 * Set when play is tapped and cleared by stopVideo; it is the one video this adapter can stop.
	 */
	private VideoView videoView;
	private MediaController mediaController;

	KontoAdapter(Context context, Map<String, Object> configValues) {
		this.context = context;
		this.configValues = configValues;
	}

	@Override
	public int getCount() {
		// The key includes the language, so if getLanguage() returned "de" the lookup would be
		// "video_de.konto.url". Only the key's presence matters here, not its value.
		String videoUrlKey = String.format(Locale.getDefault(), "video_%s.konto.url", DataManager.getInstance().getLanguage());
		if (this.configValues.containsKey(videoUrlKey))
			return 2;
		else
			return 1;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		// Rows are told apart by position alone, since getItem returns null for both.
		if (position == 0) {
			ToolsViewHolder holder;
			if (view != null && view.getTag() instanceof ToolsViewHolder) {
				holder = (ToolsViewHolder) view.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				view = inflater.inflate(R.layout.tools_list_entry, viewGroup, false);
				holder = new ToolsViewHolder();
				holder.titleTextView = view.findViewById(R.id.tools_title);
				holder.textView = view.findViewById(R.id.tools_text);
				view.setTag(holder);
			}
			holder.titleTextView.setText(this.context.getString(R.string.tools_einkaufsrechner));
			holder.textView.setText(this.context.getString(R.string.tools_einkaufsrechner_text));
			return view;
		} else {
			VideoViewHolder holder;
			if (view != null && view.getTag() instanceof VideoViewHolder) {
				holder = (VideoViewHolder) view.getTag();
			} else {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				view = inflater.inflate(R.layout.konto_video_list_entry, viewGroup, false);
				holder = new VideoViewHolder();
				holder.videoView = view.findViewById(R.id.konto_video_view);
				holder.thumbnailImage = view.findViewById(R.id.konto_thumbnail_image);
				holder.playButton = view.findViewById(R.id.konto_video_play_button);
				view.setTag(holder);
			}

			// A recycled video row may still be in its playing state, so every bind resets it to
			// the poster and play button.
			holder.videoView.setVisibility(View.GONE);
			holder.thumbnailImage.setVisibility(View.VISIBLE);
			holder.playButton.setVisibility(View.VISIBLE);

			final VideoViewHolder viewHolder = holder;

			holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					viewHolder.videoView.setVisibility(View.GONE);
					viewHolder.thumbnailImage.setVisibility(View.VISIBLE);
					viewHolder.playButton.setVisibility(View.VISIBLE);
				}
			});

			Picasso.get().load((String) this.configValues.get("poster.konto.url")).into(holder.thumbnailImage);
			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewHolder.videoView.setVisibility(View.VISIBLE);
					viewHolder.thumbnailImage.setVisibility(View.GONE);
					viewHolder.playButton.setVisibility(View.GONE);
					// Puts the VideoView's surface above the window so the video is not hidden
					// behind the row.
					viewHolder.videoView.setZOrderOnTop(true);
					videoView = viewHolder.videoView;
					// One controller is kept at a time and attached only when it is created.
					// stopVideo clears it, so the next play creates and anchors a new one.
					if (mediaController == null) {
						mediaController = new MediaController(KontoAdapter.this.context);
						mediaController.setAnchorView(viewHolder.videoView);
						viewHolder.videoView.setMediaController(mediaController);
					}
					// Reads the URL at tap time, from the current config map and language.
					viewHolder.videoView.setVideoPath((String) configValues.get(String.format(Locale.getDefault(), "video_%s.konto.url", DataManager.getInstance().getLanguage())));
					viewHolder.videoView.requestFocus();
					viewHolder.videoView.start();
					AnalyticsLogger.logEvent(AnalyticsEvent.VideoHowDoesWorkDisplay);
				}
			});

			return view;
		}
	}

	/**
	 * Does not call notifyDataSetChanged, so getCount sees the new map only when the list next
	 * queries the adapter.
	 */
	void setConfigValues(Map<String, Object> configValues) {
		this.configValues = configValues;
	}

	/**
	 * Does nothing unless a video has been started since the last stop. The poster and play button
	 * stay hidden here and are restored on the next bind of the row.
	 */
	void stopVideo() {
		if (this.videoView != null) {
			this.videoView.stopPlayback();
			if (this.mediaController != null) {
				this.mediaController.hide();
				this.mediaController = null;
			}
			this.videoView.setMediaController(null);
			this.videoView.setVisibility(View.GONE);
			this.videoView.invalidate();
			this.videoView = null;
		}
	}

	private class ToolsViewHolder {
		TextView titleTextView;
		TextView textView;
	}

	private class VideoViewHolder {
		VideoView videoView;
		ImageView thumbnailImage;
		ImageButton playButton;
	}
}
