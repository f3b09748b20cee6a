package calvovex;

/**
 * Class for a single label or message. Can be subclasses for various
 * messages or overridden when rendering. The data layer creates
 * the message info, then the UI component rendered it.
 */
public class sopc_message {

  // label types
  public static final int INFO_MSG = 0;
  public static final int ERROR_MSG = 1;
  public static final int WARNING_MSG = 2;
  /**
   * OK_MSG has no string of its own. parse_message_type never returns it, and get_type_string
   * reports it as "message".
   */
  public static final int OK_MSG = 3;
  
  public static final String INFO_STRING = "message";
  public static final String ERROR_STRING = "error";
  public static final String WARNING_STRING = "warning";
  
  // data members
  protected int m_type;                          // message type
  /**
   * Set together with m_type by the (int, String) constructor, which every other constructor
   * except the empty one reaches through this(...).
   */
  protected String m_text;                       // message text, may be HTML
  protected sopc_ui m_loc;                       // location of the message
  /**
   * Stays null unless the table-cell constructor is used.
   */
  protected Object m_loc_info;                   // cell location of the message, if in a table
  
  /**
   * Leaves the type at INFO_MSG (0) and the text and locations null.
   */
  public sopc_message() {
  }
  
  /**
   * Constructs a new message.
   * @param type is the type of the message.
   * @param text is the text of the message.
   */
  public sopc_message(int type, String text) {
    m_type = type;
    m_text = text;
    m_loc = null;
    m_loc_info = null;
  }
  
  /**
   * Constructs a new message.
   * @param loc is optional location of the message.
   * @param type is the type of the message.
   * @param text is the text of the message.
   */
  public sopc_message(sopc_ui loc, String type, String text) {
    this(parse_message_type(type), text);
    m_loc = loc;
    m_loc_info = null;
  }
  
  /**
   * Constructs a new message for a cell in a table.
   * @param loc is optional location of the message.
   * @param loc_info is the optional location info of the message within the location.
   * @param type is the type of the message.
   * @param text is the text of the message.
   */
  public sopc_message(sopc_ui loc, Object loc_info, String type, String text) {
    this(loc, type, text);
    m_loc_info = loc_info;
  }

  /**
   * Gets the text of the message.
   * @return the text of the message.
   */
  public String get_text() {
    return m_text;
  }
  
  /**
   * Converts the message to a string.
   * @return the string converted from the message.
   */
  public String toString() {
    return m_text;
  }
  
  /**
   * Gets the type of the message.
   * @return the type of the message.
   */
  public int get_type() {
    return m_type;
  }
  
  /**
   * Converts an type string to a message type.
   * @param type_string is the string to parse.
   * @return the message type.
   */
  public static int parse_message_type(String type_string) {
    int type;
    type_string = type_string.toLowerCase().trim();
    // Matches by prefix after lowercasing and trimming. For example, " Errors found" gives
    // ERROR_MSG, while anything unrecognised, "ok" included, gives INFO_MSG. A null string throws
    // NullPointerException.
    if (type_string.startsWith(ERROR_STRING)) type = ERROR_MSG;
    else if (type_string.startsWith(WARNING_STRING)) type = WARNING_MSG;
    else type = INFO_MSG;
    return type;
  }
  
  /**
   * Gets the type of the message as a string.
   * @return the type of the message as a string.
   */
  public String get_type_string() {
    String type;
    if (m_type == ERROR_MSG) type = ERROR_STRING;
    else if (m_type == WARNING_MSG) type = WARNING_STRING;
    else type = INFO_STRING;
    return type;
  }
  
  /**
   * Gets the location of a message.
   * @return the location of a message.
   */
  public sopc_ui get_loc() {
    return m_loc;
  }
  
  /**
   * Gets the optional location info of a message.
   * @return the optional location info of a message, null if none.
   */
  public Object get_loc_info() {
    return m_loc_info;
  }
}
