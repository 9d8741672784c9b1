// Stands for the class the data-binding compiler generates: maps the app's one binding layout,
// recyclerview_getcountries_item, to its binding class.
package android.databinding;

import android.view.View;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.databinding.RecyclerviewGetcountriesItemBinding;

class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.recyclerview_getcountries_item) {
            return RecyclerviewGetcountriesItemBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/recyclerview_getcountries_item_0".equals(tag)) {
            return R.layout.recyclerview_getcountries_item;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        static String[] sKeys = new String[]{
                "_all",
                "country"};
    }
}
