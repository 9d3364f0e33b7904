/*
 * Turns the annotation's flat key/value tag array into resolved tag pairs, evaluating each value
 * as SpEL against the join point and then appending a function tag.
 */
package com.torrorex.actuator.micrometer.aspect;

import com.google.common.collect.Lists;
import com.torrorex.actuator.common.SpelUtils;
import com.torrorex.actuator.micrometer.MeterUtils;

import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;

public class TagsSpelHandle {

    /**
     * aspect handle MeterException tag spel
     */
    public static List<String> tagsResolver(String[] tags, SpelUtils spelUtils, JoinPoint jp) {
        // Defaults to an empty function tag value.
        return tagsResolver(tags, spelUtils, jp, false);
    }

    /**
     * aspect handle MeterException tag spel
     */
    public static List<String> tagsResolver(String[] tags, SpelUtils spelUtils, JoinPoint jp, boolean withFullFunction) {
        if (tags.length % 2 != 0) {
            throw new IllegalArgumentException("tags resolver " + Arrays.toString(tags) + "is not with k/v");
        }
        List<String> resolverTag = Lists.newLinkedList();

        // Example: {"k1","#a","k2","#b"} gives [k1, eval(#a), k2, eval(#b), FUN_TAG_NAME, ""],
        // with "Type.method" as the last value when withFullFunction is true. Keys are kept
        // verbatim; only values are evaluated.
        for (int i = 0; i < tags.length / 2; i++) {
            String tagName = tags[i * 2];
            String tagValue = tags[i * 2 + 1];
            resolverTag.add(tagName);
            resolverTag.add(spelUtils.generateKeyBySpEL(tagValue, jp));
        }

        /**
         * 增加function tag
         */
        resolverTag.add(MeterUtils.FUN_TAG_NAME);
        if (withFullFunction) {
            resolverTag.add(String.format("%s.%s", jp.getSignature().getDeclaringTypeName(), jp.getSignature().getName()));
        } else {
            resolverTag.add("");
        }

        return resolverTag;
    }

}
