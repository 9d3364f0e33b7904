/*
 * Times every method carrying the MeterException annotation and records the duration into a
 * Micrometer Timer. The name comes from the annotation, or from the thrown exception when it is
 * the runtime MeterException of the same simple name. Timing is skipped when the annotation is
 * disabled or the sampler declines. Otherwise SpEL tags are resolved before the call, a per-call
 * fingerprint is set in RecordKeyThreadHolder, and the finally block decides whether to record.
 * Exceptions raised while resolving tags or recording are logged and do not replace the method's
 * result or throwable.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterUtils;
import com.torrorex.actuator.micrometer.annotation.MeterException;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;

import io.micrometer.core.instrument.Timer;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注解方式的切面处理方式---ex
 */
@Aspect
public class MeterAspect {

	private static final Logger log = LoggerFactory.getLogger(MeterAspect.class);

	/**
	 * meter spel handle util
	 */
	private SpelUtils spelUtils = new SpelUtils();

	@Around("@annotation(an)")
	public Object aroundWithMeterException(ProceedingJoinPoint jp, MeterException an) throws Throwable {
		if (!an.enable()) {
			return jp.proceed();
		}
		if (!MeterUtils.getSampler().isSampled()) {
			return jp.proceed();
		}
		long start = System.currentTimeMillis();
		String fingerprint = UUID.randomUUID().toString();
		/**
		 * messureResolver Name And Description
		 */
		String name = an.name();
		String description = an.description();
		/**
		 * resolve tags by spel
		 */
		List<String> tagList;
		// An odd tag count or a failed SpEL evaluation falls back to an empty list, so the metric
		// is still recorded, just without custom or function tags.
		try {
			boolean isWithFunctionIntoTag = MeterUtils.getMeterConfig().isWithFunctionIntoTag();
			// overwrite lets the annotation's own withFunctionIntoTag and meterSuccessWay replace
			// the global config values; without it those annotation attributes are ignored.
			if (an.overwrite()) {
				isWithFunctionIntoTag = an.withFunctionIntoTag();
			}
			tagList = TagsSpelHandle.tagsResolver(an.tags(), spelUtils, jp, isWithFunctionIntoTag);
		} catch (Exception ex) {
			tagList = Lists.newArrayList();
			log.error("health meter inner error with aspect do tag sepl", ex);
		}

		boolean isException = false;
		RecordKeyThreadHolder.setFingerprint(fingerprint);
		Object result;
		try {
			//execute method of be annotation
			result = jp.proceed();
			isException = false;
		} catch (Throwable ex) {
			// Only the runtime MeterException, not the annotation, can rename the metric; its tags
			// are appended after the resolved ones.
			if (ex instanceof com.torrorex.actuator.micrometer.exception.MeterException meterException) {
				// meterexception rebuild name & description
				name = meterException.getName();
				description = meterException.getDescription();
				if (meterException.getTags() != null) {
					tagList.addAll(Arrays.asList(meterException.getTags()));
				}
			}
			isException = true;
			//any throwable exception then rethrow
			throw ex;
		} finally {
			try {
				boolean needRecord = false;
				if (isException) {
					// A failure is recorded only when the holder's check on this call's
					// fingerprint passes.
					if (RecordKeyThreadHolder.lastFingerprintCheck(fingerprint)) {
						needRecord = true;
					}
				} else {
					MeterSuccessWay meterSuccessWay = MeterUtils.getMeterConfig().getMeterSuccessWay();
					if (an.overwrite()) {
						meterSuccessWay = an.meterSuccessWay();
					}
					needRecord = MeterUtils.ifNeedRecordWhenSuccess(fingerprint, meterSuccessWay);
				}
				if (needRecord) {
					tagList.add(MeterUtils.METER_TYPE_TAG_NAME);
					tagList.add(MeterUtils.METER_TYPE_ANNNOTATION);
					String[] tags = new String[tagList.size()];
					tagList.toArray(tags);

					// The suffix keeps success and failure as separate meters, e.g. name "order"
					// becomes "order.suc" or "order.ept".
					if (isException) {
						name = name + ".ept";
						description = description + "[e-desc]";
					} else {
						name = name + ".suc";
						description = description + "[s-desc]";
					}

					// Cost is wall-clock milliseconds measured from before tag resolution, so SpEL
					// evaluation time is included.
					long cost = System.currentTimeMillis() - start;
					Timer timer = MeterUtils.timer(name, description, tags);
					timer.record(cost, TimeUnit.MILLISECONDS);
					//clear fingerprint
					RecordKeyThreadHolder.clearFingerprint();
				}
			} catch (Exception ex) {
				log.error("health meter inner error with aspect", ex);
			}
		}

		return result;
	}

}
