/*
 * Provides the abstract holder base type that BaseListAdapter looks for among generic type
 * arguments.
 */
package app.ui.service;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
