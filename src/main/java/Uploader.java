import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message to the target number on its own thread. A sent message sets
 * GameView.purchaseResult to "yes"; a failed one sets status to "no", which the paying screens
 * turn into the "send failed" alert.
 */
public class Uploader extends Thread
{
  public static String status = "yes";
  private String target;
  private String message;

  public Uploader(String target, String message)
  {
    this.target = target;
    this.message = message;
  }

  public void run()
  {
    try
    {
      MessageConnection connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.target).toString());
      TextMessage text = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
      text.setPayloadText(this.message);
      connection.send(text);
      connection.close();
      GameView.purchaseResult = "yes";
    }
    catch (Exception e)
    {
      status = "no";
    }
  }
}
