/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what the game
 * calls. A message handed to a MessageConnection.
 */
package javax.wireless.messaging;

public interface Message
{
}
