/*
 * RecyclerView adapter listing group participants held as PhotoAttachment items. Each row shows
 * the name, "ID: " with the id, and a round avatar. When an item has no bitmap, the avatar is
 * fetched with Picasso from Participants.avatarUrls at the same index, stored back into the item
 * and shown after a full refresh. Tapping a row writes the chosen name and id into the static
 * Participants fields and opens ParticipantManageFragment, which reads them.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

    private Activity activity;
    private ArrayList<PhotoAttachment> items;
    private Context context;
    // Picasso keeps its targets only weakly: the adapter holds them until they are done.
    private final ArrayList<Target> imageLoaders = new ArrayList<>();

    ParticipantsAdapter(Context context, Activity activity, ArrayList<PhotoAttachment> items) {
        this.items = items;
        this.context = context;
        this.activity = activity;
    }

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatarView;
        TextView titleView, subtitleView;

        private ParticipantViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.itemUserAvatar);
            titleView = itemView.findViewById(R.id.itemUserTitle);
            subtitleView = itemView.findViewById(R.id.itemUserSubTitle);
        }
    }

    @Override
    public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
        return new ParticipantViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ParticipantViewHolder holder, final int position) {
        holder.titleView.setText(items.get(position).getName());
        holder.subtitleView.setText("ID: " + items.get(position).getId());
        // A null bitmap clears the image that a recycled row may still show from its previous
        // item, until the load finishes.
        holder.avatarView.setImageBitmap(items.get(position).getBitmap());
        if (items.get(position).getBitmap() == null) {
            // avatarUrls must be index-aligned with items, because the same position picks the URL
            // and the item that receives the bitmap.
            Picasso.with(context).load(Participants.avatarUrls.get(position)).into(new Target() {
                { imageLoaders.add(this); }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap is cached in the item, so the rebind after the refresh finds it
                    // non-null and starts no new load for that row.
                    items.get(position).setBitmap(bitmap);
                    new Handler(Looper.getMainLooper()).post(ParticipantsAdapter.this::notifyDataSetChanged);
                }
            });
        }
        holder.itemView.setOnClickListener(v -> {
            // These static fields are the only way the dialog learns which participant to manage,
            // so they are set before it is created.
            Participants.selectedName = items.get(position).getName();
            Participants.selectedId = items.get(position).getId();
            ParticipantManageFragment fragment = new ParticipantManageFragment();
            // The activity must be a MainActivity for this cast. The dialog is committed through a
            // new transaction under the tag "ParticipantsGroupManage".
            fragment.show(Objects.requireNonNull((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "ParticipantsGroupManage");
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
