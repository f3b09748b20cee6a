package calvovex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
  * A Container with a collapsible section, and an optional title.
  * <p>
  * This widget can be added to other containers,
  * swallows all additional components added to it,
  * and has a title.
  *
  */
public class sopc_collapsible_panel extends JPanel implements ActionListener {
    /**
     * Shared by every panel; the icons hold no per-panel state.
     */
    private static Icon m_collapsedIcon = new CollapseExpandIcon( true );
    private static Icon m_expandedIcon = new CollapseExpandIcon( false );
    private boolean m_collapsed = false;
    private JButton m_button;
    private JComponent m_collapsingSection;
    private JLabel m_title;
    private sopc_ui m_sopc_ui;

    /** Constructs a sopc_collapsible_panel
      * @param is_collapsed the initial state of this collapsible panel
      */
    public sopc_collapsible_panel(sopc_ui ui, boolean is_collapsed ) {
        this( ui, new JPanel(), is_collapsed );
    }

    /** Constructs a sopc_collapsible_panel.
      * <p>
      * The given collapsing_section is used as the
      * container for components that can be collapsed.
      * @param collapsing_section the component that holds the collapsible children
      */
    private sopc_collapsible_panel( sopc_ui ui, JComponent collapsing_section, boolean is_collapsed ) {
      // These fields must be set before the add and setLayout overrides run, because both redirect
      // into m_collapsingSection.
      m_sopc_ui = ui;
      m_collapsed = is_collapsed;
      m_collapsingSection = collapsing_section;
      // Layout of the child components
      super.setLayout( new GridBagLayout() );

 
      // Create the collapse button
      m_button = new JButton( m_expandedIcon );
      // Starts with the expanded icon; collapseOrExpandWidgets at the end of the constructor picks
      // the icon that matches is_collapsed.
      m_button.setPreferredSize( new Dimension( 16, 16 ) );
      m_button.setBorderPainted( false );
      m_button.setContentAreaFilled( false );
      m_button.addActionListener( this );

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.NONE;
      
      //Spacing
      JLabel space = new JLabel( "" );
      space.setPreferredSize( new Dimension( 12, 0 ) );
      // super.add places components on the panel itself; the add overrides below would put them
      // into the collapsing section.
      super.add( space, c );
     
      //Collapsing button
      c.gridx = 1; c.gridy = 0;
      c.ipadx = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTHWEST; // top left
      super.add( m_button, c );
      
      m_title = new JLabel( "your title goes here!" );
      c.gridx = 2; c.gridy = 0;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.NORTHWEST;
      super.add( m_title, c );      
      
      c.gridx = 3; c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.NORTHEAST;
      
      // Add the collapsing section
      c.gridx = 1; c.gridy = 1;
      // The section spans the button, title and spare columns under the header. The 12-pixel
      // spacer in column 0 indents it.
      c.gridwidth = 3;
      c.ipadx = 10;
      c.ipady = 3;
      c.fill = GridBagConstraints.BOTH;
      super.add( m_collapsingSection, c );

      collapseOrExpandWidgets();
    }

  /** Observer call when the "collapse" button pressed.
    * The collapsing section is collapsed or expanded,
    * and repainted.
    */
  public void actionPerformed( ActionEvent e ) {
    // Button pressed; invert the m_collapsed flag,
    // and update (collapse or expand) the widget set.
    m_collapsed = !m_collapsed;
    
    // Records the new state in the ui data under "collapsed".
    m_sopc_ui.set_data( "collapsed", m_collapsed );
    
    collapseOrExpandWidgets();
    revalidate(); // the collapsing changes the ideal size of
                  // the top-level component (e.g., a dialog)
  }

  private void collapseOrExpandWidgets() {
    // Update the icons
    Icon icon = m_collapsed? m_collapsedIcon: m_expandedIcon;
    m_button.setIcon( icon );
    m_button.setRolloverIcon( icon );
    m_button.setSelectedIcon( icon );
    m_button.setPressedIcon( icon );
    // Update the collapsing sections
    m_collapsingSection.setVisible( ! m_collapsed );
  }

  /** Paint this component
    */
  public void paint( Graphics g1 ) {
    super.paint( g1 );
    // Draws on a copy so that dispose and colour changes leave the caller's Graphics untouched.
    Graphics2D g = (Graphics2D)g1.create();

    // The frame is drawn only when expanded; a collapsed panel shows just button and title.
    if( ! m_collapsed ) {
      int tab_left = 5;
      int rule_top = 7;
      int tab_width = 5;
      int left = tab_left;
      int w = this.getWidth();
      int h = this.getHeight();
      int top = 0;
      int title_width = m_title.getWidth();
      // offset from the left edge where the rule resumes after the title
      int title_left = title_width + 26;
      
      // Draw reverse bevel for panel
      g.setColor( this.getBackground().darker() );
      GeneralPath shade = new GeneralPath();
      // The top rule stops at left + tab_width and resumes at left + title_left, leaving a gap for
      // the button and title. With a 60-pixel title the gap runs from x=10 to x=91.
      shade.moveTo( left + title_left, top + rule_top );
      shade.lineTo( w - 2, top + rule_top );
      shade.lineTo( w - 2, top + h - 2 );
      shade.lineTo( left, top + h - 2 );
      shade.lineTo( left, top + rule_top );
      shade.lineTo( left + tab_width, top + rule_top );
      g.draw( shade );
      // Draw highlights for panel
      g.setColor( this.getBackground().brighter() );
      GeneralPath highlight = new GeneralPath();
      // Drawn one pixel inside and outside the darker path, so together they look like a recessed
      // edge.
      highlight.moveTo( left + 1, top + h - 3 );
      highlight.lineTo( left + 1, top + rule_top + 1 );
      highlight.lineTo( left + tab_width, top + rule_top + 1 );
      highlight.moveTo( left + title_left, top + rule_top + 1 );
      highlight.lineTo( w - 3, top + rule_top + 1 );
      highlight.moveTo( left, top + h - 1 );
      highlight.lineTo( w - 1, top + h - 1 );
      highlight.lineTo( w - 1, top + rule_top );
      g.draw( highlight );
    }
    
    g.dispose();

  }

