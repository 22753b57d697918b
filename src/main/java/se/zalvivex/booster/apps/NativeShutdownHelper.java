/*
 * On Windows, registers a native console control handler through JNA's binding of kernel32's
 * SetConsoleCtrlHandler, so the given hook runs when the console window is closed. On every other
 * OS registerShutdownHook does nothing.
 */
package se.zalvivex.booster.apps;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class NativeShutdownHelper {
  /**
   * A static reference keeps the JNA callback object reachable; if it were garbage collected,
   * Windows would hold a handler pointer to freed native code.
   */
  private static WinConsoleCtrlEventHandler consoleHandler;

  public static void registerShutdownHook(Runnable hook) {
    if (OS.isWindows()) {
      NativeShutdownHelper.installConsoleHandler(hook);
    }
  }

  private interface WinConsoleCtrlEventHandler extends StdCallLibrary.StdCallCallback {
    final static int CTRL_CLOSE_EVENT = 2;
    public long callback(long ctrlEvent);
  }

  public static void installConsoleHandler(final Runnable hook) {
    consoleHandler = new WinConsoleCtrlEventHandler() {
      public long callback(long ctrlEvent) {
        // The close case runs the hook and falls through to return 0 like every other event; under
        // Windows console rules, 0 passes the event on to the next handler.
        switch((int)ctrlEvent) {
        case WinConsoleCtrlEventHandler.CTRL_CLOSE_EVENT:
          hook.run();
        default:
          return 0;
        }
      }
    };
    Kernel32.INSTANCE.SetConsoleCtrlHandler(consoleHandler, true);
  }

  private interface Kernel32 extends Library {
    public static Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

    public boolean SetConsoleCtrlHandler(WinConsoleCtrlEventHandler handler, boolean add);
  }

}
