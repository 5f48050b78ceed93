/*
 * Serves the pages of a pager. instantiateItem builds one ImageView per position, puts it in the
 * container and returns that same view as the page's key, and destroyItem removes it again. Bitmap
 * positions come first and URL positions follow, and URL images load in the background. Every
 * page's tap calls openFullScreen, which acts only when the adapter allows full screen, holds a
 * URL list and has a fragment from setFragment whose activity is not finishing.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.redesign.ImageViewFragment;

import java.util.ArrayList;

/**
 * Pages of images, given as bitmaps or loaded from URLs. Once a fragment is set, tapping an image
 * opens the URL images full screen (ImageViewFragment) over that fragment's activity.
 */
public class ImageSwiperAdapter extends PagerAdapter {
    private final ArrayList<String> mImageUrls;
    private final ArrayList<Bitmap> mImageBitmaps;
    private final String mContentDescription;
    private final boolean mOpensFullScreen;
    private Fragment mFragment;

    public ImageSwiperAdapter(ArrayList<String> imageUrls, String contentDescription) {
        // A null list becomes empty, so getCount gives 0 and openFullScreen sees a list rather
        // than null.
        mImageUrls = imageUrls == null ? new ArrayList<>() : imageUrls;
        mImageBitmaps = null;
        mContentDescription = contentDescription;
        mOpensFullScreen = true;
    }

    /**
     * @param opensFullScreen whether a tap opens the images full screen
     */
    public ImageSwiperAdapter(ArrayList<Bitmap> imageBitmaps, String contentDescription, boolean opensFullScreen) {
        mImageUrls = null;
        mImageBitmaps = imageBitmaps == null ? new ArrayList<>() : imageBitmaps;
        mContentDescription = contentDescription;
        mOpensFullScreen = opensFullScreen;
    }

    /** Both kinds of images, the bitmaps first; a tap does not open them full screen. */
    public ImageSwiperAdapter(ArrayList<String> imageUrls, ArrayList<Bitmap> imageBitmaps, String contentDescription) {
        // Null lists are kept as given; getCount counts a null list as zero, so no position ever
        // reaches a missing list.
        mImageUrls = imageUrls;
        mImageBitmaps = imageBitmaps;
        mContentDescription = contentDescription;
        mOpensFullScreen = false;
    }

    /** The fragment over whose activity a tapped image opens full screen. */
    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // For example, 2 URLs and 3 bitmaps give 5 pages.
        return (mImageUrls != null ? mImageUrls.size() : 0) + (mImageBitmaps != null ? mImageBitmaps.size() : 0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the key, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setContentDescription(mContentDescription);

        int bitmapCount = mImageBitmaps != null ? mImageBitmaps.size() : 0;
        // Positions past the bitmaps index the URLs: with 3 bitmaps, position 4 loads URL 1.
        if (position >= bitmapCount) {
            Common.FetchImageFromUrlTask task = new Common.FetchImageFromUrlTask(mImageUrls.get(position - bitmapCount), imageView);
            // The thread pool lets several pages load at once instead of queuing on AsyncTask's
            // serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            imageView.setImageBitmap(mImageBitmaps.get(position));
        }

        // Every page gets the listener; openFullScreen's own checks decide whether a tap does
        // anything.
        imageView.setOnClickListener(v -> openFullScreen());
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void openFullScreen() {
        // A null fragment, a missing activity or a finishing one means no transaction is started;
        // bitmap-only adapters have no URL list and never open.
        if (!mOpensFullScreen || mImageUrls == null || mFragment == null || mFragment.getActivity() == null
                || mFragment.getActivity().isFinishing())
            return;

        // The whole URL list is passed, not the tapped position.
        ImageViewFragment fragment = ImageViewFragment.newInstance(mImageUrls);
        Bundle args = fragment.getArguments();
        // The description is added only when newInstance supplied an arguments bundle.
        if (args != null)
            args.putString(ImageViewFragment.BUNDLE_KEY_CONTENT_DESC, mContentDescription);
        // The viewer is added over the activity's root content view and put on the back stack, so
        // Back removes it.
        mFragment.getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
