/*
 * newInstance stores the address and label as fragment arguments and onCreateView reads them back,
 * so a recreated page shows the same image. Glide loads into the ImageView through a target that,
 * after success or failure, asks PhotoViewAttacher to recompute its zoom for the new picture.
 */
package cn.com.jallatec.xiaoka.communicate.view.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One page of the image gallery: the image at "url", zoomable, with its "n/total" label.
 */
public class ImageDetailFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_LABEL = "label";

    /**
     * Arguments survive the system recreating the fragment, which values passed to a constructor
     * would not.
     */
    public static ImageDetailFragment newInstance(String url, String label) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_detail, container, false);
        ((TextView) view.findViewById(R.id.image_label)).setText(getArguments().getString(ARG_LABEL));
        ImageView imageView = (ImageView) view.findViewById(R.id.image_detail);
        // Attached before loading, so zoom and pan work on whatever drawable Glide sets.
        final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        // A failed load shows default_cover instead.
        Glide.with(this).load(getArguments().getString(ARG_URL)).error(R.mipmap.default_cover)
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        // The attacher sizes its matrix from the drawable it last saw; without
                        // update, an image that arrives later keeps the scale computed for the
                        // empty view.
                        attacher.update();
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // Same recompute for the error drawable.
                        attacher.update();
                    }
                });
        return view;
    }
}
