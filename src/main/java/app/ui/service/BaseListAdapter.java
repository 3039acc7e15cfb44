/*
 * Generic RecyclerView adapter base: subclasses register a layout per view type in layoutIds and
 * fill rows in bindItem, while this class inflates rows, creates holders and hands each item to
 * bindItem by position. The holder class is found by reflection over the adapter's generic
 * superclasses, and a plain ServiceViewHolder is used whenever nothing suitable is found or
 * construction fails. Items implementing ViewTypeProvider choose their own view type, and all
 * other items use type 0.
 */
package app.ui.service;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DeviceUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {
    /**
     * Maps view type to layout resource id; key -1 holds the default layout.
     */
    public SparseArray<Integer> layoutIds;

    public List<T> items;

    public BaseListAdapter(List<T> items) {
        // A null list is replaced by an empty one.
        this.items = items == null ? new ArrayList<>(10) : items;
    }

    public abstract void bindItem(ServiceViewHolder holder, T item);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a ServiceViewHolder on every path.
        bindItem((ServiceViewHolder) holder, items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        if (layoutIds != null) {
            // Lookup order is the exact view type, then key -1. With {0: A, -1: B}, type 0 gives
            // A, while type 5 misses with 0 and falls back to B.
            layoutId = layoutIds.get(viewType, 0);
            if (layoutId == 0) {
                layoutId = layoutIds.get(-1, 0);
            }
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ServiceViewHolder result;
        Class<?> viewHolderClass = this.getClass();
        List<Class<? extends BaseViewHolder>> classes = new ArrayList<Class<? extends BaseViewHolder>>(10);
        // walk up the hierarchy to find the view holder type argument
        while (classes.size()==0 && viewHolderClass != null){
            // At each level only a parameterized superclass counts, and its first type argument
            // that is a BaseViewHolder class is taken. For an adapter declared as extending
            // BaseListAdapter of a non-holder bean, nothing matches there; BaseListAdapter's own
            // superclass is raw, and Object has none, so the loop ends with the list empty.
            Optional.ofNullable(viewHolderClass.getGenericSuperclass())
                .filter(superclass -> superclass instanceof ParameterizedType)
                .map(superclass -> ((ParameterizedType)superclass).getActualTypeArguments())
                .flatMap(actualArgs -> Arrays.stream(actualArgs)
                    .filter(arg -> arg instanceof Class)
                    .map(arg -> (Class<?>)arg)
                    .filter(BaseViewHolder.class::isAssignableFrom)
                    .map(arg -> (Class<? extends BaseViewHolder>)arg)
                    .findFirst())
                .ifPresent(classes::add);
            viewHolderClass = viewHolderClass.getSuperclass();
        }
        if (classes.size()>0){
            viewHolderClass = classes.get(0);
            result = Optional.ofNullable(viewHolderClass)
                    .flatMap(clazz -> {
                        ServiceViewHolder localResult = null;
                        try {
                            Constructor<?> constructor;
                            Object instance;
                            // A non-static member class takes its enclosing instance as the first
                            // constructor argument. getDeclaredConstructor matches exact parameter
                            // types, so such a constructor is found only when the enclosing class
                            // is the adapter's runtime class.
                            boolean isInnerClazz = clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers());
                            if (isInnerClazz) {
                                constructor = clazz.getDeclaredConstructor(this.getClass(), View.class);
                                constructor.setAccessible(true);
                                instance = constructor.newInstance(this, itemView);
                            }else {
                                constructor = clazz.getDeclaredConstructor(View.class);
                                constructor.setAccessible(true);
                                instance = constructor.newInstance(itemView);
                            }
                            // ServiceViewHolder is final, so only an instance of exactly that
                            // class is kept; any other holder type falls back to a plain
                            // ServiceViewHolder.
                            if (instance instanceof ServiceViewHolder) {
                                localResult = (ServiceViewHolder)instance;
                            }
                        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                            DeviceUtils.logRdError("BaseAdapter", "reflect fail when createGenericInstance");
                        }
                        return Optional.ofNullable(localResult);
                    })
                    .orElse(new ServiceViewHolder(itemView));
        }else {
            result = new ServiceViewHolder(itemView);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int result = 0;
        // With no items, type 0 is returned without reading the position.
        if (items != null && items.size() > 0) {
            T item = items.get(position);
            if (item instanceof ViewTypeProvider) {
                result = ((ViewTypeProvider)item).getViewType();
            }
        }
        return result;
    }
}
