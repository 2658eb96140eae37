/*
 * Stand-in for the platform framework's read/write lock aspect. A subclass names the calls to lock
 * through readPointcut() and writePointcut(), usually narrowing readOperation() (@ReadOperation
 * methods) and writeOperation() (@WriteOperation methods). Reads share one aspect instance's lock,
 * a write holds it alone.
 */
package com.ralnoro.framework.aop.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public abstract class AbstractAnnotationDrivenReadWriteLockAdvice {

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	@Pointcut("@annotation(com.ralnoro.framework.annotation.ReadOperation)")
	public void readOperation() {
	}

	@Pointcut("@annotation(com.ralnoro.framework.annotation.WriteOperation)")
	public void writeOperation() {
	}

	public abstract void readPointcut();

	public abstract void writePointcut();

	@Around("readPointcut()")
	public Object read(ProceedingJoinPoint joinPoint) throws Throwable {
		return proceed(joinPoint, lock.readLock());
	}

	@Around("writePointcut()")
	public Object write(ProceedingJoinPoint joinPoint) throws Throwable {
		return proceed(joinPoint, lock.writeLock());
	}

	private Object proceed(ProceedingJoinPoint joinPoint, Lock held) throws Throwable {
		held.lock();
		try {
			return joinPoint.proceed();
		} finally {
			held.unlock();
		}
	}
}
