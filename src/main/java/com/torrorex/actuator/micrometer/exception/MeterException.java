/*
 * Unchecked exception that carries metric metadata alongside its message, which is the
 * description. The constructor without a stack index delegates with index 0. Tags are kept as the
 * varargs array, which is empty when no tags are passed.
 */
package com.torrorex.actuator.micrometer.exception;

/**
 * 人工分类的异常，抛出或手动记录时以其名称、描述及标签生成 '{name}.ept' 指标
 */
public class MeterException extends RuntimeException {

	/**
	 * 指标的名称
	 */
	private final String name;

	/**
	 * 指标的描述
	 */
	private final String description;

	/**
	 * 指标的标签 t1k,v1,t2k,v2... 偶数写法，可为空
	 */
	private final String[] tags;

	/**
	 * 取异常栈中第几帧作为 fn 标签
	 */
	private final int stackIndex;

	public MeterException(String name, String description, String... tags) {
		this(0, name, description, tags);
	}

	public MeterException(int stackIndex, String name, String description, String... tags) {
		super(description);
		this.stackIndex = stackIndex;
		this.name = name;
		this.description = description;
		this.tags = tags;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getTags() {
		return tags;
	}

	public int getStackIndex() {
		return stackIndex;
	}
}
