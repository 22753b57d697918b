/*
 * Shows a shared modal "Please Wait" dialog with an indeterminate progress bar after a one-second
 * delay. show builds the dialog lazily and starts a background thread that makes it visible once
 * the delay passes. hide clears the shared reference, interrupts that thread and disposes the
 * dialog. A hide within the first second therefore keeps the dialog from appearing, and the next
 * show builds a fresh one.
 */
package se.zalvivex.plpp.gui.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class ServerWaitDialog
{
  /**
   * Volatile so the delay thread sees the null written by hide.
   */
  private static volatile JDialog dialog;
  private static Thread waitThread;

  public static void show(Window parent)
  {
    if (dialog == null)
    {
      dialog = createDialog(parent);
    }

    if (!dialog.isVisible())
    {
      waitThread = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException e)
          {
            return; // interrupted by hide()
          }
          // Reread after the sleep because hide may have cleared the reference meanwhile.
          JDialog current = dialog;
          if (current != null)
          {
            current.setVisible(true);
          }
        }
      });
      waitThread.start();
    }
  }

  public static void hide()
  {
    if (dialog != null)
    {
      JDialog shown = dialog;
      dialog = null;
      waitThread.interrupt();
      shown.setVisible(false);
      shown.dispose();
    }
  }

  private static JDialog createDialog(Window parent)
  {
    // Application modal, so setVisible(true) blocks the delay thread until the dialog is hidden.
    JDialog dialog = new JDialog(parent, "Contacting License Server", Dialog.ModalityType.APPLICATION_MODAL);
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    JProgressBar progress = new JProgressBar(0, 500);
    progress.setIndeterminate(true);
    panel.add(progress, BorderLayout.CENTER);
    dialog.add(panel, BorderLayout.CENTER);
    JLabel label = new JLabel("Please Wait...");
    label.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
    label.setHorizontalAlignment(SwingConstants.CENTER);
    dialog.add(label, BorderLayout.NORTH);

    // Closing from the title bar does nothing; only hide removes the dialog.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.setSize(300, 90);
    dialog.setLocationRelativeTo(parent);
    dialog.setResizable(false);

    return dialog;
  }
}
