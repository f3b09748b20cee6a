package calvovex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import jptf.jptf_2;

/**
 * Class for an event queue used to generate calvovex events.
 * Usage: create an events object. If no events processor has been passed as
 *        a parameter, then set one before queueing any events.
 */
public class sopc_event_queue extends sopc_section {
  
  // event queue data  
  private sopc_event_processor m_processor;
  /**
   * Counts nested dispatch_events calls. While it is above zero, queue_event accepts each action
   * only once, and the table of queued actions is cleared only when the count returns to zero.
   */
  private int m_dispatch_level;    // dispatch level used to limit event queue size  
  private Hashtable m_queued_actions;   // queued action event table (name => "")  
  private Vector m_message_listeners;
  
  /**
   * Constructor for a new queue object.
   */
  public sopc_event_queue(sopc_event_processor processor) {
    set_event_processor(processor);
    m_queued_actions = new Hashtable();
    m_message_listeners = new Vector();
    m_dispatch_level = 0;
  }
  
  /**
   * Sets a new event processor for this event queue.
   * @param processor is the new processor.
   */
  public void set_event_processor(sopc_event_processor processor) {
    m_processor = processor;
    // Only a processor that is a jptf_2 becomes the parent of this queue. Any other processor
    // leaves the previous parent in place.
    if (m_processor instanceof jptf_2){
      set_parent ((jptf_2) m_processor); // Set the parent of this queue.
    };
  }
  
  /**
   * Adds a new message listener to the event queue.
   * @param listener is the object to add.
   */
  public void add_message_listener(sopc_message_listener listener) {
    m_message_listeners.add(listener);
  }
  
  /**
   * Removes a message listener.
   * @param listener is the object to remove.
   */
  public void remove_message_listener(sopc_message_listener listener) {
    m_message_listeners.remove(listener);
  }
  
  /**
   * Dispatches an event's messages to listeners.
   * @param event is the event that created the messages.
   * @param message is the message to dispatch.
   */
  private void dispatch_message_listeners(sopc_event event, Object message) {
    // A null message reaches no listener.
    if (message == null) return;
    for (int i=0; i<m_message_listeners.size(); i++) {
      Object listener = m_message_listeners.get(i);
      if (listener instanceof sopc_message_listener)
        ((sopc_message_listener) listener).got_message(event, message);
    }
  }
  
  /**
   * Queue all of the actions from an input stream of events. Each event is
   * on its own line. Any '#' characters and those following are
   * treated as a comment to the end of line.
   * @param stream is the input stream to read all event names from.
   */
  public void queue_events(InputStream stream) {
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
    while (true) {
      String line = null;
      try {
        line = reader.readLine();
      } catch (IOException e) {
        // A read error is treated as end of stream, so any remaining lines are not queued.
        line = null;
      }
      if (line == null) break;
      // For example, "  build # later" becomes "build", and a line holding only a comment becomes
      // empty and is skipped.
      int cmt_pos = line.indexOf('#');  // find '#' character
      // if there is a comment character, remove the string
      if (cmt_pos>=0) {
        if (cmt_pos>0)
          line = line.substring(0,cmt_pos);
        else
          line = "";
      }
      // resolve spaces
      line = line.trim();
      if (line.length()>0)
        queue_event(line);
    }
  }
  
  /**
   * Posts an event to the event processor. The event will either be queued
   * for later processing or processed now depending on whether the
   * event is an immediate event.
   * @param event is the event to handle.
   */
  public void post_event(sopc_event event) {
    // Immediate events skip both the queue and the duplicate check. A rejected duplicate starts no
    // dispatch of its own, because the dispatch already running will pick up the earlier copy.
    if (event.is_immediate())
      dispatch_event(event);
    else if (queue_event(event))
      dispatch_events();
  }
  
  /**
   * Queues an event to the event processor. The even is not dispatched
   * immediately. Processing only occurs when the <i>dispatch</i> method is called
   * or when another <i>queue_event</i> method with parameter
   * <i>dispatch</i> is called with a true value.
   * @param event_text is the event text action and parameters to dispatch.
   */
  public void queue_event(String event_text) {
    queue_event(new sopc_event(event_text));
  }
  
