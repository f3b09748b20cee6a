package calvovex;

/**
 * Told of the message that an event left once the event is processed.
 */
public interface sopc_message_listener
{
  public void got_message(sopc_event event, Object message);
}
