package com.bradator.badbunnynewsongs;

/** Resource ids that library-style classes such as AspectRatioImageView read. */
final class AppResourceIds {
    private AppResourceIds() {
    }

    static final class Styleables {
        /** Indices: 0 fit flags, 1 heightRatio, 2 ratioTarget, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
