/*
 * Holds one static EnvironmentContext for the whole process; BatchDriver.main sets it and
 * JsonDecorator reads the configuration file name from it.
 */
package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.EnvironmentContext;

public class EnvironmentContextHolder {
    
    private static EnvironmentContext context;  
    
    public static EnvironmentContext get(){
	return context;
    }
    
    public static void set(EnvironmentContext eContext){
	context = eContext;
    }

}
