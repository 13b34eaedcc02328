/*
 * Adapter that fills a news row from each NewsItem's title, description, source and time, and can
 * replace its whole list in one call. getView inflates the news_item layout itself instead of the
 * resource id passed to the constructor.
 */
package com.google.android.apps.finance.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.apps.finance.R;
import com.google.android.apps.finance.data.NewsItem;

import java.util.List;

/**
 * An array adapter for displaying news items
 */
public class NewsItemArrayAdapter extends ArrayAdapter<NewsItem> {

  public NewsItemArrayAdapter(Context context, List<NewsItem> objects, int textViewResourceId) {
    super(context, textViewResourceId, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    NewsItem newsItem = getItem(position);

    View view = convertView;
    // A recycled row is reused as is, and all four fields below are overwritten, so no stale text
    // carries over.
    if (view == null) {
      LayoutInflater vi = LayoutInflater.from(getContext());
      view = vi.inflate(R.layout.news_item, null);
    }


    setTextViewField(view, R.id.news_item_text, newsItem.title);
    setTextViewField(view, R.id.news_item_description, newsItem.description);
    setTextViewField(view, R.id.news_item_source, newsItem.source);
    setTextViewField(view, R.id.news_item_time, newsItem.time);

    return view;
  }

  private void setTextViewField(View view, int id, String text) {
    TextView tv = (TextView) view.findViewById(id);
    tv.setText(text);
  }

  /**
   * Set the contents of the list, removing old items if any
   * @param news List of news items to update with
   */
  public void setContents(List<NewsItem> news) {
    // Clearing first keeps old items from mixing with the new list, and one notify at the end
    // redraws the list once.
    clear();
    for (NewsItem newsItem : news) {
      add(newsItem);
    }

    notifyDataSetChanged();
  }
}
