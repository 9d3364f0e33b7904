/*
 * Times calls in scanned packages. From a comma-separated package list it builds an AspectJ
 * execution pointcut string, and on each call it times the invocation into a Micrometer Timer. The
 * meter name defaults to the declaring class and the description to the generic method signature;
 * a thrown MeterException replaces both and adds its tags. Like the annotation aspect, it skips
 * work when not sampled, sets a fingerprint in RecordKeyThreadHolder before proceeding, and
 * decides in finally whether to record. Exceptions raised while recording are only logged.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.exception.MeterException;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * aop method MethodInterceptor
 */
public class MeterExceptionAdvice implements MethodInterceptor {

	private static final Logger log = LoggerFactory.getLogger(MeterExceptionAdvice.class);

	/**
	 * Pointcut expression exposed through the getter; invoke itself never reads it.
	 */
	private final String baseMeterExceptionExecution;

	public MeterExceptionAdvice(String baseMeterExceptionPackage) {
		this.baseMeterExceptionExecution = baseMeterExceptionExecutionInit(baseMeterExceptionPackage);
	}

	private String baseMeterExceptionExecutionInit(String baseMeterExceptionPackage) {
		String baseFormat = "execution(* %s..*.*(..))";
		String orSpec = " || ";

		StringBuilder result = new StringBuilder();
		// Example: "a.b,c.d" yields "execution(* a.b..*.*(..)) || execution(* c.d..*.*(..))", and
		// the trailing " || " is cut off by the substring below. Entries are not trimmed, so a
		// space after a comma ends up inside the pattern.
		String[] baseMeterExceptionPackageList = baseMeterExceptionPackage.split(",");
		for (String pack : baseMeterExceptionPackageList) {
			String item = String.format(baseFormat, pack);
			result.append(item);
			result.append(orSpec);
		}
		return result.substring(0, result.length() - orSpec.length());
	}

	/**
	 * 抛出MeterException更新对应的指标
	 */
	@Override
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		if (!MeterUtils.getSampler().isSampled()) {
			return invocation.proceed();
		}
		long start = System.currentTimeMillis();
		String fingerprint = UUID.randomUUID().toString();

		/**
		 * name
		 */
		String name = invocation.getMethod().getDeclaringClass().getName();
		//invocation.getMethod().toGenericString()-->method description
		String description = invocation.getMethod().toGenericString();
		// Collected as flat key/value pairs: a MeterException's tags come first, then the function
		// tag and the scan-package type tag.
		List<String> resolverTag = Lists.newLinkedList();

		boolean isMeterException = false;
		boolean isException = false;
		RecordKeyThreadHolder.setFingerprint(fingerprint);
		Object result;
		try {
			//execute intercepted method
			result = invocation.proceed();
			isException = false;
		} catch (MeterException ex) {
			isMeterException = true;
			isException = true;

			// meterexception rebuild name & description
			name = ex.getName();
			description = ex.getDescription();
			if (ex.getTags() != null) {
				resolverTag.addAll(Lists.newArrayList(ex.getTags()));
			}
			throw ex;
		} catch (Exception ex) {
			isException = true;
			throw ex;
		} finally {
			try {
				boolean needRecord = false;
				if (isException) {
					// Exceptions other than MeterException are rethrown but not recorded here; a
					// MeterException is recorded only when the holder's fingerprint check passes.
					if (isMeterException && RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
						needRecord = true;
					}
				} else {
					// Success uses the overload without an explicit success way, since scanned
					// methods have no annotation to override it.
					needRecord = MeterUtils.ifNeedRecordWhenSuccess(fingerprint);
				}

				if (needRecord) {
					long cost = System.currentTimeMillis() - start;
					/**
					 * 增加function tag
					 */
					resolverTag.add(MeterUtils.FUN_TAG_NAME);
					// Unlike the annotation aspect, only the global config decides whether
					// class.method goes into the function tag; the empty value keeps the tag key
					// present either way.
					if (MeterUtils.getMeterConfig().isWithFunctionIntoTag()) {
						resolverTag.add(String.format("%s.%s", invocation.getMethod().getDeclaringClass().getName(), invocation.getMethod().getName()));
					} else {
						resolverTag.add("");
					}
					/**
					 * default tag with auto builder
					 */
					resolverTag.add(MeterUtils.METER_TYPE_TAG_NAME);
					resolverTag.add(MeterUtils.METER_TYPE_SCAN_PACKAGE);
					String[] tags = new String[resolverTag.size()];

					if (isException) {
						name = name + ".ept";
						description = description + "[e-desc]";
					} else {
						name = name + ".suc";
						description = description + "[s-desc]";
					}

					Timer timer = MeterUtils.timer(name, description, resolverTag.toArray(tags));
					timer.record(cost, TimeUnit.MILLISECONDS);
					//clear fingerprint
					RecordKeyThreadHolder.clearFingerprint();
				}
			} catch (Exception ex) {
				log.error("health meter inner error with exception advice", ex);
			}
		}
		return result;
	}

	public String getBaseMeterExceptionExecution() {
		return this.baseMeterExceptionExecution;
	}

}
