/* Stand-in for Facebook's share SDK (it needs Facebook's app or servers): one photo to share. */
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
    public Bitmap bitmap;

    public static class Builder {
        private final SharePhoto photo = new SharePhoto();

        public Builder setBitmap(Bitmap bitmap) {
            photo.bitmap = bitmap;
            return this;
        }

        /**
         * Reuses one object, unlike the SDK.
         */
        public SharePhoto build() {
            return photo;
        }
    }
}
