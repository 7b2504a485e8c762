package app.post;

// Gives the collection callbacks access to the post dialog.
public final class DialogHost {

    public final PostDialog host;

    public DialogHost(final PostDialog host_) {
        host = host_;
    }
}
