package calvovex;

/**
 * What a sopc_event_queue hands its events to.
 */
public interface sopc_event_processor
{
  public void process_event(sopc_event event);
}
