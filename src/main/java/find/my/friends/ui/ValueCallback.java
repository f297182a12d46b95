package find.my.friends.ui;

/** A screen's view side: it receives its presenter. */
public interface ValueCallback<T> {

    void setPresenter(T presenter);
}
