/*
 * Shows the photos picked for a post as bitmaps, each with a dismiss icon. Tapping the icon
 * removes that photo from the shared list and refreshes the adapter stored in
 * PublishPostFragment.photoAdapter.
 */
package com.welrinor.managervk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {

    ArrayList<BitmapItem> photos;

    PhotoListAdapter(ArrayList<BitmapItem> photos) {
        this.photos = photos;
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView dismissImage;
        ImageView photoImage;

        private PhotoViewHolder(View itemView) {
            super(itemView);
            dismissImage = itemView.findViewById(R.id.imgDismissPhoto);
            photoImage = itemView.findViewById(R.id.imgItemPhoto);
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
        holder.photoImage.setImageBitmap(photos.get(position).getBitmap());
        holder.dismissImage.setOnClickListener(v -> {
            // Uses the position captured at bind time. When photoAdapter is this adapter, the full
            // refresh rebinds every row, so each listener gets its new index. For example, after
            // index 0 of three is removed, the former index 2 is rebound as 1.
            photos.remove(position);
            PublishPostFragment.photoAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }
}
