package unnamed;

/**
 * Holds the callback that DismissDialogTask tells when its dialog is dismissed.
 */
public final class DialogHost {
    public final Callback callback;

    public DialogHost(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onDialogDismissed();
    }
}
