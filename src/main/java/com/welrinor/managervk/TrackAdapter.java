/*
 * Lists audio tracks from a map whose keys are shown as titles and values as artists. Tapping a
 * row's play area only opens a dialog saying the track can't be played.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Map;

class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {
    private Map<String, String> tracks;
    private Context context;
    private Activity activity;

    TrackAdapter(Context context, Activity activity, Map<String, String> tracks) {
        this.tracks = tracks;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // One row per map entry.
        return tracks.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // The key list is rebuilt on every bind, so row order follows the map's iteration order;
        // row N shows the Nth key and the value stored under it.
        final ArrayList<String> arrayList = new ArrayList<>(tracks.keySet());
        holder.titleView.setText(arrayList.get(position));
        holder.artistView.setText(tracks.get(arrayList.get(position)));
        // The dialog's OK button just cancels it; no audio is started.
        holder.playLayout.setOnClickListener(v -> {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.CantPlayAudio))
                    .setMessage(context.getString(R.string.InfoPlayAudio))
                    .setPositiveButton(context.getResources().getString(R.string.ok), (dialog, id) -> dialog.cancel())
                    .create().show();
        });
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracks_wall_post, parent, false);
        return new TrackViewHolder(view);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        LinearLayout playLayout;
        TextView titleView;
        TextView artistView;

        private TrackViewHolder(View itemView) {
            super(itemView);
            playLayout = itemView.findViewById(R.id.itemPlayMusicPost);
            titleView = itemView.findViewById(R.id.titleItemTrackPost);
            artistView = itemView.findViewById(R.id.artistItemTrackPost);
        }
    }
}
