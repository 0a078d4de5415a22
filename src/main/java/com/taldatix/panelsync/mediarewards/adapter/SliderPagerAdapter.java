/*
 * Shows a list of Slide objects as ViewPager pages, each inflated on demand with its title and
 * content. The page view itself serves as the key object, so isViewFromObject is an identity
 * check. instantiateItem adds the view to the container and destroyItem removes it again.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.model.Slide;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.List;

/**
 * Pager for the slider.
 */
public class SliderPagerAdapter extends PagerAdapter {

    private Context context;

    private List<Slide> slides;

    public SliderPagerAdapter(Context context, List<Slide> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This is true only for the exact view returned by instantiateItem.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_slider_item, container, false);
        TextView title = view.findViewById(R.id.text_view_slider_title);
        TextView content = view.findViewById(R.id.text_view_slider_content);

        // Update background colors.
        ViewUtils.setCustomDarkModeBackgroundColor(view.findViewById(R.id.details_cell), context);

        title.setText(slides.get(position).getTitle());
        content.setText(slides.get(position).getContent());
        // The pager expects the adapter to attach the page itself, so the view is added before it
        // is returned.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes the slide layout's root is a LinearLayout. Any other root type throws
        // ClassCastException here.
        container.removeView((LinearLayout) object);
    }

}
