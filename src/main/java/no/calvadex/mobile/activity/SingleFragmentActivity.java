/*
 * Hosts one fragment of the type given as the subclass's type argument, inside R.id.content_frame
 * and under a fixed tag. Subclasses get typed access to that fragment and shared handling of the
 * toolbar home button.
 */
package no.calvadex.mobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import java.lang.reflect.ParameterizedType;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.TicketFragment;
import no.calvadex.mobile.application.DataApplication;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.ContextManagerProvider;
import no.calvadex.mobile.util.ToolbarHelper;

public abstract class SingleFragmentActivity<T extends TicketFragment> extends BaseActivity implements ContextManagerProvider {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.single_fragment_activity);
        // After the activity is recreated, the fragment manager restores the fragment under this
        // tag, so a new fragment is only made on a first start.
        if (getSupportFragmentManager().findFragmentByTag("single__secret") == null) {
            T fragment = createFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, "single__secret").commit();
        }
    }

    // Instantiates the fragment class given as the subclass's type argument
    private final T createFragment() {
        // This works only when the concrete class extends this one directly with a concrete
        // argument, as ViewTicketActivity does with ViewTicketFragment; otherwise the cast to
        // ParameterizedType fails.
        Class type = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // The fragment class needs an accessible no-argument constructor, and reflection
            // failures are rethrown as AppException.
            return (T) type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new AppException(e);
        }
    }

    protected final T getFragment() {
        // This returns null until the committed add transaction has run, because commit only
        // schedules it.
        return (T) getSupportFragmentManager().findFragmentByTag("single__secret");
    }

    protected final boolean handleHomeSelected(MenuItem menuItem, Class<? extends Activity> cls) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        setResult(RESULT_CANCELED);
        if (getContext() != null) {
            // When the target activity is not tracked as active, it is started and the method
            // returns without finishing this activity.
            if (!DataApplication.get(getContext()).activityTracker.isActive(cls.getName())) {
                startActivity(ToolbarHelper.createClearTopIntent(getContext(), cls, null));
                return true;
            }
        }
        finish();
        return true;
    }
}
