/*
 * Stores an activity, a template entry, the row's name, price, image and badge views and two
 * typefaces when constructed. On every click it passes all of them, plus the clicked view, to the
 * activity's static handleTemplateClick, so this class holds no logic of its own.
 */
package app.marketplace.template;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.mellavel.screens.main_tab.marketplace.tempelates.MarketplaceTempelatesActivity;

import app.templates.MarketplaceTemplatesFragment;

public final class TemplateClickListener implements View.OnClickListener {
    public final MarketplaceTempelatesActivity activity;
    public final MarketplaceTemplatesFragment info;
    public final TextView nameView;
    public final TextView priceView;
    public final View imageView;
    public final View badgeView;
    /**
     * Both typefaces are passed on unchanged; the static handler decides which one applies.
     */
    public final Typeface regularFont;
    public final Typeface boldFont;

    public TemplateClickListener(MarketplaceTempelatesActivity activity, MarketplaceTemplatesFragment info, TextView nameView, TextView priceView, View imageView, View badgeView, Typeface regularFont, Typeface boldFont) {
        this.activity = activity;
        this.info = info;
        this.nameView = nameView;
        this.priceView = priceView;
        this.imageView = imageView;
        this.badgeView = badgeView;
        this.regularFont = regularFont;
        this.boldFont = boldFont;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow the handler's declared order, with the clicked view last. Swapping the
        // two TextViews, the two Views or the two Typefaces would still compile but silently
        // exchange their roles.
        MarketplaceTempelatesActivity.handleTemplateClick(activity, info, nameView, priceView, imageView, badgeView, regularFont, boldFont, view);
    }
}
