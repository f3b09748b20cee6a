package calvovex;

/**
 * An assignment of the wizard tree. A value written as {{ expression }} is an expression, which
 * sopc_parser evaluates each time the value is read.
 */
public class sopc_assignment extends sopc_node
{

public boolean has_expression()
{
    String data = get_data().trim();
    return data.startsWith("{{") && data.endsWith("}}");
}

public String get_value()
{
    if ( !has_expression() )
        return get_data();
    String data = get_data().trim();
    return sopc_parser.evaluate( data.substring( 2, data.length() - 2 ), this );
}

} // end class sopc_assignment