  /**
   * Queues an event to the event processor. The even is not dispatched
   * immediately. Processing only occurs when the <i>dispatch</i> method is called
   * or when another <i>queue_event</i> method with parameter
   * <i>dispatch</i> is called with a true value.
   * @param event is the event to dispatch.
   * @return true if the event was queued successfully.
   */
  public boolean queue_event(sopc_event event) {
    if (event == null) return false;    // ignore null events
    // During a dispatch, a second event with the same get_action() value is dropped and false is
    // returned, so handlers that re-post an action cannot grow the queue without bound. Only the
    // action is compared, so a later duplicate's other text is lost.
    if (m_dispatch_level>0) {           // if already dispatching, queue each action only once
      synchronized(m_queued_actions) {
        if (m_queued_actions.get(event.get_action())==null) {
          m_queued_actions.put(event.get_action(), "");
        } else {
          return false;
        }
      }
    }
    // add the event to the queue of events
    synchronized(this) {
      add_child(event);
    }
    return true;
  }
  
  /**
   * Dequeues and returns the next event in the event queue.
   * @return the oldest event in the event queue.
   */
  public sopc_event dequeue_event() {
    sopc_event event = null;
    synchronized(this) {
      // Returns null when the queue is empty, which ends service_event_queue.
      event = (sopc_event)get_child(0);
      if (event != null)
        remove_child(0);
    }
    return event;
  }
  
  /**
   * Dispatches events and processes handlers for all queued events.
   */
  public void dispatch_events() {
    dispatch_events(true);
  }
  
  /**
   * Dispatches events and processes handlers for all queued events.
   * @param wait_flag is true to wait for events to be processed or
   *        false to return immediately.
   */
  public void dispatch_events(boolean wait_flag) {
    // increase the event queue dispatch level
    synchronized(this) {
      // The level is raised before servicing, so events that handlers queue during the dispatch go
      // through the duplicate check.
      m_dispatch_level++;
    };
    try {
      // process the event dispatch queue on UI thread
      if (SwingUtilities.isEventDispatchThread())
        service_event_queue();
      else {
        Runnable run_service_queue = new Runnable() {
          public void run() {
            service_event_queue();
          }
        };
        try {
          // With invokeLater this method returns and lowers the level before the queue has been
          // serviced on the UI thread.
          if (wait_flag)
            SwingUtilities.invokeAndWait(run_service_queue);
          else
            SwingUtilities.invokeLater(run_service_queue);
        } catch (java.lang.InterruptedException e) {
          System.out.println("sopc_event_queue.dispatch_events: ERROR "+e.toString());
          Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
          Throwable t = e.getCause();
          StringWriter sw = new StringWriter ();
          t.printStackTrace(new PrintWriter (sw));
          System.out.println("sopc_event_queue.dispatch_events: ERROR \n"+sw.toString());
        }
      }
    } finally {
      // decrease the event queue dispatch level
      synchronized(this) {
        m_dispatch_level--;
        // Only the outermost dispatch clears the table, so the same action can be queued again in a
        // later dispatch.
        if (m_dispatch_level == 0)
          m_queued_actions.clear();
      };
    }
    if (m_dispatch_level < 0)
      calvovex_2.debug_message("sopc_event_queue.dispatch_events: level went negative!");
  }
  
  /**
   * Internal method for servicing the queue.
   */
  private void service_event_queue() {
    sopc_event event;
    // The loop runs until the queue is empty, so events queued by handlers during this pass are
    // handled in the same pass.
    while ((event = dequeue_event()) != null)
      dispatch_event(event);
  }
  
  /**
   * Internal method to dispatch a single event.
   */
  private void dispatch_event(sopc_event event) {
    // The event is attached to the queue only while it is processed. It is marked completed before
    // listeners see its message.
    event.set_parent(this);
    m_processor.process_event(event);
    event.set_completed(true);
    // handle messages
    dispatch_message_listeners(event, event.get_message());
    // remove the event from the tree
    event.set_parent(null);
  }
}
