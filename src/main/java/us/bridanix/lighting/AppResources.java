package us.bridanix.lighting;

/**
 * Attribute arrays read by the tintable widgets in ui/widgets, declared in res/values/attrs.xml.
 */
public final class AppResources {
    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] TintableImageButton = R.styleable.TintableImageButton;
        // Index 0 is the progress tint and index 1 the thumb tint.
        public static final int[] TintableSeekBar = R.styleable.TintableSeekBar;
        public static final int[] TintableSwitch = R.styleable.TintableSwitch;
        public static final int[] TintableIntermediateProgressBar = R.styleable.TintableIntermediateProgressBar;
        public static final int[] CustomNumberPicker = R.styleable.CustomNumberPicker;
    }
}
