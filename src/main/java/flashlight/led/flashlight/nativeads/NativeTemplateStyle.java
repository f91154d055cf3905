package flashlight.led.flashlight.nativeads;

/**
 * Style of the native ad template. No option is set yet, so every build gives the template's
 * default look.
 */
public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
