/*
 * Shows FAQ entries as expandable question rows, each a Pair of question (first) and answer
 * (second), optionally followed by one support button row when the configuration enables feedback.
 * getItemCount and getItemViewType both read isFeedbackEnabled to add that extra position, at
 * index items.size(), after the questions, and onBindViewHolder dispatches to a bind method for
 * each view type. Each question row toggles its own answer and arrow icon on tap, and a tap on the
 * button goes to the optional FAQButtonListener.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FAQAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_QUESTION = 0;
    private static final int VIEW_TYPE_BUTTON = 1;

    /**
     * Read on every count, view-type and bind call, so the feedback flag has to stay stable while
     * the list is shown or the row count and types disagree.
     */
    private MRConfiguration configuration;
    private FAQButtonListener faqButtonListener;
    private final Context context;
    private List<Pair<String, String>> items;

    public FAQAdapter(Context context, MRConfiguration configuration, List<Pair<String, String>> items) {
        this.configuration = configuration;
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view;

        switch (viewType) {
            case VIEW_TYPE_QUESTION:
                view = layoutInflater.inflate(R.layout.item_faq_question, parent, false);
                viewHolder = new QuestionViewHolder(view);
                break;
            case VIEW_TYPE_BUTTON:
                view = layoutInflater.inflate(R.layout.item_faq_button, parent, false);
                viewHolder = new ButtonViewHolder(view);
                break;
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case VIEW_TYPE_QUESTION:
                bindViewHolder((QuestionViewHolder) holder, position);
                break;
            case VIEW_TYPE_BUTTON:
                bindViewHolder((ButtonViewHolder) holder);
                break;
        }
    }

    /**
     * Each bind resets the row to collapsed, so a recycled holder never shows the previous
     * question's expanded answer or an up arrow.
     */
    private void bindViewHolder(QuestionViewHolder holder, int position) {
        Pair<String, String> titleDescriptionPair = items.get(position);
        holder.question.setText(titleDescriptionPair.first);
        holder.answer.setText(titleDescriptionPair.second);
        holder.isSelected = true;
        holder.answer.setVisibility(View.GONE);
        holder.faq_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_24px));
        // The separator is hidden only under the last question when no button row follows; with 5
        // items and feedback off, position 4 hides it, while with feedback on the button sits
        // below and the separator stays.
        holder.separator.setVisibility(position == items.size() - 1 && !configuration.isFeedbackEnabled() ? View.GONE : View.VISIBLE);
    }

    private void bindViewHolder(ButtonViewHolder holder) {
        holder.faqButton.setText(context.getResources().getString(R.string.faq_support_button_text));
    }

    @Override
    public int getItemCount() {
        // Null items count as zero rows; otherwise feedback adds one row, so 5 questions give 6
        // rows.
        return items != null ? configuration.isFeedbackEnabled() ? items.size() + 1 : items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last question is the button, and only when feedback is
        // on; with feedback on, items must be non-null because items.size() is read.
        return configuration.isFeedbackEnabled() && position == items.size() ? VIEW_TYPE_BUTTON : VIEW_TYPE_QUESTION;
    }

    public void setButtonListener(FAQButtonListener listener) {
        faqButtonListener = listener;
    }

    public interface FAQButtonListener {
        void onFAQButtonClick(View v);
    }

    private class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button faqButton;

        ButtonViewHolder(View view) {
            super(view);

            this.faqButton = view.findViewById(R.id.faq_button);
            this.faqButton.setOnClickListener(v -> {
                if (faqButtonListener != null) {
                    faqButtonListener.onFAQButtonClick(v);
                }
            });
        }
    }

    private class QuestionViewHolder extends RecyclerView.ViewHolder {
        View separator;
        LinearLayout parentContainer;
        TextView question;
        TextView answer;
        ImageView faq_image;
        /**
         * true means the next click expands the answer. The state belongs to the holder, and each
         * bind resets it to collapsed.
         */
        boolean isSelected = true;

        /**
         * Colours are chosen once at creation from the dark-mode check, and the same
         * questionTextColor also tints the arrow icon.
         */
        QuestionViewHolder(View view) {
            super(view);

            separator = view.findViewById(R.id.separator);
            int seperatorColor = ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor;
            int questionTextColor = ViewUtils.isDarkMode(context) ? R.color.lightTextColor : R.color.primaryColor;
            int answerTextColor = ViewUtils.isDarkMode(context) ? R.color.lightTextColor : R.color.primaryTextColor;
            separator.setBackgroundColor(context.getResources().getColor(seperatorColor));

            parentContainer = view.findViewById(R.id.parent_container);
            question = view.findViewById(R.id.faq_question);
            question.setTextColor(context.getResources().getColor(questionTextColor));
            answer = view.findViewById(R.id.faq_answer);
            answer.setVisibility(View.GONE);
            answer.setTextColor(context.getResources().getColor(answerTextColor));
            faq_image = view.findViewById(R.id.faq_image);
            faq_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_24px));
            faq_image.setColorFilter(context.getResources().getColor(questionTextColor), PorterDuff.Mode.SRC_ATOP);

            // When isSelected is true, a tap shows the answer and flips the arrow up, then the
            // flag inverts so the next tap collapses the row again.
            parentContainer.setOnClickListener(v -> {
                answer.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                faq_image.setImageDrawable(context.getResources().getDrawable(isSelected ? R.drawable.ic_keyboard_arrow_up_24px : R.drawable.ic_keyboard_arrow_down_24px));
                isSelected = !isSelected;
            });
        }
    }
}
