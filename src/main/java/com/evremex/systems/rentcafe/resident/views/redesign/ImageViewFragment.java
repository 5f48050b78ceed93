/*
 * Shows one or more images in a swipeable ViewPager. onCreate reads image URLs, bitmaps and a
 * content description from the arguments, and onCreateView picks the ImageSwiperAdapter
 * constructor that fits the lists it got. newInstance sets only the URL list, so callers that want
 * bitmaps or a description must put those keys in the arguments themselves.
 */
package com.evremex.systems.rentcafe.resident.views.redesign;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.controls.ImageSwiperAdapter;

import java.util.ArrayList;

public class ImageViewFragment extends Fragment {
    public static final String BUNDLE_KEY_IMAGE_URLS = "image_urls";
    public static final String BUNDLE_KEY_IMAGE_BITMAPS = "image_bitmaps";
    public static final String BUNDLE_KEY_CONTENT_DESC = "image_content_description";

    private ImageSwiperAdapter mSwipeAdapter;
    /**
     * Both lists start empty, so the size checks in onCreateView work when an argument key is
     * missing.
     */
    private ArrayList<String> mImageUrls = new ArrayList<>();
    private ArrayList<Bitmap> mImageBitmaps = new ArrayList<>();
    private String mContentDescription;

    public static ImageViewFragment newInstance(ArrayList<String> imageUrls){
        Bundle data = new Bundle();
        data.putSerializable(BUNDLE_KEY_IMAGE_URLS, imageUrls);

        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_URLS)) {
                // The list comes back from getSerializable and is cast without a check. This is
                // why the first branch below tests it for null.
                mImageUrls = (ArrayList<String>) getArguments().getSerializable(BUNDLE_KEY_IMAGE_URLS);
            }

            if (getArguments().containsKey(BUNDLE_KEY_IMAGE_BITMAPS)) {
                // Bitmaps are read as a parcelable list, so the caller must store them with
                // putParcelableArrayList under this key.
                mImageBitmaps = getArguments().getParcelableArrayList(BUNDLE_KEY_IMAGE_BITMAPS);
            }

            if(getArguments().containsKey(BUNDLE_KEY_CONTENT_DESC)){
                mContentDescription = getArguments().getString(BUNDLE_KEY_CONTENT_DESC);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_view, container, false);

        // With both lists given, both are shown, the bitmaps first. With both lists empty no
        // adapter is created and the pager stays blank.
        if(mImageBitmaps.size() > 0 && mImageUrls != null && mImageUrls.size() > 0){
            mSwipeAdapter = new ImageSwiperAdapter(mImageUrls, mImageBitmaps, mContentDescription);
        }
        else if(mImageBitmaps.size() > 0){
            mSwipeAdapter = new ImageSwiperAdapter(mImageBitmaps, mContentDescription, false);
        }
        else if(mImageUrls.size() > 0){
            mSwipeAdapter = new ImageSwiperAdapter(mImageUrls, mContentDescription);
        }

        // The pager only gets an adapter when one of the branches above built one.
        if(mSwipeAdapter != null) {
            ViewPager imagePager = rootView.findViewById(R.id.pager_fragment_image_view_content);
            imagePager.setAdapter(mSwipeAdapter);
        }

        return rootView;
    }
}
