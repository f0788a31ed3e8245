/*
 * Lists the document attachments of a wall post. Each row shows the title, the upper-cased
 * extension followed by extra info, and an icon picked by the attachment's type code. A tap asks
 * for storage permission through PublishPostFragment. Where writing is allowed or not needed, it
 * passes the document's URL, title and extension to downloadFile, which queues the file with the
 * system DownloadManager into the public Downloads folder.
 */
package com.welrinor.managervk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

class TracksWallPostAdapter extends RecyclerView.Adapter<TracksWallPostAdapter.TrackViewHolder> {

    /**
     * The activity is used for the permission request, the permission check and the download
     * service. The context is used for drawables and toasts.
     */
    private Activity activity;
    private Context context;
    private ArrayList<DocAttachment> docs;

    static class TrackViewHolder extends RecyclerView.ViewHolder {

        LinearLayout playLayout;
        TextView titleView, infoView;
        CircleImageView imageView;

        private TrackViewHolder(View itemView) {
            super(itemView);
            playLayout = itemView.findViewById(R.id.itemPlayMusicPost);
            titleView = itemView.findViewById(R.id.titleItemTrackPost);
            infoView = itemView.findViewById(R.id.artistItemTrackPost);
            imageView = itemView.findViewById(R.id.imgItemPlayTrackPost);
        }
    }

    TracksWallPostAdapter(Context context, Activity activity, ArrayList<DocAttachment> docs) {
        this.docs = docs;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracks_wall_post, parent, false);
        return new TrackViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        holder.titleView.setText(docs.get(position).getTitle());
        // For extension "pdf" and info "2 MB" the line reads "PDF, 2 MB". toUpperCase follows the
        // default locale.
        holder.infoView.setText(docs.get(position).getExtension().toUpperCase() + ", " + docs.get(position).getInfo());
        // Codes 1 and 7 share an icon. A code outside 1 to 8 sets nothing, so a recycled row keeps
        // the icon of the item it showed before.
        switch (docs.get(position).getType()) {
            case 1:
            case 7:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_note_36));
                break;
            case 2:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_inbox_outline_36));
                break;
            case 3:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_picture_stack_outline_36));
                break;
            case 4:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_picture_outline_36));
                break;
            case 5:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_music_outline_36));
                break;
            case 6:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_video_outline_36));
                break;
            case 8:
                holder.imageView.setImageDrawable(context.getDrawable(R.drawable.ic_document_outline_36));
                break;
        }
        // The listener reads the document at the bind-time position when it is tapped.
        holder.itemView.setOnClickListener(view -> {
            // Permissions are requested first. Before Android 10 the download is queued only once
            // writing to storage is allowed; a tap after the grant queues it.
            PublishPostFragment.requestStoragePermission(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                downloadFile(docs.get(position).getUrl(), docs.get(position).getTitle(), docs.get(position).getExtension());
        });
    }

    @Override
    public int getItemCount() {
        return docs.size();
    }

    /**
     * Builds and queues one download. The file name joins the title and the extension with a dot,
     * so "notes" and "txt" give notes.txt in the public Downloads directory.
     */
    public void downloadFile(String downloadUrl, String name, String extension) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        // Both Wi-Fi and mobile data are allowed, so the download does not wait for Wi-Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(name);
        request.allowScanningByMediaScanner();
        // The system notification shows the download while it runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name + "." + extension);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null. Then nothing is queued and no toast appears.
        if (manager != null) {
            manager.enqueue(request);
            // The toast only says the download has started. Its end is reported by the system
            // notification.
            Toast.makeText(context, context.getString(R.string.DownloadingFile), Toast.LENGTH_LONG).show();
        }
    }
}
