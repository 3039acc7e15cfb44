/*
 * Holds one ConfigStore reference, exposed as the provider field.
 */
package app.presenter;

import app.view.ConfigStore;

public class ProviderHolder {
    public ConfigStore provider;

    public ProviderHolder(ConfigStore configStore) {
        this.provider = configStore;
    }
}
