package calvovex;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for a a tree of messages (errors, warning, info text).
 * The tree is organized from owner (Object), key (Object),
 * and value (Object).
 */
public class sopc_message_tree {

  // data members
  private Hashtable owners = new Hashtable();   // table of message owners
  /**
   * Source of generated keys. They are Integers, so they can collide with caller keys that are
   * Integers of the same value.
   */
  private int counter = 0;
  /**
   * Sets or removes a message in the tree.
   * @param owner is the owner, or null to use the tree itself.
   * @param key is the message key, or null to generate one (or, when removing, to remove all for the owner).
   * @param message is the message to set, or null to remove.
   */
  public void set_message(Object owner, Object key, Object message) {
    if (owners == null)
      owners = new Hashtable();
    // use tree as owner if owner not specified
    if (owner == null) owner = this;
    Hashtable owner_errors = (Hashtable) owners.get(owner);
    if (message != null) {        // setting non-null error message?
      if (owner_errors == null) 
        owners.put(owner, owner_errors = new Hashtable());
      // The generated key is not returned, so such a message can be removed only by clearing its
      // whole owner.
      if (key == null) key = new Integer(counter++);
      owner_errors.put(key, message);
    } else if (owner_errors != null) { // removing an error message or all messages for this level
      if (key != null) {          // remove the message for the specified key for the owner
        // Removing the last key leaves an empty table for the owner, which contributes nothing to
        // get_messages.
        owner_errors.remove(key);
      } else {                   // no key, clear all at this level for the owner
        // A null key with a null message drops every message of the owner.
        owners.remove(owner);                 
      }
    }
  }
  
  /**
   * Gets the specified message or returns null if not found.
   * @param owner is the owner of the message.
   * @param key is the message key.
   * @return the message at that specified location in the tree, null if none.
   */
  public Object get_message(Object owner, Object key) {
    // NOTE: cannot use null owner or key here, use enumeration call to process.
    Hashtable owner_errors = (Hashtable) owners.get(owner);
    if ((owner_errors != null) && (key != null)) {
      return owner_errors.get(key);
    } else {
      return null;
    }
  }
  
  /**
   * Gets a collection of messages for the specified owner, tree, or all owners and trees.
   * @param owner is the owner or null to not use the owner level.
   * @param message_class is the class of messages to get or null for all messages.
   * @return the collection of messages.
   */
  public Collection get_messages(Object owner, Class message_class) {
    // build an error list
    Vector messages = new Vector();
    // A null owner collects from all owners, including the tree itself, which owns messages set
    // with a null owner.
    if (owner == null) {      // enumerate through all owners in the owner tree
      Enumeration owner_enum = owners.keys();
      while (owner_enum.hasMoreElements()) {
        Object owner_obj = owner_enum.nextElement();
        my_owner_message_collector(messages, owner_obj, message_class);
      }
    } else {
      my_owner_message_collector(messages, owner, message_class);
    }
    // return the message tree
    return messages;
  }
  
  /**
   * Internal method to collect errors for an owner level.
   * @param errors is the error collection to store the errors into.
   * @param owner is the object at the index of the owner level.
   * @param message_class is the class of messages to get or null for all messages.
   */
  private void my_owner_message_collector(Collection errors, Object owner, Class message_class) {
    Hashtable owner_table = (Hashtable) owners.get(owner);
    if (owner_table != null) {
      Enumeration key_enum = owner_table.keys();
      while (key_enum.hasMoreElements()) {
        Object value = owner_table.get(key_enum.nextElement());
        // The class must match exactly, so subclasses of message_class are excluded. Hashtable
        // order is unspecified, so results come in no fixed order.
        if ((message_class == null) || (value.getClass().equals(message_class)))
          errors.add(value);
      }
    }
  }
}
