/*
 * Shows realtime situations as RecyclerView items and lets ListAdapter with
 * RealtimeSituationDiffCallback work out which rows changed when a new list comes in through
 * setSituations. onCreateViewHolder inflates one item layout for every row. onBindViewHolder fills
 * in the row's position among all items and the validity window. It then sets the summary,
 * description and advice texts, hiding each one the situation lacks.
 */
package no.calvadex.mobile.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.threeten.bp.LocalDateTime;

import no.akt.aktbillett.R;
import no.calvadex.mobile.i.datetime.RelativeTimeKt;
import no.calvadex.mobile.model.realtime.RealtimeSituation;

/**
 * An adapter for rendering a list of realtime situations.
 */
public final class RealtimeSituationAdapter extends ListAdapter<RealtimeSituation, RecyclerView.ViewHolder> {

    public RealtimeSituationAdapter() {
        // ListAdapter compares old and new lists through this callback, so only rows it reports as
        // changed are rebound.
        super(new RealtimeSituationDiffCallback());
    }

    /** Shows the given situations in place of the current list. */
    public final void setSituations(java.util.List<RealtimeSituation> situations) {
        // submitList applies the diff asynchronously, so getItem and getItemCount reflect the new
        // list only once the diff has been applied.
        submitList(situations);
    }

    @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View realtimeSituationItem = layoutInflater.inflate(R.layout.realtime_situation_item, parent, false);
        return new BasicViewHolder(realtimeSituationItem);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder of any other type is left unbound.
        BasicViewHolder basicViewHolder = holder instanceof BasicViewHolder ? (BasicViewHolder) holder : null;
        if (basicViewHolder == null) return;
        RealtimeSituation realtimeSituation = getItem(position);
        // position is zero-based but the label counts from one: the third of five rows gets
        // current 3 and total 5.
        int current = position + 1;
        int total = getItemCount();
        if (realtimeSituation == null) return;
        View itemView = basicViewHolder.itemView;
        Context context = itemView.getContext();
        if (context == null) return;
        TextView situationTotal = itemView.findViewById(R.id.situation_number_of_total);
        situationTotal.setText(context.getString(R.string.realtime_situation_number_of_total, current, total));

        TextView durationTxt = itemView.findViewById(R.id.situation_duration_txt);

        String formattedStartTime = RelativeTimeKt.formatTime(realtimeSituation.validityStartTime, context, true);
        // A situation with no end time shows the until-further-notice string in place of a
        // formatted end time.
        LocalDateTime endTime = realtimeSituation.validityEndTime;
        String formattedEndTime = endTime != null ? RelativeTimeKt.formatTime(endTime, context, true) : null;
        if (formattedEndTime == null) {
            formattedEndTime = context.getString(R.string.realtime_situations_until_further_notice);
        }
        String formattedText =
            context.getString(R.string.realtime_situation_duration, formattedStartTime, formattedEndTime);

        durationTxt.setText(formattedText);

        String summary = realtimeSituation.getLocalizedSummary();
        TextView summaryTxt = itemView.findViewById(R.id.situation_summary_txt);
        // Holders are recycled, so the VISIBLE branch is needed to undo a GONE left by an earlier
        // binding; the same holds for description and advice.
        if (summary != null) {
            summaryTxt.setText(summary);
            summaryTxt.setVisibility(View.VISIBLE);
        } else {
            summaryTxt.setVisibility(View.GONE);
        }
        String description = realtimeSituation.getLocalizedDescription();
        TextView descriptionTxt = itemView.findViewById(R.id.situation_description_txt);
        if (description != null) {
            descriptionTxt.setText(description);
            descriptionTxt.setVisibility(View.VISIBLE);
        } else {
            descriptionTxt.setVisibility(View.GONE);
        }
        String advice = realtimeSituation.getLocalizedAdvice();
        TextView adviceTxt = itemView.findViewById(R.id.situation_advice_txt);
        // This early return ends the method, so any step added below it would be skipped for
        // situations without advice.
        if (advice == null) {
            adviceTxt.setVisibility(View.GONE);
            return;
        }
        adviceTxt.setText(advice);
        adviceTxt.setVisibility(View.VISIBLE);
    }
}
