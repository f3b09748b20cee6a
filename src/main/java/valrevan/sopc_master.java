/*
 * Models a master port of a module and the interrupt numbers it hands to slaves. The constructor
 * wraps each child of the source tree in an element. update_nodes then reads SBI assignments to
 * set whether IRQs are enabled, the IRQ scheme, and the valid and reserved IRQ ranges.
 * reset_irq_array builds a per-IRQ table from those ranges, which get_next_irq and validate_irq
 * then read and mark, so update_nodes and reset_irq_array must run before them. Other methods read
 * or write address and streaming assignments, and walk the system's slaves to find those this
 * master reaches, following bridges when computing the covered address range.
 */
package valrevan;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import jptf.jptf_2;

import sopc_library.sopc_class;

import calvovex.calvovex_2;

public class sopc_master extends sopc_port {
	protected boolean m_has_irq;
	protected int m_irq_scheme;//0x0=priority_enc, 0x1=individual_requests
	/**
	 * Both arrays hold an inclusive [low, high] pair of IRQ numbers: the numbers that may be
	 * handed out, and the numbers treated as reserved; -1 in the reserved pair marks an unset
	 * bound.
	 */
	protected int[] m_irq_valid = new int[2];
	protected int[] m_irq_reserved = new int[2];
	/**
	 * Table indexed directly by IRQ number: -1 marks reserved, 0 free and 1 taken; it stays null
	 * until reset_irq_array runs with IRQs enabled.
	 */
	protected int[] m_irq_array;

	public static final int IRQ_SCHEME_PRIORITY_ENCODED = 0x0;
	public static final int IRQ_SCHEME_INDIVIDUAL_REQUESTS = 0x1;
	public static final String[] IRQ_SCHEME_NAMES = {"priority_encoded","individual_requests"};

	public sopc_master( jptf_2 parent, jptf_2 source ) {
		super( parent, source );

		m_irq_valid[0] = 0;
		m_irq_valid[1] = 0;
		m_irq_reserved[0] = -1;
		m_irq_reserved[1] = -1;

		m_has_irq = false;
		m_irq_scheme = IRQ_SCHEME_PRIORITY_ENCODED;

		for( int i=0; i<source.get_child_count(); i++ ) {
			jptf_2 sourceChild = source.get_child(i);
			sourceChild.copy_ptf( new sopc_element(this,sourceChild) );
		}
	}

	public boolean is_master() { return true; }

	void update_nodes() {
		sopc_module module = get_parent_module();
		boolean is_nios_cpu = module.get_data_by_path("class").equals("altera_nios");
		// A module of class altera_nios defaults to IRQs 16 to 62 and any other to 0 to 31; the
		// Interrupt_Range assignment parsed below can override either bound.
		m_irq_valid[0] = is_nios_cpu ? 16 : 0;
		m_irq_valid[1] = is_nios_cpu ? 62 : 31;
		m_irq_reserved[0] = -1;
		m_irq_reserved[1] = -1;

        // without an explicit assignment, CPU data masters get an IRQ
        String has_irq = get_sbi_assignment("Has_IRQ");
        if (has_irq.equals("")) {
            boolean is_data_master = this.is_data_master();
            boolean is_cpu_element = this.is_cpu_element();
            if (is_data_master && is_cpu_element)
                has_irq = "1";
        }
		// Any value other than "1", including a blank left on a port that is not a CPU data
		// master, disables IRQs.
		m_has_irq = has_irq.equals("1");
		if( get_sbi_assignment("Irq_Scheme").equals(IRQ_SCHEME_NAMES[IRQ_SCHEME_INDIVIDUAL_REQUESTS]) )
			m_irq_scheme = IRQ_SCHEME_INDIVIDUAL_REQUESTS;
		else
			m_irq_scheme = IRQ_SCHEME_PRIORITY_ENCODED;

		parse_range_assignment( "Interrupt_Range", m_irq_valid );
		parse_range_assignment( "Interrupt_Reserved", m_irq_reserved );

		// The reserved range always starts at 0, whatever Interrupt_Reserved gave as its low
		// bound; with no upper bound it ends just below the first valid IRQ, so valid 16..62 gives
		// reserved 0..15, and valid 0..31 gives 0..-1, an empty range.
		m_irq_reserved[0] = 0;
		if( m_irq_reserved[1]==-1 )
			m_irq_reserved[1] = m_irq_valid[0] - 1;
	}

	/**
	 * Splits a "low-high" assignment on '-' into range[0] and range[1], so "16-62" gives 16 and
	 * 62; a single number sets only the low end, and an empty assignment leaves both entries as
	 * they were.
	 */
	protected void parse_range_assignment( String assignment_name, int[] range ) {
		String dimensions = get_sbi_assignment( assignment_name );
		if( dimensions.length() > 0 ) {
			String[] bounds = dimensions.split("-");
			if( bounds.length >= 1 )
				range[0] = calvovex_2.parse_int(bounds[0]);
			if( bounds.length >= 2 )
				range[1] = calvovex_2.parse_int(bounds[1]);
		}
	}

