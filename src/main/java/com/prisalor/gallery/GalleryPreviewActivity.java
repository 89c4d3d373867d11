/*
 * Shows one gallery item full screen. The item comes from the intent extra, or else from the
 * shared gallery list at the position extra. Its image is read from a local file or fetched by
 * URL, and its info text is shown below it.
 */
package com.prisalor.gallery;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.layout.R;

import java.io.File;

public class GalleryPreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mod_gallery_preview);

        GalleryData.Item item = (GalleryData.Item) getIntent().getSerializableExtra("gallery_preview_extra");
        if (item == null) {
            // The position defaults to 0, the first list item, when the extra is absent.
            int position = getIntent().getIntExtra("gallery_current_position_extra", 0);
            item = GalleryManager.getInstance().getGalleryItems().get(position);
        }

        ImageView imageView = findViewById(R.id.ivGalleryImage);
        if (item.isFile()) {
            imageView.setImageURI(Uri.fromFile(new File(item.getFullUrl())));
        } else {
            AppCore.getInstance().getImageFetcherAccessor().getImageFetcher().loadImage(item.getFullUrl(), imageView);
        }
        ((TextView) findViewById(R.id.tvGalleryInfo)).setText(item.getInfo());
    }
}
