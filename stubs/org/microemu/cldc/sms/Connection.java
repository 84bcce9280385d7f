/*
 * Stand-in for the phone's SMS service, which bills the sender: not a messaging implementation.
 * MicroEmulator has no "sms" protocol and opens an "sms://" address through this class. It answers
 * unpaid: every send fails with an IOException unless a test's own call sets accept, and then it
 * keeps the last message sent and its address.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
  public static boolean accept = false;
  public static String lastAddress;
  public static String lastMessage;
  private String address;

  public javax.microedition.io.Connection open(String name)
  {
    Connection connection = new Connection();
    connection.address = name;
    return connection;
  }

  public Message newMessage(String type)
  {
    return new Text();
  }

  public void send(Message message) throws IOException
  {
    if (!accept)
    {
      throw new IOException("message not paid");
    }
    lastAddress = this.address;
    lastMessage = ((Text)message).text;
  }

  public void close()
  {
  }

  private static class Text implements TextMessage
  {
    private String text;

    public void setPayloadText(String text)
    {
      this.text = text;
    }
  }
}
