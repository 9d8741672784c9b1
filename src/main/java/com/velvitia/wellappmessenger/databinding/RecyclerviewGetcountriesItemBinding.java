/*
 * Binds a Countries item to a row layout holding two text views, one for the country name and one
 * for its code. setCountry and invalidateAll set bits in mDirtyFlags and request a rebind.
 * executeBindings then takes and clears those bits under the lock and, if either bit is set,
 * copies the current country's name and code into the views. Static inflate and bind methods build
 * the binding from a layout inflater or from an existing view whose tag must match this layout.
 */
package com.velvitia.wellappmessenger.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.wellappmessenger.BR;
import com.velvitia.wellappmessenger.classes.Countries;

public class RecyclerviewGetcountriesItemBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    public final TextView actionGetcountriesCountryCode;
    @NonNull
    public final TextView actionGetcountriesCountryName;
    @NonNull
    private final LinearLayout mboundView0;
    // variables
    @Nullable
    private Countries mCountry;
    /**
     * No observable fields are tracked, so a change notification never triggers a rebind here.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public RecyclerviewGetcountriesItemBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Collects the three views of the layout into an array: index 0 is the root LinearLayout,
        // 1 the name view and 2 the code view.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.actionGetcountriesCountryCode = (TextView) bindings[2];
        this.actionGetcountriesCountryCode.setTag(null);
        this.actionGetcountriesCountryName = (TextView) bindings[1];
        this.actionGetcountriesCountryName.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        setRootTag(root);
        // Schedules a first binding pass, so the views are written even if setCountry is never
        // called; they then get null text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the all-ones starting value with only the invalidate-all bit 0x2, which
            // lies inside the 0x3 mask, so the next pass rewrites both views.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case BR.country:
                setCountry((Countries) variable);
                break;
            default:
                variableSet = false;
            }
        return variableSet;
    }

    public void setCountry(@Nullable Countries Country) {
        this.mCountry = Country;
        synchronized (this) {
            // Bit 0x1 marks the country as changed; OR keeps any pending invalidate-all bit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.country);
        super.requestRebind();
    }
    @Nullable
    public Countries getCountry() {
        return mCountry;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one synchronized block means a setCountry that runs
            // during this pass sets a fresh bit and requests another pass, so the change is not
            // lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field dependencies
        Countries countryDataCountry = mCountry;
        java.lang.String countryDataCountryCountryName = null;
        java.lang.String countryDataCountryCountryCode = null;
        // Mask 0x3 covers both the country bit and the invalidate-all bit; with a null country
        // both strings stay null and the views receive null text.
        if ((dirtyFlags & 0x3L) != 0) 
        { 
            if(countryDataCountry != null)
            {
                countryDataCountryCountryName = countryDataCountry.getCountry_name();
                countryDataCountryCountryCode = countryDataCountry.getCountry_code();
            }
        }


        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.actionGetcountriesCountryCode, countryDataCountryCountryCode);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.actionGetcountriesCountryName, countryDataCountryCountryName);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): country
        flag 1 (0x2L): null
    flag mapping end*/
    @NonNull
    public static RecyclerviewGetcountriesItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecyclerviewGetcountriesItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<RecyclerviewGetcountriesItemBinding>inflate(inflater, com.velvitia.wellappmessenger.R.layout.recyclerview_getcountries_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static RecyclerviewGetcountriesItemBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecyclerviewGetcountriesItemBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.velvitia.wellappmessenger.R.layout.recyclerview_getcountries_item, null, false), bindingComponent);
    }
    @NonNull
    public static RecyclerviewGetcountriesItemBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static RecyclerviewGetcountriesItemBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view that was not inflated from this layout before any of its children are
        // cast.
        if (!"layout/recyclerview_getcountries_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RecyclerviewGetcountriesItemBinding(bindingComponent, view);
    }
}
