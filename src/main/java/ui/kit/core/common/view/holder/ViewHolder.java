package ui.kit.core.common.view.holder;

/**
 * Holds a view of the kit.
 */
public interface ViewHolder {
}
