/*
 * Checked exception raised by ComponentFactory.getComponent when no top-level element carries the
 * requested id.
 */
package com.obmerex.component;

public class ComponentNotDefinedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComponentNotDefinedException()
    {
        super();
    }
    
    public ComponentNotDefinedException(String message)
    {
        super(message);
    }
}
