package androidx.databinding;

/**
 * The data binding component of this app, as the data binding compiler writes it. The app's
 * layouts use no binding adapters that need an instance, so it has no getters.
 */
public interface DataBindingComponent {
}
