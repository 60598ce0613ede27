package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class MainThreadHelper
{
  /**
   * Null is ignored; others run later on the main looper, never inline.
   */
  public static void runOnMainThread(Runnable paramRunnable)
  {
    if (paramRunnable != null)
      new Handler(Looper.getMainLooper()).post(paramRunnable);
  }

  public final void showToast(final Context paramContext, final String paramString)
  {
    runOnMainThread(new Runnable()
    {
      @Override
      public final void run()
      {
        Toast.makeText(paramContext, paramString, Toast.LENGTH_LONG).show();
      }
    });
  }
}
