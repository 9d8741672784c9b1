// Stands for the class the data-binding compiler generates: the app declares no binding adapters
// of its own, so the component has no methods.
package android.databinding;

public interface DataBindingComponent {
}
