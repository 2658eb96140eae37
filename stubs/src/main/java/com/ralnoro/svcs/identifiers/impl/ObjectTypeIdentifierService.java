/*
 * Stand-in for the platform object type identifier service: numbers the object type names in
 * memory, 1, 2, ... in the order they are first asked for; a name keeps its number.
 */
package com.ralnoro.svcs.identifiers.impl;

import com.ralnoro.svcs.identifiers.client.ObjectTypeIdentifierServiceInterface;

import java.util.HashMap;
import java.util.Map;

public class ObjectTypeIdentifierService implements ObjectTypeIdentifierServiceInterface
{
    private final Map<String, Long> identifiers = new HashMap<String, Long>();

    public synchronized long getTypeIdentifier(String typeName)
    {
        Long id = identifiers.get(typeName);
        if (null == id)
        {
            id = Long.valueOf(identifiers.size() + 1);
            identifiers.put(typeName, id);
        }
        return id.longValue();
    }
}
