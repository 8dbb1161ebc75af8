/*
 * Constraint layout that shows one of three things at a time: a loading group, a message with an
 * optional action button, or a network-required group. Each show call first runs resetGroups to
 * hide everything, then turns on the part it needs. Child views are fetched through
 * findCachedViewById, which keeps each view it finds in viewCache.
 */
package no.calvadex.mobile.view.module;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.util.AlertInfo;
import no.calvadex.mobile.util.ViewUtils;

@SuppressWarnings("WeakerAccess")
public final class ProgressStatusView extends ConstraintLayout {

    /**
     * Label and click listener for the optional message button; showMessage applies them only when
     * an action is given.
     */
    public static final class MessageAction {
        
        public MessageAction(CharSequence text, View.OnClickListener onClick) {
            this.text = text;
            this.onClick = onClick;
        }
        
        final CharSequence text;
        final View.OnClickListener onClick;
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public ProgressStatusView(Context context) {
        super(context);
        ConstraintLayout.inflate(getContext(), R.layout.progress_status_view, this);
    }

    /**
     * Hides the loading, message and network groups and the button, which leaves the view blank
     * until a show call turns one of them on.
     */
    public final void resetGroups() {
        ((Group)findCachedViewById(R.id.loading_group)).setVisibility(GONE);
        ((Group)findCachedViewById(R.id.loading_group)).updatePreLayout((ConstraintLayout)this);
        ((Group)findCachedViewById(R.id.message_group)).setVisibility(GONE);
        ((Group)findCachedViewById(R.id.message_group)).updatePreLayout((ConstraintLayout)this);
        ((Button)findCachedViewById(R.id.message_btn)).setVisibility(GONE);
        ((Group)findCachedViewById(R.id.network_required_group)).setVisibility(GONE);
    }

    /**
     * Static shortcut for a message with no button.
     */
    public static void showStatus(ProgressStatusView progressStatusView, AlertInfo text) {
        progressStatusView.showMessage(text, null);
    }

    public final void showMessage(AlertInfo text, MessageAction action) {
        resetGroups();
        ((Group)findCachedViewById(R.id.message_group)).setVisibility(VISIBLE);
        ((TextView)findCachedViewById(R.id.title_txt)).setText(text.title);
        ((TextView)findCachedViewById(R.id.message_txt)).setText(text.message);
        ((TextView)findCachedViewById(R.id.message_txt)).setMovementMethod(LinkMovementMethod.getInstance());
        // This last write decides the text of message_txt: the message with each newline replaced
        // by "<br />", so "a\nb" becomes "a<br />b".
        ViewUtils.setTextOrHide(((TextView)findCachedViewById(R.id.message_txt)), kotlin.text.StringsKt.replace(text.message.toString(), "\n", "<br />", false));
        ((Button)findCachedViewById(R.id.message_btn)).setVisibility(action == null ? GONE : VISIBLE);

        // With no action the button stays hidden and keeps any listener set by an earlier call.
        if(action == null){
            return;
        }
        ((Button)findCachedViewById(R.id.message_btn)).setText(action.text);
        ((Button)findCachedViewById(R.id.message_btn)).setOnClickListener(action.onClick);
    }

    public final View findCachedViewById(int id) {
        Map<Integer, View> cache = viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            // A missing id is not cached, so it is looked up again on each call and null is
            // returned.
            if (view == null) {
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }
}
