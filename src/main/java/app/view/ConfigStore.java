package app.view;

/**
 * The screen a ProviderHolder keeps (the About page).
 */
public interface ConfigStore {
}
