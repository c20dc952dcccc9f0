/*
 * Stand-in for the support library's MediaRouteSelector (media router): a plain device for running
 * the app here; not the real library. The one stand-in device offers every category asked for.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    public static final class Builder {

        private final List<String> categories = new ArrayList<String>();

        public Builder() {
        }

        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = new ArrayList<String>(controlCategories);
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }
}
