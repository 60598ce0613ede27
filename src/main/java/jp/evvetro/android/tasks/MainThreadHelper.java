/*
 * Runs work on the main thread: runOnMainThread posts a non-null Runnable to a Handler on the main
 * looper and ignores null, and showToast uses it to show a long Toast from any thread.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class MainThreadHelper
{
  public static void runOnMainThread(Runnable runnable)
  {
    if (runnable != null)
      new Handler(Looper.getMainLooper()).post(runnable);
  }

  public final void showToast(final Context context, final String text)
  {
    runOnMainThread(new Runnable()
    {
      @Override
      public final void run()
      {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
      }
    });
  }
}
