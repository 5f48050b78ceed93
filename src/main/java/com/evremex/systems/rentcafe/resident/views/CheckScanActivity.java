/*
 * Guides the user through photographing the front and then the back of a check in landscape. A
 * white outline bitmap, drawn by Box, sits over a live CheckScanCapturePreview. onCreate sizes
 * both outlines from the screen metrics. Once camera permission is granted, captureCheckImageFront
 * builds the first screen. Each shutter tap goes through captureImage to mPictureCallback, which
 * crops the photo to the outlined area, shrinks and JPEG-compresses it and stores it as Base64 in
 * CheckImageSingleton. After the front the callback moves on to captureCheckImageBack, and after
 * the back it finishes with RESULT_OK. mIsCapturingFrontSide is the shared state that picks the
 * outline, the singleton slot and the next step.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.ByteArrayOutputStream;

public class CheckScanActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission prompt in onCreate; onRequestPermissionsResult
     * rechecks the permission itself instead of matching this code.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 1;

    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
    private float mDeviceScreenHeight;
    private float mDeviceScreenWidth;
    /**
     * Fraction of the screen width, and of the cropped photo width, that the check outline spans;
     * mCropRatioHeightMultiplier is the matching height fraction.
     */
    private final double mCropRatioMultiplier = 0.8;
    private double mCropRatioHeightMultiplier = 0.0;
    /**
     * True while the front is being shot. It selects the outline Box draws and the singleton slot
     * mPictureCallback writes, and decides whether a capture leads to the back side or to
     * finishing.
     */
    private boolean mIsCapturingFrontSide;

    Box mBox;
    private Camera mCamera;
    private CheckScanCapturePreview mCapturePreview;
    private Bitmap mCheckOverlayFrontBitmap;
    private Bitmap mCheckOverlayBackBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // restore the instance state before continuing
        super.onCreate(savedInstanceState);

        //Remove the action bar for custom, full screen
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Get screen size info
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mDeviceScreenHeight = displayMetrics.heightPixels;
        mDeviceScreenWidth = displayMetrics.widthPixels;
        // Height fraction that gives the outline a 750:312.5 (2.4:1) aspect at 80% of the width.
        // For example, a 1920x1080 screen gives 0.8*1920*312.5/(1080*750) ≈ 0.593, so the outline
        // is 1536x640. The same fraction crops the photo in mPictureCallback, so the saved image
        // matches what the outline framed.
        mCropRatioHeightMultiplier = ((mCropRatioMultiplier * mDeviceScreenWidth) * 312.5f) / (mDeviceScreenHeight * 750.0f);

        // preload check outline front
        mCheckOverlayFrontBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_front_outline);
        // Scaled once here to the exact outline size, so Box can draw it unscaled on every frame.
        mCheckOverlayFrontBitmap = Bitmap.createScaledBitmap(mCheckOverlayFrontBitmap, (int)(mDeviceScreenWidth * mCropRatioMultiplier), (int)(mDeviceScreenHeight * mCropRatioHeightMultiplier), false);

        // preload check outline back
        mCheckOverlayBackBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.check_back_outline);
        mCheckOverlayBackBitmap = Bitmap.createScaledBitmap(mCheckOverlayBackBitmap, (int)(mDeviceScreenWidth * mCropRatioMultiplier), (int)(mDeviceScreenHeight * mCropRatioHeightMultiplier), false);

        // Check for camera permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, the first capture screen is built from
            // onRequestPermissionsResult instead.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE_CAMERA);
        }
        else{
            captureCheckImageFront();
        }
    }

    /**
     * Register the BroadcastReceiver to listen for intents.
     */
    @Override
    protected void onStart() {
        // Paired with the unregister in onStop, so the receiver only gets local broadcasts for the
        // intent filter while the activity is started.
        super.onStart();
        // Register broadcast listener
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the current permission state rather than grantResults. If the permission is still
        // missing, the screen turns portrait and shows a non-cancellable dialog whose OK button
        // closes the activity, so no camera is opened.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RedesignBaseTheme_AlertDialog);
            builder.setTitle(this.getString(R.string.camera_permission_required));
            builder.setMessage(getString(R.string.camera_permission));
            builder.setCancelable(false);
            builder.setPositiveButton(this.getString(android.R.string.ok), (dialog, which) ->
            {
                finish();
            });
            builder.create().show();
        }
        else{
            captureCheckImageFront();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void captureCheckImageFront() {
        // Set before the Box exists, so its first draw already uses the front outline.
        mIsCapturingFrontSide = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setContentView replaces the whole view tree, so the Box is added afterwards with
        // addContentView to sit on top of the layout and its preview.
        setContentView(R.layout.view_checkscan_capture_image_front);
        mBox = new Box(this); // Add box to preview
        addContentView(mBox, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.capture_front_image_back_btn).setOnClickListener(view -> super.onBackPressed());

        findViewById(R.id.capture_check_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The preview's flag stays false until its surface has started the preview and
                    // while a picture is in flight, so early or repeated taps do nothing.
                    if (mCapturePreview.isSafeToTakePicture()) {
                        captureImage();
                    }

                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        // create an instance of Camera
        mCamera = Camera.open();
        // create our Preview view and set it as the content of our activity.
        mCapturePreview = new CheckScanCapturePreview(this, mCamera);
        FrameLayout preview = findViewById(R.id.check_frame_layout);
        preview.addView(mCapturePreview);
    }

    private void captureCheckImageBack(){
        // The front screen's camera has to be released before Camera.open() below can open it
        // again.
        mCapturePreview.releaseCamera();
        mIsCapturingFrontSide = false;

        // Capture back side of image
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Builds the back screen the same way as the front one, now with mIsCapturingFrontSide
        // false so Box draws the back outline.
        setContentView(R.layout.view_checkscan_capture_image_back);
        mBox = new Box(this); // Add box to preview
        addContentView(mBox, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.capture_back_image_back_btn).setOnClickListener(view -> super.onBackPressed());
        findViewById(R.id.capture_check_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mCapturePreview.isSafeToTakePicture()) {
                        captureImage();
                    }

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        // create an instance of Camera
        mCamera = Camera.open();
        // create our Preview view and set it as the content of our activity.
        mCapturePreview = new CheckScanCapturePreview(this, mCamera);
        FrameLayout preview = findViewById(R.id.check_frame_layout);
        preview.addView(mCapturePreview);
    }

    /**
     * Runs after each takePicture call with the JPEG bytes. It must set the preview's safe flag
     * back on every path, or the shutter stays disabled.
     */
    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Decode Byte Array
                Bitmap capturedImageBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                // Crop screen preview result; Compensation for screen to camera size discrepancies
                double compensationFactor = 1/(mDeviceScreenWidth/mDeviceScreenHeight);
                // Cuts a centred band with the screen's aspect out of the photo. For example, a
                // 4000x3000 photo on a 1920x1080 screen gives factor 0.5625, so the band is
                // 4000x2250 starting at y = 375.
                Bitmap ratioCompensatedPictureCrop = Bitmap.createBitmap(capturedImageBitmap,0, (int)(((double)capturedImageBitmap.getHeight() - ((double)capturedImageBitmap.getWidth() * compensationFactor))/2), capturedImageBitmap.getWidth(), (int)((double)capturedImageBitmap.getWidth() * compensationFactor));

                // Crop picture to match screen preview
                int cropHeight = (int) ((double)ratioCompensatedPictureCrop.getHeight() * mCropRatioHeightMultiplier);
                int cropWidth = (int)((double)ratioCompensatedPictureCrop.getWidth() * mCropRatioMultiplier);
                // Keeps the centred part the outline covered; continuing the example, 3200x1333
                // starting at (400, 458).
                Bitmap heightCropImageBitmap = Bitmap.createBitmap(ratioCompensatedPictureCrop, (ratioCompensatedPictureCrop.getWidth() - cropWidth) / 2, (ratioCompensatedPictureCrop.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
                ratioCompensatedPictureCrop.recycle();

                // Down scale image
                double targetWidth = 1700;
                double aspectRatio = (double) heightCropImageBitmap.getWidth() / (double) heightCropImageBitmap.getHeight();
                // Fixes the width at 1700 and keeps the aspect, so 3200x1333 becomes 1700x708.
                int targetHeight = (int)(targetWidth / aspectRatio);
                Bitmap scaleImageBitmap = Bitmap.createScaledBitmap(heightCropImageBitmap, (int)targetWidth, targetHeight, false);

                // Compress to jpeg
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                scaleImageBitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
                byte[] byteArray = outputStream.toByteArray();
                scaleImageBitmap.recycle();

                // Save front/back image to global
                CheckImageSingleton checkSingleton = CheckImageSingleton.getInstance();
                if (mIsCapturingFrontSide) {
                    // Save front image
                    checkSingleton.setFrontImage(Base64.encodeToString(byteArray, Base64.DEFAULT));
                }
                else{
                    // Save back image
                    checkSingleton.setBackImage(Base64.encodeToString(byteArray, Base64.DEFAULT));
                }

                // Taking a picture stops the camera preview, so it is restarted and the shutter
                // re-enabled before moving on.
                camera.startPreview();
                mCapturePreview.setSafeToTakePicture(true);

                // Open back image capture
                if (mIsCapturingFrontSide) {
                    captureCheckImageBack();
                }
                else{
                    // Return to parent activity
                    Intent resultIntent = new Intent();
                    // The caller gets only RESULT_OK with an empty intent; both images travel
                    // through CheckImageSingleton.
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            } catch (Exception e) {
                Common.logException(e);
                // On any failure the image is dropped, but the preview and shutter are restored so
                // the user can shoot again. This restore can itself throw, so it is guarded
                // separately.
                try {
                    camera.startPreview();
                    mCapturePreview.setSafeToTakePicture(true);
                } catch (RuntimeException re) {
                    Common.logException(re);
                }
            }
        }
    };

    // View that draws the check outline over the camera preview
    public class Box extends View {

        private final Paint mPaint = new Paint();

        Box(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(7);

            // Display mask outline
            int left = (canvas.getWidth() - (int)((double)canvas.getWidth() * mCropRatioMultiplier))/2;
            int top = (canvas.getHeight() - (int)((double)canvas.getHeight() * mCropRatioHeightMultiplier))/2;
            canvas.drawBitmap((mIsCapturingFrontSide) ? mCheckOverlayFrontBitmap : mCheckOverlayBackBitmap, left, top, mPaint);
        }
    }

    /**
     * Shared by both shutter buttons. It clears the safe flag right after takePicture so another
     * tap cannot start a second capture before mPictureCallback sets it back.
     */
    public void captureImage() {
        // Get image
        if(mCamera == null || !mCapturePreview.isSafeToTakePicture()){
            return;
        }

        mCamera.takePicture(null, null, mPictureCallback);
        mCapturePreview.setSafeToTakePicture(false);
    }

}
