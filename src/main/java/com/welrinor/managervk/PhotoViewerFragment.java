/*
 * Shows a post's photos full screen in a swipeable pager with an "N from M" counter and a menu for
 * the shown photo. onCreate reads the photo entries, tile URLs and start index from the arguments
 * and drops video tiles from the URL list, moving the start index to match; onCreateView builds
 * the pager over the remaining URLs. onPageSelected keeps currentPosition in step with the visible
 * page, and the popup menu uses it to copy the photo with photos.copy, queue a download through
 * DownloadManager, or put its URL on the clipboard.
 */
package com.welrinor.managervk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import java.util.ArrayList;
import java.util.Objects;

public class PhotoViewerFragment extends DialogFragment {
    /**
     * Both lists are replaced in onCreate when arguments exist; photoUrls then becomes a copy with
     * the video entries removed.
     */
    ArrayList<PhotoEntry> photos = new ArrayList<>();
    ArrayList<String> photoUrls = new ArrayList<>();
    int initialPosition;
    /**
     * This initializer runs while initialPosition is still 0, so both start at 0 until onCreate
     * reads num_photo.
     */
    int currentPosition = initialPosition;

    private void showPopupMenu(View image) {
        PopupMenu popupMenu = new PopupMenu(Objects.requireNonNull(getContext()), image);
        popupMenu.inflate(R.menu.menu_photo_viewer);
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.menuItemPhotoViewer_addSave:
                    // photos.copy receives the owner id, photo id and access key of the entry at
                    // currentPosition; PhotoSaveCallback toasts the result.
                    new VKRequest("photos.copy", VKParameters.from("access_token", MainActivity.accessToken, "owner_id", photos.get(currentPosition).getOwnerId(), "photo_id", photos.get(currentPosition).getPhotoId(), "access_key", photos.get(currentPosition).getAccessKey())).executeWithListener(new PhotoSaveCallback(this));
                    return true;
                case R.id.menuItemPhotoViewer_loadPhoto:
                    PublishPostFragment.requestStoragePermission(getActivity());
                    // The file name is built from the entry's title and extension, in that order.
                    // Before Android 10 the photo is queued only once writing to storage is allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        downloadPhoto(photoUrls.get(currentPosition), photos.get(currentPosition).getTitle(), photos.get(currentPosition).getExtension());
                    // The item counts as handled whether or not a download was queued.
                    return true;
                case R.id.menuItemPhotoViewer_copyLink:
                    // The clip label is empty; only the current page's URL goes on the clipboard,
                    // then a toast confirms.
                    ClipboardManager clipboard = (ClipboardManager) Objects.requireNonNull(getContext()).getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", photoUrls.get(currentPosition));
                    Objects.requireNonNull(clipboard).setPrimaryClip(clip);
                    Toast.makeText(getContext(), getString(R.string.Copied), Toast.LENGTH_SHORT).show();
                    return true;
                default:
                    return false;
            }
        });
        // The dismiss listener does nothing; the menu just closes.
        popupMenu.setOnDismissListener(menu -> {
        });
        popupMenu.show();
    }

    /**
     * The saved name is title + "." + extension, so ("sunset", "jpg") becomes
     * Downloads/sunset.jpg. Wi-Fi and mobile data are both allowed, and the notification stays
     * visible after completion.
     */
    public void downloadPhoto(String url, String title, String extension) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle(title + "." + extension);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + "." + extension);
        // getSystemService can return null, so the request is queued and the toast shown only when
        // a DownloadManager is available.
        DownloadManager downloadManager = (DownloadManager) Objects.requireNonNull(getActivity()).getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(request);
            Toast.makeText(getContext(), getString(R.string.DownloadingFile), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is built, so the full-screen theme takes
        // effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNewPost);
        Bundle args = getArguments();
        if (args != null) {
            // Keys: dataPhotos holds the PhotoEntry list, photos the tile URLs, num_photo the
            // tapped tile's index and videoFlags one flag per tile.
            photos = (ArrayList<PhotoEntry>) args.getSerializable("dataPhotos");
            // Copying lets the loop below remove entries without changing the list stored in the
            // arguments.
            photoUrls = new ArrayList<>(args.getStringArrayList("photos"));
            initialPosition = currentPosition = args.getInt("num_photo");
            // The post's tile URLs include its videos; the pager and the menu act on photos only.
            ArrayList<Boolean> videoFlags = (ArrayList<Boolean>) args.getSerializable("videoFlags");
            // Walking from the last index down means each removal only shifts entries already
            // visited. A null videoFlags starts the loop at -1, so nothing is removed.
            for (int i = videoFlags == null ? -1 : videoFlags.size() - 1; i >= 0; i--) {
                if (videoFlags.get(i)) {
                    photoUrls.remove(i);
                    // Each video before the start index moves it down by one, and currentPosition
                    // follows. Example: flags [true, false, true, false] with num_photo 3: i=2
                    // removes a video and gives 2, i=0 removes another and gives 1, the second of
                    // the two remaining photos.
                    if (i < initialPosition) initialPosition = --currentPosition;
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        ViewPager viewPager = rootView.findViewById(R.id.viewPagerPhotoViewer);
        LinearLayout linearLayout = rootView.findViewById(R.id.linLayoutBarPhotoViewer);
        ImageButton cancelDialog = rootView.findViewById(R.id.cancelDialogPhotoViewer);
        ImageButton imgButMore = rootView.findViewById(R.id.imgButMorePhotoViewer);
        TextView textViewCounter = rootView.findViewById(R.id.textViewCounterPhotoViewer);
        imgButMore.setOnClickListener(v -> showPopupMenu(imgButMore));
        // The counter is 1-based over the filtered list, e.g. initialPosition 1 with three photos
        // gives "2", the from string, then "3".
        textViewCounter.setText((initialPosition + 1) + " " + Objects.requireNonNull(getContext()).getString(R.string.from) + " " + photoUrls.size());
        cancelDialog.setOnClickListener(v -> dismiss());
        viewPager.setAdapter(new PhotoPagerAdapter(getContext(), getActivity(), linearLayout, photoUrls));
        // The start page is chosen only after the adapter is set, so the page exists to move to.
        viewPager.setCurrentItem(initialPosition);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Storing the page index makes the menu act on the photo now shown; the counter is
                // rebuilt the same way as at creation.
                currentPosition = position;
                textViewCounter.setText((position + 1) + " " + Objects.requireNonNull(getContext()).getString(R.string.from) + " " + photoUrls.size());
            }
        });
        return rootView;
    }
}
