/*
 * Feeds a ViewPager from a list of FragmentPagerItem entries, each holding a fragment plus either
 * a text title or an icon. The pager gets fragments from getItem and labels from getPageTitle.
 * Icon tabs are drawn as a one-character SpannableString carrying an ImageSpan, tinted white when
 * selected and primaryColorLight otherwise.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.taldatix.panelsync.mediarewards.R;

import java.util.ArrayList;

public class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    protected ArrayList<FragmentPagerItem> items;
    protected Context context;

    public FragmentPagerAdapter(FragmentManager fm, ArrayList<FragmentPagerItem> items, Context context) {

        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A null list or an entry without a fragment yields null instead of a fragment.
        return (items != null && items.get(position).fragment != null) ? items.get(position).fragment : null;
    }

    /**
     * An iconId of 0 means no icon, so the upper-cased title is used instead; mutate keeps the
     * colour filter from reaching other users of the same drawable.
     */
    public CharSequence getPageTitle(int position, int selectedPosition) {
        if (items.get(position).iconId != 0) {
            Drawable image = ContextCompat.getDrawable(context, items.get(position).iconId).mutate();

            if (position != selectedPosition) {
                image.setColorFilter(ContextCompat.getColor(context, R.color.primaryColorLight), PorterDuff.Mode.MULTIPLY);
            } else {
                image.setColorFilter(ContextCompat.getColor(context, android.R.color.white), PorterDuff.Mode.MULTIPLY);
            }

            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            // The single space is the character the ImageSpan draws over, and the bounds set above
            // give the span the icon's intrinsic size.
            SpannableString sb = new SpannableString(" ");
            ImageSpan span = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } else {
            return items.get(position).title.toUpperCase();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With no selected position given, position 0 is treated as selected, so the first icon is
        // white and all others are tinted.
        return getPageTitle(position, 0);
    }


    public static class FragmentPagerItem {
        public Fragment fragment;
        public String title;
        public int iconId;
    }

    public interface ScrollToTopListener {
        void scrollToTop();
    }

    public ArrayList<FragmentPagerItem> getItems() {
        return items;
    }
}