	//Set Address --------------------------
	public long get_base_address() {
		return calvovex_2.parse_long_as_hex( get_sbi_assignment( "Base_Address", "" ), 0 );
	}

	public int get_address_width() {
		sopc_module mod = (sopc_module)get_parent();
		int address_width = 0;
		if( mod != null ) {
			// Max_Address_Width wins, with Address_Width as its fallback; text that is not an
			// integer, blank included, gives 16 for the nios_16 architecture and 32 otherwise, and
			// a missing parent gives 0.
			String address_width_str = get_sbi_assignment("Max_Address_Width", get_sbi_assignment( "Address_Width", "" ) );
			try {
				address_width = Integer.parseInt( address_width_str );
			} catch ( NumberFormatException e ) {
				String cpuArch = mod.get_wsa_assignment( "CPU_Architecture" );
				if( cpuArch.equals("nios_16") )
					address_width = 16;
				else
					address_width = 32;
			}
		}
		return address_width;
	}

	public void set_address_span( long span ) {
		set_sbi_assignment( "Address_Span", Long.toString(span) );
        // Address_Width is kept in step with the span by storing the bit count that
        // convert_span_to_bits derives from it.
        set_sbi_assignment( "Address_Width", Integer.toString( calvovex_2.convert_span_to_bits( span ) ) );
	}

	//Invalid Ranges
	public int get_invalid_range_count() {
		int ranges = 0;
		jptf_2 section = get_sbi_section();
		if( section != null ) {
			for( int i=0; i<section.get_child_count(); i++ ) {
				jptf_2 child = section.get_child(i);
				if( child.get_name().equalsIgnoreCase("INVALID_ADDRESS_RANGE") )
					++ranges;
			}
		}
		return ranges;
	}

	public jptf_2 get_invalid_range( int rangeIndex ) {
		jptf_2 section = get_sbi_section();
		if( section != null ) {
			for( int i=0; i<section.get_child_count(); i++ ) {
				jptf_2 itm = section.get_child(i);
				if( itm.get_name().equalsIgnoreCase("INVALID_ADDRESS_RANGE") ) {
					// rangeIndex counts only INVALID_ADDRESS_RANGE children, matched ignoring case
					// as in the count above, so index 0 returns the first match, index 1 the
					// second, and too large an index returns null.
					if( --rangeIndex < 0 )
						return itm;
				}
			}
		}
		return null;
	}

	//Interrupt Accessors -----------------------------
	public boolean has_irq() {
		return m_has_irq;
	}

	public int get_first_valid_irq() {
		return m_irq_valid[0];
	}
	public int get_last_valid_irq() {
		return m_irq_valid[1];

	}
	public String get_valid_irq( int i ) {
		// i picks an array slot, 0 for the first valid IRQ and 1 for the last, so any other index
		// throws.
		return "IRQ " + m_irq_valid[i];
	}

	public String get_irq_scheme() {
		if( !has_irq() )
			return null;
		return IRQ_SCHEME_NAMES[m_irq_scheme];
	}

	public void reset_irq_array() {
		if( !has_irq() )
			return;
		// Sized last+1 so the array can be indexed by IRQ number. Reserved slots are set to -1
		// first and valid slots to 0 after, so any overlap ends up free. With valid 16..62 there
		// are 63 slots, and 0..15 hold -1.
		m_irq_array = new int[m_irq_valid[1]+1];
		for( int i=m_irq_reserved[0]; i<=m_irq_reserved[1]; i++ ) // reserved can be before valid
			m_irq_array[i] = -1;

		for( int i=m_irq_valid[0]; i<=m_irq_valid[1]; i++ )
			m_irq_array[i] = 0;
	}

	public int get_next_irq() {
		if( !has_irq() || m_irq_array==null )
			return -1;
		// Scans only the valid range and returns the lowest free IRQ, marking it taken; it returns
		// -1 when IRQs are off, the table is unbuilt, or every valid IRQ is taken.
		for( int i=m_irq_valid[0]; i<=m_irq_valid[1]; i++ ) {
			if( m_irq_array[i]==0 ) {
				m_irq_array[i] = 1;
				return i;
			}
		}
		return -1;
	}

	public String validate_irq( String irqAssignment, sopc_slave slave ) {
		if( !has_irq() )
			return null;

		// A blank assignment is written back to the slave as "NC" before checking, and NC needs no
		// number.
		if( irqAssignment.equals("") ) {
			irqAssignment = "NC";
			slave.set_irq_assignment_for_master( irqAssignment, get_full_name() );
		}

		if( irqAssignment.equals("NC") )
			return null;

		String errorText = "";
		// Text that does not parse to a non-negative number is reported as invalid. The reserved
		// test comes before the valid test, so a number in both is rejected as reserved. An
		// accepted IRQ is marked taken, so a second slave asking for it gets "already assigned".
		// With valid 16..62, "5" is reserved and "70" is out of range.
		int irq = calvovex_2.parse_int(irqAssignment, -1);
		if( irq>=0 ) {
			if( irq>=m_irq_reserved[0] && irq<=m_irq_reserved[1] )
				errorText = "IRQ " + Integer.toString(irq) + " is a reserved value.";
			else if( irq>=m_irq_valid[0] && irq <= m_irq_valid[1] ) {
				if( m_irq_array[irq]==0x01 )
					errorText = "IRQ " + Integer.toString(irq) + " already assigned.";
				else
					m_irq_array[irq] = 0x01;
			}else
				errorText = "IRQ "+irqAssignment+" is out of range.";
		} else
			errorText = "IRQ "+irqAssignment+" is invalid.";

		// The error gets the allowed range and the slave and master names, in HTML bold, appended;
		// a null result means the assignment was accepted.
		if( errorText.length() > 0) {
			errorText += "  Please enter a unique value between " +
						Integer.toString(m_irq_valid[0]) + " and " + Integer.toString(m_irq_valid[1]) +
						" or NC for <b>" + slave.get_parent().get_data() + "/" + slave.get_data() + "</b> for connection to " +
						"<b>" + get_parent().get_data() + "/" + get_data() + "</b>";
			return errorText;
		}

		return null;
	}

