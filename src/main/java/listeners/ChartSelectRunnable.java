/*
 * Tells the chart page in the activity's WebView which data source was chosen. It logs the
 * selection, then calls ChartHeader.selectSource in the page through a javascript: URL with six
 * quoted arguments built from the captured fields.
 */
package listeners;

import android.webkit.WebView;

import com.lorrotor.homgar.ui.activity.ChartWebActivity;

import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ChartSelectRunnable implements Runnable {
   public final ChartWebActivity activity;
   public final String mid;
   public final int addr;
   public final int port;
   public final String type;
   public final String name;
   public final String typeName;

   public ChartSelectRunnable(ChartWebActivity act, String mid, int addr, int port, String type, String name, String typeName) {
      this.activity = act;
      this.mid = mid;
      this.addr = addr;
      this.port = port;
      this.type = type;
      this.name = name;
      this.typeName = typeName;
   }

   @Override
   public final void run() {
      ChartWebActivity act = this.activity;
      String mid = this.mid;
      int addr = this.addr;
      int port = this.port;
      String type = this.type;
      String name = this.name;
      String typeName = this.typeName;
      // Each string field must be non-null; a null one throws here before anything is logged.
      Intrinsics.checkNotNullParameter(act, "this$0");
      Intrinsics.checkNotNullParameter(mid, "$MID");
      Intrinsics.checkNotNullParameter(type, "$type");
      Intrinsics.checkNotNullParameter(name, "$name");
      Intrinsics.checkNotNullParameter(typeName, "$typeName");
      Logger logger = Logger.instance;
      String tag = act.tag;
      // For example, mid AB, addr 3 and port 1 give a message starting
      // select:(MID:'AB',addr:'3',port:'1'.
      String message = "select:(MID:'" + mid + "',addr:'" + addr + "',port:'" + port + "',type:'" + type + "',name:'" + name + "',typeName:'" + typeName + "')";
      logger.getClass();
      // The selection is logged at error level under the activity's tag.
      Logger.logError(tag, message);
      // Given a name of a\b'c, the escaping turns it into a\\b\'c, so the page reads back the
      // original text.
      WebView webView = act.webView;
      if (webView != null) {
         // Backslashes and quotes are escaped so the values stay inside the JavaScript string literals
         webView.loadUrl("javascript:ChartHeader.selectSource('" + mid + "','" + addr + "','" + port + "','" + type + "','" + StringsKt.replace(name.replace("\\", "\\\\"), "'", "\\'", false) + "','" + StringsKt.replace(typeName.replace("\\", "\\\\"), "'", "\\'", false) + "')");
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("webView");
         throw null;
      }
   }
}
