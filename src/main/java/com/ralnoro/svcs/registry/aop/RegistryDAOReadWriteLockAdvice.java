/*
 * Defines AspectJ pointcuts that restrict the inherited read and write lock pointcuts to method
 * executions on objects implementing RegistryDAOInterface.
 */
package com.ralnoro.svcs.registry.aop;

import com.ralnoro.framework.aop.lock.AbstractAnnotationDrivenReadWriteLockAdvice;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

public class RegistryDAOReadWriteLockAdvice {

	@Aspect
	public class ApplicationDAOReadWriteLockAdvice extends AbstractAnnotationDrivenReadWriteLockAdvice{
		
		/**
		 * Matches every method execution whose target is a RegistryDAOInterface; both pointcuts
		 * below build on it.
		 */
		@Pointcut("target(com.ralnoro.svcs.registry.dao.RegistryDAOInterface) && execution(* *(..))")
		public void lockManagedExecution(){}
		
		@Pointcut("writeOperation() && lockManagedExecution()")
		public void writePointcut(){}
		
		@Pointcut("readOperation() && lockManagedExecution()")
		public void readPointcut(){}
		
	}
}
