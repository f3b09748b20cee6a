/*
 * Validates one module within its system, returning an untyped Object result.
 */
package valrevan;

public
interface sopc_validator_interface {

    Object validate_module( sopc_system sopc, sopc_module module );

}
