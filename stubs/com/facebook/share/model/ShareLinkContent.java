/* Stand-in for Facebook's share SDK (it needs Facebook's app or servers): a link with its quote. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    public Uri contentUrl;
    public String quote;

    @Override
    public String toString() {
        return "ShareLinkContent{" + contentUrl + ", quote=" + quote + "}";
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        /**
         * Reuses one object; the SDK builds anew.
         */
        public ShareLinkContent build() {
            return content;
        }
    }
}
