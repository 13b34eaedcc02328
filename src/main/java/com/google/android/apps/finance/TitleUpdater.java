/*
 * Runs UpdateTimeFormatter.formatUpdateTime on its own thread and posts the string back through
 * the handler, so the text reaches whichever thread owns that handler's looper, where the receiver
 * reads it from the message's data Bundle under "FORMATTED_TIME_KEY". It must be started with
 * start(), because calling run() directly would do the formatting on the caller's thread.
 */
package com.google.android.apps.finance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.apps.finance.quotegrid.UpdateTimeFormatter;

/**
 * Formats the last quote update time off the main thread and hands it to the handler under
 * "FORMATTED_TIME_KEY".
 */
public class TitleUpdater extends Thread {

  private final Handler handler;
  private final long lastUpdateTime;

  public TitleUpdater(Handler handler, long lastUpdateTime) {
    this.handler = handler;
    this.lastUpdateTime = lastUpdateTime;
  }

  @Override
  public void run() {
    Message message = handler.obtainMessage();
    Bundle data = new Bundle();
    data.putString("FORMATTED_TIME_KEY", UpdateTimeFormatter.formatUpdateTime(lastUpdateTime));
    message.setData(data);
    handler.sendMessage(message);
  }
}
