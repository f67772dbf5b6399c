/*
 * Supplies list rows for events that match typed text. The Filter scans the full event list in
 * mItems and publishes the matches into mFiltered, and every count, item and row lookup reads
 * mFiltered alone. Rows therefore appear only after a filter pass with non-null text, and blank
 * text publishes an empty list. getView binds each match into a recycled row, setting a shared
 * placeholder image before passing the thumbnail view and the event's image URL to the core image
 * decoder.
 */
package com.velrerio.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerio.app.liveshare.R;
import com.velrerio.core.shared.Core;
import com.velrerio.network.Schema;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class StreamListSelectAdapter extends BaseAdapter implements Filterable {
  private static final String TAG = "StreamListSelectAdapter";
  private LayoutInflater mInflater;
  /**
   * mItems is the full source list from the constructor or setData; mFiltered is what the list
   * shows, and it starts empty.
   */
  private ArrayList<Schema.Event> mItems, mFiltered = new ArrayList<Schema.Event>();

  /**
   * Static and shared by every instance; each constructor decodes it again and replaces it.
   */
  private static Bitmap PLACEHOLDER = null;

  private Filter mFilter = new Filter() {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      // A null constraint returns results with no values and a count of zero, and publishResults
      // then ignores the pass.
      if (constraint != null) {
        String userInput = constraint.toString().toLowerCase();

        if (!StringUtils.isBlank(userInput)) {
          ArrayList<Schema.Event> filtered = new ArrayList<Schema.Event>();
          // Matching is a prefix test per word: an event is kept when any typed word starts any
          // word of its name, so "jaz fes" keeps "Summer Jazz Festival". Leading or doubled spaces
          // produce an empty token, which every word starts with, so such input keeps every event.
          String[] currentInput = userInput.split(" ");

          for (int i = 0; i < mItems.size(); i++) {
            Schema.Event currentEvent = mItems.get(i);
            String[] eventWords = currentEvent.name.toLowerCase().split(" ");
            for (int j = 0; j < currentInput.length; j++) {
              for (int k = 0; k < eventWords.length; k++) {
                 if (eventWords[k].startsWith(currentInput[j])) {
                   if (!filtered.contains(currentEvent)) {
                     filtered.add(currentEvent);
                   }
                   // Leaves only the inner word loop; the contains check above stops a later typed
                   // word from adding the same event twice.
                   break;
                 }
              }
            }
          }

          results.values = filtered;
          results.count = filtered.size();
        }
      }

      return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
      if (constraint != null) {
        // Empty or missing results become a fresh empty list, so the list clears instead of
        // keeping the previous matches.
        mFiltered = results.count > 0 && results.values != null ?
            (ArrayList<Schema.Event>) results.values :
            new ArrayList<Schema.Event>();
        notifyDataSetChanged();
      }
    }
  };

  public StreamListSelectAdapter(Context context, ArrayList<Schema.Event> displayItems) {
    super();
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    PLACEHOLDER = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.placeholder);
    mItems = displayItems;
  }

  /**
   * Swaps the source list only; mFiltered and the shown rows change on the next filter pass.
   */
  public void setData(ArrayList<Schema.Event> items) {
    mItems = items;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mFiltered.size();
  }

  @Override
  public Schema.Event getItem(int position) {
    return mFiltered.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions within the current matches, so they shift whenever the filter result
    // changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // Rows are inflated once and their child views cached in a ViewHolder tag, so recycled rows
    // skip the lookups.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.event_row_mini, null);

      ViewHolder holder = new ViewHolder();

      holder.eventThumb = (ImageView) convertView.findViewById(R.id.eventthumbM);
      holder.title = (TextView) convertView.findViewById(R.id.eventnameM);
      holder.when = (TextView) convertView.findViewById(R.id.eventwhenM);
      holder.address = (TextView) convertView.findViewById(R.id.eventwhereM);
      holder.city = (TextView) convertView.findViewById(R.id.eventvenueM);

      convertView.setTag(holder);
    }

    Schema.Event event = mFiltered.get(position);
    ViewHolder holder = (ViewHolder) convertView.getTag();

    // Reset first so a recycled row does not carry the previous event's bitmap over to this event.
    holder.eventThumb.setImageBitmap(PLACEHOLDER);
    Core.getImageDecoder().decodeImage(holder.eventThumb, event.imageurl, true);

    // Evergreen events get an empty date line; others format startdatetime as abbreviated month,
    // day, year and 12-hour time with an AM/PM marker.
    String startDay = event.evergreen ?
        "" :
        DateFormat.format("MMM dd, yyyy h:mmaa", event.startdatetime).toString();

    holder.title.setText(event.name);
    holder.when.setText(startDay);

    // Visibility is set in both branches because a recycled row may have hidden this field for an
    // earlier event.
    if (StringUtils.isBlank(event.address)) {
      holder.address.setVisibility(View.GONE);
    } else {
      holder.address.setVisibility(View.VISIBLE);
      holder.address.setText(event.address);
    }

    if (StringUtils.isBlank(event.city)) {
      holder.city.setVisibility(View.GONE);
    } else {
      holder.city.setVisibility(View.VISIBLE);
      holder.city.setText(event.city);
    }

    return convertView;
  }

  @Override
  public Filter getFilter() {
    return mFilter;
  }

  private final class ViewHolder {
    ImageView eventThumb;
    TextView title, when, city, address;
  }
}
