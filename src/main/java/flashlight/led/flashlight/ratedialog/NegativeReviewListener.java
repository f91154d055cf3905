package flashlight.led.flashlight.ratedialog;

/**
 * Receives the whole-star rating when a rating at or below upperBound replaces the built-in
 * feedback dialog.
 */
public interface NegativeReviewListener {
    void onNegativeReview(int star);
}
