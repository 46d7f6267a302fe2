/*
 * An empty service class with no members, declared in the flex validation package.
 */
package kd.fi.gl.validate.flex;

public class FlexValueValidateService {
}
