package valrevan;

import jptf.jptf_2;

import calvovex.calvovex_2;

/**
   sopc_clock is a special section of PTF file 
   
   The user name is specified in PTF, and can be changed by user in SOPC
   frontend.  Each clock also has a display name, which follows the user
   name as long as the two are equal.
*/

public class sopc_clock extends sopc_element {
    
    static final String DEFAULT_CLOCK_NAME="clk";
    /**
     * Frequencies are kept as strings in Hz: 50,000,000 Hz.
     */
    static final String NEW_CLOCK_FREQ="50000000"; // 50MHz for now....
    
    // string vars
    
    public static final String VALREVAN_CLOCK = "CLOCK";
    public static final String SOPC_CLOCK_FREQUENCY = "frequency";
    public static final String SOPC_CLOCK_PIPELINE  = "pipeline";
    public static final String SOPC_CLOCK_SOURCE	= "source";
    public static final String SOPC_CLOCK_ISSOURCE	= "Is_Clock_Source";
    public static final String SOPC_CLOCK_DISPLAYNAME	= "display_name";
    public static final String SOPC_CLOCK_MODULE_SOURCE	= "module_source";
    public static final String EXTERNAL_CLOCK_SOURCE  = "External";
		  
    private boolean bClockIsReadOnly    = false;
    private String strClockModuleName   = null;
    private String strClockSource       = null;
    private boolean bIsClockSource	    = false;
    private String strDisplayName	    = null;
   
	/** Creates a new clock object in the jptf tree 
	    @param ptf the parent
	    @param jp the old jptf
	*/
    
    public sopc_clock(jptf_2 ptf, jptf_2 jp) {
	super(ptf, jp);
	// Must be a section before the children below are attached.
	set_is_section(true);
	
	// note that jp may be created by sopc_element or may have
	// a different structure already.  If an older/different format, this
	// will translate it into sopc_element format.
	
	for(int i=0;i<jp.get_child_count();i++) {
	    // replace with a sopc element
	    jptf_2 newp = jp.get_child(i);
	    sopc_element sn = new sopc_element(this, newp);
	    newp.copy_ptf(sn);
	}
	
	// Values are read from jp and written back through the setters, which also set the fields and
	// PTF children of this node.
	String freq = get_clock_freq(jp);	
	set_freq(freq);
	
	String clk_src = get_clock_source(jp);
	set_clock_source(clk_src);	
	
	String disp_name = getDisplayName( jp );
	setDisplayName( disp_name );
	
	// A missing Is_Clock_Source child reads as false.
	boolean bIsClkSrc = isClockSource( jp );
	setIsClockSource( bIsClkSrc );
	
    }



    public sopc_clock(jptf_2 p, String display_name, String freq)
    {
	this( p, display_name, freq, EXTERNAL_CLOCK_SOURCE );
    }// end sopc_clock::sopc_clock(jptf_2,String,String)

	/**
	   Create a new clock. The jptf_node's structure is set up in a
	   particular way, which is hardcoded:<br>
	   
	   
	   in the order: frequency, source, Is_Clock_Source, display_name,
	   then pipeline in the parent	   
	   
	   @param p the parent
	   @param display_name the user-name of this clock -- unique
	   @param freq the frequency
	   @param source the clock source
	*/

    public sopc_clock(jptf_2 p, String display_name, String freq, String source) {
	 super(p, VALREVAN_CLOCK, display_name);
 
	 set_is_section(true);
	 
	 set_freq(freq);
	 set_clock_source(source);
	 // A null or empty source means this clock is itself a clock source.
	 setIsClockSource( source == null || source.equals( "" ) );
	 
	 // Display name starts equal to the user name so set_data keeps them in step on rename.
	 setDisplayName( get_user_name() );
	 // The pipeline flag lives in the parent under "CLOCK <user name>/pipeline".
	 set_is_pipelined(false);	
    }
   

    /**
	 *  User name is specified in PTF, and can be changed by user in SOPC
	 * frontend.
	 */    
    
    public String get_user_name() {
	return get_data();
    }
    
    /**
	   Set the new user name for this clock
	   param name the new user name (will lose the old data)
	*/
    public void set_user_name(String name) {
	set_data(name);
    }
    
    /**
	   Returns the frequency of this clock (in Hz).
	   
	   @return frequency in Hz
	*/
    
    public String get_freq() {
	return get_clock_freq();

    }
    
    /**
	   Return the frequency of this clock in the specified units 
	   
	   @param units the units
	   @return the frequency of the clock in the units
	*/
    public String get_freq(String units) {
	return convert_freq(units, get_freq());
    }
    
    /** 
	   Convert the frequency in Hz to the desired units.
	   
	   @param units the units to convert to
	   @param freq frequency in Hz to convert
	   @return frequency in units
	*/
    
