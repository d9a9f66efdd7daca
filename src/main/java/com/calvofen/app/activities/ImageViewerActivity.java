/*
 * Full-screen pager over one or more images passed in the launching intent, with a "position of
 * total" label and a close button. It accepts either lists of image URLs and message IDs plus a
 * start index, or a single URL and ID, and hands both lists to ImageViewerAdapter.
 */
package com.calvofen.app.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.calvofen.app.R;
import com.calvofen.app.adapters.ImageViewerAdapter;

import java.util.ArrayList;

public class ImageViewerActivity extends AppCompatActivity {
    
    private ViewPager2 viewPager;
    private TextView tvPageIndicator;
    private ImageView ivClose;
    private ImageViewerAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        
        viewPager = findViewById(R.id.viewPager);
        tvPageIndicator = findViewById(R.id.tvPageIndicator);
        ivClose = findViewById(R.id.ivClose);
        
        // Get image URLs and message IDs from intent
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("image_urls");
        ArrayList<String> messageIds = getIntent().getStringArrayListExtra("message_ids");
        int currentIndex = getIntent().getIntExtra("current_position", 0);
        
        // If arrays not provided, use single image
        if (imageUrls == null || imageUrls.isEmpty()) {
            imageUrls = new ArrayList<>();
            String imageUrl = getIntent().getStringExtra("image_url");
            if (imageUrl != null) {
                imageUrls.add(imageUrl);
            }
        }
        
        // Message IDs are resolved separately from the URLs, so the two lists can end up with
        // different lengths.
        if (messageIds == null || messageIds.isEmpty()) {
            messageIds = new ArrayList<>();
            String messageId = getIntent().getStringExtra("message_id");
            if (messageId != null) {
                messageIds.add(messageId);
            }
        }
        
        // Setup adapter
        adapter = new ImageViewerAdapter(imageUrls, messageIds);
        viewPager.setAdapter(adapter);
        
        // Setup page indicator
        final int totalPages = imageUrls.size();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Converts the zero-based page to a one-based label, e.g. position 2 of 5 pages
                // shows "3 of 5".
                String indicator = (position + 1) + " of " + totalPages;
                tvPageIndicator.setText(indicator);
            }
        });
        
        // Set current item
        if (currentIndex >= 0 && currentIndex < totalPages) {
            // Jumps without animation, and the label is set here directly rather than left to the
            // page callback.
            viewPager.setCurrentItem(currentIndex, false);
            String indicator = (currentIndex + 1) + " of " + totalPages;
            tvPageIndicator.setText(indicator);
        } else {
            tvPageIndicator.setText("1 of " + totalPages);
        }
        
        ivClose.setOnClickListener(v -> finish());
    }
}
