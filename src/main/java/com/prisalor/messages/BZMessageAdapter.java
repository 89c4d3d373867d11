/*
 * Renders a list of message cards, binding each entity to a view holder that is created once per
 * inflated row and reused when the list recycles rows. After binding, a hidden copy of the heading
 * and description text is laid out, and its line counts decide how many lines the visible text may
 * show when collapsed and whether the expand arrow appears. Clicks on the arrow and the open
 * button reach one shared handler through the holder stored in each view's tag. Expanding or
 * opening one message clears those flags on every other entity, and notifyDataSetChanged redraws
 * the rows from that shared state.
 */
package com.prisalor.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;
import com.prisalor.widgets.BZExpandableTextView;
import com.prisalor.widgets.SmartWebView;

import java.util.List;

public class BZMessageAdapter extends AbstractAdapter<BZMessageEntity> implements View.OnLayoutChangeListener, View.OnClickListener {

	private Context context;
	/**
	 * Line budget that the collapsed heading and description share, heading lines counted first.
	 */
	private static final int INITIAL_TEXT_MAX_LINES = 4;

	public BZMessageAdapter(Context context, List<BZMessageEntity> items, int layoutItemResourceId, UiSettings settings) {
		super(context, items, layoutItemResourceId, settings);
		this.context = context;
	}

	
	/**
	 * ListView needs every value from getItemViewType to fall in 0 to 3, so each entity's getType
	 * must stay in that range.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	
	@Override
	public int getItemViewType(int position) {
		BZMessageEntity item = getItem(position);
		return item.getType();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BZMessageEntity item = getItem(position);
		BZMessageHolder holder;

		// A fresh row gets its holder in the tag; a recycled row swaps the holder's entity,
		// because the click handlers read the item from holder.entity rather than from the
		// position.
		if (convertView == null) {
            convertView = inflater.inflate(layoutItemResourceId, null);
            holder = new BZMessageHolder(convertView, item);
            convertView.setTag(holder);
		} else {
			holder = (BZMessageHolder) convertView.getTag();
            holder.setMessageEntity(item);
		}

        holder.ivIcon.setImageResource(item.getImageId());
        holder.ivIconBadge.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
        // Multiplying by 1000L turns seconds into milliseconds in long arithmetic; 1,700,000,000 s
        // becomes 1.7e12 ms, which is past the int range.
        holder.tvTime.setText(DateUtils.getStandardTimeFormat(item.getTimeStamp() * 1000L));
        holder.tvDate.setText(DateUtils.getDateString(item.getTimeStamp() * 1000L, "dd MMM yyyy"));

        if (TextUtils.isEmpty(item.getHeading())) {
            // INVISIBLE keeps the space, and because the heading is then not VISIBLE,
            // updateTextViewHeight counts it as one line rather than reading the adjuster.
            holder.tvHeading.setVisibility(View.INVISIBLE);
        } else {
            holder.tvHeading.setVisibility(View.VISIBLE);
            holder.tvHeading.setText(item.getHeading());
            // The hidden adjuster gets the same text so its real line count can be read once it is
            // laid out; the holder tag lets onLayoutChange find which row it belongs to.
            holder.tvHeadingHeightAdjuster.setText(item.getHeading());
            holder.tvHeadingHeightAdjuster.setTag(holder);
            holder.tvHeadingHeightAdjuster.addOnLayoutChangeListener(this);
        }

        if (TextUtils.isEmpty(item.getTitle())) {
            holder.tvDescription.setVisibility(View.INVISIBLE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(item.getTitle());
            holder.tvDescriptionHeightAdjuster.setText(item.getTitle());
            holder.tvDescriptionHeightAdjuster.setTag(holder);
            holder.tvDescriptionHeightAdjuster.addOnLayoutChangeListener(this);
        }

        // The state is set on every bind because a recycled row may still be expanded or collapsed
        // for its previous item.
        if (item.detailsVisible()) {
            holder.tvDescription.expand();
            holder.tvHeading.expand();
        } else {
            holder.tvDescription.collapse();
            holder.tvHeading.collapse();
        }

        // The holder tag lets the one onClick handler know which message the arrow belongs to.
        holder.ivArrow.setTag(holder);
        holder.ivArrow.setOnClickListener(this);
        if (item.detailsVisible()) {
            holder.ivArrow.setImageResource(R.drawable.arrow_up);
        } else {
            holder.ivArrow.setImageResource(R.drawable.arrow_down);
        }

        holder.btOpen.setBackgroundResource(R.drawable.button_rounded_corner);
        // Only web, tab and offer messages have an action, so only they show the separator and the
        // open button.
        switch (item.getTypeEnum()) {
			case BZMessageWeb:
			case BZMessageTab:
			case BZMessageOffer:
				holder.ivSeparateLine.setVisibility(View.VISIBLE);
				holder.btOpen.setVisibility(View.VISIBLE);
				holder.btOpen.setTag(holder);
				holder.btOpen.setOnClickListener(this);
				break;
			default:
				holder.ivSeparateLine.setVisibility(View.GONE);
				holder.btOpen.setVisibility(View.GONE);
				break;
		}
		
		// Runs after the switch so the offer state sets the button label.
		updateOffer(item, holder);

        holder.vgContentRoot.setCardBackgroundColor(item.getItemColor());
        holder.vgContentRoot.setCardElevation(0);
		BZTextViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.vgContentRoot);
        BZImageViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.ivIcon);
        BZImageViewStyle.getInstance(getContext()).apply(settings.getButtonBgColor(), holder.ivArrow);
        BZButtonStyle.getInstance(getContext()).apply(settings, holder.btOpen);
		holder.btOpen.setLayoutParams(ViewUtils.getButtonLayoutParams(context));
		return convertView;
	}

	
	/**
	 * Shows the inline web view only for an offer whose isOpen flag is set; every other case hides
	 * it and labels the button open.
	 */
	private void updateOffer(BZMessageEntity item, BZMessageHolder holder) {
		if (item.getTypeEnum() == BZMessageType.BZMessageOffer) {
			if (item.isOpen()) {
				// The page is reloaded only when the web view holds a different URL, so redrawing
				// an open offer does not restart its load. Loading empty HTML first blanks the
				// view, so a recycled row does not keep showing the last offer while the new URL
				// loads.
				if (!TextUtils.equals(holder.wvOffer.getUrl(), item.getUrl())) {
                    holder.wvOffer.loadData("", "text/html; charset=utf-8", "utf-8");
                    holder.wvOffer.loadUrl(item.getUrl());
				}
				
				holder.wvOffer.setVisibility(View.VISIBLE);
				holder.btOpen.setText(R.string.close);
			} else {
				holder.wvOffer.setVisibility(View.GONE);
				holder.btOpen.setText(R.string.open);
			}
		} else {
			holder.wvOffer.setVisibility(View.GONE);
			holder.btOpen.setText(R.string.open);
		}
	}

	
	@Override
	public void onClick(View v) {
	    BZMessageHolder holder = (BZMessageHolder) v.getTag();
        BZMessageEntity item = holder.entity;
		// The arrow works as an accordion: every other entity is collapsed and closed, then this
		// one toggles.
		if (v.getId() == R.id.ivArrow) {
			for (int i=0; i<getCount(); i++) {
				BZMessageEntity alterItem = getItem(i);
				if (alterItem != item) {
					alterItem.setDetailsVisible(false);
					alterItem.setIsOpen(false);
				}
			}
			
			item.setDetailsVisible(!item.detailsVisible());
			if (item.detailsVisible()) {
				// The views are changed at once here, and notifyDataSetChanged then redraws every
				// row from the updated flags.
				holder.tvDescription.expand();
				holder.tvHeading.expand();
			} else {
				holder.tvDescription.collapse();
                holder.tvHeading.collapse();
			}
			
			notifyDataSetChanged();
		} else if (v.getId() == R.id.btOpen) {
			openClicked(item, holder);
		}
	}

	
	private void openClicked(BZMessageEntity item, BZMessageHolder holder) {
		switch (item.getTypeEnum()) {
			case BZMessageWeb:
					Intent intent = new Intent(getContext(), ActivitySelector.getActivityClass("WEB_VIEW_SINGLE_FRAGMENT"));
					String url = item.getUrl();
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
					intent.putExtra("URL", url);
					intent.putExtra("TAB_FRAGMENT", "WEB_VIEW_SINGLE_FRAGMENT");
					getContext().startActivity(intent);
				break;
			case BZMessageTab:
				// A tab message does nothing unless its tab id is non-empty and TabsManager
				// reports that tab as active.
				if (StringUtils.isNotEmpty(item.getTabId()) && TabsManager.getInstance().isActiveTab(item.getTabId())) {
					ApiUtils.openTab(getContext(), item.getTabId(), item.getCategoryId(), item.getDetailId(), null);
				}
				break;
			case BZMessageOffer:
				// Other entities are closed as with the arrow, but this item's detailsVisible flag
				// is left as it is; the redraw then runs updateOffer, which shows or hides the web
				// view.
				for (int i=0; i<getCount(); i++) {
					BZMessageEntity alterItem = getItem(i);
					if (alterItem != item) {
						alterItem.setDetailsVisible(false);
						alterItem.setIsOpen(false);
					}
				}
				
				item.setIsOpen(!item.isOpen());
				notifyDataSetChanged();
				break;
			default:
				break;
		}
	}


	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// The listener removes itself after the first layout change, so the adjuster is measured
		// once for each bind that added it.
		updateTextViewHeight((BZMessageHolder) v.getTag());
		v.removeOnLayoutChangeListener(this);
	}

	
	/**
	 * Splits the four-line budget between heading and description. It returns without changing
	 * anything if a visible field's adjuster has zero width or height. Heading 2 lines and
	 * description 3 give 5, which is over 4, so the heading gets 1, the description gets 3, and
	 * the arrow shows. Heading 1 and description 2 give 3, so the heading gets 1, the description
	 * gets max(4 − 1, 0) = 3, and the arrow is hidden.
	 */
	private void updateTextViewHeight(BZMessageHolder holder) {
		int headingTextHeight = 1;
		int descriptionTextHeight = 0;

		if (holder.tvHeading.getVisibility() == View.VISIBLE) {
			if (holder.tvHeadingHeightAdjuster.getWidth() == 0 || holder.tvHeadingHeightAdjuster.getHeight() == 0) {
				return;
			}
			// Clamped to at least 1 so an adjuster reporting zero lines still takes a heading
			// line.
			headingTextHeight = Math.max(holder.tvHeadingHeightAdjuster.getLineCount(), 1);
		}
		
		if (holder.tvDescription.getVisibility() == View.VISIBLE) {
			if (holder.tvDescriptionHeightAdjuster.getWidth() == 0 || holder.tvDescriptionHeightAdjuster.getHeight() == 0) {
				return;
			}
			descriptionTextHeight = holder.tvDescriptionHeightAdjuster.getLineCount();
		}
		
		if (headingTextHeight + descriptionTextHeight > INITIAL_TEXT_MAX_LINES) {
			holder.tvHeading.setRealMaxLines(1);
			holder.tvDescription.setRealMaxLines(INITIAL_TEXT_MAX_LINES - 1);
            holder.ivArrow.setVisibility(View.VISIBLE);
		} else {
			holder.tvHeading.setRealMaxLines(headingTextHeight);
			// The max with 0 keeps the description limit from going negative.
			holder.tvDescription.setRealMaxLines(Math.max(INITIAL_TEXT_MAX_LINES - headingTextHeight, 0));
            holder.ivArrow.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Holds the views found in one inflated row, plus the entity that row currently shows.
	 */
	private class BZMessageHolder {

        private CardView vgContentRoot;
        private ViewGroup vgContent;

        private ImageView ivIcon;
        private ImageView ivIconBadge;
        private TextView tvTime;
        private TextView tvDate;

        private BZExpandableTextView tvHeading;
        private TextView tvHeadingHeightAdjuster;

        private BZExpandableTextView tvDescription;
        private TextView tvDescriptionHeightAdjuster;

        private ImageView ivArrow;

		private SmartWebView wvOffer;
        private ImageView ivSeparateLine;
		private Button btOpen;

        /**
         * Updated on every rebind; onClick reads the item from this field.
         */
        private BZMessageEntity entity;

        public BZMessageHolder(View convertView, BZMessageEntity entity) {
            vgContentRoot = convertView.findViewById(R.id.vgContentRoot);
            vgContent = convertView.findViewById(R.id.vgContent);
            ivIcon = convertView.findViewById(R.id.ivIcon);
            ivIconBadge = convertView.findViewById(R.id.ivIconBadge);
            tvTime = convertView.findViewById(R.id.tvTime);
            tvDate = convertView.findViewById(R.id.tvDate);
            tvHeading = convertView.findViewById(R.id.tvHeading);
            tvHeadingHeightAdjuster = convertView.findViewById(R.id.tvHeadingHeightAdjuster);
            tvDescription = convertView.findViewById(R.id.tvDescription);
            tvDescriptionHeightAdjuster = convertView.findViewById(R.id.tvDescriptionHeightAdjuster);
            ivArrow = convertView.findViewById(R.id.ivArrow);
            wvOffer = convertView.findViewById(R.id.wvOffer);
            ViewUtils.plugWebViewWithoutZooming(wvOffer);
            wvOffer.setEnableTouching(true);
            wvOffer.setBackgroundColor(Color.TRANSPARENT);
            wvOffer.setEnableProgress(false);

            // The web view height is (shorter screen side − 40dp) × 1.4, so it is the same in both
            // orientations. If 40dp is 100 px and the shorter side is 1080 px, the height is 980 ×
            // 1.4 = 1372 px.
            int padding = ViewUtils.dpToPx(AppCore.getInstance().getAppContext(), 40);
            int deviceSize = Math.min(AppCore.getInstance().getDeviceWidth(), AppCore.getInstance().getDeviceHeight());
            float WIDTH_TO_HEIGHT_KOEFF = 1.4F;
            wvOffer.getLayoutParams().height = (int) ((deviceSize - padding) * WIDTH_TO_HEIGHT_KOEFF);

            ivSeparateLine = convertView.findViewById(R.id.ivSeparateLine);
            btOpen = convertView.findViewById(R.id.btOpen);

            this.entity = entity;
        }

        /**
         * Called when a recycled row is rebound, so later clicks act on the new item.
         */
        public void setMessageEntity(BZMessageEntity entity) {
            this.entity = entity;
        }
	}
}