    public static String convert_freq(String units, String freq) {
	try {
	    Double scale = get_units_scale(units);
	    // Non-numeric freq is returned unchanged. With scale 1e6, "50000000" becomes "50.0".
	    Double val = new Double(freq);
	    freq = (new Double(val.doubleValue()/scale.doubleValue())).toString();
	} catch(NumberFormatException e) {
	    // silently ignore
	}
	return freq;
    }
    
    /**
     * Hz, kHz and GHz scale by their factor; MHz and any other unit by 1e6.
     */
    protected static Double get_units_scale(String units) {
	String tmp = units.toLowerCase().trim();
	Double scale = new Double(1e6);
	if(tmp.equals("hz")) scale = new Double(1);
	else if(tmp.equals("khz")) scale = new Double(1e3);
	else if(tmp.equals("ghz")) scale = new Double(1e9);
	return scale;
    }
    
    /** 
	   Set the frequency of this clock.  Means we need to update top-level
	   WSA too!
	   
	   @param freq the new frequency (hrtz)
	*/
    public void set_freq(String freq) {
	set_data(SOPC_CLOCK_FREQUENCY, freq);
	// Only the first child of the parent mirrors its frequency into the system's clock_freq
	// assignment.
	if(get_parent().get_child(0) == this)
	    get_sopc_system().set_wsa_assignment("clock_freq", freq);
    }
    
    /** 
       Set the frequency to desired units.  
       @param freq the frequency
       @param units the units of freq
       @return true if changed frequencies, false if no change
    */
    
    public boolean set_freq(String freq, String units) {
	Double scale = get_units_scale(units);
	Double val = new Double(freq);
	// Example: "50" becomes 50 * 1e6 = 50000000, rounded with rint. Unlike convert_freq, a
	// non-numeric freq throws here.
	freq = calvovex_2.double_to_string(new Double(StrictMath.rint(val.doubleValue() * scale.doubleValue())));
	// String comparison, so the result depends on double_to_string giving the same text as the
	// stored value.
	if(get_freq().equals(freq)) return false;
	set_freq(freq);
	return true;
    }
    
    /**
* This sets the clock to readonly.  The clock editing UI must
	 * disable clock freqs, sources, etc for readonly clocks.
	 *
	 * To enable editing, use setClockReadOnly(false)
	 * @param bReadOnly true to make it readonly, false to make it non-readonly
	 */
    public void setClockReadOnly( boolean bReadOnly )
    {
		bClockIsReadOnly = bReadOnly;
    }
    
    public boolean isClockReadOnly() {
	if(bClockIsReadOnly)
	    return true;
	
	// Read-only unless the source is exactly External; a null source counts as read-only.
	if(EXTERNAL_CLOCK_SOURCE.equals(strClockSource))
	    return false;
	else
	    return true;
    }
    
	/** 
	    Is Clock pipelined for the wizards
	    
	    @return true if pipelined
	*/
    
    public boolean is_pipelined() {
	String tmp = get_parent().get_data(VALREVAN_CLOCK+" "+
			get_user_name()+"/"+SOPC_CLOCK_PIPELINE);
	// Only "1" means pipelined; a missing entry reads as false.
	return ("1".equals(tmp));
    }
    
    /**
	   Set to be pipelined or not (won't keep pipeline bit update in module)
	*/
    
    public void set_is_pipelined(boolean val) {
	// The path uses the current user name, so after a rename is_pipelined reads under the new
	// name.
	get_parent().set_data(VALREVAN_CLOCK+" "+get_user_name()+"/"+ SOPC_CLOCK_PIPELINE, val);
    }
    
	public void set_data(String data) 
	{
		String originalDisplayName = get_data();
		super.set_data(data);
		
		// The display name follows the user name only while they are equal; once it differs it is
		// left alone. With no previous name, nothing is synced.
		if( null != originalDisplayName && originalDisplayName.equals(strDisplayName) )
		{
			set_data(SOPC_CLOCK_DISPLAYNAME, data);
			setDisplayName(data);			
		}
	}
    
	/** 
	 * Returns the name of the clock source module 
	 */
	public String getClockSourceModuleName()
	{
		return this.strClockModuleName;
	}
	
	/**
	 * Sets the clock module name for this clock
	 * @param strClockModuleName - the name of the clock source module
	 */
	public void setClockSourceModuleName(String strClockModuleName)
	{
		this.strClockModuleName = strClockModuleName;
	}
	
