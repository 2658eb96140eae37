/*
 * Stand-in for the platform object type identifier service's client interface: gives the numeric
 * identifier of a named object type.
 */
package com.ralnoro.svcs.identifiers.client;

public interface ObjectTypeIdentifierServiceInterface
{
    long getTypeIdentifier(String typeName);
}
