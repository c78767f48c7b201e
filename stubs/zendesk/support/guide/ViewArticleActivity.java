// Stand-in for zendesk.support.guide.ViewArticleActivity (Zendesk Support SDK, Help Center): with no
// Help Center to load an article from, show does nothing.
package zendesk.support.guide;

import android.content.Context;

import zendesk.configurations.Configuration;

public final class ViewArticleActivity {
    private ViewArticleActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The article ID is ignored; the SDK opens that article.
     */
    public static Builder builder(long articleId) {
        return new Builder();
    }

    public static final class Builder implements Configuration {
        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public Configuration config() {
            return this;
        }

        public void show(Context context) {
        }
    }
}
