package app.store;

/**
 * The language-text file store as the presenters hold it: the tag its writes of text_<lang>.json
 * are logged under. kind tells the holders apart (1 LanguagePresenter, 2 LanguageUpdatePresenter).
 */
public final class TextStore {
    public final int kind;
    public final Object tag = TextStore.class.getSimpleName();

    public TextStore(int kind) {
        this.kind = kind;
    }
}
