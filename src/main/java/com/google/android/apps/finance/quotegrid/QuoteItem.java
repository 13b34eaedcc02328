package com.google.android.apps.finance.quotegrid;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.apps.finance.R;

/**
 * DEPRECATED! The metadata describing a QuoteItem. Quote items are described
 * by: 1) The last quote and change values 2) Exchange + ticker
 * symbol 3) The name of the company or traded commodity
 * 
 */
@Deprecated
public class QuoteItem implements Parcelable {

  public static final Parcelable.Creator<QuoteItem> CREATOR = new Parcelable.Creator<QuoteItem>() {
    @Override
    public QuoteItem createFromParcel(Parcel parcel) {
      // Reads the fields back in the order writeToParcel wrote them; the static helper returns
      // Object, so it is cast here.
      return (QuoteItem) QuoteItem.createFromParcel(parcel);
    }

    @Override
    public QuoteItem[] newArray(int size) {
      return new QuoteItem[size];
    }
  };

  private String id;

  private String ticker;

  private String exchange;

  private String name;

  private String lastQuote;

  private String lastChange;

  private String lastPercChange;

  private long lastUpdateTime = 0;

  private int resourceId;

  public boolean isHeader() {
    return false;
  }

  private boolean isIndex;

  /**
   * Bare minimum quote item
   * @param id
   */
  public QuoteItem(String id) {
    // Goes through the four-string constructor, so a bare item also gets the ticker_name_list_item
    // layout.
    this(id, "", "", "");
  }

  /**
   * Initialize a full quote item
   * @param id
   * @param ticker
   * @param name
   * @param exchange
   */
  public QuoteItem(String id, String ticker, String name, String exchange) {
    this(id, ticker, name, exchange, "", "", "", 0, false);
    // Must follow the delegated call, which has already set the portfolio layout because isIndex
    // is false; this overrides it.
    this.resourceId = R.layout.ticker_name_list_item;
  }

  public QuoteItem(String id, String ticker, String name, boolean isIndex) {
    this(id, ticker, name, "", "", "", "", 0, isIndex);
  }

  public QuoteItem(String id, String ticker, String name, String exchange, String lastQuote,
      String lastChange, String lastPercChange, long lastUpdateTime, boolean isIndex) {
    // Null arguments are stored as "", so getters return non-null right after construction; the
    // setters store values as given, null included.
    this.id = validateString(id);
    this.ticker = validateString(ticker);
    this.name = validateString(name);
    this.exchange = validateString(exchange);
    this.lastQuote = validateString(lastQuote);
    this.lastChange = validateString(lastChange);
    this.lastPercChange = validateString(lastPercChange);
    this.lastUpdateTime = lastUpdateTime;
    this.isIndex = isIndex;

    if (isIndex) {
      this.resourceId = R.layout.marketsummary_index_item;
    } else {
      this.resourceId = R.layout.portfolio_list_item;
    }
  }

  private String validateString(String item) {
    String validatedString = "";
    if (item != null) {
      validatedString = item;
    }
    return validatedString;
  }

  public String getTicker() {
    return ticker;
  }

  public String getName() {
    return name;
  }

  public String getExchange() {
    return exchange;
  }

  public String getLastQuote() {
    return lastQuote;
  }

  public String getLastChange() {
    return lastChange;
  }

  public String getLastPercChange() {
    return lastPercChange;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  /**
   * Get the list item's layout resource
   * @return list item's layout resource id
   */
  public int getResourceId() {
    return resourceId;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the quoteItem's ID as a Long. Can throw NumberFormat exception if
   * id is not a valid long value.
   * @return Long value of ID.
   */
  public Long getIdAsLong() {
    return Long.parseLong(getId());
  }

  /**
   * Returns true if it is a valid Id
   * @return
   */
  public boolean isIdValid() {
    // The id is parsed only after the empty check, so a non-numeric id throws
    // NumberFormatException instead of returning false.
    return id != null && id.length() > 0 && getIdAsLong() >= 0;
  }

  public boolean isTickerValid() {
    return ticker != null && ticker.length() > 0;
  }

  public boolean isExchangeValid() {
    return exchange != null && exchange.length() > 0;
  }

  public boolean isNameValid() {
    return name != null && name.length() > 0;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setTicker(String ticker) {
    this.ticker = ticker;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLastQuote(String lastQuote) {
    this.lastQuote = lastQuote;
  }

  public void setLastChange(String lastChange) {
    this.lastChange = lastChange;
  }

  public void setLastPercChange(String lastPercChange) {
    this.lastPercChange = lastPercChange;
  }

  public void setLastUpdateTime(long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public void setExchange(String exchange) {
    this.exchange = exchange;
  }

  /**
   * resourceId keeps the layout chosen at construction.
   */
  public void setIsIndex(boolean isIndex) {
    this.isIndex = isIndex;
  }

  public boolean isIndex() {
    return isIndex;
  }

  /**
   * Returns true if its a valid QuoteItem (Currently, just checks id is set)
   * @return boolean
   */
  public boolean isValid() {
    // Unlike isIdValid, this never parses the id, so any non-empty id passes.
    return id != null && id.length() > 0;
  }

  @Override
  public String toString() {
    return getId() + ", " + getExchange() + ":" + getTicker() + "," + getName() + ", l:"
        + getLastQuote();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Order and count must match createFromParcel: seven strings, then isIndex as an int, then the
    // update time, then the layout.
    String[] parcelable = {
        "" + getId(), getTicker(), getName(), getExchange(), getLastQuote(), getLastChange(),
        getLastPercChange()
    };
    dest.writeStringArray(parcelable);
    dest.writeInt(this.isIndex ? 1 : 0);
    dest.writeLong(getLastUpdateTime());
    dest.writeInt(resourceId);
  }

  public static Object createFromParcel(Parcel p) {
    // The length must equal the seven strings written by writeToParcel.
    String[] parcelable = new String[7];
    p.readStringArray(parcelable);
    boolean isIndex = p.readInt() == 1;
    long lastUpdateTime = p.readLong();

    // The full constructor turns null strings into ""; the layout written is then restored.
    QuoteItem item = new QuoteItem(parcelable[0], parcelable[1], parcelable[2], parcelable[3],
        parcelable[4], parcelable[5], parcelable[6], lastUpdateTime, isIndex);
    item.resourceId = p.readInt();
    return item;
  }

  public String getTickerAndExchange() {
    // For exchange "X" and ticker "ABC" this gives "X:ABC"; with an empty exchange it gives "ABC".
    return (isExchangeValid() ? (exchange + ":") : "") + ticker;
  }
}
