/*
 * Stand-in for the labels service's exception for an unknown label key.
 */
package com.ralnoro.svcs.labeledentity.client;

public class LabeledEntityNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LabeledEntityNotFoundException(String message)
    {
        super(message);
    }
}
