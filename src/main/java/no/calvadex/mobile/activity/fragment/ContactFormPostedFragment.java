/*
 * Shows the confirmation after a contact form is posted, putting the email from the activity
 * intent into the thank-you text, and offers a button back to the main screen. Its Companion
 * builds the intent that carries the values this screen reads.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.MainActivity;

public final class ContactFormPostedFragment extends TicketFragment {
    public static final Companion Companion = new Companion((byte) 0);
    private static final String TAG;

    static {
        String name = ContactFormPostedFragment.class.getName();
        Intrinsics.checkNotNullExpressionValue(name, "ContactFormPostedFragment::class.java.name");
        TAG = name;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.contact_form_posted_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        String email;

        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                email = intent.getStringExtra("email");
                // Without an email, the layout's own body text stays. With one, every "-xyz1-" in
                // the thank-you string is replaced case-sensitively, since ignoreCase is false;
                // for example "sent to -xyz1-" with email E becomes "sent to E".
                if (email != null) {
                    View v = getView();
                    TextView bodyTxt = (TextView) v.findViewById(R.id.bodyTxt);
                    String body = getString(R.string.contact_form_thank_you_body);
                    Intrinsics.checkNotNullExpressionValue(body, "getString(R.string.contact_form_thank_you_body)");
                    bodyTxt.setText(kotlin.text.StringsKt.replace(body, "-xyz1-", email, false));
                }
            }
        }

        View v = getView();
        Button backBtn = (Button) v.findViewById(R.id.backBtn);
        // A click with no attached context does nothing; otherwise it starts MainActivity through
        // its companion's createIntent, and this activity is not finished here.
        backBtn.setOnClickListener(view1 -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            Context context = getContext();
            if (context == null) {
                return;
            }
            startActivity(MainActivity.companion.createIntent(context, false));
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte $constructor_marker) {
            this();
        }

        /** The posted screen: the form name becomes the toolbar "title", the email the body's "email". */
        public final Intent createActivityIntent(Context context, String title, String email) {
            Intent intent = new Intent(context, no.calvadex.mobile.activity.ContactFormPostedActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("email", email);
            return intent;
        }
    }
}