	/**
	 * Unlike get_slaves, this passes false to is_ultimately_mastered_by and does not skip disabled
	 * or hidden slaves.
	 */
	public Vector get_connected_slaves() {
		Vector connected_slaves = new Vector();
		sopc_system sopc_system = get_sopc_system();
		int slaveCount = sopc_system.get_slave_count();
		this.get_module_name();
		for (int i = 0; i < slaveCount; i++ ) {
			sopc_slave slave = sopc_system.get_slave_by_index(i);
            if( slave.is_ultimately_mastered_by(this, false) ) {
            	connected_slaves.add(slave);
            }
        }
        return connected_slaves;
	}

	public Collection get_slaves() {
		Vector slaves = new Vector();

		sopc_system sopc_system = get_parent_module().get_sopc_system();
		for( int i=0; i<sopc_system.get_slave_count(); i++ ) {
			sopc_slave slave = sopc_system.get_slave_by_index(i);
			if( slave.is_enabled() && slave.is_visible() ) {
	        	if( slave.is_ultimately_mastered_by(this, true) )
	        		slaves.add(slave);
	    	}
	    }
		return slaves;
	}

	public Vector get_slaves_of_class( String class_name ) {
		Vector slaves = new Vector();
		sopc_system sopc_system = get_parent_module().get_sopc_system();
		for( int i=0; i<sopc_system.get_slave_count(); i++ ) {
			sopc_slave slave = sopc_system.get_slave_by_index(i);
			sopc_module module = slave.get_parent_module();
			sopc_class sopc_class = module.get_sopc_class();
			if( sopc_class==null ) // modules without a class are skipped
				continue;
			if( sopc_class.get_name().equals(class_name) ) {
	        	if( slave.is_ultimately_mastered_by(this, true) )
	        		slaves.add(slave);
	    	}
	    }
		return slaves;
	}

	//read-write switching ---------------------------------------------------
	public boolean get_streaming_reads() {
		return get_sbi_assignment( "Do_Stream_Reads", "0" ).equals("1");
	}
	public void set_streaming_reads( boolean enable ) {
		String assignmentValue = (enable) ? "1" : "0";
		set_sbi_assignment( "Do_Stream_Reads", assignmentValue );
	}

	public boolean get_streaming_writes() {
		return get_sbi_boolean("Do_Stream_Writes", false);
	}

	public void set_streaming_writes( boolean enable ) {
		String assignmentValue = (enable) ? "1" : "0";
		set_sbi_assignment( "Do_Stream_Writes", assignmentValue );
	}

	// address_group ---------------------------------------------------
	public int get_address_group() {
        return get_sbi_int("Address_Group", 0);
    }

	public void get_slave_range( long[] reg ) {
		// The low bound starts at 0x100000000, one past the 32-bit address space, and the high
		// bound at 0, so the first slave found replaces both; with no reachable slaves the result
		// stays low > high.
		reg[0] = 0x100000000L;
		reg[1] = 0;
		compute_slave_range(reg);
	}

	void compute_slave_range( long[] reg ) {
		Collection slaves = get_slaves();
		for( Iterator itr=slaves.iterator(); itr.hasNext(); ) {
			sopc_slave slave = (sopc_slave)itr.next();
			// A bridge slave adds no range of its own; the master on the far side of the bridge
			// widens the same reg pair by recursing.
			if( slave.is_bridge_element() ) {
				sopc_master bridged_master = slave.get_bridges_to();
				if( bridged_master!=null )
					bridged_master.compute_slave_range(reg);
				continue;
			}
			long base = slave.get_base_address_value();
			long end = slave.compute_end_address();
			if( base < reg[0] )
				reg[0] = base;
			if( end > reg[1] )
				reg[1] = end;
		}
	}

	public sopc_slave get_bridges_to() {
		// Resolves the Bridges_To assignment to a slave of this master's own module.
		String bridges_to = this.get_sbi_assignment("Bridges_To");
		sopc_module parent_module = this.get_parent_module();
		return parent_module.get_slave_by_name(bridges_to);
	}

	public boolean is_tristate_master() {
    	return get_bus_type().equals("avalon_tristate");
    }
}
