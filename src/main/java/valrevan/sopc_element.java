/*
 * Wraps a jptf_2 tree node as an element of a system description, with parent navigation, clock
 * lookup and cached access to its WIZARD_SCRIPT_ARGUMENTS and SYSTEM_BUILDER_INFO sections. Both
 * constructors attach the new element to the given parent, so building elements top-down yields a
 * tree that mirrors the source. Clock lookups fall back from this element to its parent element,
 * then ask the enclosing system found by walking up the parents. Assignment getters read a section
 * child by path and fall back to a default, while setters add child data to the section.
 */
package valrevan;

import jptf.jptf_2;

import sopc_library.sopc_class;

import calvovex.calvovex_2;

public class sopc_element extends jptf_2
{   
  public sopc_element(jptf_2 src_parent, jptf_2 src_ptf)
  {
    // A null src_ptf gives an element with empty name and data.
    super(src_parent, src_ptf !=null ? src_ptf.get_name(): "", src_ptf !=null ? src_ptf.get_data():"");
  
    // Copying the section, file and comment flags keeps the new node the same kind as its source.
    if(src_ptf != null)
      { 
        this.m_is_section    = src_ptf.is_section();
        this.m_is_file       = src_ptf.is_file();
        this.m_is_comment    = src_ptf.is_comment();
      }
    
    // The parent gets this element as a child here, so callers must not add it again, though
    // addElement would skip it.
    if(src_parent != null)
      src_parent.add_child(this);    
  }

  /**
   * Finds the owning module (the port's parent module, or this element if it is a module) and asks
   * its class for the named program, returning null for other elements, a module without a class,
   * or no such program.
   */
  public Object get_module_program(String program_name)
  { 
    sopc_module module = null;
    if (this instanceof sopc_port)
       module = ((sopc_port)this).get_parent_module();
    else if (this instanceof sopc_module)
       module = (sopc_module) this;
    
    Object program_object = null;
    if (module != null) 
    {
      sopc_class class_r = module.get_sopc_class();
      if (class_r != null) 
         program_object = class_r.get_component_program(program_name);
    }
    return program_object;
  }
  
  public sopc_element(jptf_2 src_parent, String name, String data)
  {
    super(src_parent, name, data);
    if(src_parent != null)
      src_parent.add_child(this);
  }
   
  public String get_element_name()
  {
    return get_data();
  }
  /**
   * The search starts at the parent, so a system calling this gets its enclosing system, or null
   * at the top.
   */
  public sopc_system get_sopc_system()
  {
    jptf_2 element =  get_parent();
    while(element != null)
    {
      if(element instanceof sopc_system)
        return (sopc_system) element;
      element = element.get_parent();
    }
    return null;//flag something really bad happened
  }

  /**
   * Returns an empty string here, which resolve_clock_freq turns into no matching clock.
   */
  public String get_clock_freq()
  {
    return "";
  }

  public String get_clock_source()
  {
    return "";
  }
  /**
   * Tristate ports never count as clocked; otherwise any non-empty clock source counts.
   */
  public boolean has_clock_source()
  {
    sopc_slave leaf_slave = get_leaf_slave();
    if(this instanceof sopc_port)
    {
      if(((sopc_port)this).get_bus_type().equals("avalon_tristate"))
        return false;
    }
    return get_clock_source().length() > 0;
  }
  
  public sopc_slave get_leaf_slave()
  {
    return null;
  }

  public void set_clock_source(String clock_source)
  {
  }
  
  /**
   * Falls back only one level, to the parent element, so it needs an sopc_element parent whenever
   * this element has no source of its own.
   */
  public sopc_clock resolve_clock_source()
  {
    String el_clock = get_clock_source();
    if(el_clock.length() <= 0)
       el_clock = get_parent_element().get_clock_source();      
    
    return get_sopc_system().get_sopc_clock(el_clock);
  }   
     
  public String resolve_clock_freq()
  {
    return resolve_clock_freq("MHz");
  }
  
  /**
   * Returns an empty string when the system has no clock of the resolved name.
   */
  public String resolve_clock_freq(String freq_units)
  { 
    sopc_clock clock = resolve_clock_source(); 
    //no matching clock found
    if(clock == null)
      return "";
    return clock.get_freq(freq_units);
  }
  
