package app.view;

/**
 * The view a presenter drives (the region screen for RegionSelectPresenter).
 */
public interface ConnectView {
}
