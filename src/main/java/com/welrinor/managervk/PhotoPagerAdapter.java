/*
 * Pager adapter for a photo viewer. Each page inflates item_photo_viewer, loads the URL at its
 * position from photoUrls with Picasso, and toggles a shared controls layout when tapped. The
 * inflated page view is itself the key object returned from instantiateItem. For that reason
 * isViewFromObject compares by identity and destroyItem removes that same object from the
 * container.
 */
package com.welrinor.managervk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Objects;

public class PhotoPagerAdapter extends PagerAdapter {

    Context context;
    Activity activity;
    ArrayList<String> photoUrls;
    LinearLayout controlsLayout;
    // Picasso keeps its targets only weakly: the adapter holds them until they are done.
    final ArrayList<Target> imageLoaders = new ArrayList<>();

    PhotoPagerAdapter(Context context, Activity activity, LinearLayout controlsLayout, ArrayList<String> photoUrls) {
        this.context = context;
        this.activity = activity;
        this.photoUrls = photoUrls;
        this.controlsLayout = controlsLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The root of item_photo_viewer must be a ConstraintLayout. Any other root type makes this
        // cast throw ClassCastException.
        ConstraintLayout constraintLayout = (ConstraintLayout) object;
        container.removeView(constraintLayout);
    }

    @Override
    public int getCount() {
        return photoUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = ((LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.item_photo_viewer, container, false);
        ImageView imageView = view.findViewById(R.id.imageViewPhotoViewer);
        imageView.setOnClickListener(v -> {
            // controlsLayout is one view shared by every page, so a tap on any page toggles the
            // same controls. INVISIBLE keeps their space in the layout.
            if (controlsLayout.getVisibility() == View.VISIBLE) {
                controlsLayout.setVisibility(View.INVISIBLE);
            } else {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        });
        // With an empty list no load starts. getCount is 0 then, so the pager asks for no page.
        if (photoUrls.size() > 0) {
            Picasso.with(context).load(photoUrls.get(position)).into(new Target() {
                { imageLoaders.add(this); }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The target captured this page's ImageView, so the bitmap lands on the right
                    // page even when loads finish out of order.
                    imageView.setImageBitmap(bitmap);

                }
            });
        }
        // The page joins the container at once, so destroyItem can take it out again even when
        // its bitmap comes later.
        container.addView(view);
        return view;
    }
}
