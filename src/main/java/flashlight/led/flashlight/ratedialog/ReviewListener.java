package flashlight.led.flashlight.ratedialog;

/**
 * Receives the whole-star rating FiveStarsDialog reports as a high rating.
 */
public interface ReviewListener {
    void onReview(int star);
}
