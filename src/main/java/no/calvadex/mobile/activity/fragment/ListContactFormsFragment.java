/*
 * Lists contact forms as clickable rows and opens the chosen form's screen. Forms come from the
 * cache service on first load and are then kept in the saved instance state, so a recreated
 * fragment rebuilds the list without fetching again. Loading runs through ViewRequestCallback with
 * the offline page and exception dialog controllers and request code 4067, and an OK result for
 * that code triggers another fetch. Each row carries its form id as a tag, and the shared click
 * listener looks that id up in contactForms to build the intent. A separate panel opens a
 * locale-dependent web page for other inquiries.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.ListContactFormsActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.favorites.CacheService;
import no.calvadex.mobile.favorites.CacheServiceManager.FetchPolicy;
import no.calvadex.mobile.model.cache.CacheKey;
import no.calvadex.mobile.model.cache.CachedData;
import no.calvadex.mobile.model.cache.data.ContactFormCache;
import no.calvadex.mobile.model.receipt.FormSection;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ClickableRow;

public class ListContactFormsFragment extends FragmentControllerBase {

    public static final String TAG = "ListContactFormsFragment";

    private static final int REQUEST_GET_FORMS = 4067;

    /**
     * Null until forms are fetched or restored; updateList and the row listener both read it.
     */
    private ContactFormCache contactForms;
    private ExceptionDialogHelper mDialogController;
    private OfflinePageController mOfflinePageController;
    /**
     * Built once in onCreate and shared by all rows, which it tells apart by their tags.
     */
    private View.OnClickListener formBtnListener;

    public static Intent createActivityIntent(final Context context) {
        return new Intent(context, ListContactFormsActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));
        super.onCreate(savedInstanceState);
        // Created before onCreateView can call updateList, which attaches this listener to each
        // row.
        formBtnListener = createFormBtnListener();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.list_contact_forms_fragment, container, false);

        // Uses the same key that onSaveInstanceState writes.
        if (savedInstanceState != null && savedInstanceState.containsKey("ContactFormList")) {
            this.contactForms =
                    new ContactFormCache(getContext(), savedInstanceState.getBundle("ContactFormList"));
        }

        // A field still set from an earlier view creation is reused as well, so a rebuilt view
        // does not trigger a new fetch.
        if (this.contactForms == null) {
            fetchContactFormList();
        } else {
            updateList(rootView);
        }

        rootView.findViewById(R.id.other_inquires_pnl).setOnClickListener(view -> {
            final Intent intent = new Intent("android.intent.action.VIEW");
            final StringBuilder sb = new StringBuilder();
            // A Norwegian default locale selects the Norwegian page; any other locale gets the
            // English one.
            sb.append(Locales.isNorwegian(Locale.getDefault())
                    ? "http://www.transit-operator.example/info/kundeservice/kontakt-oss/"
                    : "http://www.transit-operator.example/english/info-in-english/customer-service/contact-us/");

            intent.setData(Uri.parse(sb.toString()));
            startActivity(intent);
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.contactForms != null) {
            outState.putBundle("ContactFormList", this.contactForms.toBundle());
        }
    }

    private void updateList(final View view) {
        // Returns silently when there are no forms, no view or no activity; the page content group
        // is made visible only after rows are added.
        if (this.contactForms != null && view != null && getActivity() != null) {
            final ViewGroup list = view.findViewById(R.id.forms_list_grp);
            final FormSection[] forms = this.contactForms.forms;

            // Only the first row draws a top border, so borders between neighbours are not
            // doubled. For example, with three forms, row 0 shows top and bottom, and rows 1 and 2
            // show only the bottom.
            for (int i = 0; i < forms.length; i++) {
                final FormSection formSection = forms[i];
                final View.OnClickListener clickListener = this.formBtnListener;
                final FragmentActivity activity = getActivity();
                final ClickableRow row = new ClickableRow(activity).setLabel(formSection.name);
                row.setOnClickListener(clickListener);
                // This id tag is what the click listener uses to find the section again.
                row.setTag(formSection.id);
                list.addView(row.setTopBorderVisible(i == 0).setBottomBorderVisible(true));
            }

            view.findViewById(R.id.page_content_grp).setVisibility(View.VISIBLE);
        }
    }

    private void fetchContactFormList() {
        final CacheService.CacheActions instance = CacheService.instance;
        // The callback shows the fetching-forms spinner text and carries request code 4067, which
        // onActivityResult answers with a new fetch on RESULT_OK.
        CacheService.CacheActions.loadCache(this, new CacheKey(CachedData.DataType.CONTACT_FORM,
                FetchPolicy.NORMAL_UPDATED), new ViewRequestCallback(mOfflinePageController, mDialogController,
                R.string.dialog_fetchingContactForm_spinner, REQUEST_GET_FORMS, null) {
            @Override
            public final <T> void onSuccess(final T data) {
                // The result is cast to ContactFormCache, and the list is built on the current
                // view; updateList skips this if the view is already gone.
                contactForms = (ContactFormCache) data;
                updateList(ListContactFormsFragment.this.getView());
            }
        });
    }

    private View.OnClickListener createFormBtnListener() {
        return view -> {
            final ContactFormCache contactForms = this.contactForms;
            // findRow resolves the clicked view to its row, whose tag holds the form id set in
            // updateList.
            final ClickableRow row = ClickableRow.findRow(view);
            final int id = (Integer) row.getTag();
            final FormSection[] sections = contactForms.forms;
            final int length = sections.length;
            int i = 0;
            FormSection formSection = null;

            // Linear search for the first section with that id. With ids 3, 7 and 9 and tag 7 it
            // stops at index 1; if nothing matches, formSection ends as null and null is passed
            // on.
            while (true) {
                if (i < length) {
                    formSection = sections[i];
                    final boolean matches = id == formSection.id;

                    if (!matches) {
                        i++;
                    } else {
                        break;
                    }
                } else {
                    formSection = null;
                    break;
                }
            }

            final Intent intent = ContactFormFragment.createActivityIntent(getActivity(), formSection);
            startActivity(intent);
        };
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode) {
        case REQUEST_GET_FORMS:
            // Only an OK result retries the fetch; any other result leaves the page as it is.
            if (resultCode == Activity.RESULT_OK) {
                fetchContactFormList();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }
}
