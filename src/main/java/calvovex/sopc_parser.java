package calvovex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nfunk.jep.JEP;
import org.nfunk.jep.function.PostfixMathCommandI;

/**
 * Evaluates the expressions of a wizard description with JEP. "$name" stands for the variable
 * of that name in the node's context, and each FUNCTION section adds its Java class as a function.
 */
public class sopc_parser
{
private static Hashtable m_function_classes = new Hashtable();

private static final Pattern m_variable_pattern = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

public static void add_function_class(String name, String java_class)
{
    m_function_classes.put( name, java_class );
}

/**
 * The value as text, a whole number without ".0"; "" when the expression does not evaluate.
 */
public static String evaluate(String expression, sopc_node node)
{
    JEP jep = new JEP();
    jep.addStandardFunctions();
    jep.addStandardConstants();
    for ( Enumeration names = m_function_classes.keys(); names.hasMoreElements(); )
    {
        String name = ( String ) names.nextElement();
        Object function = calvovex_2.java_new_class_instance( ( String ) m_function_classes.get( name ) );
        if ( function instanceof PostfixMathCommandI )
            jep.addFunction( name, ( PostfixMathCommandI ) function );
    }
    Matcher matcher = m_variable_pattern.matcher( expression );
    while ( matcher.find() )
    {
        String value = node.get_var_string( matcher.group() );
        // A decimal number is a number; other text, such as "0x60", stays a string.
        if ( value != null && value.matches("-?[0-9]+(\\.[0-9]+)?") )
            jep.addVariable( matcher.group( 1 ), Double.parseDouble( value ) );
        else
            jep.addVariable( matcher.group( 1 ), value == null ? "" : value );
    }
    jep.parseExpression( matcher.replaceAll("$1") );
    Object value = jep.getValueAsObject();
    if ( jep.hasError() || value == null )
    {
        calvovex_2.log_message( "sopc_parser", "Cannot evaluate " + expression + ": " + jep.getErrorInfo() );
        return "";
    }
    if ( value instanceof Double )
        return calvovex_2.double_to_string( ( Double ) value );
    return value.toString();
}

} // end class sopc_parser