  /** Adds a Component to this panel.
    * <p>
    * The additional components are collapsed as one.
    */
  public void add( Component comp, Object constraints ) {
    m_collapsingSection.add( comp, constraints );
  }

  /** Adds a Component to this panel.
    * <p>
    * The additional components are collapsed as one.
    */
  public Component add( Component comp ) {
    return m_collapsingSection.add( comp );
  }

  public Component add( Component comp, int index ) {
    return m_collapsingSection.add( comp, index );
  }

  public void add( Component comp, Object constraints, int index ) {
    m_collapsingSection.add( comp, constraints, index );
  }


  /** Sets the layout of this panel ( a String equalsIgnoreCase() "horizontal" or "vertical" )
    * <p>
    * The additional components are collapsed as one.
    */
  public void setLayout( String layout ) {
    // Any value other than "horizontal" gives a vertical layout.
    int axis = layout.equalsIgnoreCase( "horizontal" ) ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS;
    BoxLayout box_layout = new BoxLayout( m_collapsingSection, axis );
    m_collapsingSection.setLayout( box_layout );
  }

  /** Set the layout of this sopc_collapsible_panel
    */
  public void setLayout( LayoutManager mgr ) {
    // JPanel's constructor calls setLayout before m_collapsingSection is assigned, so that first
    // call is skipped.
    if( m_collapsingSection != null )
    {
      if( mgr instanceof BoxLayout )
      {
        // A BoxLayout only works for the container it was built for, so it is rebuilt for the
        // section. The requested axis is dropped and Y_AXIS is used.
        mgr = new BoxLayout( m_collapsingSection, BoxLayout.Y_AXIS );
      }
      m_collapsingSection.setLayout( mgr );
    }
  }

  /** Takes the panel title from the given border if it is
    * a TitledBorder or a CompoundBorder containing one.
    * The border itself is not installed.
    */
  public void setBorder( Border border ) {
    setTitleFromBorder( border );
  }

  /** Sets the title of the collapsible panel.
    * @param title the new panel title.
    */
  void setTitle( String title ) {
    // a null title is shown as an empty one.
    if( title == null ) title = "";
    // m_title is null until the constructor creates it.
    if( m_title != null ) m_title.setText( title );
  }

  private void setTitleFromBorder( Border border ) {
    if( border == null ) return;

    // Cleared first so a border with no title leaves an empty title, not the previous one.
    setTitle( "" );
    if( border instanceof TitledBorder ) {
      TitledBorder tb = (TitledBorder) border;
      setTitle( tb.getTitle() );
    } else if( border instanceof CompoundBorder ) {
      CompoundBorder cb = (CompoundBorder) border;
      setTitleFromBorder( cb.getInsideBorder() );
      // The inner border's title wins; the outer border is only consulted when the inner one gave
      // none.
      if( "".equals( m_title.getText() ) ) {
        setTitleFromBorder( cb.getOutsideBorder() );
      }
    }
  }

  private static class CollapseExpandIcon implements Icon, SwingConstants {

    private boolean m_collapsed;
    private int m_size;

    /** Create the collapse/expand icon.
      *@param _collapsed true for a collapsed icon.
      */
    public CollapseExpandIcon( boolean _collapsed ) {
      m_size = 10;
      m_collapsed = _collapsed;
    }

    public int getIconHeight() {
      return m_size;
    }

    public int getIconWidth() {
      return m_size;
    }

    public void paintIcon( Component c, Graphics graphics, int x, int y ) {
      Graphics2D g = (Graphics2D)graphics;
      g.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
      // Translates the caller's own Graphics, so the translate at the end must undo it.
      g.translate( x, y );
      
      Polygon shape = new Polygon();
      if( m_collapsed ) {
        // right arrow
        shape.addPoint( 3, 1 );
        shape.addPoint( 7, 5 );
        shape.addPoint( 3, 9 );
        shape.addPoint( 3, 1 );
      } else {
        // down arrow
        shape.addPoint( 1, 2 );
        shape.addPoint( 5, 6 );
        shape.addPoint( 9, 2 );
        shape.addPoint( 1, 2 );
      }
      g.setColor( Color.black );
      g.draw( shape );

      g.translate( -x, -y );
    }
  }
}
