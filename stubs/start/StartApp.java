// The start command (stubs/start), not part of the app: it plays the host device under
// Robolectric. It starts the stand-in server, gives the device one Google account, launches the
// activity that AndroidManifest.xml names for MAIN/LAUNCHER, does the device's part for a few
// seconds, then prints the texts on the screen (dialogs included) and saves a screenshot.
// It taps nothing and accepts nothing. Run: see README.md.
package com.google.android.apps.finance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

  @Test
  public void start() throws Exception {
    addDeviceAccount(System.getProperty("start.account", ACCOUNT));
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launcher, 0);
    String name = found.get(0).activityInfo.name;
    launcher.setClassName(RuntimeEnvironment.getApplication(), name);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    Device.run(Long.getLong("start.millis", 5000));

    System.out.println("== " + name + ": " + activity.getTitle());
    View screen = activity.getWindow().getDecorView();
    print(screen, "  ");
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(shot);
    screen.draw(canvas);
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing()) {
        View window = dialog.getWindow().getDecorView();
        System.out.println("== dialog");
        print(window, "  ");
        canvas.save();
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
            (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        canvas.restore();
      }
    }
    String file = System.getProperty("start.screenshot", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== screenshot: " + file);
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(indent + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent);
      }
    }
  }
}
