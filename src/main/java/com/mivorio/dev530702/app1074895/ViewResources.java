package com.mivorio.dev530702.app1074895;

/**
 * The app's attribute sets for its custom views, as aapt generates them.
 */
final class ViewResources {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
