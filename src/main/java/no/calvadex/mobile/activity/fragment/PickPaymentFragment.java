/*
 * Lists the user's saved payment references as radio rows, marks the one passed in as current, and
 * returns the tapped one as the activity result under "MethodOfPayment". The launch query arrives
 * as a bundle in the host activity's intent and is re-read each time it is needed. An add button
 * opens the new-payment screen with request code 2013, and a successful result from it is
 * forwarded unchanged as this screen's result. The list reloads on every resume and when the
 * loader's retry code 4020 comes back.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PickPaymentActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.db.CacheSnapshot;
import no.calvadex.mobile.model.PaymentQueryData;
import no.calvadex.mobile.model.PaymentReference;
import no.calvadex.mobile.model.payment2.PaymentMethod;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.payment.PaymentService;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.RadioRow;

public class PickPaymentFragment extends FragmentControllerBase {

    /**
     * Log tag used when recording activity results.
     */
    public static final String TAG = "PickPaymentFragment";
    private ExceptionDialogHelper mDialogController;
    private OfflinePageController mOfflinePageController;

    /**
     * The query is stored under PaymentQueryData.TAG and rebuilt by
     * getPickPaymentQueryFromActivity.
     */
    public static Intent createActivityIntent(Context from, PaymentQueryData queryData) {
        final Intent ret = new Intent(from, PickPaymentActivity.class);
        ret.putExtra(PaymentQueryData.TAG, queryData.toBundle());
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog helper and offline page controller are registered before the base onCreate
        // runs.
        mDialogController = addController(new ExceptionDialogHelper(this, getErrorMessageReader()));
        mOfflinePageController = addController(
                new OfflinePageController(this, R.id.layout_root));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.pick_payment_fragment, container, false);

        setupPickNewPayment(content);
        return content;
    }

    private PaymentQueryData getPickPaymentQueryFromActivity() {
        return new PaymentQueryData(
                getActivity().getIntent().getBundleExtra(PaymentQueryData.TAG));
    }

    private void setupPickNewPayment(View content) {
        final View addCardBtn = content.findViewById(R.id.add_payment_ref_btn);

        addCardBtn.setOnClickListener(v -> {
            final PaymentQueryData queryData = getPickPaymentQueryFromActivity();
            // The query's mode and extra options are passed through, so the new-payment screen
            // starts payments or returns methods according to the same query.
            startActivityForResult(PickNewPaymentFragment.createActivityIntent(getContext(), queryData.mode, queryData.extra),
                    2013);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from other screens.
        populateList(getView());
    }

    /**
     * Load the saved payment references and populate list.
     */
    private void populateList(View root) {
        if (root == null) {
            return;
        }
        // Content stays hidden until onSuccess has built the rows.
        root.findViewById(R.id.content_grp).setVisibility(View.GONE);
        PaymentQueryData paymentQueryData = getPickPaymentQueryFromActivity();
        // Request code 4020 here matches the onActivityResult branch that reloads the list.
        PaymentService.loadPaymentReferences(this,
                paymentQueryData.paymentQuery,
                new ViewRequestCallback(mOfflinePageController,
                        mDialogController, R.string.dialog_loading_spinner,
                        4020, null) {
                    @Override
                    public final <T> void onSuccess(T data) {
                        // On both early returns the cursor is closed because no rows will read
                        // from it.
                        if (getActivity() == null) {
                            ((CacheSnapshot) data).account.cursor.close();
                            return;
                        }
                        if (getView() == null) {
                            ((CacheSnapshot) data).account.cursor.close();
                            return;
                        }
                        CacheSnapshot cacheSnapshot = (CacheSnapshot) data;
                        final Cursor cursor = cacheSnapshot.account.cursor;
                        final ViewGroup paymentsGroup = getView()
                                .findViewById(R.id.payment_grp);
                        paymentsGroup.removeAllViews();

                        // The count lets the last row drop its bottom border. Example: with 3
                        // rows, position 0 gets the top divider, and position 2 sees 2 + 1 == 3,
                        // so its bottom border is hidden.
                        final int count = cursor.getCount();
                        if (cursor.moveToFirst()) {
                            // The reference passed in by the caller; the row whose reference
                            // equals it starts checked.
                            PaymentReference currentRef =
                                    getPickPaymentQueryFromActivity().paymentReference;

                            int position = 0;
                            do {
                                // Each row's reference is built from the current cursor row plus
                                // the snapshot's cache data.
                                final PaymentReference pr = new PaymentReference(cursor,
                                        cacheSnapshot.cacheData);
                                RadioRow cardRow = new RadioRow(getActivity());
                                CharSequence typeText = pr.getDescription(getContext());
                                // The expiration text is appended only when expiration is nonzero.
                                if (pr.expiration != 0) {
                                    typeText = typeText + ", " + pr.getExpirationText();
                                }

                                // Display expired soon
                                SpannableString ssType;
                                if (pr.isExpiringSoon()) {
                                    String expireSoonText = getContext().getResources().getString(R.string.expire_soon);
                                    String fullText = typeText + ", " + expireSoonText;
                                    ssType = new SpannableString(fullText);
                                    // The red span covers only the trailing expire-soon text.
                                    // Example: a 20-character full text ending in a 6-character
                                    // notice colours characters 14 to 20.
                                    ssType.setSpan(new ForegroundColorSpan(Color.RED), fullText.length() - expireSoonText.length(), fullText.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    ssType = new SpannableString(typeText);
                                }
                                cardRow = cardRow
                                        .withText(ssType)
                                        .withTopDivider(position == 0);
                                cardRow.findViewById(R.id.bottom_border)
                                        .setVisibility(position + 1 == count
                                                ? View.GONE
                                                : View.VISIBLE);
                                cardRow = cardRow
                                        .withChecked(pr.equals(currentRef));
                                cardRow.setOnClickListener(v ->
                                        onReferenceSelected(pr, v));
                                paymentsGroup.addView(cardRow);

                                position++;
                            } while (cursor.moveToNext());
                        }
                        // The cursor is closed once all rows are built; the rows keep their own
                        // PaymentReference objects.
                        cursor.close();
                        getView().findViewById(R.id.content_grp).setVisibility(View.VISIBLE);
                    }

                    private void onReferenceSelected(PaymentReference pr, View v) {
                        setResultAndFinish(pr);
                    }
                });

    }

    /**
     * The method's bundle is returned under "MethodOfPayment", the same key PickNewPaymentFragment
     * uses, and the activity finishes.
     */
    private void setResultAndFinish(PaymentMethod pr) {
        final Intent retVal = new Intent().
                putExtra("MethodOfPayment", pr.toBundle());
        getActivity().setResult(Activity.RESULT_OK, retVal);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);
        switch (requestCode) {
            case 2013:
                if (resultCode == Activity.RESULT_OK) {
                    // A method chosen on the new-payment screen becomes this screen's result too.
                    // A non-OK result leaves the list open, and onResume reloads it.
                    setResultAndFinish(PaymentMethod.fromBundle(data
                            .getBundleExtra("MethodOfPayment")));
                }
                break;
            case 4020:
                populateList(getView());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
