package com.bririro.nissa.sabyan.offline.mp3;

/** Attribute sets of the app's own views. */
final class ViewAttrs {
    static final class styleable {
        /** adjust, heightRatio, matchViewId, widthRatio (indices 0 to 3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