  public sopc_element get_parent_element()
  {
    jptf_2 parent = get_parent();
    return (parent instanceof sopc_element) ? (sopc_element) parent : null;
  } 
  
  public static final String VALREVAN_SYSTEM      = "SYSTEM";     
  public static final String VALREVAN_CLOCKS      = "CLOCKS"; 
  
  public static final String VALREVAN_MODULE      = "MODULE";
  
  public static final String VALREVAN_MASTER      = "MASTER";        
  public static final String VALREVAN_SLAVE       = "SLAVE";      
  public static final String VALREVAN_MASTERED_BY = "MASTERED_BY";
  public static final String VALREVAN_IRQ_MASTER  = "IRQ_MASTER";
  
  public static final String VALREVAN_CONNECTOR   = "CONNECTOR";
  public static final String VALREVAN_CONNECTION  = "CONNECTION";
  
  public static final String VALREVAN_WSA         = "WIZARD_SCRIPT_ARGUMENTS";
  public static final String VALREVAN_SBI         = "SYSTEM_BUILDER_INFO";

public static final String VALREVAN_ADAPTER_MASTER  = "ADAPTER_MASTER";
/**
 * A null section lookup is not cached, so each later call looks again until the section exists.
 */
private jptf_2 cached_wsa = null, cached_sbi = null;

  /*************************************************
   * Convenience Methods
   ************************************************/
   
  public jptf_2 get_wsa_section()
  {
    if(cached_wsa == null)
      cached_wsa = get_section_by_path(sopc_element.VALREVAN_WSA);
    return cached_wsa;
  }
  
  public String get_wsa_assignment(String wsa_name)
  {
    return get_wsa_assignment(wsa_name, "");
  }

  public String get_wsa_assignment(String wsa_name, String default_val)
  {
    jptf_2 wsa = get_wsa_section().get_child_by_path(wsa_name);
    return (wsa != null ? wsa.get_data() : default_val);
  }

  /**
   * Any stored value other than "0" reads as true; when absent, the default is turned into "1" or
   * "0" first, so it comes back unchanged.
   */
  public boolean get_wsa_boolean(String wsa_name, boolean default_val)
  {
    String val = get_wsa_assignment(wsa_name, default_val ? "1" : "0");
    return val.equals("0") == false ;
  }

  public void set_wsa_assignment(String wsa_name, String wsa_val)
  {
    get_wsa_section().add_child_data(wsa_name, wsa_val);
  }
  
  public void set_wsa_boolean(String wsa_name, boolean wsa_val)
  {
    get_wsa_section().add_child_data(wsa_name, (wsa_val ? "1" : "0"));
  }
  
   
  public String get_sbi_assignment(String sbi_name)
  {
    return get_sbi_assignment(sbi_name, "");
  }

  public String get_sbi_assignment(String sbi_name, String default_val)
  {
    jptf_2 sbi= get_sbi_section().get_child_by_path(sbi_name);
    return (sbi != null ? sbi.get_data() : default_val);
  }

  /**
   * A missing assignment reaches the parser as an empty string, so the fallback is left to
   * parse_int.
   */
  public int get_sbi_int(String sbi_name, int default_val)
  {
    return calvovex_2.parse_int(get_sbi_assignment(sbi_name), default_val);
  }
  
  public long get_sbi_long(String sbi_name, long default_val)
  {
    return calvovex_2.parse_long(get_sbi_assignment(sbi_name), default_val);
  }
  
  public boolean get_sbi_boolean(String sbi_name, boolean default_val)
  {
    String val = get_sbi_assignment(sbi_name, default_val ? "1" : "0");
    return val.equals("0") == false;
  }

  public void set_sbi_assignment(String sbi_name, String sbi_val)
  {
    get_sbi_section().add_child_data(sbi_name, sbi_val);
  }
  
  public jptf_2 get_sbi_section()
  {
    if(cached_sbi == null)
      cached_sbi = get_section_by_path(sopc_element.VALREVAN_SBI);
    return cached_sbi;
  }
  
  //skip objects that are already children of this element
  public void addElement(Object o)
  {
    // Compares by identity, so an equal but distinct object is still added.
    int len = get_child_count();
    for(int i=0; i < len; i++)
      if(get_child(i) == o)
        return;    
    super.addElement(o);
  }
  
  public String toStringWide()
  {
    return "Wide";
  }
}
