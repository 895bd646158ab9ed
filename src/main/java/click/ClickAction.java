package click;

/**
 * The listeners of a click that asks for confirmation.
 */
public interface ClickAction {

    /** Told when the user confirms. */
    interface OnConfirmListener {
        void onConfirm();
    }
}
