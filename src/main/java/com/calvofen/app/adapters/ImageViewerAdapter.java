/*
 * Pages through full-screen images, one per row, each with pinch zoom. The constructor takes image
 * URLs and a parallel list of message ids, either of which may be null. Each bind looks for a
 * saved copy named after the message id in the app's media_vault folder and loads that file
 * instead of the URL when it exists. Zoom state lives in the holder: it is clamped while pinching,
 * snaps back to 1x on release if shrunk, and is reset on every bind.
 */
package com.calvofen.app.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvofen.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewerAdapter extends RecyclerView.Adapter<ImageViewerAdapter.ImageViewHolder> {

    private List<String> imageUrls = new ArrayList<>();
    private List<String> messageIds = new ArrayList<>();

    public ImageViewerAdapter(List<String> imageUrls, List<String> messageIds) {
        // A null list leaves the empty default in place; non-null lists are used by reference.
        if (imageUrls != null) this.imageUrls = imageUrls;
        if (messageIds != null) this.messageIds = messageIds;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_viewer_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        String url = imageUrls.get(position);
        // Ids match URLs by index; when the id list is shorter, the remaining images get a null id
        // and load straight from their URL.
        String msgId = position < messageIds.size() ? messageIds.get(position) : null;
        holder.bind(url, msgId);
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivViewerImage;
        private ScaleGestureDetector scaleGestureDetector;
        /**
         * Current zoom for this holder, shared by the gesture listener, the touch handler and
         * bind.
         */
        private float scaleFactor = 1.0f;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            ivViewerImage = itemView.findViewById(R.id.ivViewerImage);
            setupZoom();
        }

        private void setupZoom() {
            scaleGestureDetector = new ScaleGestureDetector(itemView.getContext(), 
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scaleFactor *= detector.getScaleFactor();
                    // Zoom accumulates across pinch steps and is clamped to 0.8..5.0: for example
                    // 4.0 times a step of 1.5 gives 6.0, held at 5.0.
                    scaleFactor = Math.max(0.8f, Math.min(scaleFactor, 5.0f));
                    ivViewerImage.setScaleX(scaleFactor);
                    ivViewerImage.setScaleY(scaleFactor);
                    return true;
                }
            });

            ivViewerImage.setOnTouchListener((v, event) -> {
                scaleGestureDetector.onTouchEvent(event);
                // When the gesture ends below 1x, the image animates back to 1x over 200 ms; zoom
                // above 1x is kept after release.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (scaleFactor < 1.0f) {
                        scaleFactor = 1.0f;
                        ivViewerImage.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
                    }
                }
                // Returning true consumes every touch on the image, so the detector receives the
                // whole gesture sequence.
                return true;
            });
        }

        public void bind(String url, String msgId) {
            // Clears the zoom left from whatever image this recycled holder showed before.
            scaleFactor = 1.0f;
            ivViewerImage.setScaleX(1.0f);
            ivViewerImage.setScaleY(1.0f);

            // Prefer a locally stored copy of the image when one exists
            Object source = url;
            if (msgId != null) {
                File vaultDir = new File(itemView.getContext().getFilesDir(),
                        "media_vault");
                File localFile = new File(vaultDir,
                        msgId + (url.endsWith(".gif") ? ".gif" : ".jpg"));
                if (localFile.exists()) {
                    source = localFile;
                }
            }

            // Glide loads either the URL string or the File; fitCenter scales the whole image to
            // fit inside the view.
            Glide.with(itemView.getContext())
                    .load(source)
                    .placeholder(R.drawable.bg_chat_input_premium)
                    .fitCenter()
                    .into(ivViewerImage);
        }
    }
}
