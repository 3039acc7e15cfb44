package app.ui.service;

/**
 * Lets list items choose their own RecyclerView view type.
 */
public interface ViewTypeProvider {
    /**
     * get view type.
     */
    int getViewType();
}
