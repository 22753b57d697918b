/*
 * Button that tests whether a license server answers at the address typed in a text field. A click
 * disables the button, shows the wait dialog and starts a license client for that address. The
 * hello, error, connection-failed and protocol-error callbacks report through showResult, which
 * hides the wait dialog, stops the client, re-enables the button and shows a message. The button
 * stays disabled while the field is empty, enforced both by the setEnabled override and by a
 * document listener bound in the constructor.
 */
package se.zalvivex.plpp.gui.swing.licensedialog;

import com.google.common.collect.Maps;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.zalvivex.lsa.lscc.LicenseClient;
import se.zalvivex.lsa.lscc.LicenseClientFactoryImpl;
import se.zalvivex.lsa.lscc.RequestParams;
import se.zalvivex.plpp.gui.swing.ServerWaitDialog;

public class TestConnectionButton extends JButton implements LicenseClient.Listener
{
  private final JTextField _connectionField;
  private final Window _parent;
  /**
   * Replaced on each click; showResult stops whichever client is current.
   */
  private LicenseClient _licenseclient;

  public TestConnectionButton(final JTextField connectionField, final Window parent)
  {
    super("Test Connection");
    _connectionField = connectionField;
    _parent = parent;

    this.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setEnabled(false);
        ServerWaitDialog.show(parent);
        try
        {
          // Any exception from creating, starting or refreshing the client ends the attempt
          // through showResult as a failed connection.
          _licenseclient = new LicenseClientFactoryImpl().create(connectionField.getText());
          _licenseclient.addListener(TestConnectionButton.this);
          _licenseclient.start();
          _licenseclient.refreshLeases();
        }
        catch (URISyntaxException ex)
        {
          showResult("Failed to connect", ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
        catch (IllegalStateException ex)
        {
          showResult("Failed to connect", ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex)
        {
          showResult("Failed to connect", ex.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    bindEnableState(connectionField, this);
  }

  /**
   * The lease and connection-state callbacks are left empty; a test outcome comes only from
   * onError, onConnectionFailed, onProtocolError or onHelloResponse.
   */
  @Override
  public void onLeaseGranted(RequestParams requestParams, String serverInfo)
  {

  }

  @Override
  public void onLeaseModified(RequestParams requestParams, String feature, String message)
  {

  }

  @Override
  public void onLeaseDenied(String message)
  {

  }

  @Override
  public void onLeaseLost(String messageId, String message)
  {

  }

  @Override
  public void onLeaseModificationDenied(String messageId, String message)
  {

  }

  @Override
  public void onError(String host)
  {
    showResult("Failed to connect", "Could not find a license server at the address", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void onConnected()
  {

  }

  @Override
  public void onConnectionFailed()
  {
    showResult("Failed to connect", "License server at this address stopped answering", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void onDisconnected()
  {

  }

  @Override
  public void onProtocolError(int errorCode, String errorMessage)
  {
    showResult("Failed to connect", "Error: " + errorMessage, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Any hello reply counts as a successful connection.
   */
  @Override
  public void onHelloResponse(String message)
  {
    showResult("Success", "Connected successfully to server", JOptionPane.INFORMATION_MESSAGE);
  }

  private void showResult(String result, String message, int type)
  {
    // The wait dialog is hidden and the client stopped before the message dialog opens, since that
    // dialog blocks until dismissed.
    ServerWaitDialog.hide();
    releaseClient();
    setEnabled(true);
    JOptionPane.showMessageDialog(_parent, message, result, type);
  }

  @Override
  public void setEnabled(boolean b)
  {
    // Enabling is refused while the field is empty; disabling always goes through.
    if (b && _connectionField.getText().isEmpty()) return;
    super.setEnabled(b);
  }

  public static void bindEnableState(JTextField source, JComponent... targets)
  {
    source.getDocument().addDocumentListener(new EnableStateListener(targets));
  }

  private void releaseClient()
  {
    try
    {
      // Stopping is skipped when no client was created, and an IllegalStateException from stop is
      // swallowed, so cleanup never interrupts the result path.
      if (_licenseclient != null)
      {
        _licenseclient.stop();
      }
    }
    catch (IllegalStateException ex)
    {
      // accept
    }
  }

  /**
   * Disables the targets when the field becomes empty and restores them when it is filled again. Each
   * flag records whether a target was already disabled when the field emptied; such targets stay
   * disabled. The linked map keeps target order.
   */
  private static class EnableStateListener implements DocumentListener
  {
    /**
     * Every target starts as false, so each one is re-enabled on the first fill.
     */
    private final Map<JComponent, Boolean> states = Maps.newLinkedHashMap();

    public EnableStateListener(JComponent... targets)
    {
      for (JComponent target : targets)
      {
        states.put(target, false);
      }
    }

    @Override
    public void insertUpdate(DocumentEvent arg0)
    {
      // Acts only when the inserted text is the whole document, meaning the field just went from
      // empty to filled; e.g. typing "a" into an empty field gives lengths 1 and 1.
      if (arg0.getDocument().getLength() != arg0.getLength()) return;
      for (Map.Entry<JComponent, Boolean> e : states.entrySet())
      {
        if (!e.getValue())
        {
          e.getKey().setEnabled(true);
        }
      }
    }

    @Override
    public void removeUpdate(DocumentEvent arg0)
    {
      // Acts only when the removal leaves the field empty.
      if (arg0.getDocument().getLength() == 0)
      {
        for (Map.Entry<JComponent, Boolean> e : states.entrySet())
        {
          JComponent target = e.getKey();
          if (target.isEnabled())
          {
            target.setEnabled(false);
            e.setValue(false);
          }
          else
          {
            e.setValue(true);
          }
        }
      }
    }

    /**
     * Attribute changes do not affect emptiness, so nothing is done.
     */
    @Override
    public void changedUpdate(DocumentEvent arg0)
    {
    }
  }
}
