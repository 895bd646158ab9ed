package app.base;

/**
 * The presenter half of the MVP pairs: it holds the screen it reports to. The screen sets
 * {@code view} (or {@code mView}, the same field) when it creates the presenter and again when it
 * resumes; a presenter whose screen is gone has a null view.
 */
public abstract class BasePresenter<V extends BaseView> {

    public final String tag = getClass().getSimpleName();
    public final String TAG = tag;

    public V view;

    public V getMView() {
        return view;
    }

    public void setMView(V view) {
        this.view = view;
    }
}