	/**
	 * Returns the frequency for this clock, read from its children when present.
	 * @returns - the generation clock freq
	 */
	public String get_clock_freq()
	{
		return get_clock_freq(this);
	}
	private String get_clock_freq(jptf_2 jp)
	{
		// A frequency child wins; otherwise the element's own clock frequency is used.
		jptf_2 jpCHild = jp.get_child_by_path(SOPC_CLOCK_FREQUENCY);
		if(null != jpCHild)
			return jpCHild.get_data();
		return super.get_clock_freq();
	}
	
	/**
	 * Sets the clock source
	 * @param strClockSource - the name of a clock or EXTERNAL_CLOCK_SOURCE
	 */
	public void set_clock_source( String strClockSource ) 
	{
	    // The read-only flag is reset from the source every time, overriding any earlier
	    // setClockReadOnly call.
	    this.strClockSource = strClockSource;
	    set_data( SOPC_CLOCK_SOURCE, this.strClockSource );
	    if( EXTERNAL_CLOCK_SOURCE.equals(strClockSource) )
			setClockReadOnly( false );
	    else
			setClockReadOnly( true );		
	}
	
	public String get_clock_source() 
	{
		return strClockSource;
	}
	
	private String get_clock_source( jptf_2 jp )
	{
		jptf_2 jpCHild = jp.get_child_by_path(SOPC_CLOCK_SOURCE);
		if( null != jpCHild )
			return jpCHild.get_data();
		return null;
	}
	

	/**
	 * Indicates whether the clock is a clock source or not.
	 * @return true if the clock is a clock source
	 */
	public boolean isClockSource()
	{
	    return bIsClockSource;
	}

	/**
	 * Sets whether the clock is to be marked as a clock source
	 * @param bIsClockSource
	 */
	public void setIsClockSource( boolean bIsClockSource )
	{
	    this.bIsClockSource = bIsClockSource;
	    // Stored as "1" or "0", the same form isClockSource(jp) reads back.
	    set_data( SOPC_CLOCK_ISSOURCE, bIsClockSource ? "1" : "0" );
	}	
	private boolean isClockSource( jptf_2 jp )
	{
		jptf_2 jpCHild = jp.get_child_by_path(SOPC_CLOCK_ISSOURCE);
		if( null != jpCHild )
			return "1".equals(jpCHild.get_data());
		return false;
	}

	/**
	 * Returns the name of the clock, can act as a helpful descriptor for the user		 
	 */
	public String getDisplayName() 
	{
		// A null display name falls back to the user name.
		if( strDisplayName == null )
			return get_user_name();
		return strDisplayName;
	}
	
	/** Sets the descriptor of the clock, can be anything and is intended to help the user. Can be different than the actual name of
	 * the clock.
	 * @param strDisplayName - the new display name for the clock.
	 */
	public void setDisplayName( String strDisplayName ) 
	{
		this.strDisplayName = strDisplayName;
		set_data( SOPC_CLOCK_DISPLAYNAME, strDisplayName );
	}
	
	private String getDisplayName( jptf_2 jp ) 
	{
		jptf_2 jpCHild = jp.get_child_by_path(SOPC_CLOCK_DISPLAYNAME);
		if( null != jpCHild )
			return jpCHild.get_data();
		return get_user_name();
	}

	/** 
	 * 
	 * @param strOldName - the old name of the clock
	 * @param strNewName - the new name of the clock
	 */
	public void rename_clock_source(String strOldName, String strNewName) 
	{
		// Only clocks fed by strOldName are repointed.
		if ( get_clock_source() != null && get_clock_source().equals(strOldName) ) 				
				set_clock_source(strNewName);
	}
	
    public boolean useModuleSource(sopc_element el)
    {
		boolean bUseModuleSource = false;
		// A source clock answers for itself; any other clock asks the clock named by its source,
		// recursing until a source is reached.
		if( bIsClockSource )
		{
			// A null or empty module name always gives false.
			if( null == strClockModuleName || strClockModuleName.equals(""))
				bUseModuleSource = false;
			else
			{
				// at this point, this clock is a clock source, so check to see if this module is the clock source
				if( strClockModuleName.equals(el.m_data) )
					bUseModuleSource = true;
				else
					bUseModuleSource = false;
			}
		}
		else
		{
			sopc_clock clk = null;
			// Only a clock whose parent is a sopc_clock_element can look up its source clock.
			if( m_parent instanceof sopc_system.sopc_clock_element )
	    	   clk = ((sopc_system.sopc_clock_element)m_parent).getClock(this.strClockSource);
			else
				return false; // the clock is not connected to anything, so false
			
			if( null != clk )
				return clk.useModuleSource(el);
			return false;
	        // if this device is connected to a clock, then at this point, clk
	        // holds the clock that it is connected to.  The clock is not neccesarily
	        // the clock source, so drill down until you find that source.
			
		}
		return bUseModuleSource;
    }
    
}
