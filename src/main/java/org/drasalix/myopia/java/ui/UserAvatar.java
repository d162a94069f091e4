/*
 * Shows a round avatar loaded through Glide, with a spinner while loading, an optional edit button
 * and an optional coloured label under the image. Remote images are fetched as bitmaps,
 * circle-cropped at 256 by 256 pixels and wrapped in a circular drawable. Each new load clears the
 * previous Glide target first. The flag drawableLoaded follows that target, so getBitmap returns a
 * bitmap only while a loaded image is shown. For a Center, the label shows the distance to a given
 * location in kilometres, coloured by range.
 */
package org.drasalix.myopia.java.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import org.drasalix.myopia.R;
import org.drasalix.myopia.kotlin.domain.models.Center;

public class UserAvatar extends RelativeLayout {
    /**
     * Strings with this prefix are skipped by setImageFromString and never loaded.
     */
    public static final String LOCAL_IMAGE_PREFIX = "local://";
    private static final int AVATAR_PIXEL_SIZE = 256;
    private final ImageView iv_avatar;
    private final ProgressBar pb_progress;
    private final ButtonCircular bt_edit;
    private final TextView tv_label_bottom;

    /**
     * True only between a successful load and the clearing of its target.
     */
    private boolean drawableLoaded = false;
    @Nullable
    private CustomTarget<Bitmap> avatarTarget;

    public UserAvatar(Context context) {
        this(context, null);
    }

    public UserAvatar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (inflater != null) {
            inflater.inflate(R.layout.layout_user_avatar, this);
        }

        this.iv_avatar = findViewById(R.id.iv_avatar);
        this.pb_progress = findViewById(R.id.pb_avatar_progress);
        this.bt_edit = findViewById(R.id.bt_edit);
        this.tv_label_bottom = findViewById(R.id.tv_label_bottom);

        // Starts with the spinner and the edit button hidden; setImageFromURI shows the spinner.
        this.pb_progress.setVisibility(GONE);
        this.hideEditButton();
    }

    /**
     * The same listener serves both the image and the edit button.
     */
    public void setClickListener(OnClickListener listener) {
        this.iv_avatar.setOnClickListener(listener);
        this.bt_edit.setOnClickListener(listener);
    }

    public void showEditButton() {
        this.bt_edit.setVisibility(VISIBLE);
    }

    public void hideEditButton() {
        this.bt_edit.setVisibility(GONE);
    }

    public void setImageFromString(Context context, String uriString) {
        // A null string, or one with the local prefix, leaves the current image as it is.
        if (uriString != null && !uriString.startsWith(LOCAL_IMAGE_PREFIX)) {
            this.setImageFromURI(context, Uri.parse(uriString));
        }
    }

    public void setImageFromURI(Context context, Uri uri) {
        this.pb_progress.setVisibility(VISIBLE);

        if (uri != null) {
            // Clearing the old target cancels its request, so an earlier, slower load cannot
            // replace a newer image. It also runs that target's onLoadCleared, which resets
            // drawableLoaded.
            if (avatarTarget != null) {
                Glide.with(context).clear(avatarTarget);
            }
            avatarTarget = Glide
                    .with(context)
                    .asBitmap()
                    .load(uri)
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.overrideOf(AVATAR_PIXEL_SIZE, AVATAR_PIXEL_SIZE))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Both outcomes hide the spinner, and returning false lets Glide carry
                            // on to the target as usual.
                            pb_progress.setVisibility(GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            pb_progress.setVisibility(GONE);
                            return false;
                        }
                    })
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The bitmap is already circle-cropped, and setCircular rounds the
                            // drawable as well.
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            drawable.setCircular(true);

                            iv_avatar.setImageDrawable(drawable);

                            // lets getBitmap() read the loaded image
                            drawableLoaded = true;
                        }

                        // Clearing drops the loaded image, and drawableLoaded becomes false.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            drawableLoaded = false;
                            iv_avatar.setImageDrawable(placeholder);
                        }
                    });
        }
    }

    public void setBottomLabelText(String text) {
        this.setBottomLabelText(text, null);
    }

    public void setBottomLabelText(String text, @Nullable Integer backgroundColor) {
        this.tv_label_bottom.setText(text);
        this.tv_label_bottom.setVisibility(View.VISIBLE);
        // A null colour removes any tint, leaving the label's plain background.
        if (backgroundColor == null) {
            this.tv_label_bottom.setBackgroundTintList(null);
        } else {
            this.tv_label_bottom.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        }
    }

    public void setCenterLogo(Context context, Center center) {
        this.setCenterLogo(context, center, null);
    }

    public void setCenterLogo(Context context, Center center, @Nullable Location location) {
        // A null or empty center changes nothing. Without a location, or when the center doesn't
        // support one, only the logo is set.
        if (center != null && !center.isEmpty()) {
            this.setImageFromString(context, center.getImage());

            if (location != null && center.supportsLocation()) {
                // Metres become kilometres, capped at 50, then rounded. For example, 12,400 m
                // gives 12 and orange, 9,600 m rounds to 10 and keeps the praise colour, and
                // 49,600 m rounds to 50 and uses the over-50 text in the warning colour.
                int distance = Math.round(Math.min(location.distanceTo(center.getLocation()) / 1000, 50));

                if (distance >= 50) {
                    this.setBottomLabelText(context.getString(R.string.format_distance_km_over, distance), context.getColor(R.color.statusWarning));
                } else {
                    if (distance > 10) {
                        this.setBottomLabelText(context.getString(R.string.format_distance_km, distance), context.getColor(R.color.orange));
                    } else {
                        this.setBottomLabelText(context.getString(R.string.format_distance_km, distance), context.getColor(R.color.statusPraise));
                    }
                }
            }
        }
    }

    @Nullable
    public Bitmap getBitmap() {
        if (drawableLoaded) {
            // The cast holds because drawableLoaded is set only after a RoundedBitmapDrawable has
            // been placed in the view.
            return ((RoundedBitmapDrawable) iv_avatar.getDrawable()).getBitmap();
        }

        return null;
    }
}
